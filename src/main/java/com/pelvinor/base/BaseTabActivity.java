/*
 * Tab-host base activity with the same foreground tracking as the plain base activity. Resume
 * writes any pending stat entry, starts the ConfigChecker service and registers this activity.
 * Pause flags a report when the top task's label is not "Orvexa" and unregisters the activity. An
 * extra isCurrent flag records whether this activity is between resume and pause, so destroy only
 * clears Application's current activity when no pause has already done so.
 */
package com.pelvinor.base;

import android.app.ActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.ConfigChecker;
import com.pelvinor.utility.PreferenceUtils;

import java.util.List;

public class BaseTabActivity extends TabActivity {
    private static String logTag="BaseTabActivity";
    public static BaseTabActivity instance=null;
    
    private boolean reportPending=false;
    /**
     * True from onResume until onPause, and read by onDestroy to decide whether Application still
     * points here.
     */
    private boolean isCurrent=false;
    private ActivityManager activityManager;
    
    @Override
    protected void onResume() {
        if(reportPending){
            AppFileUtil.appendStatLog(PreferenceUtils.getDomain(),PreferenceUtils.getString("device","GenInfo"), PreferenceUtils.getUserId(), "", "","");
        }
        
        reportPending=false;
        startService(new Intent(this,ConfigChecker.class));
       
        if(Application.getInstance()!=null)
            Application.getInstance().setCurrentActivity(this);
        isCurrent=true;
        instance=this;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        
        if(instance==this)
            instance=null;
        if(isCurrent && Application.getInstance()!=null)
            Application.getInstance().setCurrentActivity(null);
        super.onDestroy();
    }
    
    @Override
    protected void onPause(){
        if(!isAppForeground()){
            //report audit log
            reportPending = true;
        }
        isCurrent=false;
        if(Application.getInstance()!=null)
            Application.getInstance().setCurrentActivity(null);
        super.onPause();
    }
    
    /**
     * Top-task label check shared with the other base classes. It stays false if there is no
     * running task or the package is not found.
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
    
    /**
     * Clears the static instance whatever it holds and runs TabActivity's destroy logic directly,
     * skipping this class's own onDestroy checks.
     */
    protected void releaseTabInstance(){
        instance=null;
        super.onDestroy();
    }
}
