/*
 * Reads every field of an order object once at construction with optString, so an absent key
 * becomes an empty string and no getter ever returns null. Numeric values come back as their text,
 * e.g. a timestamp of 1700000000 becomes "1700000000". Some fields are read through getters and
 * others are public and read directly.
 */
package com.welvodor.breader.commonlib.model;

import org.json.JSONObject;

/**
 * An order created by the server, with the fields each pay SDK needs.
 */
public class PayInfo {
    private String aliOrderInfo;
    private String outTradeNo;
    private String partnerId;
    private String prepayId;
    private String nonceStr;
    private String timestamp;
    /**
     * The value comes from the JSON key "packageStr".
     */
    private String packageStr;
    private String sign;
    private String orderId;
    /**
     * These public fields are set once in the constructor but can be reassigned by any caller.
     */
    public String tokenId;
    public String pubAcc;
    public String nonce;
    public String bargainorId;
    public String sig;
    public String sigType;

    /**
     * A null json throws NullPointerException on the first optString call.
     */
    public PayInfo(JSONObject json) {
        aliOrderInfo = json.optString("aliOrderInfo");
        outTradeNo = json.optString("outTradeNo");
        partnerId = json.optString("partnerId");
        prepayId = json.optString("prepayId");
        nonceStr = json.optString("nonceStr");
        timestamp = json.optString("timestamp");
        packageStr = json.optString("packageStr");
        sign = json.optString("sign");
        orderId = json.optString("orderId");
        tokenId = json.optString("tokenId");
        pubAcc = json.optString("pubAcc");
        nonce = json.optString("nonce");
        bargainorId = json.optString("bargainorId");
        sig = json.optString("sig");
        sigType = json.optString("sigType");
    }

    public String getAliOrderInfo() {
        return aliOrderInfo;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getPrepayId() {
        return prepayId;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getPackageStr() {
        return packageStr;
    }

    public String getSign() {
        return sign;
    }

    public String getOrderId() {
        return orderId;
    }
}
