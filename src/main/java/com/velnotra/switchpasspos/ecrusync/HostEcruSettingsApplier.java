/*
 * Writes ECRU settings received from the host into local storage during setup, provided the brand
 * accepts host settings at all. The steps run in order: business type, then printer fields, then
 * the service flag. The service flag relies on whether a non-empty printer address is saved once
 * the printer step is done. Values the brand forbids, and unknown values, are logged and skipped
 * so the saved value stays. The result reports only whether a business type was stored.
 */
package com.velnotra.switchpasspos.ecrusync;

import android.content.Context;

import androidx.annotation.Nullable;

import com.velnotra.switchpasspos.BrandCustomization;
import com.velnotra.switchpasspos.EcruSettingsSupport;
import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.proxy.AarLogger;

public final class HostEcruSettingsApplier {

    private HostEcruSettingsApplier() {
    }

    /**
     * Absent settings, or a brand that refuses host settings, give a result with
     * businessTypeApplied false and change nothing.
     */
    public static ApplyResult applyDuringSetup(Context context,
                                               LocalDataSource localDS,
                                               HostEcruSettings settings) {
        if (settings == null || !settings.isPresent()) {
            return ApplyResult.empty();
        }
        if (!BrandCustomization.shouldApplyEcruSettingsFromHost()) {
            AarLogger.i("Host ecru_settings ignored: applyEcruSettingsFromHost=false");
            return ApplyResult.empty();
        }

        boolean businessTypeApplied = applyBusinessType(localDS, settings.getBusinessType());
        boolean printerApplied = applyPrinterSettings(localDS, settings);
        // Must run after applyPrinterSettings, because the service is switched on only when a
        // printer address is saved by then.
        applyPrintingServiceEnabled(localDS, settings.getPrintingServiceEnabled(), printerApplied);

        AarLogger.i("Host ecru_settings applied during setup: businessType="
                + settings.getBusinessType()
                + ", businessTypeApplied=" + businessTypeApplied
                + ", printingServiceEnabled=" + settings.getPrintingServiceEnabled()
                + ", printerSettingsComplete=" + printerApplied);

        return new ApplyResult(businessTypeApplied);
    }

    /**
     * Matching ignores case. saveBusinessType(true) stores shop and false stores restaurant_fuel,
     * the same meaning EcruSettingsSnapshot reads back. shop is refused when the brand forces
     * restaurant_fuel, and a blank or unknown value returns false without saving.
     */
    private static boolean applyBusinessType(LocalDataSource localDS, String businessType) {
        if (businessType == null || businessType.trim().isEmpty()) {
            return false;
        }
        if (EcruSettingsSnapshot.BUSINESS_TYPE_SHOP.equalsIgnoreCase(businessType)) {
            if (BrandCustomization.isRestaurantFuelForced()) {
                AarLogger.i("Host ecru_settings ignored: business_type=shop is forbidden for this brand");
                return false;
            }
            localDS.saveBusinessType(true);
            return true;
        }
        if (EcruSettingsSnapshot.BUSINESS_TYPE_RESTAURANT_FUEL.equalsIgnoreCase(businessType)) {
            localDS.saveBusinessType(false);
            return true;
        }

        AarLogger.i("Host ecru_settings ignored: unknown business_type=" + businessType);
        return false;
    }

    private static boolean applyPrinterSettings(LocalDataSource localDS,
                                                HostEcruSettings settings) {
        // The string getters are treated as non-null and empty when unset; only the paper flag
        // uses null for unset. When nothing printer-related is sent, nothing is written and the
        // saved state alone decides completeness.
        boolean hasAnyPrinterSetting = !settings.getPrinterMode().isEmpty()
                || !settings.getPrinterBrand().isEmpty()
                || settings.getPrintPaperReceipt() != null
                || !settings.getPrinterAddress().isEmpty();

        if (!hasAnyPrinterSetting) {
            return hasCompleteSavedPrinterSettings(localDS);
        }
        // Host printer fields are refused for a brand without printing, and false is returned so
        // the service cannot be enabled.
        if (!BrandCustomization.isPrintingEnabled()) {
            AarLogger.i("Host ecru_settings ignored: printer settings are forbidden for this brand");
            return false;
        }

        // Starts from the saved mode, so a missing or unknown printer_mode keeps the current one
        // and the later steps follow it.
        boolean asPrinter = localDS.loadPrinterMode();
        String printerMode = settings.getPrinterMode();
        if (!printerMode.isEmpty()) {
            if (EcruSettingsSnapshot.PRINTER_MODE_INSIDE.equalsIgnoreCase(printerMode)) {
                asPrinter = true;
                localDS.savePrinterMode(true);
            } else if (EcruSettingsSnapshot.PRINTER_MODE_OUTSIDE.equalsIgnoreCase(printerMode)) {
                asPrinter = false;
                localDS.savePrinterMode(false);
            } else {
                AarLogger.i("Host ecru_settings ignored: unknown printer_mode=" + printerMode);
            }
        }

        String printerBrand = settings.getPrinterBrand();
        // Brand is stored only for an inside printer; for outside it is ignored.
        if (asPrinter && !printerBrand.isEmpty()) {
            if (EcruSettingsSnapshot.PRINTER_BRAND_STAR.equalsIgnoreCase(printerBrand)) {
                localDS.savePrinterType(true);
            } else if (EcruSettingsSnapshot.PRINTER_BRAND_EPSON.equalsIgnoreCase(printerBrand)) {
                localDS.savePrinterType(false);
            } else {
                AarLogger.i("Host ecru_settings ignored: unknown printer_brand=" + printerBrand);
            }
        }

        Boolean paperReceipt = settings.getPrintPaperReceipt();
        // Inside keeps the saved paper flag unless the host sent one. Outside always stores true,
        // even when the host sent false.
        if (asPrinter) {
            if (paperReceipt != null) {
                localDS.savePaperMode(paperReceipt);
            }
        } else {
            if (Boolean.FALSE.equals(paperReceipt)) {
                AarLogger.i("Host ecru_settings normalized: outside printer requires print_a_paper_receipt=true");
            }
            localDS.savePaperMode(true);
        }

        String rawAddress = settings.getPrinterAddress();
        String address = EcruSettingsSupport.normalizePrinterEndpoint(rawAddress);
        // Example: inside mode, print_a_paper_receipt false and no address give
        // PAPER_PRINTING_DISABLED_ENDPOINT, which is then validated like any other address. An
        // address that fails validation is logged and the saved one stays.
        if (address.isEmpty() && asPrinter && Boolean.FALSE.equals(paperReceipt)) {
            address = EcruSettingsSnapshot.PAPER_PRINTING_DISABLED_ENDPOINT;
        }
        if (!address.isEmpty()) {
            if (EcruSettingsSupport.isValidPrinterEndpoint(address)) {
                localDS.savePrinterIp(address);
            } else {
                AarLogger.i("Host ecru_settings ignored: invalid printer_address=" + address);
            }
        }

        // Completeness is judged from storage, so an address saved earlier still counts even when
        // the host's address was rejected.
        return hasCompleteSavedPrinterSettings(localDS);
    }

    private static void applyPrintingServiceEnabled(LocalDataSource localDS,
                                                    @Nullable Boolean printingServiceEnabled,
                                                    boolean printerSettingsComplete) {
        // null leaves the saved flag untouched. A true that the brand forbids, or that lacks a
        // saved printer address, is stored as false; any other value is stored as given.
        if (printingServiceEnabled == null) {
            return;
        }

        if (Boolean.TRUE.equals(printingServiceEnabled)
                && !BrandCustomization.isPrintingEnabled()) {
            AarLogger.i("Host ecru_settings ignored: printing_service_enabled=true is forbidden for this brand");
            localDS.saveEcruServiceEnabled(false);
            return;
        }

        if (Boolean.TRUE.equals(printingServiceEnabled) && !printerSettingsComplete) {
            AarLogger.i("Host ecru_settings did not enable ECRU service: printer settings are incomplete");
            localDS.saveEcruServiceEnabled(false);
            return;
        }

        localDS.saveEcruServiceEnabled(printingServiceEnabled);
    }

    /**
     * Only the brand flag and a non-empty normalized saved address are checked; mode, brand and
     * paper flag play no part.
     */
    private static boolean hasCompleteSavedPrinterSettings(LocalDataSource localDS) {
        if (!BrandCustomization.isPrintingEnabled()) {
            return false;
        }
        String savedAddress = EcruSettingsSupport.normalizePrinterEndpoint(localDS.loadPrinterIp());
        return !savedAddress.isEmpty();
    }

    /**
     * Tells the caller whether a business type was saved; empty() is used when nothing was
     * applied.
     */
    public static final class ApplyResult {
        private final boolean businessTypeApplied;

        private ApplyResult(boolean businessTypeApplied) {
            this.businessTypeApplied = businessTypeApplied;
        }

        private static ApplyResult empty() {
            return new ApplyResult(false);
        }

        public boolean isBusinessTypeApplied() {
            return businessTypeApplied;
        }
    }
}
