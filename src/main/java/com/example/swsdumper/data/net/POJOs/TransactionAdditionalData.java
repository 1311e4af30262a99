/*
 * Groups a transaction's total cost, its markup or discount value and its product list.
 */
package com.example.swsdumper.data.net.POJOs;

import java.util.List;

public class TransactionAdditionalData
{
    String totalPcost;
    String markupDiscount;
    List<Product> products;

    /**
     * The list is stored as passed, without copying, and has no setter; changes to it go through
     * the list that getProducts returns.
     */
    public TransactionAdditionalData(String totalPcost, String markupDiscount, List<Product> products)
    {
        this.totalPcost = totalPcost;
        this.markupDiscount = markupDiscount;
        this.products = products;
    }

    public String getMarkupDiscount() {
        return markupDiscount;
    }

    public List<Product> getProducts() {
        return products;
    }

    public String getTotalPcost() {
        return totalPcost;
    }

    public void setMarkupDiscount(String markupDiscount) {
        this.markupDiscount = markupDiscount;
    }

    public void setTotalPcost(String totalPcost) {
        this.totalPcost = totalPcost;
    }

}
