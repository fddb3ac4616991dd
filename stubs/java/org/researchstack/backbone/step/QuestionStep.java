// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.step;

import org.researchstack.backbone.answerformat.AnswerFormat;

/** Asks its title; the answer's form is given by its AnswerFormat. */
public class QuestionStep extends Step {

    private AnswerFormat answerFormat;

    public QuestionStep(String identifier) {
        super(identifier);
    }

    public void setAnswerFormat(AnswerFormat answerFormat) {
        this.answerFormat = answerFormat;
    }

    public AnswerFormat getAnswerFormat() {
        return answerFormat;
    }
}
