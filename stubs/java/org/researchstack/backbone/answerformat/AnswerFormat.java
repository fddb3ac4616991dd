// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.answerformat;

import java.io.Serializable;

/** The form of a question step's answer. */
public abstract class AnswerFormat implements Serializable {

    public enum ChoiceAnswerStyle {
        SingleChoice
    }
}
