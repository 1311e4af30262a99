package com.velnotra.switchpasspos;

/**
 * The brand's build-flavour flags. Each flag has this build's default; a run may choose another
 * flavour by setting the Java system property {@code velnotra.brand.<methodName>} to true or false
 * (for example {@code -Dvelnotra.brand.isSettingsHome=true}).
 */
public final class BrandCustomization {

    private BrandCustomization() {
    }

    /** The ECRU receipt-capture service exists in this brand. */
    public static boolean isPrintingEnabled() {
        return flag("isPrintingEnabled", true);
    }

    /** The app updates itself from the host's initialization metadata. */
    public static boolean shouldUpdateFromVelnoTraHost() {
        return flag("shouldUpdateFromVelnoTraHost", true);
    }

    /** Settings, not the transactions screen, is the home screen. */
    public static boolean isSettingsHome() {
        return flag("isSettingsHome", false);
    }

    /** The host's passive mode locks the terminal into the passive screen. */
    public static boolean isPassiveModeEnabled() {
        return flag("isPassiveModeEnabled", true);
    }

    /** The business type is always restaurant/fuel. */
    public static boolean isRestaurantFuelForced() {
        return flag("isRestaurantFuelForced", false);
    }

    /** The user may pick the business type and change it from Settings. */
    public static boolean isBusinessTypeSelectionEnabled() {
        return flag("isBusinessTypeSelectionEnabled", true);
    }

    /** Onboarding opens no business type screen; defaults to the opposite of selection. */
    public static boolean shouldSkipBusinessTypeSelection() {
        return flag("shouldSkipBusinessTypeSelection", !isBusinessTypeSelectionEnabled());
    }

    /** The transactions home screen exists in this brand. */
    public static boolean isTransactionsEnabled() {
        return flag("isTransactionsEnabled", true);
    }

    /** The service, autostart, IP and connection rows of Settings are hidden. */
    public static boolean isPrintingLocked() {
        return flag("isPrintingLocked", false);
    }

    /** A cashier must log in when the host says cashiers=true. */
    public static boolean isCashierGateEnabled() {
        return flag("isCashierGateEnabled", true);
    }

    /** The registration answer's ecru_settings are applied during setup. */
    public static boolean shouldApplyEcruSettingsFromHost() {
        return flag("shouldApplyEcruSettingsFromHost", true);
    }

    private static boolean flag(String name, boolean defaultValue) {
        String value = System.getProperty("velnotra.brand." + name);
        return value == null || value.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
