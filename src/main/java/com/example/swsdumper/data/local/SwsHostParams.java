/*
 * Immutable host connection settings: URL, password, terminal and acquirer IDs, a numeric currency
 * and a language. All are fixed in the constructor and read through getters.
 */
package com.example.swsdumper.data.local;

public class SwsHostParams
{
    private final String URL;
    private final String Password;
    private final String TID;
    private final String AcqID;
    private final int Currency;
    private final String Language;

    public SwsHostParams(String URL, String password,  String TID, String AcqID, int Currency, String Language)
    {
        this.URL = URL;
        this.Password = password;

        this.TID = TID;
        this.AcqID = AcqID;
        // Currency is a primitive int, so unlike the string fields it can never be null.
        this.Currency = Currency;
        this.Language = Language;
    }

    public String getAcqID() {
        return AcqID;
    }

    public int getCurrency() {
        return Currency;
    }

    public String getLanguage() {
        return Language;
    }

    public String getPassword() {
        return Password;
    }

    public String getTID() {
        return TID;
    }

    public String getURL() {
        return URL;
    }
}
