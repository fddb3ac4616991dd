// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.step;

import org.researchstack.backbone.model.ConsentSection;

/** Shows one consent section; collects nothing. */
public class ConsentVisualStep extends Step {

    private ConsentSection section;
    private String nextButtonString;

    public ConsentVisualStep(String identifier) {
        super(identifier);
    }

    public void setSection(ConsentSection section) {
        this.section = section;
    }

    public ConsentSection getSection() {
        return section;
    }

    public void setNextButtonString(String nextButtonString) {
        this.nextButtonString = nextButtonString;
    }

    public String getNextButtonString() {
        return nextButtonString;
    }
}
