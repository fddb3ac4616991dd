// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.ui;

import androidx.appcompat.app.AppCompatActivity;

/** Base of screens behind the lock; with the unencrypted provider there is no PIN to ask. */
public class PinCodeActivity extends AppCompatActivity {
}
