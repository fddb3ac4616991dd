// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.step;

/**
 * Collects the participant's name and drawn signature, with the signing date in the step's date
 * format.
 */
public class ConsentSignatureStep extends Step {

    public static final String KEY_SIGNATURE = "ConsentSignatureStep.Signature";
    public static final String KEY_SIGNATURE_DATE = "ConsentSignatureStep.Signature.Date";
    public static final String KEY_NAME = "ConsentSignatureStep.Name";

    private String signatureDateFormat;

    public ConsentSignatureStep(String identifier) {
        super(identifier);
    }

    public void setSignatureDateFormat(String signatureDateFormat) {
        this.signatureDateFormat = signatureDateFormat;
    }

    public String getSignatureDateFormat() {
        return signatureDateFormat;
    }
}
