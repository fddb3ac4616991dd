/*
 * Main screen after registration, built on PinCodeActivity. It sets the toolbar title, links the
 * privacy policy, and swaps fragments in the mainFragment container from a bottom navigation bar
 * (assessments, consent, withdrawal). On creation it asks for notification permission through
 * NotificationPermissionHandler and forwards permission results to that same handler. The handler
 * is created in onCreate before any result can arrive.
 */
package velrilix.tania.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.researchstack.backbone.ui.PinCodeActivity;

import velrilix.tania.R;
import velrilix.tania.fragments.AssessmentsFragment;
import velrilix.tania.fragments.ConsentFragment;
import velrilix.tania.fragments.NotificationPermissionHandler;
import velrilix.tania.fragments.WithdrawFragment;

public class MainActivity extends PinCodeActivity {
    private static final String TAG = "MainActivity";
    /**
     * Kept as a field so onRequestPermissionsResult reaches the same instance that issued the
     * request.
     */
    private NotificationPermissionHandler notificationPermissionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // check and request the notification permission
        notificationPermissionHandler = new NotificationPermissionHandler(this);
        notificationPermissionHandler.checkAndRequestPermission();

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because setSupportActionBar installed the toolbar
        // just above.
        actionBar.setTitle(R.string.appName);
        actionBar.setDisplayShowTitleEnabled(true);

        // linking the TextView to privacy_policy
        TextView clickablePolicyTextView = findViewById(R.id.privacy_policy_link);
        clickablePolicyTextView.setOnClickListener(view -> openPrivacyPolicy());

        final BottomNavigationView bottomNavigationView =
                                   findViewById(R.id.bottom_navigation_menu);

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                final Fragment fragment;
                final int itemId = item.getItemId();

                // Three menu ids map to fragments. Any other id is logged with Log.wtf and shows
                // an empty Fragment, so the container is still replaced.
                if (itemId == R.id.nav_assessments) {
                    fragment = new AssessmentsFragment();
                } else if (itemId == R.id.nav_consent) {
                    fragment = new ConsentFragment();
                } else if (itemId == R.id.nav_settings) {
                    fragment = new WithdrawFragment();
                } else {
                    Log.wtf(TAG, "Illegal fragment reach attempt with id: " + itemId);
                    fragment = new Fragment();
                }

                // replace drops the previous fragment. A new instance is created on every
                // selection, so fragment state is not kept when switching tabs.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.mainFragment, fragment)
                        .commit();

                // Returning true lets the navigation bar mark the tapped item as selected.
                return true;
            }
        });
        // Opens with the highlighted tab's fragment shown.
        bottomNavigationView.setSelectedItemId(R.id.nav_assessments);
    }

    private void openPrivacyPolicy() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://study-portal.example/privacy_policy.html"));
        startActivity(browserIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Delegate to NotificationPermissionHandler
        notificationPermissionHandler.onRequestPermissionsResult(requestCode, permissions,
                                                                 grantResults);
    }
}
