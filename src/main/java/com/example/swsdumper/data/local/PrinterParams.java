package com.example.swsdumper.data.local;

/**
 * Immutable printer settings. Every field is set once in the constructor and only read after that.
 */
public class PrinterParams
{

    private final boolean printerMode;
    private final String printerIP;
    private final boolean printerType;

    private final boolean paperMode;
    /**
     * The argument order is IP, printer mode, printer type, then paper mode, and it differs from the
     * field order. The three booleans in a row are easy to swap without a compile error.
     */
    public PrinterParams(String printerIP, boolean printerMode, boolean printerType, boolean paperMode)
    {
        this.printerIP = printerIP;

        this.printerMode = printerMode;
        this.printerType = printerType;

        this.paperMode = paperMode;
    }

    public boolean getPaperMode() {
        return paperMode;
    }

    public String getPrinterIP() {
        return printerIP;
    }

    public boolean getPrinterType() { return printerType; }

    public boolean getPrinterMode() { return printerMode; }

}
