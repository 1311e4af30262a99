/*
 * Mutable reply holding a result code and a toPrint string; both stay null until their setters are
 * called.
 */
package com.example.swsdumper.data.net.POJOs;

public class ReceiptResponse {
    String resultCode;
    String toPrint;

    public String getResultCode() {
        return resultCode;
    }

    public String getToPrint() {
        return toPrint;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setToPrint(String toPrint) {
        this.toPrint = toPrint;
    }
}
