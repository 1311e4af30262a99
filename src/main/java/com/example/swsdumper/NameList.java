package com.example.swsdumper;

// Collects the labels of the given settings
public final class NameList {

    public final String[] names;

    /**
     * Names keep the input order. A null entry in templates throws.
     */
    public NameList(PrinterSettings[] templates) {
        names = new String[templates.length];
        for(int n = 0; n < templates.length; n++)
            names[n] = templates[n].label;
    }
}
