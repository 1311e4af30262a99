/*
 * Mutable holder for one piece of text; it starts not required, not valid and without choices.
 */
package com.example.swsdumper;

public final class ParseResult {
    public String text;
    public boolean required;
    public boolean valid;
    public String[] choices;

    public ParseResult(String initialText) {
        text = initialText;
        required = false;
        valid = false;
        choices = null;
    }
}
