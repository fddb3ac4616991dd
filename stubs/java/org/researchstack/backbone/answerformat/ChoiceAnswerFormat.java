// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.answerformat;

import org.researchstack.backbone.model.Choice;

/** One of the choices; the answer is the chosen Choice's value. */
public class ChoiceAnswerFormat extends AnswerFormat {

    private final ChoiceAnswerStyle answerStyle;
    private final Choice[] choices;

    public ChoiceAnswerFormat(ChoiceAnswerStyle answerStyle, Choice... choices) {
        this.answerStyle = answerStyle;
        this.choices = choices.clone();
    }

    public Choice[] getChoices() {
        return choices.clone();
    }
}
