/*
 * Checks three network permissions and, if any is missing, opens a screen that requests all of
 * them at once and closes when the user responds. check is the entry point, onCreate sends the
 * request with REQ_CODE, and onRequestPermissionsResult finishes in both outcomes, adding a toast
 * when any permission is denied.
 */
package com.velnotra.switchpasspos;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velnotra.switchpasspos.locale.LocaleManager;
import com.velnotra.switchpasspos.proxy.AarLogger;

public class PermissionsActivity extends AppCompatActivity {

  private static final String[] REQUIRED =
      new String[] {
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_WIFI_STATE
      };

  private static final int REQ_CODE = 1001;

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(LocaleManager.wrap(newBase));
  }

  /**
   * Stops at the first permission not granted and logs it; the screen is started without waiting,
   * so the caller carries on at once.
   */
  public static void check(Activity activity) {
    for (String permission : REQUIRED) {
      if (ContextCompat.checkSelfPermission(activity, permission)
          != android.content.pm.PackageManager.PERMISSION_GRANTED) {
        AarLogger.i("PermissionsActivity.check: requesting " + permission);
        activity.startActivity(new Intent(activity, PermissionsActivity.class));
        return;
      }
    }
    AarLogger.i("PermissionsActivity.check: all required permissions already granted");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AarLogger.i("PermissionsActivity.onCreate: requesting permissions");
    // The whole REQUIRED array is requested, including permissions already granted.
    ActivityCompat.requestPermissions(this, REQUIRED, REQ_CODE);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQ_CODE) {
      boolean allGranted = true;
      // An empty grantResults array leaves allGranted true, so that case is handled like a grant.
      for (int grantResult : grantResults) {
        if (grantResult
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
          allGranted = false;
          break;
        }
      }
      // Both branches finish; a denial only adds the toast, and the caller receives no result.
      if (!allGranted) {
        AarLogger.i("PermissionsActivity.onRequestPermissionsResult: denied");
        Toast.makeText(this, R.string.permissions_required, Toast.LENGTH_LONG).show();
        finish();
        return;
      }
      AarLogger.i("PermissionsActivity.onRequestPermissionsResult: granted");
      finish();
    }
  }
}
