// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.storage.file;

/** Plain file access for the app's storage. */
public class SimpleFileAccess {
}
