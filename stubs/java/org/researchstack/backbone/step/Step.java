// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.step;

import java.io.Serializable;

/** One screen of a task. A step that is not optional can't be passed without an answer. */
public class Step implements Serializable {

    private final String identifier;
    private int stepTitle;
    private String title;
    private String text;
    private boolean optional = true;
    private Class<?> stepLayoutClass;

    public Step(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    /** The string resource shown in the task's action bar. */
    public void setStepTitle(int stepTitle) {
        this.stepTitle = stepTitle;
    }

    public int getStepTitle() {
        return stepTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public boolean isOptional() {
        return optional;
    }

    /** The view class that ViewTaskActivity builds for this step, made with a Context. */
    public void setStepLayoutClass(Class<?> stepLayoutClass) {
        this.stepLayoutClass = stepLayoutClass;
    }

    public Class<?> getStepLayoutClass() {
        return stepLayoutClass;
    }
}
