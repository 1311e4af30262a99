/*
 * Describes one product line: name, barcode, price, quantity and cost as strings, plus an ID
 * derived from the name. The constructor computes the ID through buildProductId. When no cost is
 * passed, it derives the cost from price and quantity through buildpCost.
 */
package com.example.swsdumper.data.net.POJOs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Product {

    String productId; // SHA-1, первые 13 символов
    String name;
    String barcode;
    String price;
    String pCost;
    String quantity;

    public Product(String name, String barcode, String price, String quantity, String pCost)
    {
        this.name = name;
        // The ID is computed only here; a later setName does not recompute it.
        this.productId = Product.buildProductId(name);
        this.barcode = barcode;
        this.price = price;
        this.quantity = quantity;
        // Only a null cost triggers derivation; an empty string is kept as given.
        this.pCost = pCost == null ? buildpCost(price, quantity) : pCost;
    }

    public static String buildProductId(String name)
    {
        MessageDigest md;
        StringBuilder number;

        try {
            md = MessageDigest.getInstance("SHA-1");
            // name must be non-null; getBytes encodes it with the platform default charset.
            byte[] digest = md.digest(name.getBytes());
            number = new StringBuilder();
            for (byte b: digest) {
                // Перевод байтов SHA-1 в hex
                String hexString = Integer.toHexString(0xFF & b);
                // Pads single-digit values so each byte yields two characters: 0x0A gives "a",
                // which is stored as "0a".
                if (hexString.length() == 1) number.append('0');
                number.append(hexString);
            }

        } catch (NoSuchAlgorithmException e) {
            // The fallback has the same 13-character length as a computed ID.
            return "0000000000000";
        }
        // A SHA-1 digest gives 40 hex characters; only the first 13 are kept, upper-cased.
        return number.toString().substring(0, 13).toUpperCase();
    }

    public static String buildpCost(String price, String quantity)
    {
        try {
            // Multiplies before dividing by 1000 and truncates: price "1500" with quantity "2000"
            // gives 3000000 / 1000 = 3000, and "7" with "100" gives 0. Non-numeric or null input
            // returns "0".
            return Long.valueOf((Long.parseLong(price) * Long.parseLong(quantity)) / 1000).toString();
        }
        catch (NumberFormatException ignored)
        {
            return "0";
        }
    }

    public String getBarcode() {
        return barcode;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getProductId() {
        return productId;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getpCost() {
        return pCost;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setpCost(String pCost) {
        this.pCost = pCost;
    }
}
