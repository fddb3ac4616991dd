// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.answerformat;

/** Typed text of at most maxLength characters. */
public class TextAnswerFormat extends AnswerFormat {

    private final int maxLength;
    private boolean isMultipleLines;

    public TextAnswerFormat(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setIsMultipleLines(boolean isMultipleLines) {
        this.isMultipleLines = isMultipleLines;
    }

    public boolean isMultipleLines() {
        return isMultipleLines;
    }
}
