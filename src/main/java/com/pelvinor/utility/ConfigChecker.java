/*
 * Background housekeeping service. Each start reads date strings saved in preferences and performs
 * a task whenever its date has passed, then writes the next date. When the network type is 2, a
 * worker thread refreshes config and reference data, cleans logs and the cache, and downloads drag
 * images. On every start, the caller's thread clears the drag image cache monthly and registers,
 * once, a receiver that uploads three log files and re-arms a 30-minute wakeup alarm while any log
 * is left. The worker shares the scheduleTime and configUpdated fields, and its steps run in a
 * fixed order that reuses scheduleTime.
 */
package com.pelvinor.utility;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import com.pelvinor.base.StoragePaths;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Every SimpleDateFormat here is built from a pattern alone, so it uses the default locale.
 */
@SuppressLint("SimpleDateFormat")
public class ConfigChecker  extends Service{
	
	/**
	 * Written only by the worker thread. It is true when the config was already current or the
	 * download and parse steps finished without an exception. Only when it is true is the next
	 * config due time rescheduled.
	 */
	private boolean configUpdated = false;
	/**
	 * Reused by the worker thread: first as "now", then as the next config due time, then reset to
	 * now for the weekly cache step.
	 */
	private Calendar scheduleTime;
	/**
	 * Created on the first start and kept for later starts, so the receiver is registered only
	 * once per service instance.
	 */
	BroadcastReceiver alarmReceiver = null;
	
	private MulticastImageReceiver dragCache;
	@Override
	public IBinder onBind(Intent intent) { return null; }
	
	@Override
	public void onStart(Intent intent, int startId) {
		Logger.logWarn("ConfigChecker", "--- onStart");
		// Only this worker depends on the network type. The monthly drag-cache step and the
		// receiver setup below run regardless.
		if(SocialApi.getNetworkType() == 2){
			
			new Thread() {
				@Override
				public void run() {
					
					boolean sendMI = false;
					boolean needRead = false;
					// Taken as "now" for the nextConfig check. Later steps may overwrite it with a
					// next due time, so the nextMIlog check takes its own current time.
					scheduleTime = Calendar.getInstance();
					
					/* =============== Update Config, Reference Data and Drag Images =============== */
					
					/* Look for nextConfig flag in shared preference */
					try {
						String nextConfig = PreferenceUtils.getString("nextConfig", "LogInfo");
						
						if (nextConfig != null && !nextConfig.isEmpty()) {
							Logger.logWarn("ConfigChecker", "nextConfig " + nextConfig);
							/* If so, see config update expired or not */
							Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(nextConfig);
							
							Calendar cal = Calendar.getInstance();
							cal.setTime(date);
		
							Logger.logWarn("ConfigChecker", "now=" + scheduleTime.getTime().toString());
							// A refresh is needed only when the saved due time is strictly before
							// now.
							needRead = cal.before(scheduleTime);
						}
						else 
						{
							Logger.logWarn("ConfigChecker", "nextConfig == null");
							
							/* No flag yet: schedule the next check from config_update */
							String config = AppFileUtil.readTextFile(StoragePaths.basePath + "config_update");
					    	try {
					    		JsonObject configObj = new JsonParser().parse(config).getAsJsonObject();
					    		
					    		scheduleTime = Calendar.getInstance();
					    		scheduleTime.add(Calendar.SECOND, configObj.get("refreshPeriod").getAsInt());
					    		
					    		Logger.logWarn("ConfigChecker", "nextConfig=" + scheduleTime.getTime().toString());
					    		
					    		PreferenceUtils.setString("nextConfig", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(scheduleTime.getTime()), "LogInfo");
							} catch(Exception e) { }
							// The first run that creates the flag never refreshes.
							needRead = false;
						}
						
					}catch(Exception e){}
					
					/* Read config expired or not */
					if (needRead) {
						Logger.logWarn("ConfigChecker", "config file expired");
						
						/* Get and update config in json file */
						if (!SocialApi.isConfigUpToDate()) {
							Logger.logWarn("ConfigChecker", "different config");
							try {
								// Even if this returns false, the steps below still run. Only an
								// exception resets configUpdated to false.
								configUpdated = SocialApi.downloadConfigFile("config_update");
								
								Logger.logWarn("ConfigChecker", "gotConfig=" + configUpdated);
								
								String config_update = AppFileUtil.readTextFile(StoragePaths.basePath + "config_update");
								Logger.logWarn("ConfigChecker", "config_update=" + config_update);
								
								JsonObject config_update_obj = new JsonParser().parse(config_update).getAsJsonObject();
								
								String config = AppFileUtil.readTextFile(StoragePaths.basePath + "config");
								Logger.logWarn("ConfigChecker", "config=" + config);
								
								/* check config version */
								if (new JsonParser().parse(config).getAsJsonObject().get("version").equals(config_update_obj.get("version"))) {
									// do nothing
								}
								
								/* get reference data */
								JsonObject refData = config_update_obj.get("referenceData").getAsJsonObject();
								String ref_data = AppFileUtil.readTextFile(StoragePaths.basePath + "ref_data.txt");
								Logger.logWarn("ConfigChecker", "refData=" + ref_data);
								
								// An empty local file triggers an unconditional download.
								// Otherwise a download happens only when MediaUtils.isLessThan
								// reports the local version as older.
								if (ref_data.length() > 0) {
									/* if reference data expired, get the new one */
									JSONObject refDataObj = new JSONObject(ref_data);
									String version = refDataObj.getString("version");
									if (MediaUtils.isLessThan(version, refData.get("version").getAsString())) {
										SocialApi.downloadUrlToFile(refData.get("link").getAsString(), "ref_data.txt");
										Logger.logWarn("ConfigChecker", "refData expired");
									}
								} else {
									SocialApi.downloadUrlToFile(refData.get("link").getAsString(), "ref_data.txt");
								}
							} catch (Exception my_exception) {
								configUpdated = false;
							}
						} else {
							configUpdated = true;
						}
						
						Logger.logWarn("ConfigChecker", "gotConfig=" + configUpdated);
						if (configUpdated)
						{
							// The next due time comes from refreshPeriod in "config", not from
							// "config_update".
							String config = AppFileUtil.readTextFile(StoragePaths.basePath + "config");
							Logger.logWarn("ConfigChecker", "save time, config=" + config);
							try {
					    		JsonObject configObj = new JsonParser().parse(config).getAsJsonObject(); //config file
					    		
					    		scheduleTime = Calendar.getInstance();
					    		scheduleTime.add(Calendar.SECOND, configObj.get("refreshPeriod").getAsInt());
					    		
					    		Logger.logWarn("ConfigChecker", "nextConfig=" + scheduleTime.getTime().toString());
					    		
					    		PreferenceUtils.setString("nextConfig", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(scheduleTime.getTime()), "LogInfo");
							} catch(Exception e) { }
						}
					} else {
						Logger.logWarn("startup", "config file not expired");
					}
					
					/* =============== Send Map Interactive Logs =============== */
					
					Calendar cal;
					
					try {
						/* Look for nextMIlog flag in shared preference */
						String nextMIlog = PreferenceUtils.getString("nextMIlog", "LogInfo");
						
						if (nextMIlog != null && !nextMIlog.isEmpty()) {
							Logger.logWarn("ConfigChecker", "MIlog -- nextMIlog=" + nextMIlog);
							/* If so, see nextMIlog expired or not */
							Date date; 
							try{
								 // Accepts either the full timestamp or a date-only value. If both
								 // parses fail, the exception is swallowed and sendMI stays false.
								 date =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(nextMIlog);
							}catch(Exception e){
								date =  new SimpleDateFormat("yyyy-MM-dd Z").parse(nextMIlog);
							}
							cal = Calendar.getInstance();
							cal.setTime(date);
							Logger.logWarn("ConfigChecker", "MIlog -- cal=" + cal.getTime().toString());
							Calendar now = Calendar.getInstance();
							Logger.logWarn("ConfigChecker", "MIlog -- now=" + now.getTime().toString());
							if (cal.before(now)) {
								sendMI = true;
							}
						} else {
							Logger.logWarn("ConfigChecker", "nextMIlog == null");
							// After the flag is created, nothing is sent on this run.
							AppFileUtil.updateNextLogTime(); //create flag
						}
					} catch (Exception e) {}
					
					/* Send out MIlog according to nextMIlog flag */
					if (sendMI) {
						AppFileUtil.cleanupExpiredLogs();
					} else {
						Logger.logWarn("ConfigChecker", "MIlog -- do not send MIlog");
					}
						
					/* =============== Clean Cache =============== */	
					/* Look for nextCleanCache flag in shared preference */
					String lastUpdate = PreferenceUtils.getString("nextCleanCache", "LogInfo");
					
					// Discards the config due time held in the field, so the weekly date starts
					// from now.
					scheduleTime = Calendar.getInstance();
					
					if (lastUpdate != null && !lastUpdate.isEmpty()) {
						/* If so, see nextCleanCache expired or not */
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd Z");
						try {
							Date clearFolder = df.parse(lastUpdate);
							cal = Calendar.getInstance();
							cal.setTime(clearFolder);
							if (cal.before(scheduleTime)) {
								if(AppFileUtil.clearCache())
									Logger.logWarn("ConfigChecker", "Removed All Files");
								/* Set expire date for nextCleanCache */
								Logger.logWarn("ConfigChecker", "nextCleanCache -- cache folder cleaned");
								// The next clean is due 7 days from now. The flag is written
								// whether or not clearCache reported success.
								scheduleTime.add(Calendar.DAY_OF_MONTH, 7);
								PreferenceUtils.setString("nextCleanCache", new SimpleDateFormat("yyyy-MM-dd Z").format(scheduleTime.getTime()), "LogInfo");
								Logger.logWarn("ConfigChecker", "nextCleanCache -- set nextCleanCache=" + new SimpleDateFormat("yyyy-MM-dd Z").format(scheduleTime.getTime()));
							}
						} catch (ParseException e) {}
					} else {
						Logger.logWarn("ConfigChecker", "nextCleanCache == null");
						/* Set expire date for nextCleanCache */
						scheduleTime.add(Calendar.DAY_OF_MONTH, 7);
						PreferenceUtils.setString("nextCleanCache", new SimpleDateFormat("yyyy-MM-dd Z").format(scheduleTime.getTime()), "LogInfo");
						Logger.logWarn("ConfigChecker", "nextCleanCache -- set nextCleanCache=" + new SimpleDateFormat("yyyy-MM-dd Z").format(scheduleTime.getTime()));
					}
					
					/* =============== Fetch drag images =============== */
					cleanDragImages();
				}
	    	}.start();
		}
		
		dragCache = MulticastImageReceiver.getInstance(this);
		
		/* clean up old drag images */
		
		/* Look for nextClean flag in shared preference */
		String lastUpdate = PreferenceUtils.getString("nextClean", "LogInfo");
		
		// Its own calendar: the worker thread above keeps moving the scheduleTime field.
		Calendar scheduleTime = Calendar.getInstance();
		
		if (lastUpdate != null && !lastUpdate.isEmpty()) {
			Logger.logWarn("ConfigChecker", "nextClean " + lastUpdate );
			/* If so, see lastUpdate expired or not */
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd Z");
			Calendar cal;
			try {
				Date clearFolder = df.parse(lastUpdate);
				cal = Calendar.getInstance();
				cal.setTime(clearFolder);
				
				// Past due: the drag cache is cleared and the date moves one month ahead. An
				// unparseable flag is left unchanged, so the same failure repeats on every start.
				if (cal.before(scheduleTime)){
					dragCache.clearCache();
					/* Set expire date for nextClean */
					Logger.logWarn("ConfigChecker", "nextClean -- drag folder cleaned");
					scheduleTime.add(Calendar.MONTH, 1);
					PreferenceUtils.setString("nextClean", new SimpleDateFormat("yyyy-MM-dd Z").format(scheduleTime.getTime()), "LogInfo");
					Logger.logWarn("ConfigChecker", "nextClean -- set nextClean=" + new SimpleDateFormat("yyyy-MM-dd Z").format(scheduleTime.getTime()));
				}
			} catch (ParseException e) {
				
			}
		} else {
			Logger.logWarn("ConfigChecker", "nextClean -- nextClean == null");
			/* Set expire date for nextClean */
			scheduleTime.add(Calendar.MONTH, 1);
			PreferenceUtils.setString("nextClean", new SimpleDateFormat("yyyy-MM-dd Z").format(scheduleTime.getTime()), "LogInfo");
			Logger.logWarn("ConfigChecker", "nextClean -- set nextClean=" + new SimpleDateFormat("yyyy-MM-dd Z").format(scheduleTime.getTime()));
		}
	    	
	    	// The null check stops a second registration when onStart is called again on the same
	    	// instance.
	    	if (alarmReceiver == null) {
				alarmReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent i) {
						Logger.logWarn("cc", "i.getAction()"+i.getAction());
						Toast.makeText(context, "Rise and Shine!", Toast.LENGTH_LONG).show();
						
						Logger.logWarn("cc", "alarm wake");
						
						// Uploads run on a new thread because onReceive runs on the main thread.
						new Thread() {
							@Override
							public void run() {
								String filePath;
								String response;
								String[] resultArr;
								boolean failed = true;
								
								// Log ids "0", "1" and "2" map to log_cn, log_com and log_ntt and
								// to the matching sendLog index. Each file is handled on its own,
								// so one failure does not block the others.
								if ( !AppFileUtil.isLogEmpty("0")) {
									filePath = StoragePaths.basePath + "log_cn";
									response = SocialApi.sendLog(filePath, 0);
									/* a response whose first field is "0" means the log was accepted */
									if (response.length() > 0) {
										// For example, "0;ok" splits to ["0","ok"], and the file
										// is deleted. An empty response keeps the file for a later
										// attempt.
										resultArr = response.split(";");
										
										if (resultArr[0].equals("0")) {
											Logger.logWarn("ConfigChecker", "MIlog -- sent");
											AppFileUtil.deleteFile(filePath); //remove current file
											Logger.logWarn("ConfigChecker", "MIlog -- removed");
										}
									}		
								}
								
								if ( !AppFileUtil.isLogEmpty("1")) {
									filePath = StoragePaths.basePath + "log_com";
									response = SocialApi.sendLog(filePath, 1);
									if (response.length() > 0) {
										resultArr = response.split(";");
										
										if (resultArr[0].equals("0")) {
											Logger.logWarn("ConfigChecker", "MIlog -- sent");
											AppFileUtil.deleteFile(filePath); //remove current file
											Logger.logWarn("ConfigChecker", "MIlog -- removed");
										}
									}
								}
								
								if ( !AppFileUtil.isLogEmpty("2")) {
									filePath = StoragePaths.basePath + "log_ntt";
									response = SocialApi.sendLog(filePath, 2);
									if (response.length() > 0) {
										resultArr = response.split(";");
										
										if (resultArr[0].equals("0")) {
											Logger.logWarn("ConfigChecker", "MIlog -- sent");
											AppFileUtil.deleteFile(filePath); //remove current file
											Logger.logWarn("ConfigChecker", "MIlog -- removed");
										}
									}
								}
								// Success is judged by checking again that all three logs are
								// empty, not by the responses.
								if ((AppFileUtil.isLogEmpty("0") && AppFileUtil.isLogEmpty("1") &&AppFileUtil.isLogEmpty("2"))) {
									failed = false;
								}
								//schedule next alarm trial
								if(failed){
									/* schedule alarm to send MIlog */
									Intent intent = new Intent("com.pelvinor.milog");
								    // Same action, request code 0 and flags 0 each time, so
								    // repeated failures match one PendingIntent, and set replaces
								    // its earlier alarm rather than stacking.
								    PendingIntent pi = PendingIntent.getBroadcast(ConfigChecker.this, 0, intent, 0);
								    AlarmManager mgr = (AlarmManager)ConfigChecker.this.getSystemService(ALARM_SERVICE);
								    Logger.logWarn("cc", "alarm start");
								    // 1000*60*30 = 1,800,000 ms, or 30 minutes. The
								    // elapsed-realtime wakeup clock fires even while the device
								    // sleeps and ignores wall-clock changes.
								    mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (1000*60*30),  pi);
								}
							}
						}.start();
					}
			    };
			    // The filter matches the action the alarm sends, so each failed upload schedules
			    // another delivery to this same receiver.
			    registerReceiver(alarmReceiver, new IntentFilter("com.pelvinor.milog"));
			}
		    super.onStart(intent, startId);
	}
	
	/**
	 * Downloads the "img" URL of each entry in config's "dragImg" array. A parse error or a
	 * download exception stops the loop, and the stack trace is printed.
	 */
	private void cleanDragImages() {
		/* Load in config json */
		String config = AppFileUtil.readTextFile(StoragePaths.basePath + "config");
		Logger.logWarn("ConfigChecker", "config=" + config);
		
		try {
			JsonArray dragImgArr = new JsonParser().parse(config).getAsJsonObject().get("dragImg").getAsJsonArray();
			
			/* Grab the image url */
			for (int i = 0; i < dragImgArr.size(); i++) {
				SocialApi.downloadFile(dragImgArr.get(i).getAsJsonObject().get("img").getAsString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public void onDestroy() {
    	// Registered in onStart, so it must be removed here before the service goes away.
    	unregisterReceiver(alarmReceiver);
		super.onDestroy();
	}
}
