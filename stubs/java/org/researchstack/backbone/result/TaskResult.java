// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.result;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** The results of a task's steps that collect something, by step identifier, in step order. */
public class TaskResult implements Serializable {

    private final String identifier;
    private final Map<String, StepResult> results = new LinkedHashMap<>();
    private final Date startDate = new Date();
    private Date endDate;

    public TaskResult(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public StepResult getStepResult(String identifier) {
        return results.get(identifier);
    }

    public void setStepResultForStepIdentifier(String identifier, StepResult result) {
        results.put(identifier, result);
    }

    public Map<String, StepResult> getResults() {
        return results;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
