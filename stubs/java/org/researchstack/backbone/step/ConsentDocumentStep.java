// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.step;

/**
 * Shows the consent document. Its result is true when the participant agrees after the confirm
 * message, false when they disagree, which ends the task.
 */
public class ConsentDocumentStep extends Step {

    private String consentHTML;
    private String confirmMessage;

    public ConsentDocumentStep(String identifier) {
        super(identifier);
    }

    public void setConsentHTML(String consentHTML) {
        this.consentHTML = consentHTML;
    }

    public String getConsentHTML() {
        return consentHTML;
    }

    public void setConfirmMessage(String confirmMessage) {
        this.confirmMessage = confirmMessage;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }
}
