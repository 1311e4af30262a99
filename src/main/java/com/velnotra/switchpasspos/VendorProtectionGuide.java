/*
 * Immutable value holding the label for a group of device makers and a flag that marks one
 * particular group. The one-argument constructor sets the flag to false.
 */
package com.velnotra.switchpasspos;

import androidx.annotation.NonNull;

public final class VendorProtectionGuide {
    private final String manufacturerLabel;
    private final boolean vivoFamily;

    public VendorProtectionGuide(@NonNull String manufacturerLabel) {
        this(manufacturerLabel, false);
    }

    public VendorProtectionGuide(@NonNull String manufacturerLabel, boolean vivoFamily) {
        this.manufacturerLabel = manufacturerLabel;
        this.vivoFamily = vivoFamily;
    }

    public String getManufacturerLabel() {
        return manufacturerLabel;
    }

    public boolean isVivoFamily() {
        return vivoFamily;
    }
}
