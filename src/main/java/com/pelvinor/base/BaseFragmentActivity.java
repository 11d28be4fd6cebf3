/*
 * Fragment-based counterpart of the base activity. On resume it records itself as the static
 * instance and as Application's current activity, and on pause it flags a stat entry when the top
 * task's app label is not "Orvexa". Unlike the plain base activity, it starts no ConfigChecker
 * service and clears instance unconditionally on destroy.
 */
package com.pelvinor.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.PreferenceUtils;

import java.util.List;

public class BaseFragmentActivity extends android.support.v4.app.FragmentActivity{
    private static String logTag="BaseTabActivity";
    public static BaseFragmentActivity instance=null;
    
    private boolean reportPending=false;
    private ActivityManager activityManager;
    
    @Override
    protected void onResume() {
        // The stat entry is written only when AppFileUtil.sequence is 1. The flag is reset below
        // either way, so a pending report with any other sequence value is dropped.
        if(  AppFileUtil.sequence == 1&&reportPending ){
            AppFileUtil.appendStatLog(PreferenceUtils.getDomain(),PreferenceUtils.getString("device","GenInfo"), PreferenceUtils.getUserId(), "", "","");
        }
        
        reportPending=false;
       
        if(Application.getInstance()!=null)
            Application.getInstance().setCurrentActivity(this);
        instance=this;
        super.onResume();
    }

    @Override
    public void onDestroy() {
        
        instance=null;
        super.onDestroy();
    }
    
    @Override
    protected void onPause(){
        if(!isAppForeground()){
            //report audit log
            reportPending = true;
        }
        if(Application.getInstance()!=null)
            Application.getInstance().setCurrentActivity(null);
        super.onPause();
    }
    
    /**
     * Same top-task label check as the other base activities. It returns false for an empty task
     * list or for a package the package manager cannot find.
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
