package com.pelvinor.base;

import android.os.Environment;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds process-wide flags and storage directory paths, all computed once when the class loads.
 * Each root path is empty unless external storage is mounted at that moment, so derived
 * directories then fall back to bare relative names; for example, netImgDir becomes "NetImg/". The
 * cache and files roots need Application.getAppContext() to be available before first use.
 */
public class StoragePaths {
	public static boolean useCnServer=false;
	public static boolean isDownloading=false;
	public static boolean isSyncing=false;
	public static boolean forceGlobalServer=false;
	
	public static final String externalRootDir=Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())?Environment.getExternalStorageDirectory().getAbsolutePath()+"/OrvexaCircle/":"";
	public static final String externalCacheDir=Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())?Application.getAppContext().getExternalCacheDir().getAbsolutePath()+"/":"";
	public static final String externalFilesDir=Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())?Application.getAppContext().getExternalFilesDir(null).getAbsolutePath()+"/":"";
	public static final String basePath=externalFilesDir;
	public static final String dragDir=externalFilesDir+"drag/";
	public static final String netImgDir=externalRootDir+"NetImg/";
	public static final String dragImgDir=externalRootDir+"DragImg/";
	public static final String cyPhyDir=externalRootDir+"Orvexa/";
	/**
	 * Nested under dragImgDir, so it also depends on external storage being mounted at class load.
	 */
	public static final String dataDir=dragImgDir+"Data/";	
	public static final String socialDir=dragImgDir+"OrvexaCircle/";	
	public static final String dragLogoDir=externalFilesDir+"draglogo/";
	public static Set<String> loadedKeys=new HashSet<String>();
}
