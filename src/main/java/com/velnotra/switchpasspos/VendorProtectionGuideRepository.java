/*
 * Picks a VendorProtectionGuide for the running device. It checks, in order, whether the lowercase
 * manufacturer name contains the keywords of four maker groups, and otherwise falls back to the
 * name itself.
 */
package com.velnotra.switchpasspos;

import android.os.Build;

import androidx.annotation.NonNull;

import java.util.Locale;

public final class VendorProtectionGuideRepository {
    private VendorProtectionGuideRepository() {
    }

    @NonNull
    public static VendorProtectionGuide getCurrentGuide() {
        // A null manufacturer counts as empty. Lowercasing with Locale.US keeps matching stable
        // under locales with special case rules, such as Turkish.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String normalized = manufacturer.toLowerCase(Locale.US);
        // The first group that matches wins, so the order of these checks decides the result for a
        // name that contains keywords from two groups.
        if (normalized.contains("xiaomi") || normalized.contains("redmi") || normalized.contains("poco")) {
            return new VendorProtectionGuide("Xiaomi");
        }
        if (normalized.contains("honor") || normalized.contains("huawei")) {
            return new VendorProtectionGuide("Honor / Huawei");
        }
        if (normalized.contains("oppo") || normalized.contains("realme") || normalized.contains("oneplus")) {
            return new VendorProtectionGuide("Oppo / Realme / OnePlus");
        }
        if (normalized.contains("vivo") || normalized.contains("iqoo")) {
            // Only this group sets the flag in the guide.
            return new VendorProtectionGuide("Vivo / iQOO", true);
        }
        // An unmatched maker keeps its trimmed, original-case name as the label, or gets a generic
        // label when the name is empty.
        return new VendorProtectionGuide(manufacturer.isEmpty() ? "This device" : manufacturer);
    }
}
