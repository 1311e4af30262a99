/*
 * Mutable bean with one field, getter and setter for each value of an install-token reply; the
 * snake_case field names are mirrored in the accessor names. No constructor is declared, so every
 * field starts null until its setter is called.
 */
package com.example.swsdumper.data.net.POJOs;

public class InstallTokenResponse{
   String email;
   String code;
   String hwid;
   String ecru_settings;
   /**
    * The numeric fields are boxed Integer, so an absent value stays null, and unboxing it into an
    * int throws NullPointerException.
    */
   Integer id;
   Integer currency;
   String short_name;
   String merchant;
   String language;
   Integer merchant_id;

    public String getEmail() {
        return email;
    }

    public String getCode() {
        return code;
    }

    public String getHwid() {
        return hwid;
    }

    public String getEcru_settings() {
        return ecru_settings;
    }

    public Integer getId() {
        return id;
    }

    public Integer getCurrency() {
        return currency;
    }

    public String getShort_name() {
        return short_name;
    }

    public String getMerchant() {
        return merchant;
    }

    public String getLanguage() {
        return language;
    }

    public Integer getMerchant_id() {
        return merchant_id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setHwid(String hwid) {
        this.hwid = hwid;
    }

    public void setEcru_settings(String ecru_settings) {
        this.ecru_settings = ecru_settings;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setCurrency(Integer currency) {
        this.currency = currency;
    }

    public void setShort_name(String short_name) {
        this.short_name = short_name;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setMerchant_id(Integer merchant_id) {
        this.merchant_id = merchant_id;
    }
}
