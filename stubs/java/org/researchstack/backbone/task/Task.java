// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.task;

import org.researchstack.backbone.step.Step;

import java.io.Serializable;
import java.util.List;

/** Steps that ViewTaskActivity shows; its result carries the task's identifier. */
public abstract class Task implements Serializable {

    private final String identifier;

    protected Task(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public abstract List<Step> getSteps();
}
