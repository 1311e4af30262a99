/*
 * Holds a set of terminal, printer, session and onboarding values as plain mutable fields, each
 * with one getter and one setter. It has no constructor logic and no validation, so string fields
 * start as null and flags start as false until a setter is called.
 */
package com.velnotra.switchpasspos.data;

public final class LocalDS {
    /**
     * Setters store whatever they are given, including null or blank strings; callers must check
     * values themselves before using them.
     */
    private String printerIp;
    private String terminalId;
    private String hwid;
    private String merchantToken;
    /**
     * Kept apart from merchantToken, so one value can be replaced without changing the other.
     */
    private String hostSessionToken;
    private boolean printerMode;
    /**
     * Stored as a boolean flag even though it is named as a type; only its true or false value is
     * kept.
     */
    private boolean printerType;
    private boolean paperMode;
    private boolean ecruServiceEnabled;
    /**
     * Like every other flag here, this stays false until its setter is called, so a new instance
     * reads as not confirmed.
     */
    private boolean vendorAutostartConfirmed;
    private boolean lockInRecentsConfirmed;
    /**
     * Plain string with no fixed set of values enforced here; null means it has not been set.
     */
    private String businessType;

    public String getPrinterIp() {
        return printerIp;
    }

    public void setPrinterIp(String printerIp) {
        this.printerIp = printerIp;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getHwid() {
        return hwid;
    }

    public void setHwid(String hwid) {
        this.hwid = hwid;
    }

    public String getMerchantToken() {
        return merchantToken;
    }

    public void setMerchantToken(String merchantToken) {
        this.merchantToken = merchantToken;
    }

    public String getHostSessionToken() {
        return hostSessionToken;
    }

    public void setHostSessionToken(String hostSessionToken) {
        this.hostSessionToken = hostSessionToken;
    }

    public boolean isPrinterMode() {
        return printerMode;
    }

    public void setPrinterMode(boolean printerMode) {
        this.printerMode = printerMode;
    }

    public boolean isPrinterType() {
        return printerType;
    }

    public void setPrinterType(boolean printerType) {
        this.printerType = printerType;
    }

    public boolean isPaperMode() {
        return paperMode;
    }

    public void setPaperMode(boolean paperMode) {
        this.paperMode = paperMode;
    }

    public boolean isEcruServiceEnabled() {
        return ecruServiceEnabled;
    }

    public void setEcruServiceEnabled(boolean ecruServiceEnabled) {
        this.ecruServiceEnabled = ecruServiceEnabled;
    }

    public boolean isVendorAutostartConfirmed() {
        return vendorAutostartConfirmed;
    }

    public void setVendorAutostartConfirmed(boolean vendorAutostartConfirmed) {
        this.vendorAutostartConfirmed = vendorAutostartConfirmed;
    }

    public boolean isLockInRecentsConfirmed() {
        return lockInRecentsConfirmed;
    }

    public void setLockInRecentsConfirmed(boolean lockInRecentsConfirmed) {
        this.lockInRecentsConfirmed = lockInRecentsConfirmed;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }
}
