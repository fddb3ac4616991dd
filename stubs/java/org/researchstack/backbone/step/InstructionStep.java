// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.step;

/** Shows a title and a text; collects nothing. */
public class InstructionStep extends Step {

    public InstructionStep(String identifier, String title, String text) {
        super(identifier);
        setTitle(title);
        setText(text);
    }
}
