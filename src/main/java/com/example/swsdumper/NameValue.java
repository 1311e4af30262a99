/*
 * Holds a fixed pair of name and value strings.
 */
package com.example.swsdumper;

public final class NameValue {

    public final String name;
    public final String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
