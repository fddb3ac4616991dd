// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.storage.file;

/** Keeps the app's storage unencrypted, so the app starts with no PIN. */
public class UnencryptedProvider {
}
