// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.model;

import java.io.Serializable;

/** One section of the consent, shown by a ConsentVisualStep. */
public class ConsentSection implements Serializable {

    public enum Type {
        Overview, TimeCommitment, DataGathering, Privacy, DataUse
    }

    private final Type type;
    private String title;
    private String summary;
    private String content;

    public ConsentSection(Type type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSummary() {
        return summary;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
