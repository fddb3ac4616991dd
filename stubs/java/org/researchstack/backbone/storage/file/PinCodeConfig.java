// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.storage.file;

/** Settings of the lock screen; the app sets none, so no PIN is asked. */
public class PinCodeConfig {
}
