package com.example.swsdumper;

/**
 * A named printer setup. NameList collects the labels.
 */
public class PrinterSettings {
    public String label;
}
