/*
 * Keeps a list of every live activity and detects when the app moves between foreground and
 * background. Lifecycle callbacks registered on the Application push each created activity onto
 * activityStack and pop it when destroyed. Meanwhile startedCount counts visible activities. When
 * that count leaves 0, a splash ad is shown, except over BKWelcomeActivity. When it returns to 0
 * and the activity is not finishing, the last show time is recorded. Activities can also be closed
 * by simple class name, using a name saved earlier with setCurrentActivityName. Nothing is tracked
 * until registerCallbacks has run.
 */
package com.welvodor.breader.commonlib.external;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.welvodor.breader.commonlib.advertisement.splash.SplashAdController;

import java.util.Iterator;
import java.util.Stack;

public class ActivityManager {
    /**
     * Holds activities in creation order. Entries leave it in onActivityDestroyed or in
     * finishActivitiesNamed.
     */
    private static Stack<Activity> activityStack = new Stack<>();
    /**
     * Null until setCurrentActivityName runs, and finishCurrentActivity does nothing while it is
     * null.
     */
    private static String currentActivityName;
    /**
     * Counts activities that are between onActivityStarted and onActivityStopped; 0 means nothing
     * is visible.
     */
    private static int startedCount;

    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activityStack.push(activity);
            Log.d("FYActivityManager", " add activity : " + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The count is checked before the increment, so only a start from 0 counts as coming
            // to the foreground. Going from A to B, B normally starts (1 to 2) before A stops (2
            // to 1), so no splash appears.
            if (startedCount == 0 && !"BKWelcomeActivity".equals(activity.getClass().getSimpleName())) {
                SplashAdController.getInstance().showSplash(activity);
            }
            startedCount++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedCount--;
            // If the last visible activity stops because it is finishing, for example the user
            // backs out, no show time is recorded.
            if (startedCount == 0 && !activity.isFinishing()) {
                SplashAdController.getInstance().recordLastShowTime();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // If finishActivitiesNamed already removed this activity, remove finds nothing and the
            // stack is unchanged.
            activityStack.remove(activity);
            Log.d("FYActivityManager", " remove activity : " + activity.getClass().getSimpleName());
        }
    };

    /**
     * Activities created before this call never reach the stack and are never counted.
     */
    public static void registerCallbacks(Application application) {
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public static void setCurrentActivityName(Activity activity) {
        currentActivityName = activity.getClass().getSimpleName();
    }

    /**
     * Finishes every tracked activity with the saved simple name, not only the topmost one.
     */
    public static void finishCurrentActivity() {
        finishActivitiesNamed(currentActivityName);
    }

    /**
     * 关闭所有指定类名的Activity
     *
     * @param activityClassName 要关闭的所有activity ClassName
     */
    private static void finishActivitiesNamed(String activityClassName) {
        // Null and empty names both return without finishing anything.
        if (TextUtils.isEmpty(activityClassName)) {
            return;
        }
        // The iterator's remove is used so the stack can be changed during the loop without a
        // ConcurrentModificationException.
        Iterator<Activity> activityListIterator = activityStack.iterator();
        while (activityListIterator.hasNext()) {
            Activity stackActivity = activityListIterator.next();
            // Only simple names are compared, so classes in different packages with the same
            // simple name all match.
            if (stackActivity.getClass().getSimpleName().equals(activityClassName)) {
                stackActivity.finish();
                activityListIterator.remove();
            }
        }
    }

    /**
     * Returns the live stack, so a caller that changes it also changes what is tracked here.
     */
    public static Stack<Activity> getActivityStack() {
        return activityStack;
    }

}
