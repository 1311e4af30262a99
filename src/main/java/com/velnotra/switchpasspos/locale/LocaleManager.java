package com.velnotra.switchpasspos.locale;

import android.content.Context;
import android.content.res.Configuration;

import com.velnotra.switchpasspos.data.LocalDataSource;

import java.util.Locale;

/**
 * Applies the saved UI language to a screen's base context.
 */
public final class LocaleManager {

    private LocaleManager() {
    }

    /** Returns base unchanged when no UI language is saved. */
    public static Context wrap(Context base) {
        String tag = LocalDataSource.getLocalDS(base).loadUiLanguage().trim();
        if (tag.isEmpty()) {
            return base;
        }
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(tag));
        return base.createConfigurationContext(configuration);
    }
}
