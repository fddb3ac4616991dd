/*
 * Entry screen for users who have not registered. If a stored flag says registration is done, it
 * forwards to MainActivity at once. Otherwise it offers create-account and recover-account
 * buttons. These buttons are enabled only while GlobalValues holds a device token, and the
 * activity learns of token changes by observing that singleton. Create-account runs a
 * ResearchStack consent task unless consent was already recorded. The returned TaskResult is
 * saved, and its signature image and date are rendered into an iText PDF. The PDF is
 * Base64-encoded, rewritten to internal storage and uploaded with the device token. A successful
 * upload records consent in shared preferences and opens UserRegistrationActivity.
 */
package velrilix.tania.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import org.researchstack.backbone.StorageAccess;
import org.researchstack.backbone.model.ConsentDocument;
import org.researchstack.backbone.model.ConsentSection;
import org.researchstack.backbone.model.ConsentSignature;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.ConsentDocumentStep;
import org.researchstack.backbone.step.ConsentSignatureStep;
import org.researchstack.backbone.step.ConsentVisualStep;
import org.researchstack.backbone.task.OrderedTask;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.researchstack.backbone.ui.step.layout.ConsentSignatureStepLayout;

import velrilix.tania.GlobalValues;
import velrilix.tania.R;
import velrilix.tania.networking.SendConsentForm;
import velrilix.tania.utils.URLEventListener;

public class GettingStartedActivity extends AppCompatActivity implements Observer {

    /**
     * Request code passed to startActivityForResult in launchConsent and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_CONSENT = 0;
    private static final String TAG = "GettingStartedActivity";
    public static final String VISUAL_CONSENT_IDENTIFIER = "visual_consent_identifier";
    /**
     * CONSENT is the task identifier used both to build the OrderedTask and to reload the stored
     * result. SIGNATURE and CONSENT_DOC are step identifiers read back in processConsentResult, so
     * renaming one on only one side breaks those lookups.
     */
    public static final String CONSENT = "consent";
    public static final String SIGNATURE = "signature";
    public static final String CONSENT_DOC = "consent_doc";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getting_started);

        // The same "prefs" file is written by the upload success callback in sendConsentForm.
        // needsToRegister defaults to true, so a fresh install always lands on this screen.
        final SharedPreferences preferences = getSharedPreferences("prefs",
                Context.MODE_PRIVATE);

        if (!preferences.getBoolean("needsToRegister", true)) {
            // the user has registered before, send him to Main
            final Intent mainActivityIntent = new Intent(this, MainActivity.class);
            startActivity(mainActivityIntent);
            // Finishing keeps this screen off the back stack, so Back from MainActivity does not
            // return here.
            finish();
        } else {

            // Registering before reading the token means a token that arrives afterwards still
            // reaches update and toggles the buttons.
            startObservingGlobals();

            // Sets the initial button state from the current token, because update only reacts to
            // later changes.
            if (GlobalValues.getInstance().getDeviceToken() == null) {
                disableInteraction();
            } else {
                enableInteraction();
            }

            // linking the TextView to privacy_policy
            TextView clickablePolicyTextView = findViewById(R.id.privacy_policy_link);
            clickablePolicyTextView.setOnClickListener(view -> openPrivacyPolicy());

            // create references to the buttons
            final Button createAccountButton = findViewById(R.id.buttonCreateAccount);
            final Button recoverAccountButton = findViewById(R.id.buttonRecoverAccount);

            // preventing the button from displaying all caps
            createAccountButton.setTransformationMethod(null);
            recoverAccountButton.setTransformationMethod(null);

            // setting listeners
            createAccountButton.setOnClickListener(view -> {
                // alreadyConsented is set only in the upload success callback. A failed or
                // abandoned upload therefore sends the user through consent again on the next tap.
                if (preferences.getBoolean("alreadyConsented", false)) {
                    // the user has finished consent, but started registration without finishing it
                    final Intent intent = new Intent(this, UserRegistrationActivity.class);
                    startActivity(intent);

                } else {
                    launchConsent();
                }
            });

            recoverAccountButton.setOnClickListener(view -> {
                final Intent intent = new Intent(this, AccountRecoveryActivity.class);
                startActivity(intent);
            });
        }
    }

    private void startObservingGlobals() {
        GlobalValues.getInstance().addObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On the early-forward path no observer was ever added;
        // java.util.Observable.deleteObserver simply does nothing for an absent observer.
        GlobalValues.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable obj, Object arg) {
        // Notifications from any other Observable are ignored.
        if (!(obj instanceof GlobalValues)) {
            return;
        }

        // The argument says which global changed; only DEVICE_TOKEN changes affect this screen,
        // and other keys are ignored.
        if (arg instanceof GlobalValues.ValueKey) {
            final GlobalValues.ValueKey vk = (GlobalValues.ValueKey) arg;
            final GlobalValues.ValueName key = vk.getKey();

            if (key == GlobalValues.ValueName.DEVICE_TOKEN) {
                if (GlobalValues.getInstance().getDeviceToken() == null) {
                    disableInteraction();
                } else {
                    enableInteraction();
                }
            }
        }
    }

    private void enableInteraction() {
        // create references to the buttons
        final Button createAccountButton = findViewById(R.id.buttonCreateAccount);
        final Button recoverAccountButton = findViewById(R.id.buttonRecoverAccount);

        // setting the enabled flag for the two buttons
        createAccountButton.setEnabled(true);
        recoverAccountButton.setEnabled(true);
    }

    /**
     * Both buttons are toggled together, keyed only on whether the device token is null. The views
     * are looked up again on each call rather than cached.
     */
    private void disableInteraction() {
        // create references to the buttons
        final Button createAccountButton = findViewById(R.id.buttonCreateAccount);
        final Button recoverAccountButton = findViewById(R.id.buttonRecoverAccount);

        // setting the enabled flag for the two buttons
        createAccountButton.setEnabled(false);
        recoverAccountButton.setEnabled(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CONSENT) {
            // Only RESULT_OK is processed. A cancelled consent task leaves the screen as it was,
            // so the user can tap create-account again.
            switch (resultCode) {
                case RESULT_OK:
                    final TaskResult result = (TaskResult)data
                            .getSerializableExtra(ViewTaskActivity.EXTRA_TASK_RESULT);

                    processConsentResult(result);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1 is handled; a denial just shows a toast and nothing is retried.
        if (requestCode == 1) {
            if (grantResults[0] != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(),
                        "Permission for writing to external storage: DENIED",
                        Toast.LENGTH_LONG).show();
            }
        }

    }

    private void processConsentResult(TaskResult result) {
        // The review-document step stores a Boolean agreement under CONSENT_DOC; false skips the
        // PDF and upload entirely.
        final StepResult<Boolean> documentResult = result.getStepResult(CONSENT_DOC);
        final boolean consented = documentResult.getResult();

        //Save Consent Results
        StorageAccess.getInstance().getAppDatabase().saveTaskResult(result);

        if (consented) {
            final TaskResult consentSignature = StorageAccess.getInstance().getAppDatabase()
                    .loadLatestTaskResult(CONSENT);

            final StepResult<StepResult> consentSignatureResult =
                    consentSignature.getStepResult(SIGNATURE);

            // The signature is a Base64-encoded image string stored under this key by the
            // signature step. The date comes from the in-memory result instead.
            final String consentSignatureBase64 =
                    (String)consentSignatureResult.getResultForIdentifier(
                                    "ConsentSignatureStep.Signature");

            final String consentSignedDate =
                    (String)result.getStepResult(SIGNATURE)
                            .getResultForIdentifier(
                                    "ConsentSignatureStep.Signature.Date");

            // Decoded to raw image bytes for iText; the Base64 original is kept for the prefs
            // write after upload.
            final byte[] signatureSample = Base64.decode(consentSignatureBase64, Base64.DEFAULT);

            final String consentFileEncodedBase64 =
                    createPdf(signatureSample, consentSignedDate);

            // createPdf deletes its file in its finally block, so this writes the PDF back to
            // internal storage from the Base64 copy. If createPdf returned null, nothing is
            // written and sendConsentForm returns early.
            restoreConsentForm(consentFileEncodedBase64);
            sendConsentForm(consentSignatureBase64, consentFileEncodedBase64, consentSignedDate);
        }
    }

    /**
     * Only the token, the PDF and the date go to the server. The Base64 signature is used only to
     * store it locally after a successful upload.
     */
    private void sendConsentForm(String signature, String consentFileEncoded, String signedDate) {
        /*
            This function sends only the final signed consent form to the server.
        */
        if (consentFileEncoded == null || consentFileEncoded.isEmpty()) {
            Log.e(TAG, "sendConsentForm: consentFormBase64 is null or empty");
            return;
        }

        //sending notification via toast in main thread with ui context
        Toast.makeText(getApplicationContext(), "Sending consent form...",
                Toast.LENGTH_LONG).show();

        // Both callbacks wrap their work in runOnUiThread, so Toast and startActivity run on the
        // main thread whichever thread SendConsentForm calls back on.
        SendConsentForm consentForm = new SendConsentForm(new URLEventListener() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    Toast.makeText(getApplicationContext(), "Consent form sent!",
                            Toast.LENGTH_LONG).show();

                    SharedPreferences sharedPref =
                            getSharedPreferences("prefs", Context.MODE_PRIVATE);

                    // save Base64 signature and signing date into shared prefs
                    SharedPreferences.Editor edit = sharedPref.edit();
                    // Stored only on success. alreadyConsented true makes the create-account
                    // button skip consent and go straight to registration.
                    edit.putString("consentSignature", signature);
                    edit.putString("consentDate", signedDate);
                    edit.putBoolean("alreadyConsented", true);
                    edit.apply();

                    // Start new activity for account creation
                    final Intent intent = new Intent(getApplicationContext(),
                            UserRegistrationActivity.class);
                    // This activity is not finished here, so Back from registration returns to
                    // this screen.
                    startActivity(intent);
                });
            }

            @Override
            public void onFailure(Exception e) {
                // Nothing is stored on failure, so the next create-account tap reruns the whole
                // consent task.
                runOnUiThread(() -> {
                    Toast.makeText(getApplicationContext(),
                            "Couldn't send consent form to server!" +
                                    "\nPlease retry registration...",
                            Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Couldn't send consent form to server!");
                    e.printStackTrace();
                });
            }
        });
        // Arguments are passed positionally as device token, Base64 PDF, then signing date.
        consentForm.execute(
                GlobalValues.getInstance().getDeviceToken(),
                consentFileEncoded,
                signedDate
        );
    }

    /**
     * Builds a seven-step ordered task. It starts with five visual sections: overview, time
     * commitment, data gathering, privacy and data use. A review document follows, with its
     * agreement stored under CONSENT_DOC, and then a required signature step under SIGNATURE.
     * Results come back through onActivityResult with REQUEST_CONSENT.
     */
    private void launchConsent() {
        // Sets the visual step for the consent screens and their contents
        final ConsentSection visualSection = new ConsentSection(ConsentSection.Type.Overview);
        visualSection.setTitle(getString(R.string.overviewTitleText));
        visualSection.setSummary(getString(R.string.overviewConsentSectionSummaryText));
        visualSection.setContent(getString(R.string.overviewConsentSectionContentText));
        final ConsentVisualStep step1 = new ConsentVisualStep(VISUAL_CONSENT_IDENTIFIER);
        step1.setStepTitle(R.string.rsb_consent);
        step1.setSection(visualSection);
        step1.setNextButtonString("Next");

        final ConsentSection visualSection2 = new ConsentSection(ConsentSection.Type.TimeCommitment);
        visualSection2.setTitle(getString(R.string.timeCommitmentTitleText));
        visualSection2.setSummary(getString(R.string.timeCommitmentConsentSectionSummaryText));
        visualSection2.setContent(getString(R.string.timeCommitmentConsentSectionContentText));
        final ConsentVisualStep step2 = new ConsentVisualStep("visual_step_2");
        step2.setStepTitle(R.string.rsb_consent);
        step2.setSection(visualSection2);
        step2.setNextButtonString("Next");

        final ConsentSection visualSection3 = new ConsentSection(ConsentSection.Type.DataGathering);
        visualSection3.setTitle(getString(R.string.dataGatheringTitleText));
        visualSection3.setSummary(getString(R.string.dataGatheringConsentSectionSummaryText));
        visualSection3.setContent(getString(R.string.dataGatheringConsentSectionContentText));
        final ConsentVisualStep step3 = new ConsentVisualStep("visual_step_3");
        step3.setStepTitle(R.string.rsb_consent);
        step3.setSection(visualSection3);
        step3.setNextButtonString("Next");

        final ConsentSection visualSection4 = new ConsentSection(ConsentSection.Type.Privacy);
        visualSection4.setTitle(getString(R.string.privacyTitleText));
        visualSection4.setSummary(getString(R.string.privacyConsentSectionSummaryText));
        visualSection4.setContent(getString(R.string.privacyConsentSectionContentText));
        final ConsentVisualStep step4 = new ConsentVisualStep("visual_step_4");
        step4.setStepTitle(R.string.rsb_consent);
        step4.setSection(visualSection4);
        step4.setNextButtonString("Next");

        final ConsentSection visualSection5 = new ConsentSection(ConsentSection.Type.DataUse);
        visualSection5.setTitle(getString(R.string.dataUseTitleText));
        visualSection5.setSummary(getString(R.string.dataUseConsentSectionSummaryText));
        visualSection5.setContent(getString(R.string.dataUseConsentSectionContentText));
        final ConsentVisualStep step5 = new ConsentVisualStep("visual_step_5");
        step5.setStepTitle(R.string.rsb_consent);
        step5.setSection(visualSection5);
        step5.setNextButtonString("Next");

        // Sets the signature screen and its contents
        final ConsentSignature signature = new ConsentSignature();
        signature.setRequiresName(true);
        signature.setRequiresSignatureImage(true);

        // builds the consent document containing all the information gathered from the other screens
        final String htmlContent = "<br><div style='padding: 10px;' class='header'>" +
                "<h1 style='text-align: center; font-family:sans-serif-light;'>" +
                getString(R.string.rsb_consent_review_title) +
                "</h1>" +
                "<p style='text-align: center'>" +
                getString(R.string.rsb_consent_review_instruction) +
                "</p>" +
                "</div>" +
                "<br><div>" +
                "<h2>" + getString(R.string.overviewTitleText) + "</h2>" +
                "<p align='justify'>" + getString(R.string.consentOverview) + "</p>" +
                "<h2>" + getString(R.string.timeCommitmentTitleText) + "</h2>" +
                "<p align='justify'>" + getString(R.string.consentTimeCommitment) + "</p>" +
                "<h2>" + getString(R.string.dataGatheringTitleText) + "</h2>" +
                "<p align='justify'>" + getString(R.string.consentDataGathering) + "</p>" +
                "<h2>" + getString(R.string.privacyTitleText) + "</h2>" +
                "<p align='justify'>" + getString(R.string.consentPrivacy) + "</p>" +
                "<h2>" + getString(R.string.dataUseTitleText) + "</h2>" +
                "<p align='justify'>" + getString(R.string.consentDataUse) + "</p>" +
                "<h2>" + getString(R.string.generalTitleText) + "</h2>" +
                "<p align='justify'>" + getString(R.string.consentGeneral) + "</p>" +
                "<p align='justify'>" + getString(R.string.consentConclusion) + "</p>" +
                "</div>";

        final ConsentDocumentStep consentDocument = new ConsentDocumentStep(CONSENT_DOC);
        consentDocument.setConsentHTML(htmlContent);
        consentDocument.setConfirmMessage(getString(R.string.rsb_consent_review_reason));

        // signing step
        final ConsentSignatureStep step7 = new ConsentSignatureStep(SIGNATURE);
        step7.setStepTitle(R.string.rsb_consent);
        step7.setTitle(getString(R.string.rsb_consent_signature_title));
        step7.setText(getString(R.string.rsb_consent_signature_instruction));
        // The signature step takes its date format from the ConsentSignature built above.
        step7.setSignatureDateFormat(signature.getSignatureDateFormatString());
        // Non-optional, so the task cannot finish without the signature values that
        // processConsentResult reads.
        step7.setOptional(false);
        step7.setStepLayoutClass(ConsentSignatureStepLayout.class);

        // Sets the consent document with all the steps to present the consent process
        final ConsentDocument consentDoc = new ConsentDocument();
        consentDoc.setTitle(getString(R.string.appName) + " Consent");
        consentDoc.setSignaturePageTitle(R.string.rsb_consent);
        consentDoc.addSignature(signature);

        consentDoc.getHtmlReviewContent();

        // The order of steps in this constructor is the order the screens appear.
        final OrderedTask task =
                new OrderedTask(CONSENT, step1, step2, step3, step4, step5, consentDocument, step7);

        // Start the consent process
        startActivityForResult(ViewTaskActivity.newIntent(this, task), REQUEST_CONSENT);
    }

    private String createPdf(byte[] signature, String signedDate) {
        /*
            This method generates a consent form PDF using the provided texts and signature, and returns the file as a Base64 string.
        */
        Document document = null;
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        File pdf = null;

        try {
            Log.d(TAG, "Starting PDF creation");
            // Same file name that restoreConsentForm writes, so the restored PDF lands where this
            // one was built.
            pdf = new File(getFilesDir(), getString(R.string.consentFileName));
            fos = new FileOutputStream(pdf);
            document = new Document();
            // Binds the document to the file stream; this has to happen before document.open().
            PdfWriter.getInstance(document, fos);
            document.open();

            // Create styled fonts
            Font consFont = new Font(Font.FontFamily.HELVETICA, 20, Font.BOLD, BaseColor.BLACK);
            Font subtitleFont = new Font(Font.FontFamily.HELVETICA, 14, Font.BOLD, BaseColor.BLACK);
            Font bodyFont = new Font(Font.FontFamily.HELVETICA, 12, Font.BOLDITALIC, BaseColor.BLACK);

            // Create paragraph with new line
            Paragraph p = new Paragraph("\n");

            // Add title
            String consentTitle = "Consent form:\n" + getString(R.string.appName);
            Chunk consentTextChunk = new Chunk(consentTitle, consFont);
            Paragraph title = new Paragraph(consentTextChunk);
            title.setAlignment(Element.ALIGN_CENTER);
            document.add(title);
            document.add(p);

            // Add consent overview text
            String consentType = getString(R.string.consentOverview);
            Paragraph consentType_P =
                    new Paragraph(consentType);
            consentType_P.setAlignment(Element.ALIGN_JUSTIFIED);
            document.add(consentType_P);
            document.add(p);

            // Add signature picture via byte[]
            Chunk sigTextChunk = new Chunk("Participant's signature:", bodyFont);
            document.add(new Paragraph(sigTextChunk));
            Image sig = Image.getInstance(signature);
            // The image offsets shift the signature 145 points right and 100 points down from the
            // line position.
            Chunk sigChunk = new Chunk(sig, 145, -100);
            document.add(new Paragraph(sigChunk));
            Chunk signedDateChunk = new Chunk(
                    "Signed on: " + signedDate, bodyFont
            );
            document.add(new Paragraph(signedDateChunk));

            // Closing completes the PDF, so the file length read next covers the whole document.
            document.close();

            // Convert file to Base64 and return
            int size = (int) pdf.length();
            byte[] bytes = new byte[size];
            bis = new BufferedInputStream(new FileInputStream(pdf));
            int totalBytesRead = bis.read(bytes, 0, size);
            Log.d(TAG, "Read a total of " + totalBytesRead +
                    " bytes, which is supposed to be " + size + " bytes!");
            // Base64.DEFAULT inserts line breaks into the output; restoreConsentForm decodes this
            // same string.
            return Base64.encodeToString(bytes, Base64.DEFAULT);

        } catch (Exception e) {
            Log.e(TAG, "Error creating or reading PDF", e);
            return null;
        } finally {
            // Clean up streams and file
            try {
                if (bis != null) bis.close();
                if (fos != null) fos.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing streams", e);
            }

            // Runs after both success and failure, so the file is gone when this returns until
            // restoreConsentForm writes it again.
            if (pdf != null && pdf.exists()) {
                if (!pdf.delete()) {
                    Log.w(TAG, "Failed to delete temporary PDF file");
                }
            }
        }
    }

    /**
     * Writes the decoded PDF over the consent file. Bad Base64 and write errors are only logged,
     * so sending continues either way. A null string, from a failed createPdf, writes nothing.
     */
    private void restoreConsentForm(String consentFormEncoded) {
        /*
            This function restores the consent form PDF file from the encoded Base64 string.
        */
        FileOutputStream consentFileOS = null;
        if (consentFormEncoded == null) {
            return;
        }

        try {
            byte[] consentBytes = Base64.decode(consentFormEncoded, Base64.NO_WRAP);
            // Recreates the file that createPdf's cleanup deleted, under the same name.
            File consentFile = new File(getFilesDir(), getString(R.string.consentFileName));
            consentFileOS = new FileOutputStream(consentFile);
            consentFileOS.write(consentBytes);
            Log.d(TAG, "Consent form restored successfully");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid Base64 string", e);
        } catch (IOException e) {
            Log.e(TAG, "Error writing consent form", e);
        } finally {
            if (consentFileOS != null) {
                try {
                    consentFileOS.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing FileOutputStream", e);
                }
            }
        }
    }

    /**
     * Hands the privacy policy page to whichever app handles ACTION_VIEW for web links.
     */
    private void openPrivacyPolicy() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://study-portal.example/privacy_policy.html"));
        startActivity(browserIntent);
    }
}
