/*
 * Lets a user withdraw from the project after confirming in a dialog. The withdraw button's state
 * follows the device token held in the GlobalValues singleton: the fragment registers as an
 * observer in onCreateView, reacts only to DEVICE_TOKEN changes, and unregisters in onDestroyView.
 * A confirmed withdrawal sends the token through SendWithdrawal with a listener. On success it
 * stores needsToRegister and opens GettingStartedActivity; on failure it shows an error toast.
 * Both paths dismiss the progress dialog first.
 */
package velrilix.tania.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import velrilix.tania.GlobalValues;
import velrilix.tania.R;
import velrilix.tania.activities.GettingStartedActivity;
import velrilix.tania.networking.SendWithdrawal;
import velrilix.tania.utils.URLEventListener;

public class WithdrawFragment extends Fragment implements Observer
{

    @SuppressWarnings ("unused") private static final String TAG = "WithdrawFragment";

    /**
     * Kept so the enable and disable helpers, which update() also calls, can find the button and
     * text after onCreateView returns.
     */
    private View fragmentView;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_withdrawal, container, false);
        fragmentView = view;
        // Registration comes after fragmentView is assigned, because a notification calls helpers
        // that read it.
        startObservingGlobals();

        // A token that is still null at creation shows the loading text. The token error text
        // appears only when a later DEVICE_TOKEN notification finds it null.
        if (GlobalValues.getInstance().getDeviceToken() == null) disableInteractionTemporarily();
        else enableInteraction();

        Button withdrawButton = view.findViewById(R.id.withdrawButton);
        withdrawButton.setTransformationMethod (null);
        withdrawButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View view)
            {
                promptConfirmation();
            }
        });

        return fragmentView;
    }

    private void disableInteractionTemporarily()
    {
        Button withdrawButton = fragmentView.findViewById (R.id.withdrawButton);
        TextView withdrawText = fragmentView.findViewById (R.id.withdrawText);

        withdrawButton.setEnabled (false);
        withdrawText.setText (R.string.loadingText);
    }

    /**
     * Used from update() when the token has become null, so the text reports a token error rather
     * than loading.
     */
    private void disableInteraction()
    {
        Button withdrawButton = fragmentView.findViewById (R.id.withdrawButton);
        TextView withdrawText = fragmentView.findViewById (R.id.withdrawText);

        withdrawButton.setEnabled (false);
        withdrawText.setText (R.string.tokenErrorText);
    }

    private void enableInteraction()
    {
        Button withdrawButton = fragmentView.findViewById (R.id.withdrawButton);
        TextView withdrawText = fragmentView.findViewById (R.id.withdrawText);

        withdrawButton.setEnabled (true);
        withdrawText.setText (R.string.withdrawDescriptionText);
    }

    private void startObservingGlobals()
    {
        GlobalValues.getInstance().addObserver (this);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Removing the observer stops update() from touching the views of a destroyed layout and
        // stops the singleton from holding on to this fragment.
        GlobalValues.getInstance().deleteObserver (this);
    }


    @Override
    public void update (Observable observable, Object o)
    {
        // Notifications from other observables, or whose argument is not a ValueKey, are ignored,
        // since only a ValueKey says which global changed.
        if (!(observable instanceof GlobalValues) || !(o instanceof GlobalValues.ValueKey)) return;

        if (((GlobalValues.ValueKey) o).getKey() != GlobalValues.ValueName.DEVICE_TOKEN) return;

        if (GlobalValues.getInstance().getDeviceToken() == null) {
            disableInteraction();
        } else {
            enableInteraction();
        }
    }

    private void promptConfirmation()
    {
        // requireNonNull throws if the fragment has no context, so the dialog is built only while
        // it is attached.
        AlertDialog.Builder confirm = new AlertDialog.Builder (Objects.requireNonNull(this.getContext()));
        confirm.setCancelable (true)
               .setTitle ("WITHDRAWING")
               .setMessage ("Are you absolutely sure you want to withdraw from the project?")
               .setPositiveButton ("Confirm", new DialogInterface.OnClickListener() {
                   public void onClick (DialogInterface dialog, int which) {
                       sendWithdrawalRequest();
                   }
               })
               .setNegativeButton ("Cancel", new DialogInterface.OnClickListener() {
                   public void onClick (DialogInterface dialog, int which) {
                       Log.d (TAG, "Cancelled withdrawal!");
                   }
               })
        ;

        AlertDialog dialog = confirm.create();
        dialog.show();
    }

    private void sendWithdrawalRequest()
    {
        // The dialog stays on screen until onSuccess or onFailure dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(
                getContext(),
                "Withdrawing",
                getString(R.string.progressDialogDescriptionText)
        );

        // The application context outlives this fragment, so the callbacks still work once it is
        // detached.
        final Context mainContext = requireContext().getApplicationContext();
        final URLEventListener
            withdrawListener = new URLEventListener()
            {
                @Override
                public void onSuccess()
                {
                    progressDialog.dismiss();

                    // Writes needsToRegister as true to the private "prefs" file before switching
                    // to GettingStartedActivity; apply() avoids blocking this callback on the
                    // write.
                    SharedPreferences sharedPref = mainContext.getSharedPreferences(
                            "prefs",
                            Context.MODE_PRIVATE
                    );
                    SharedPreferences.Editor sharedPrefEdit = sharedPref.edit();
                    sharedPrefEdit.putBoolean ("needsToRegister", true);
                    sharedPrefEdit.apply();

                    Intent goToGettingStarted = new Intent(
                            mainContext,
                            GettingStartedActivity.class
                    );

                    // mainContext is the application context, not an Activity, so startActivity
                    // needs NEW_TASK.
                    goToGettingStarted.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainContext.startActivity(goToGettingStarted);

                    Toast.makeText(
                            mainContext,
                            "Successfully withdrawn!",
                            Toast.LENGTH_LONG
                    ).show();
                }

                @Override
                public void onFailure (Exception e)
                {
                    progressDialog.dismiss();
                    Toast.makeText(
                            mainContext,
                            "Oops! Something went wrong...",
                            Toast.LENGTH_LONG
                    ).show();
                    Log.e(TAG, "Error occurred while sending withdrawal request to server...");
                    e.printStackTrace();
                }
            };
        SendWithdrawal withdrawRequest = new SendWithdrawal (withdrawListener);
        // The token is read at send time; the button is enabled only when the last check found it
        // non-null.
        withdrawRequest.execute (GlobalValues.getInstance().getDeviceToken());
    }

}
