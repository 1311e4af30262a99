/*
 * Mutable set of four login strings: terminal ID, acquirer ID, language and password, each of
 * which can be changed after construction.
 */
package com.example.swsdumper.data.net.POJOs;

public class VelnoTraCredentials {

    String terminalID;
    String acquirerID;
    String language;
    String password;

    /**
     * The parameter order is terminal, acquirer, language, password; the password comes last here,
     * while SwsHostParams takes it second.
     */
    public VelnoTraCredentials(String terminalID, String acquirerID, String language, String password)
    {
        this.terminalID = terminalID;
        this.acquirerID = acquirerID;
        this.language = language;
        this.password = password;
    }

    public String getAcquirerID() {
        return acquirerID;
    }

    public String getLanguage() {
        return language;
    }

    public String getPassword() {
        return password;
    }

    public String getTerminalID() {
        return terminalID;
    }

    public void setAcquirerID(String acquirerID) {
        this.acquirerID = acquirerID;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTerminalID(String terminalID) {
        this.terminalID = terminalID;
    }
}
