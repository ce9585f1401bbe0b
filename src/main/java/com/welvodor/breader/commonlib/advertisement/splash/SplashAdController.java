/*
 * Singleton that throttles the splash screen. showSplash opens SplashADActivity after 500 ms, but
 * only when global ads are enabled and more than five minutes have passed since recordLastShowTime
 * last stored the time.
 */
package com.welvodor.breader.commonlib.advertisement.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.welvodor.breader.commonlib.advertisement.config.AdConfigManager;

/***
 * 开屏广告控制器
 */
public class SplashAdController{

    private static SplashAdController instance;
    private long lastShowTime;
    private SplashAdController() {
    }


    public static SplashAdController getInstance() {
        if (instance == null) {
            synchronized (SplashAdController.class) {
                if (instance == null) {
                    instance = new SplashAdController();
                }
            }
        }
        return instance;
    }

    /**
     * 展示开屏广告
     * @param activity 当前界面activity
     */
    public void showSplash(Activity activity){
        if(!AdConfigManager.isGlobalAdAvailable()){
            return;
        }
        //判断距上次记录的时间是否超过5分钟
        long elapsed=System.currentTimeMillis()-lastShowTime;
        // lastShowTime starts at 0, so the first call always shows. A call four minutes after a
        // recording shows nothing, while one at six minutes shows.
        if(elapsed > 5 * 60 * 1000){
            // The no-argument Handler binds to the calling thread's Looper, so showSplash must run
            // on a thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(activity, SplashADActivity.class);
                    activity.startActivity(intent);
                }
            },500);
        }
    }

    /**
     * 记录当前时间
     */
    public void recordLastShowTime(){
        if(!AdConfigManager.isGlobalAdAvailable()){
            return;
        }
        lastShowTime = System.currentTimeMillis();
    }

}
