/*
 * Base activity that tracks which screen is in front and queues a usage-statistics entry when the
 * app leaves the foreground. onPause asks the activity manager for the top task, and if that
 * task's app label is not "Orvexa" it sets reportPending. The next onResume then appends one stat
 * log line and clears the flag. Each resume also starts the ConfigChecker service and registers
 * this activity with Application, and each pause unregisters it.
 */
package com.pelvinor.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.ConfigChecker;
import com.pelvinor.utility.PreferenceUtils;

import java.util.List;

/**
 * The base activity stores itself in the static instance and in Application.currentActivity while
 * resumed, and clears each on destroy while it still holds this one. Only the most recently resumed
 * activity is held.
 */
public class BaseActivity extends Activity {
    private static String logTag="BaseActivity";
    public static BaseActivity instance=null;
    /**
     * Set by onPause when another app is on top, then consumed and reset by the next onResume, so
     * at most one stat entry is written per return to this activity.
     */
    private boolean reportPending=false;
    private ActivityManager activityManager;

    @Override
    protected void onResume() {
        instance=this;
        
        if(reportPending){
            AppFileUtil.appendStatLog(PreferenceUtils.getDomain(),PreferenceUtils.getString("device","GenInfo"), PreferenceUtils.getUserId(), "", "","");
        }
        reportPending=false;
        startService(new Intent(this,ConfigChecker.class));
        if(Application.getInstance()!=null)
            Application.getInstance().setCurrentActivity(this);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if(instance==this)
            instance=null;
        // The identity check keeps a destroyed activity from clearing a newer activity that has
        // already registered itself.
        if(Application.getInstance()!=null && Application.currentActivity==this)
            Application.getInstance().setCurrentActivity(null);
        super.onDestroy();
    }
    
    @Override
    protected void onPause(){
        if(!isAppForeground()){
            //report audit log
            reportPending = true;
        }
        
        //clear dangling references
        if(Application.getInstance()!=null)
            Application.getInstance().setCurrentActivity(null);
        super.onPause();
    }
    
    /**
     * Returns true only when the label of the top task's package equals "Orvexa". An empty task
     * list or a package the package manager cannot find leaves the result false.
     */
    private boolean isAppForeground(){
        boolean r =false;
        if(activityManager==null)
            activityManager=(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        if(taskInfo.size() > 0){
            String str = taskInfo.get(0).topActivity.getPackageName();
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(str, 0);
                r = packageInfo.applicationInfo.loadLabel(pm).toString().equals("Orvexa");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            
        }
        return r;
    }
}
