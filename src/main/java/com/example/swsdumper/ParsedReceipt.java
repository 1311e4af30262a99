package com.example.swsdumper;

import com.example.swsdumper.data.net.POJOs.TransactionAdditionalData;

import org.json.JSONArray;

/**
 * A receipt as it is uploaded: resultCode becomes the actionType, the amount is in minor units.
 * parsingAttempts holds one {"id", "reason"} per template that did not match, or is null.
 */
public class ParsedReceipt {
    public final int resultCode;
    public final long transactionAmount;
    public final String transactionReference;
    public final TransactionAdditionalData transactionAdditionalData;
    public final boolean allFieldsValidated;
    public final JSONArray parsingAttempts;

    public ParsedReceipt(int resultCode, long transactionAmount, String transactionReference,
                         TransactionAdditionalData transactionAdditionalData, boolean allFieldsValidated,
                         JSONArray parsingAttempts) {
        this.resultCode = resultCode;
        this.transactionAmount = transactionAmount;
        this.transactionReference = transactionReference;
        this.transactionAdditionalData = transactionAdditionalData;
        this.allFieldsValidated = allFieldsValidated;
        this.parsingAttempts = parsingAttempts;
    }
}
