/*
 * Plain holder of device, app, network, location and screen details for an ad request. Every field
 * is a public String, so numbers such as screen sizes, density and coordinates are sent as text.
 * Fields left null are dropped from the JSON when Gson serializes with its default settings.
 */
package com.welvodor.breader.commonlib.advertisement.model;

/**
 * 广告请求的设备与应用信息，Gson序列化后Base64编码放入adReq
 */
public class ADPostBean {
    public String os;
    public String osversion;
    public String appversion;
    public String androidid;
    public String imei;
    public String mac;
    public String appname;
    public String apppackagename;
    public String imsi;
    public String ua;
    public String network;
    public String time;
    public String screenheight;
    public String screenwidth;
    public String manufacturer;
    public String brand;
    public String model;
    public String language;
    public String wifissid;
    public String isGP;
    public String lat;
    public String lon;
    public String orientation;
    public String ip_type;
    public String jh_screenwidth;
    public String jh_screenheight;
    public String jh_density;
    public String gps_timestamp;
    public String density;
    public String imsi_full;
}
