// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.model;

import java.io.Serializable;

/** What a consent's signature asks for, and the format of its date. */
public class ConsentSignature implements Serializable {

    private boolean requiresName;
    private boolean requiresSignatureImage;

    public void setRequiresName(boolean requiresName) {
        this.requiresName = requiresName;
    }

    public void setRequiresSignatureImage(boolean requiresSignatureImage) {
        this.requiresSignatureImage = requiresSignatureImage;
    }

    public String getSignatureDateFormatString() {
        return "yyyy-MM-dd";
    }
}
