/*
 * Wraps one private preferences file behind a lazily created shared instance. The setters each
 * write a single boolean key with apply, which saves asynchronously, while readers such as
 * MainActivity read the public prefs field directly using the same key strings.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPrefs {
   public static AppPrefs instance;
   public final SharedPreferences prefs;

   public static AppPrefs getInstance(Context context) {
      // The first caller's context opens the file; later calls return that instance and ignore
      // their argument.
      if (instance == null) {
         instance = new AppPrefs(context);
      }

      return instance;
   }

   public final void setPrintPaper(boolean value) {
      this.prefs.edit().putBoolean("SwSPrintPaper", value).apply();
   }

   public final void setPrinterType(boolean value) {
      this.prefs.edit().putBoolean("SwSPrinterType", value).apply();
   }

   public final void setPrinterMode(boolean value) {
      // Stored under the proxy-mode key, which MainActivity reads to choose virtual printer (true)
      // over TCP proxy (false).
      this.prefs.edit().putBoolean("SwSProxyMode", value).apply();
   }

   public AppPrefs(Context context) {
      this.prefs = context.getSharedPreferences("PreferencesSwSPOS", Context.MODE_PRIVATE);
   }
}
