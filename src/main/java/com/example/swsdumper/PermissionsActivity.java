/*
 * Asks for the notification permission whenever it starts and when OK is pressed, and writes each
 * result into a text view. Both paths clear the view and send the request with code 0.
 * onRequestPermissionsResult appends a header naming the build ID, stops at the first denied
 * permission and leaves the screen open, and only when every result is granted does it finish.
 */
package com.example.swsdumper;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PermissionsActivity extends AppCompatActivity {
   /**
    * The notification permission of the service's notification. Android refuses an empty request.
    */
   public static final String[] PERMISSIONS = new String[]{"android.permission.POST_NOTIFICATIONS"};

   public void onButtonOK(View view) {
      TextView permissionsView = this.findViewById(R.id.viewPermissions);
      if (permissionsView != null) {
         permissionsView.setText("");
      }

      // Clears old results and asks again, the same request onStart makes.
      this.requestPermissions(PERMISSIONS, 0);
   }

   @Override
   public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Build.ID is the device's build label, shown above each round of results.
      String header = "Android " + Build.ID + ":\n";
      TextView permissionsView = this.findViewById(R.id.viewPermissions);
      if (permissionsView != null) {
         permissionsView.append(header);
      }

      // An empty result array, as when the request is interrupted, writes only the header and
      // keeps the activity open.
      if (requestCode == 0 && grantResults.length > 0) {
         int index = 0;

         for(int count = grantResults.length; index < count; ++index) {
            // The first denial writes a fail line and returns, so later permissions are not
            // reported and finish is skipped.
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
               permissionsView = this.findViewById(R.id.viewPermissions);
               if (permissionsView != null) {
                  permissionsView.append("  fail: " + permissions[index] + "\n");
               }

               return;
            }

            Log.d(this.getLocalClassName(), "granted: " + permissions[index]);
            permissionsView = this.findViewById(R.id.viewPermissions);
            if (permissionsView != null) {
               permissionsView.append("  granted: " + permissions[index] + "\n");
            }
         }

         // Reached only when every entry was granted.
         this.finish();
      }

   }

   @Override
   public final void onStart() {
      super.onStart();
      TextView permissionsView = this.findViewById(R.id.viewPermissions);
      if (permissionsView != null) {
         permissionsView.setText("");
      }

      // Requests again on each start, so the prompt returns until the activity has finished.
      this.requestPermissions(PERMISSIONS, 0);
   }

   public static void prepare() {
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_permissions);
   }
}
