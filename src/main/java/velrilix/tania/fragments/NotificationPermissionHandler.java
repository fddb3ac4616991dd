package velrilix.tania.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class NotificationPermissionHandler {
    /**
     * Request code used to match the permission result in onRequestPermissionsResult.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 123;
    private Activity activity;

    public NotificationPermissionHandler(Activity activity) {
        this.activity = activity;
    }

    public void checkAndRequestPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions request nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // La versión de Android es 13.0.0 o superior y no se tienen permisos. Solicitar el permiso.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Must be called from the activity's own callback. Other request codes are ignored, and an
     * empty grantResults counts as denied.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // El usuario ha otorgado los permisos. Ahora puedes mostrar notificaciones.
            } else {
                // El usuario ha denegado los permisos. No puedes mostrar notificaciones.
            }
        }
    }
}
