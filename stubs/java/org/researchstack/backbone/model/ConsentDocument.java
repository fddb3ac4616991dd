// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The consent's title and signatures, and its review HTML. */
public class ConsentDocument implements Serializable {

    private String title;
    private int signaturePageTitle;
    private final List<ConsentSignature> signatures = new ArrayList<>();

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSignaturePageTitle(int signaturePageTitle) {
        this.signaturePageTitle = signaturePageTitle;
    }

    public void addSignature(ConsentSignature signature) {
        signatures.add(signature);
    }

    public String getHtmlReviewContent() {
        return "<h1>" + TextUtils.htmlEncode(title) + "</h1>";
    }
}
