package com.example.swsdumper;

import com.example.swsdumper.data.net.POJOs.Product;
import com.example.swsdumper.data.net.POJOs.TransactionAdditionalData;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One receipt template of R.raw.templates. A template is a JSON object of Java regular expressions,
 * matched line by line (MULTILINE):
 * <pre>
 * {"id": "card-sale", "resultCode": 4,
 *  "match": "^PAID BY CARD$",            the template applies when this is found
 *  "amount": "^TOTAL +(\\d+[.,]\\d{2})$", group 1: the total, as a decimal
 *  "reference": "^Receipt No: *(\\S+)", group 1: the receipt's reference
 *  "product": "^(.+?) +(\\d+(?:[.,]\\d+)?) *[xX] *(\\d+[.,]\\d{2}) +(\\d+[.,]\\d{2})$"}
 *                                          optional, every line found: name, quantity, price, cost
 * </pre>
 * Each of match, amount and reference that the template has must be found. Amounts become minor
 * units, quantities thousandths.
 */
public class TemplateCheck {
    public final JSONObject template;
    public final String templateId;
    /**
     * Why the last parse failed.
     */
    public String error = null;

    public TemplateCheck(JSONObject template) {
        this.template = template;
        templateId = template == null ? null : template.optString("id");
    }

    /**
     * Null when the template does not match (error says why). ocrSucceeded is handed on as the
     * receipt's fifth value, which the upload sends as isOCRed.
     */
    public ParsedReceipt parse(String text, boolean ocrSucceeded) {
        if (template == null) {
            error = "template is not a JSON object";
            return null;
        }
        try {
            String[] keys = {"match", "amount", "reference"};
            ParseResult[] fields = new ParseResult[keys.length];
            for (int n = 0; n < keys.length; n++) {
                fields[n] = find(keys[n], text);
                if (fields[n].required && !fields[n].valid) {
                    error = keys[n] + " not found: " + template.optString(keys[n]);
                    return null;
                }
            }
            ParseResult amount = fields[1];
            ParseResult reference = fields[2];
            List<Product> products = new ArrayList<>();
            long totalPcost = 0;
            if (template.has("product")) {
                Matcher line = Pattern.compile(template.optString("product"), Pattern.MULTILINE).matcher(text);
                while (line.find()) {
                    Product product = new Product(line.group(1).trim(), null, minor(line.group(3), 2),
                            minor(line.group(2), 3), minor(line.group(4), 2));
                    totalPcost += Long.parseLong(product.getpCost());
                    products.add(product);
                }
            }
            long total = amount.valid ? Long.parseLong(minor(amount.text, 2)) : 0;
            return new ParsedReceipt(template.optInt("resultCode"), total, reference.text,
                    new TransactionAdditionalData(String.valueOf(totalPcost), String.valueOf(total - totalPcost), products),
                    ocrSucceeded, null);
        } catch (RuntimeException e) {
            error = e.toString();
            return null;
        }
    }

    /**
     * The template's pattern under key in text: text is group 1 (or the whole match), valid when
     * found, required when the template has the key.
     */
    private ParseResult find(String key, String text) {
        ParseResult result = new ParseResult(null);
        result.required = template.has(key);
        if (result.required) {
            Matcher matcher = Pattern.compile(template.optString(key), Pattern.MULTILINE).matcher(text);
            result.valid = matcher.find();
            if (result.valid) result.text = matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
        }
        return result;
    }

    /**
     * A decimal ("8.20" or "8,20") in units of 10^-digits ("820" for 2 digits).
     */
    private static String minor(String decimal, int digits) {
        return new BigDecimal(decimal.replace(',', '.')).movePointRight(digits).toBigInteger().toString();
    }
}
