/*
 * Mutable request body for a receipt submission. It holds terminal, acquirer and client
 * identifiers, amounts and dates as strings, the receipt text, image and file, and a nested
 * TransactionAdditionalData. The constructor takes every field except localTime, which starts
 * empty and changes only through setLocalTime.
 */
package com.example.swsdumper.data.net.POJOs;

import org.json.JSONArray;

public class ReceiptRequest {

    String actionType;
    String terminalID;
    String acquirerID;
    /**
     * Currency and totalAmount are strings here, unlike the int currency in SwsHostParams, so a
     * numeric currency must be turned into text before it is passed in.
     */
    String currency;
    String totalAmount;
    String created;
    String clientID;


    String rrn;
    String receipt;

    String receiptImg;
    String file;
    /**
     * Carries the product list and the cost totals for the same transaction.
     */
    TransactionAdditionalData additionalData;
    String localTime;
    boolean isOCRed;
    JSONArray errorReason;

    /**
     * Every argument is stored as given, with no checks or copies. additionalData and errorReason
     * are held by reference, so later changes to those objects show through this request.
     */
    public ReceiptRequest(String actionType, String terminalID, String acquirerID, String currency,
                          String totalAmount, String created, String clientID, String rrn, String receipt, String receiptImg,
                          String file, TransactionAdditionalData additionalData, boolean isOCRed, JSONArray errorReason)
    {
        this.actionType = actionType;
        this.terminalID = terminalID;
        this.acquirerID = acquirerID;
        this.currency = currency;
        this.totalAmount = totalAmount;
        this.created = created;
        this.clientID = clientID;
        this.rrn = rrn;
        this.receipt = receipt;
        this.receiptImg = receiptImg;

        this.file = file;
        this.additionalData = additionalData;
        // Starts as an empty string rather than null, so getLocalTime returns "" until
        // setLocalTime is called.
        this.localTime = "";

        this.isOCRed = isOCRed;
        this.errorReason = errorReason;

    }

    public String getAcquirerID() {
        return acquirerID;
    }

    public String getActionType() {
        return actionType;
    }

    public TransactionAdditionalData getAdditionalData() {
        return additionalData;
    }

    public String getClientID() {
        return clientID;
    }

    public String getCreated() {
        return created;
    }

    public String getCurrency() {
        return currency;
    }

    public String getFile() {
        return file;
    }

    public String getLocalTime() {
        return localTime;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getReceiptImg() {
        return receiptImg;
    }

    public String getRrn() {
        return rrn;
    }

    public String getTerminalID() {
        return terminalID;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setAcquirerID(String acquirerID) {
        this.acquirerID = acquirerID;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setAdditionalData(TransactionAdditionalData additionalData) {
        this.additionalData = additionalData;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setLocalTime(String localTime) {
        this.localTime = localTime;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public void setReceiptImg(String receiptImg) {
        this.receiptImg = receiptImg;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public void setTerminalID(String terminalID) {
        this.terminalID = terminalID;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }
}
