/*
 * Turns OCR receipt text into upload requests and posts them one at a time to a remote API with a
 * bearer token. uploadReceipt parses the text against configured templates, builds a
 * ReceiptRequest and appends it to pendingReceipts. sendQueuedReceipt then peeks the head, fetches
 * a token if none is held, and sends it through sendReceipt. It retries once after a token refresh
 * on a 400–409 response and removes the head only on success. The queue, lastBitmap and status are
 * guarded by this instance's lock, and getStatus reads the latest status snapshot.
 */
package com.example.swsdumper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.example.swsdumper.data.local.ReceiptParams;
import com.example.swsdumper.data.local.SwsHostParams;
import com.example.swsdumper.data.net.POJOs.ReceiptRequest;
import com.example.swsdumper.data.net.POJOs.ReceiptResponse;
import com.example.swsdumper.data.net.POJOs.VelnoTraCredentials;
import com.example.swsdumper.data.net.POJOs.TokenResponse;
import com.google.gson.GsonBuilder;

import java.util.Calendar;
import java.util.LinkedList;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import api.VelnoTraApi;

public class SwsUploadQueue implements ProxyCallBack {
    public final SwsHostParams hostParams;
    public final ReceiptParams receiptParams;

    /**
     * FIFO of built requests; the head stays queued until a post of it succeeds, so a failed send
     * is retried on the next sendQueuedReceipt call.
     */
    public final LinkedList<ReceiptRequest> pendingReceipts = new LinkedList<>();
    public final VelnoTraApi api;
    /**
     * An empty string means no token has been obtained yet; sendQueuedReceipt requests one
     * whenever it is empty.
     */
    public String token = "";
    public Bitmap lastBitmap = null;

    public ProxyCallBack.CurrentStatus status = null;

    /**
     * Returns 0 on a successful post, the HTTP status on a rejected one, or -1 when the call
     * throws. The result is logged and recorded as a new status whose queue size still counts this
     * request, since it is removed only afterwards.
     */
    public final Integer sendReceipt(ReceiptRequest request) {
        String message = "Receipt " + request.getRrn() + " ";
        int code = -1;

        // The local time is overwritten on every attempt, so a retried request carries the time of
        // the resend rather than of its creation.
        request.setLocalTime(formatTimestamp());
        Call<ReceiptResponse> requestObj = api.postAction("Bearer " + token, request);
        try {
            Response<ReceiptResponse> response = requestObj.execute();
            if (response.isSuccessful()) {
                code = 0;
                message += "uploaded OK";
            } else {
                code = response.code();
                message += "rejected (" + code + ")";
            }
        } catch (Exception e) {
            message += "failed: " + e.getMessage();
        }

        Log.e("SWS Trace", message);

        synchronized (this) {
            status = new ProxyCallBack.CurrentStatus(code, message, pendingReceipts.size(), request.getCreated());
        }

        return code;
    }

    /**
     * Builds local time as yyyy-MM-ddTHH:mm:ss.SSS, always 23 characters thanks to zero padding;
     * MONTH gets +1 because Calendar months start at 0.
     */
    public static String formatTimestamp()
    {
        Calendar now = java.util.Calendar.getInstance();
        String result = String.format("%04d",now.get(java.util.Calendar.YEAR) );
        result = result + "-" + String.format("%02d",now.get(java.util.Calendar.MONTH)+1);
        result = result + "-" + String.format("%02d",now.get(java.util.Calendar.DAY_OF_MONTH));
        result = result + "T" + String.format("%02d",now.get(java.util.Calendar.HOUR_OF_DAY));
        result = result + ":" + String.format("%02d",now.get(java.util.Calendar.MINUTE));
        result = result + ":" + String.format("%02d",now.get(java.util.Calendar.SECOND));
        result = result + "." + String.format("%03d",now.get(java.util.Calendar.MILLISECOND));
        return result;
    }

    /**
     * The token is replaced only on a successful response; on rejection or exception the previous
     * value (possibly empty) is kept and only a log line is written.
     */
    public final void refreshToken(){
        VelnoTraCredentials credentials =  new VelnoTraCredentials(hostParams.getTID(), hostParams.getAcqID(), "en", hostParams.getPassword());
        Call<TokenResponse> tokenCall = api.createToken(credentials);
        String message;
        try {
            Response<TokenResponse> response = tokenCall.execute();
            if (response.isSuccessful()) {
                token = response.body().getToken();
                message = "Local token received";
            } else {
                message = "Local token rejected: " + "Error " + response.code();
            }
        } catch (Exception e) {
            message = "Local token failed: " + e.getMessage();
        }

        Log.e("SWS Trace", message);
    }

    public SwsUploadQueue(SwsHostParams hostParams, ReceiptParams receiptParams){
        this.hostParams = hostParams;
        this.receiptParams = receiptParams;

        OkHttpClient client = new OkHttpClient.Builder().build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(System.getProperty("velnotra.host.url", hostParams.getURL())) // velnotra.host.url, when set, replaces any host
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                .build();
        api = retrofit.create(VelnoTraApi.class);

        // Starts with code 0 and an empty queue so getStatus never returns null before the first
        // send.
        status = new ProxyCallBack.CurrentStatus(0, "Just initialized", 0, "");
    }

    @Override
    public final void uploadReceipt(String resolvedText, String imageBase64, String requesterRef) {

        // lastBitmap is replaced only when an image is supplied; otherwise the previous bitmap
        // remains.
        if(imageBase64 != null && !imageBase64.isEmpty()) {
            synchronized(this) {
                byte[] decodedString = Base64.decode(imageBase64, Base64.DEFAULT);
                lastBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            }
        }

        String localTime = formatTimestamp();
        // Keeps only the digits of the timestamp, e.g. "yyyy-MM-ddTHH:mm:ss.123" yields 14
        // date-time digits plus "12", the first two millisecond digits, giving 16 characters.
        String paymentTime = localTime.substring(0,4)+localTime.substring(5,7)+localTime.substring(8,10)+localTime.substring(11,13)+localTime.substring(14,16)+localTime.substring(17,19)+localTime.substring(20,22);

        ReceiptOcr ocr = new ReceiptOcr(receiptParams, resolvedText, imageBase64);
        ParsedReceipt parsedReceipt;
        // With no text to parse, the result code is 46 when the image is also missing or empty,
        // and 41 when only the text is missing.
        if ((ocr.resolvedText == null) || ocr.resolvedText.isEmpty()){
            int resultCode;
            if ((ocr.resolvedText == null) || ocr.resolvedText.isEmpty()) {
                if ((ocr.imageBase64 == null) || ocr.imageBase64.isEmpty())
                    resultCode = 46;
                else
                    resultCode = 41;
            }
            else
                resultCode = 41;

            parsedReceipt = new ParsedReceipt(resultCode, 0, ocr.resolvedText, null, ocr.ocrSucceeded, null);
        } else {
            JSONArray parsingAttempts = new JSONArray();

            parsedReceipt = null;
            // Templates are tried in order and the first one that parses wins; each failing
            // template adds its id and reason to parsingAttempts.
            for (int n = 0; n < ocr.receiptParams.getTemplateCount(); n++) {
                JSONObject template = ocr.receiptParams.getTemplate(n);
                TemplateCheck templateCheck = new TemplateCheck(template);
                parsedReceipt = templateCheck.parse(ocr.resolvedText, ocr.ocrSucceeded);
                if (parsedReceipt != null)
                    break;

                JSONObject attemptItem = new JSONObject();
                try {
                    attemptItem = attemptItem.put("id", templateCheck.templateId);
                    attemptItem = attemptItem.put("reason", templateCheck.error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                parsingAttempts.put(attemptItem);
            }

            // Code 41 marks that no template matched; with zero templates the attempts array is
            // empty.
            if(parsedReceipt == null)
                parsedReceipt = new ParsedReceipt(41, 0, ocr.resolvedText, null, ocr.ocrSucceeded, parsingAttempts);
        }

        ReceiptRequest receiptRequest;
        synchronized(this) {
            // The request is built from the parse result plus the host terminal, acquirer and
            // currency, using the same timestamp as paymentTime.
            receiptRequest = new ReceiptRequest(
                    String.format("%d", parsedReceipt.resultCode),
                    hostParams.getTID(),
                    hostParams.getAcqID(),
                    String.valueOf(hostParams.getCurrency()),
                    String.valueOf(parsedReceipt.transactionAmount),
                    localTime,
                    "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", // fixed placeholder value
                    paymentTime,
                    parsedReceipt.transactionReference,
                    imageBase64,
                    requesterRef,
                    parsedReceipt.transactionAdditionalData,
                    parsedReceipt.allFieldsValidated,
                    parsedReceipt.parsingAttempts
            );

            pendingReceipts.add(receiptRequest);
        }
    }

    /**
     * Returns true only when the head request was posted and removed; it peeks instead of removing
     * so that a failed post leaves the request queued.
     */
    public final boolean sendQueuedReceipt(){

        boolean result = false;

        ReceiptRequest receiptRequest = null;
        synchronized(this) {
            receiptRequest = pendingReceipts.peek();
        }

        if(receiptRequest != null){
            Integer postStatus = 0;

            if(token.isEmpty()) refreshToken();

            // -2 means no token could be obtained, so nothing is sent and the request stays
            // queued.
            if (token.isEmpty())
                postStatus = -2;
            else {
                postStatus = sendReceipt(receiptRequest);
                // Responses 400 through 409 are treated as a possibly expired token: the token is
                // refreshed once and the same request is resent once.
                if(postStatus >= 400 && postStatus <= 409){ //are there any additional error codes that justify refreshing the token?
                    refreshToken();
                    postStatus = sendReceipt(receiptRequest);
                }
            }

            synchronized(this) {
                if (postStatus == 0){
                    // pop removes the current head, which is assumed to be the request peeked
                    // above; uploadReceipt only appends to the tail.
                    pendingReceipts.pop();
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public ProxyCallBack.CurrentStatus getStatus() {
        synchronized (this) {
            return status;
        }
    }
}
