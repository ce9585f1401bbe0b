/*
 * Builds and posts the ad configuration request and turns the reply into an AdConfigModel. The
 * constructor collects the advertiser mask, the position, an optional page size, the first-refill
 * flag, a Base64-encoded JSON of device and app details, and any report strings from
 * AdStatsCollector. It then starts the post through BaseDataRequest. The parsed model gets
 * absolute expiry times for positions 5 and 10. The handlers pass a server code other than 100, a
 * failed request, or a success on to the RequestListener.
 */
package com.welvodor.breader.commonlib.advertisement.config;

import android.text.TextUtils;
import android.webkit.WebSettings;

import com.colossus.common.CommonLib;
import com.colossus.common.network.listener.RequestListener;
import com.colossus.common.utils.Base64Utils;
import com.colossus.common.utils.DeviceUtils;
import com.colossus.common.utils.GsonUtils;
import com.welvodor.breader.commonlib.advertisement.AdStatsCollector;
import com.welvodor.breader.commonlib.advertisement.model.ADPostBean;
import com.welvodor.breader.commonlib.external.BaseDataRequest;
import com.welvodor.breader.commonlib.external.CommonConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdConfigRequest extends BaseDataRequest {
    public AdConfigRequest(int supportAdvertisers, int adPos, int pageSize, boolean isFirst, RequestListener listener) {
        super(null, listener);
        String url = CommonConfig.getApiHost() + "/api/ad/adInfoList";

        Map<String, String> params = new HashMap<>();
        params.put("supportAdvertiser", String.valueOf(supportAdvertisers));
        params.put("adPos", String.valueOf(adPos));

        String adReq = geneAdApiJson();
        // The JSON is turned into bytes with the platform default charset before Base64 encoding.
        params.put("adReq", new String(Base64Utils.encode(adReq.getBytes())));

        // A page size of 0, as sent by full fetches and mode 1 refills, leaves the parameter out.
        if(pageSize > 0){
            params.put("pageSize", String.valueOf(pageSize));
        }
        // 首次补充标识：1-是，0-否
        params.put("isFirst", isFirst?"1":"0");

        // Each report string is added only when non-empty.
        String reportJson = AdStatsCollector.getInstance().popShowItemsJson();
        if (!TextUtils.isEmpty(reportJson)) {
            params.put("report", reportJson);
        }
        String clickReportJson = AdStatsCollector.getInstance().popClickItemsJson();
        if (!TextUtils.isEmpty(clickReportJson)) {
            params.put("click_report", clickReportJson);
        }

        //支持瀑布流的广告位
        params.put("supportWaterFallPosList", "5,10");
        // The post starts from the constructor, so creating the object is what sends the request.
        onStartTaskPost(url, params, null);
    }

    /**
     * Unlike the public constructor, this builds no parameters and starts no post itself.
     */
    protected AdConfigRequest(RequestListener listener) {
        super(null, listener);
    }

    @Override
    public Object onParserData(JSONObject body) throws Exception {
        AdConfigModel model = GsonUtils.fromJson(body.toString(), AdConfigModel.class);
        return convertExpireTime(model);
    }

    @Override
    public boolean onHandleCode(int serverCode, String errorString, Object result) {
        // Code 100 counts as success; when a listener is set, any other code is reported through
        // listener.fail and true is returned.
        if(serverCode!=100&&listener!=null){
            listener.fail(errorString);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestCancel() {

    }

    @Override
    public boolean onRequestFailed(String errorString) {
        // Returns true whether or not a listener was there to be told.
        if(listener!=null){
            listener.fail(errorString);
        }
        return true;
    }

    @Override
    public void onRequestSuccess(Object obj) {
        if(listener!=null){
            listener.success(obj);
        }
    }

    /***
     *	广告请求参数：设备与应用信息
     */
    protected String geneAdApiJson() {
        // Some fields get fixed strings, such as os, the location values and density, while
        // jh_density is computed; brand reuses the manufacturer value.
        ADPostBean bean = new ADPostBean();
        bean.os = "1";
        bean.osversion = DeviceUtils.getOsVersion();
        bean.appversion = DeviceUtils.getAppVersion();
        bean.androidid = DeviceUtils.getAndroidId();
        bean.imei = DeviceUtils.getImei();
        bean.mac = DeviceUtils.getMacAddress();
        bean.appname = DeviceUtils.getAppName();
        bean.apppackagename = DeviceUtils.getPackageName();
        bean.imsi = DeviceUtils.getImsi();
        bean.ua = WebSettings.getDefaultUserAgent(CommonLib.appContext);
        bean.network = DeviceUtils.getNetworkType();
        bean.time = String.valueOf(DeviceUtils.getCurrentTime());
        bean.screenheight = String.valueOf(DeviceUtils.getScreenHeight());
        bean.screenwidth = String.valueOf(DeviceUtils.getScreenWidth());
        bean.manufacturer = DeviceUtils.getManufacturer();
        bean.brand = DeviceUtils.getManufacturer();
        bean.model = DeviceUtils.getModel();
        bean.language = DeviceUtils.getLanguage();
        bean.wifissid = DeviceUtils.getWifiSsid();
        bean.isGP = "0";
        bean.lat = "0";
        bean.lon = "0";
        bean.orientation = "0";
        bean.ip_type = "0";
        bean.jh_screenwidth = String.valueOf(getJHScreenWidth());
        bean.jh_screenheight = String.valueOf(getJHScreenHeight());
        bean.jh_density = String.valueOf(getJHDensity());
        bean.gps_timestamp = String.valueOf(DeviceUtils.getCurrentTime());
        bean.density = "403";
        bean.imsi_full = DeviceUtils.getFullImsi();
        return GsonUtils.toJson(bean);
    }

    private int getJHDensity(){
        // The density is cut to an int, and the width and height below divide the pixel size by
        // it; e.g. 1080 pixels at density 3.0 gives 360.
        return (int)DeviceUtils.getDensity();
    }

    private int getJHScreenWidth(){
        return DeviceUtils.getScreenWidth()/getJHDensity();
    }

    private int getJHScreenHeight(){
        return DeviceUtils.getScreenHeight()/getJHDensity();
    }

    /**
     * 配置单位为 分钟，客户端显示为毫秒显示，故转化
     */
    private AdConfigModel convertExpireTime(AdConfigModel adConfigModel){
        // Example: expire 5 gives expireLocal = now + 5 * 60 * 1000 = now + 300000 ms. Only
        // positions 5 and 10 are converted, and items with expire 0 or less keep their parsed
        // expireLocal.
        if (adConfigModel!=null){
            for (AdConfigModel.AdPosInfo adPosInfo:adConfigModel.adInfoList){
                if(adPosInfo!=null){
                    if(adPosInfo.adPos == 5 || adPosInfo.adPos == 10){
                        for(AdConfigModel.AdPosItem adPosItem :adPosInfo.adList){
                            if(adPosItem.expire>0) {
                                adPosItem.expireLocal = System.currentTimeMillis() + adPosItem.expire * 60 * 1000;
                            }
                        }
                    }
                }
            }
        }
        return adConfigModel;
    }
}
