// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.ui.step.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputType;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;

/** A field for the participant's name and a pad to sign on with a finger. */
public class ConsentSignatureStepLayout extends LinearLayout {

    private static final int PAD_WIDTH = 360;
    private static final int PAD_HEIGHT = 120;

    private final EditText nameText;
    private final Bitmap signature = Bitmap.createBitmap(PAD_WIDTH, PAD_HEIGHT, Bitmap.Config.ARGB_8888);
    private final Canvas signatureCanvas = new Canvas(signature);
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX;
    private float lastY;
    private boolean signed;

    /**
     * This stub is a plain LinearLayout read directly by the stub ViewTaskActivity, whereas
     * ResearchStack's layout implements StepLayout and reports its own StepResult.
     */
    public ConsentSignatureStepLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        signatureCanvas.drawColor(Color.WHITE);
        ink.setColor(Color.BLACK);
        ink.setStrokeWidth(4);

        nameText = new EditText(context);
        nameText.setHint("Full name");
        nameText.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        addView(nameText);

        View pad = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawBitmap(signature, 0, 0, null);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                    signatureCanvas.drawLine(lastX, lastY, event.getX(), event.getY(), ink);
                    signed = true;
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            }
        };
        addView(pad, new LayoutParams(PAD_WIDTH, PAD_HEIGHT));
    }

    public String getName() {
        return nameText.getText().toString().trim();
    }

    public boolean isSigned() {
        return signed;
    }

    /** The drawing as a PNG, in Base64. */
    public String getSignatureBase64() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        signature.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }
}
