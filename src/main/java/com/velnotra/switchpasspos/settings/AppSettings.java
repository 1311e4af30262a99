/*
 * Reads and stores device identity values through LocalDataSource. syncHwid reads the platform
 * ANDROID_ID, saves it and returns it, while getHwid and getTerminalId only read back stored
 * values. getHwid therefore reflects the last syncHwid call.
 */
package com.velnotra.switchpasspos.settings;

import android.content.Context;
import android.provider.Settings;

import com.velnotra.switchpasspos.data.LocalDataSource;

public final class AppSettings {

    private final Context context;
    private final LocalDataSource localDataSource;

    public AppSettings(Context context) {
        // Holding the application context keeps an activity passed in from being retained by this
        // object.
        this.context = context.getApplicationContext();
        localDataSource = LocalDataSource.getLocalDS(this.context);
    }

    public String syncHwid() {
        String hwid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing or blank ID is saved as "", so the stored value is overwritten even then; a
        // non-blank ID is stored untrimmed.
        if (hwid == null || hwid.trim().isEmpty()) {
            hwid = "";
        }
        localDataSource.saveHwid(hwid);
        return hwid;
    }

    public String getTerminalId() {
        return localDataSource.loadTerminalId();
    }

    public String getHwid() {
        return localDataSource.loadHwid();
    }
}
