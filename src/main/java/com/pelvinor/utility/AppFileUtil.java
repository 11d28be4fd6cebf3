/*
 * Static helpers that read and write the app's files. Images are scaled or sampled on save and
 * load, raw resources and files are copied, and small JSON text files under
 * StoragePaths.externalFilesDir hold three things: a per-user location table with failed-login
 * counts, a per-user URL map, and three stat logs chosen by a service type of "0", "1" or "2".
 * Every text file goes through writeTextFile and readTextFile, so a missing or unreadable file
 * reads as an empty string and each save rewrites the whole file. The stat logs are built by
 * appendStatLog and checked by isLogEmpty. cleanupExpiredLogs uploads them and then calls
 * updateNextLogTime, while the "nextLogUser" preference limits how often a user row is logged.
 * Most methods swallow exceptions and report failure through null, false or an empty result.
 */
package com.pelvinor.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvinor.base.Application;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.model.DeviceDetailsObject2;
import com.pelvinor.model.DragDat;
import com.pelvinor.model.NotificationItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppFileUtil {
	public static int sequence;
	
	/**
	 * Scales the bitmap to exactly 400x400 when either side is larger, without keeping the aspect
	 * ratio, so 800x300 becomes 400x400. It then writes a quality-100 JPEG named filename into
	 * StoragePaths.netImgDir. The bitmap is recycled only after a successful write, so callers
	 * must not draw it afterwards in that case.
	 */
	public static void saveBitmapAsJpeg(Bitmap bitmap, String filename) {
		int width = 400;
		int height = 400;
		if (bitmap.getHeight() > height  || bitmap.getWidth() > width) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
		}
		bitmap.setDensity(72);
		
        File root = new File(StoragePaths.netImgDir);
		File file = new File(root, filename);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(out);
			
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
			bitmap.recycle();
		} catch (Exception e) {
			// On failure the raw stream is closed here; on success it was already closed through
			// bos.
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e2) {
			}
		}
	}
	
	/**
	 * Loads imgDir + imgName by plain concatenation, so imgDir needs its trailing separator.
	 * Returns null when the file is missing or decoding throws anything, including errors such as
	 * running out of memory, which are caught as Throwable.
	 */
	public static Bitmap decodeSampledBitmap(String imgName, String imgDir, 
			int maxSizeForSample) {
		Bitmap bitmap = null;
		
		int imageScale = 1;
		File file = new File(imgDir + imgName);
		if (file.exists()) {
			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPurgeable = true;
				opt.inInputShareable = true;
				// The sample size is the square root of how many times the file exceeds
				// maxSizeForSample KB, because sampling shrinks both sides: a 4096 KB file with a
				// 256 KB limit gives sqrt(16) = 4, decoding at a quarter of the width and height.
				// Files at or under the limit keep a size of 1.
				if (file.length() > maxSizeForSample * 1024) {
					imageScale = (int) Math.sqrt((double)file.length() / (maxSizeForSample * 1024));
				}
				opt.inSampleSize = imageScale;
				bitmap = BitmapFactory.decodeFile(imgDir + imgName, opt);
			} catch (Exception e) {
			} catch (Throwable t) {
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Reads the whole raw resource byte by byte into a growable buffer, then writes its text form
	 * to newDir + filename through writeTextFile, creating newDir first. Failures are swallowed,
	 * so callers get no signal.
	 */
	public static void copyRawResourceText(Context context, int resId, String newDir,String filename) {
		InputStream inputStream = null;
		BufferedInputStream bis = null;
		File filePath = new File(newDir);
		if(!filePath.exists()){
			filePath.mkdirs();
		}
		try {
			inputStream = context.getResources().openRawResource(resId);
			bis = new BufferedInputStream(inputStream);
			
			int data;
			org.apache.james.mime4j.util.ByteArrayBuffer rawBuffer = new org.apache.james.mime4j.util.ByteArrayBuffer(50);
			while ((data = bis.read()) != -1) {
				rawBuffer.append((byte) data);
			}
			writeTextFile(newDir + filename,rawBuffer.toString());
		} catch (Exception e) {
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (bis != null) {
					bis.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Copies a raw resource to newDir + filename in 1 KB chunks, creating newDir if needed. Errors
	 * are swallowed, so a copy that fails midway can leave a truncated file with no signal.
	 */
	public static void copyRawResource(Context context, int resId, String newDir,String filename) {
		InputStream inputStream = null;
		BufferedInputStream bis = null;
		OutputStream os = null;
		File filePath = new File(newDir);
		if(!filePath.exists()){
			filePath.mkdirs();
		}
		try {
			inputStream = context.getResources().openRawResource(resId);
			os = new FileOutputStream(newDir + filename);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputStream.read(buffer)) != -1){
				os.write(buffer, 0, length);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (bis != null) {
					bis.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Replaces the whole content of filename with str in the platform default charset, creating
	 * parent directories and the file as needed. A path with no parent directory throws inside the
	 * try and writes nothing; all errors are silent.
	 */
	public static void writeTextFile(String filename, String str) {
		OutputStreamWriter writer = null;
		FileOutputStream outStream = null;
		try {
			File tempFile = new File(filename);
			if (!tempFile.getParentFile().exists()) {
				tempFile.getParentFile().mkdirs();
			}
			File f = new File(filename);
			if (!f.exists()) {
			    f.createNewFile();
			}
			outStream = new FileOutputStream(f);
			writer = new OutputStreamWriter(outStream);
			writer.append(str);
		} catch (Exception e) {
			
		} finally {
			try {
				if (writer != null)
					writer.close();
				if (outStream != null)
					outStream.close();
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Writes one DragDat JSON file per link into StoragePaths.dragDir, named imgId_userID.dat, so
	 * a second save for the same image and user overwrites the first. When a link has steps, only
	 * its first step supplies the fields and the rest are ignored; otherwise the link's own fields
	 * are used. The event, device, domain and sender arguments are stamped alike onto every file.
	 */
	public static void saveDragData(List<DeviceDetailsObject2.Step> linksTel, String userID,
			boolean webLink,String device,String eventID,
			String owner,
			String eventTime,
			String eventType,
		    String eventGPS,
		    String domain,
		    String senderId, String senderName){
		
		// An empty user ID falls back to the fixed ID "361" in the file names.
		if(userID.length()<=0){
			userID="361";
		}
		if(linksTel.size()>0){
  		for (int i = 0; i < linksTel.size(); i++) {
  			if(linksTel.get(i).steps!=null&&linksTel.get(i).steps.size()>0){
  		      String urlJson = null;
  			  if(linksTel.get(i).steps.get(0).url!=null){
  			  // Gson serialises the url value, then every JSON string that starts with an
  			  // underscore loses it, e.g. {"_href":"x"} becomes {"href":"x"}. A null url is stored
  			  // as an empty string.
  			  urlJson = new com.google.gson.Gson().toJson(linksTel.get(i).steps.get(0).url);
  			  urlJson=urlJson.replace("\"_", "\"");
  			  }
  			  if(urlJson==null){
  				urlJson="";
  			  }
  			  
  	          DragDat dragDat=new DragDat(linksTel.get(i).steps.get(0).imgId,
  	  		  linksTel.get(i).steps.get(0).type,
  	  		  owner,
  	  		  linksTel.get(i).steps.get(0).tel,
  	  		  linksTel.get(i).steps.get(0).sms,
				  linksTel.get(i).steps.get(0).gps,
  	  		  linksTel.get(i).steps.get(0).tag,
  	  		  linksTel.get(i).steps.get(0).allowLoc,
  	  		  urlJson,
  	  		  linksTel.get(i).steps.get(0).desc,
  	  		  linksTel.get(i).steps.get(0).info,
  	  		  linksTel.get(i).steps.get(0).sh,
  	  		  linksTel.get(i).steps.get(0).shTm,
				  linksTel.get(i).steps.get(0).mediaId);
  			dragDat.setDevice(device);
  			dragDat.setEventGPS(eventGPS);
  			dragDat.setEventId(eventID);
  			dragDat.setEventTime(eventTime);
  			dragDat.setEventType(eventType);
  			dragDat.setDragAction(linksTel.get(i).steps.get(0).dragAction);
  			dragDat.setHash(linksTel.get(i).steps.get(0).hashDrag);
  			dragDat.setDel(linksTel.get(i).steps.get(0).del);
  			dragDat.setDomain(domain);      
  			dragDat.setSender(senderId, senderName);
  			writeTextFile(StoragePaths.dragDir+"/"+linksTel.get(i).steps.get(0).imgId+"_"+userID+".dat",dragDat.toJSON());
  			}else{
  				String urlJson = null;
  	  			if(linksTel.get(i).url!=null){
  	  			  urlJson = new com.google.gson.Gson().toJson(linksTel.get(i).url);
  	  			  urlJson=urlJson.replace("\"_", "\"");
  	  			}
  	  			if(urlJson==null){
  	  				urlJson="";
  	  			}
  	 
  	          DragDat dragDat=new DragDat(linksTel.get(i).imgId,
  	  		  linksTel.get(i).type,
	  		  owner,
	  		  linksTel.get(i).tel,
	  		  linksTel.get(i).sms,
				  linksTel.get(i).gps,
	  		  linksTel.get(i).tag,
	  		  linksTel.get(i).allowLoc,
	  		  urlJson,
	  		  linksTel.get(i).desc,
	  		  linksTel.get(i).info,
			  linksTel.get(i).sh,
	  		  linksTel.get(i).shTm,
				  linksTel.get(i).mediaId);
  			dragDat.setDevice(device);
  			dragDat.setEventGPS(eventGPS);
  			dragDat.setEventId(eventID);
  			dragDat.setEventTime(eventTime);
  			dragDat.setEventType(eventType);
  			dragDat.setDragAction(linksTel.get(i).dragAction);
  			dragDat.setHash(linksTel.get(i).hashDrag);
  			dragDat.setDel(linksTel.get(i).del);
  			dragDat.setDomain(domain);      
  			dragDat.setSender(senderId, senderName);
  			  writeTextFile(StoragePaths.dragDir+"/"+linksTel.get(i).imgId+"_"+userID+".dat",dragDat.toJSON());
  			}
  		}	
  	}
	}

	/**
	 * Returns the file's lines joined with no separators, so "a\nb" reads back as "ab". A missing
	 * file gives an empty string; a read error gives whatever was read before it.
	 */
	public static String readTextFile(String filename) {
		File f = new File(filename);
		StringBuilder strBuilder = new StringBuilder();
		BufferedReader bufferedReader = null;

		String strLine;
		try {
			boolean first = true;
			bufferedReader = new BufferedReader(new FileReader(f));
			while ((strLine = bufferedReader.readLine()) != null) {
				// Drops a byte-order mark from the first line that starts with one; first only
				// turns false once a mark has been stripped.
				if (first && strLine.startsWith("\uFEFF")) {
			    	strLine = strLine.substring(1);
			    	first = false;
			    }
				strBuilder.append(strLine);
			}
		} catch(Exception e) {
		} finally {
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (Exception e) {
			
			}
		}

		return strBuilder.toString();
	}
	
	/**
	 * Appends a new entry with failCount 0 to the "list" array of the table file, starting the
	 * file when it is empty. An existing entry for the same user is not replaced, and
	 * getLocationForUser reads the first match, so the older location wins. If the file holds text
	 * that does not parse, val stays empty and the file is rewritten empty.
	 */
	public static void saveUserLocation(String userId, String location) {
		String content = readTextFile(StoragePaths.externalFilesDir + "table");
		String val = "";
		if (content.length() == 0) {
			try {
				JSONObject jsonObject = new JSONObject();
		    	JSONArray list = new JSONArray();
		    	JSONObject item = new JSONObject();
				item.put("location", location);
				item.put("username", userId);
				item.put("failCount", 0);
				list.put(item);
		    	jsonObject.put("list", list);
		    	val = jsonObject.toString();
			} catch (JSONException e) {
				
			}
		} else {
			try {
				JSONObject jsonObject = new JSONObject(content);
				JSONArray list = jsonObject.getJSONArray("list");
				
				JSONObject item = new JSONObject();
				item.put("location", location);
				item.put("username", userId);
				item.put("failCount", 0);
				list.put(item);
				
				val = jsonObject.toString();
			} catch (JSONException e) {
				
			}
		}
		
		writeTextFile(StoragePaths.externalFilesDir + "table", val);
	}
	
	/**
	 * Returns the location of the first entry whose username equals userId. Returns null when
	 * there is no such entry or the table is missing or unparsable; an empty file also fails to
	 * parse.
	 */
	public static String getLocationForUser(String userId) {
		String content = readTextFile(StoragePaths.externalFilesDir + "table");
		try {
			JSONObject jsonObject = new JSONObject(content);
			JSONArray list = jsonObject.getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = (JSONObject) list.get(i);
				String userName = item.get("username").toString();
				if (userName.equals(userId)) {
					return item.get("location").toString();
				}
			}
		} catch (JSONException e) {
			
		}
		
		return null;
	}
	
	/**
	 * Raises failCount of the user's first table entry by one and rewrites the table. The location
	 * lookup runs first, so a user with no entry leaves the file untouched.
	 */
	public static void recordFailedLogin(String userId) {
		String location =  getLocationForUser(userId);
		
		if (location != null) {
			String content = readTextFile(StoragePaths.externalFilesDir + "table");
			String val = "";
			try {
				JSONObject jsonObject = new JSONObject(content);
				JSONArray list = jsonObject.getJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					JSONObject item = (JSONObject) list.get(i);
					String userName = item.get("username").toString();
					if (userName.equals(userId)) {
						int count = 0;
						if (item.has("failCount")) {
							count = item.getInt("failCount");
						}
						// An entry without failCount starts at 0, so its first failure records 1.
						item.put("failCount", ++count);
						
						// the entry is dropped after the third failure
						if (count == 3) {
							// removeJsonItem rebuilds the array from its object entries only. The
							// table is then written back under a fresh root holding just that
							// list, so any other root keys are dropped. For example, a count going
							// from 2 to 3 removes the entry, and getLocationForUser then returns
							// null for that user.
							list = removeJsonItem(i, list);
							jsonObject = new JSONObject();
							jsonObject.put("list", list);
						} else {
							// Below 3, the updated item is written back at the same index.
							list.put(i, item);
						}						
						
						val = jsonObject.toString();
						
						break;
					}
				}
				
			} catch (JSONException e) {
				
			}
			writeTextFile(StoragePaths.externalFilesDir + "table", val);
		}
	}

	/**
	 * Adds rows to one of three stat logs chosen by servType: "0" log_cn, "1" log_com, "2"
	 * log_ntt; any other value reads and writes nothing. The log is
	 * {"stat":[{"device":[...],"user":[[date,time,email],...],"drag":[[date,time,id1,id2,id3,email,info,domain],...]}]},
	 * with one stat entry per device list. Dates are yyyyMMdd and times are HH:mmZ, both in GMT+8.
	 * devID is a comma-separated list whose "null" items are stored as empty strings.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void appendStatLog(String servType, String devID, String email, String eventID, String domain, String info) {
		if (servType != null && servType.length() > 0) {
			String text = "";
			if (servType.equals("0")) {
				text = readTextFile(StoragePaths.externalFilesDir + "log_cn");
			}
			if (servType.equals("1")) {
				text = readTextFile(StoragePaths.externalFilesDir + "log_com");
			}
			if (servType.equals("2")) {
				text = readTextFile(StoragePaths.externalFilesDir + "log_ntt");
			}
			String val = "";
			if (text.length() == 0) {
				try {
					JSONObject object = new JSONObject();
					JSONObject stat = new JSONObject();
					JSONArray statArr = new JSONArray();
					JSONArray deviceArr = new JSONArray();
					JSONArray userArr = new JSONArray();
					JSONArray eventArr = new JSONArray();
					if (devID != null && devID.length() > 0) {
						String[] devices = devID.split(",");
						for (String e : devices) {
							if (e.equals("null")) {
								deviceArr.put("");
							}else {
								deviceArr.put(e);
							}
						}
					}
					
					Calendar calendar = Calendar.getInstance();
					
					if (email != null && email.length() > 0) {
						boolean flag = false;
						// A user row is added only when no "nextLogUser" time is saved or the
						// saved time has passed, which allows about one user row per hour. A saved
						// time that does not parse blocks the row.
						String lastUpdate = PreferenceUtils.getString("nextLogUser", "LogInfo");
						if (!lastUpdate.isEmpty()) {
							try {
								DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm Z");
								dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
								Date past = dateFormat.parse(lastUpdate);
								Calendar lastUpdateCal = Calendar.getInstance();
								lastUpdateCal.setTime(past);
								if (lastUpdateCal.before(calendar)) {
									flag = true;
								}
							} catch (ParseException e) {
							}
						} else {
							flag = true;
						}
						
						if (flag) {
							JSONArray userItems = new JSONArray();
							SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
							df.setTimeZone(TimeZone.getTimeZone("GMT+8"));
							userItems.put(df.format(calendar.getTime()));
							SimpleDateFormat df2 = new SimpleDateFormat("HH:mmZ");
							df2.setTimeZone(TimeZone.getTimeZone("GMT+8"));
							userItems.put(df2.format(calendar.getTime()));
							userItems.put(email);
							userArr.put(userItems);
							
							// This advances the shared calendar only to save the next time, and puts
							// it back after, so the event row below is stamped now too. The saved
							// next time is one hour after the stamp, e.g. 10:15 saves 11:15.
							calendar.add(Calendar.HOUR_OF_DAY, 1);
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm Z");
							sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
							PreferenceUtils.setString("nextLogUser", sdf.format(calendar.getTime()), 
									"LogInfo");
							calendar.add(Calendar.HOUR_OF_DAY, -1);
						}
						
						
					}
					
					// Only the first three comma-separated event IDs are kept, and missing ones
					// become empty strings: "5,9" gives [date, time, "5", "9", "", email, info,
					// domain]. A null email or info, or an empty domain, is also stored as an
					// empty string.
					if (eventID != null && eventID.length() > 0) {
						String[] events = eventID.split(",");
						JSONArray eventItems = new JSONArray();
						SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
						df.setTimeZone(TimeZone.getTimeZone("GMT+8"));
						eventItems.put(df.format(calendar.getTime()));
						SimpleDateFormat df2 = new SimpleDateFormat("HH:mmZ");
						df2.setTimeZone(TimeZone.getTimeZone("GMT+8"));
						eventItems.put(df2.format(calendar.getTime()));
						for (int i = 0; i < 3; i++) {
							if (events.length > i) {
								eventItems.put(events[i]);
							} else {
								eventItems.put("");
							}
						}
						
						if (email == null) {
							eventItems.put("");
						} else {
							eventItems.put(email);
						}
						
						if (info == null) {
							eventItems.put("");
						} else {
							eventItems.put(info);
						}
						
						if (domain != null && domain.length() > 0) {
							eventItems.put(domain);
						} else {
							eventItems.put("");
						}
						
						eventArr.put(eventItems);
					}
					
					stat.put("device", deviceArr);
					stat.put("user", userArr);
					stat.put("drag", eventArr);
					statArr.put(stat);
					object.put("stat", statArr);
					val = object.toString();
				} catch (JSONException e) {
				}
			} else {
				try {
					JSONObject object = new JSONObject(text);
					JSONArray statArr = object.getJSONArray("stat");
					boolean existFlag = false;
					for (int i = 0; i < statArr.length(); i++) {
						JSONObject stat = (JSONObject) statArr.get(i);
						JSONArray devArr = stat.getJSONArray("device");
						
						if (devID != null && devID.length() > 0) {
							// Turns the stored array back into devID form so the two can be
							// compared: ["a",""] becomes ["a","null"], then a,null, which equals a
							// devID of "a,null". The match is exact text, so order counts. Each
							// matching entry gets the new rows, since the loop does not stop at
							// the first match.
							String devList = devArr.toString().replace("\"\"", "\"null\"").replace("\"", "").replace("[", "").replace("]", "");
							if (devList.equals(devID)) {
								Calendar calendar = Calendar.getInstance();
								
								if (email != null && email.length() > 0) {
									boolean flag = false;
									String lastUpdate = PreferenceUtils.getString("nextLogUser", "LogInfo");
									if (lastUpdate == null || lastUpdate.isEmpty()) {
										flag = true;
									} else {
										try {
											DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm Z");
											dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
											Date past = dateFormat.parse(lastUpdate);
											Calendar lastUpdateCal = Calendar.getInstance();
											lastUpdateCal.setTime(past);
											if (lastUpdateCal.before(calendar)) {
												flag = true;
											}
										} catch (ParseException e) {
										}
									}
									
									if (flag) {
										JSONArray usrArr = stat.getJSONArray("user");
										JSONArray userArr = new JSONArray();
										SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
										df.setTimeZone(TimeZone.getTimeZone("GMT+8"));
										userArr.put(df.format(calendar.getTime()));
										SimpleDateFormat df2 = new SimpleDateFormat("HH:mmZ");
										df2.setTimeZone(TimeZone.getTimeZone("GMT+8"));
										userArr.put(df2.format(calendar.getTime()));
										userArr.put(email);
										usrArr.put(userArr);
										
										calendar.add(Calendar.HOUR_OF_DAY, 1);
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm Z");
										sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
										PreferenceUtils.setString("nextLogUser", sdf.format(calendar.getTime()), 
												"LogInfo");
										calendar.add(Calendar.HOUR_OF_DAY, -1);
									}
								}
								
								if (eventID != null && eventID.length() > 0) {
									JSONArray dragArr = stat.getJSONArray("drag");
									
									String[] events = eventID.split(",");
									JSONArray eventItems = new JSONArray();
									SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
									df.setTimeZone(TimeZone.getTimeZone("GMT+8"));
									eventItems.put(df.format(calendar.getTime()));
									SimpleDateFormat df2 = new SimpleDateFormat("HH:mmZ");
									df2.setTimeZone(TimeZone.getTimeZone("GMT+8"));
									eventItems.put(df2.format(calendar.getTime()));
									for (int j = 0; j < 3; j++) {
										if (events.length > j) {
											eventItems.put(events[j]);
										} else {
											eventItems.put("");
										}
									}
									
									if (email == null) {
										eventItems.put("");
									} else {
										eventItems.put(email);
									}
									
									if (info == null) {
										eventItems.put("");
									} else {
										eventItems.put(info);
									}
									
									if (domain != null && domain.length() > 0) {
										eventItems.put(domain);
									} else {
										eventItems.put("");
									}
									
									dragArr.put(eventItems);
								}
								
								existFlag = true;
							}
						}
					}
					// With no matching entry, a new stat entry is appended holding the device
					// list, the email as a plain string in "user" rather than a dated row, and an
					// empty "drag" array. This call therefore adds no event row, and the hourly
					// user check is not applied.
					if (!existFlag) {
						JSONObject stat = new JSONObject();
						JSONArray statArray = new JSONArray();
						JSONArray deviceArr = new JSONArray();
						JSONArray userArr = new JSONArray();
						
						if (devID != null && devID.length() > 0) {
							String[] devices = devID.split(",");
							for (String e : devices) {
								if (e.equals("null")) {
									statArray.put("");
								}else {
									statArray.put(e);
								}
							}
						}
						
						if (email != null && email.length() > 0) {
							userArr.put(email);
						}
						
						stat.put("device", statArray);
						stat.put("user", userArr);
						stat.put("drag", deviceArr);
						statArr.put(stat);
						object.put("stat", statArr);
					}
					
					val = object.toString();
				} catch (JSONException e) {
				}
			}
			
			if (servType.equals("0")) {
				writeTextFile(StoragePaths.externalFilesDir + "log_cn", val);
			}
			if (servType.equals("1")) {
				writeTextFile(StoragePaths.externalFilesDir + "log_com", val);
			}
			if (servType.equals("2")) {
				writeTextFile(StoragePaths.externalFilesDir + "log_ntt", val);
			}
		}
	}
	
	/**
	 * Reports true unless some stat entry has a user or drag row; an entry with only a device list
	 * counts as empty. A missing or unparsable log, or a servType outside "0" to "2", also gives
	 * true.
	 */
	public static boolean isLogEmpty(String servType) {
		String logContent = "";
		if (servType.equals("0")) {
			logContent = readTextFile(StoragePaths.externalFilesDir + "log_cn");
		}
		if (servType.equals("1")) {
			logContent = readTextFile(StoragePaths.externalFilesDir + "log_com");
		}
		if (servType.equals("2")) {
			logContent = readTextFile(StoragePaths.externalFilesDir + "log_ntt");
		}
		
		boolean isEmpty = true;
		
		try {
			JSONObject logObj = new JSONObject(logContent);
			JSONArray stats = logObj.getJSONArray("stat");
			
			for (int i = 0; i < stats.length(); i++) {
				JSONObject stat = (JSONObject) stats.get(i);
				JSONArray users = stat.getJSONArray("user");
				if (users.length() != 0) {
					isEmpty = false;
				}
				JSONArray drags = stat.getJSONArray("drag");
				if (drags.length() != 0) {
					isEmpty = false;
				}
			}
		} catch (Exception e) {
			
		}
		
		return isEmpty;
	}
	
	/**
	 * Stores url under userId in a flat JSON object, replacing any earlier value for that user.
	 * Content that does not parse leaves val empty, and the file is rewritten empty.
	 */
	public static void saveUrl(String userId, String url) {
		String content = readTextFile(StoragePaths.externalFilesDir + "url");
		String val = "";
		if (content.length() == 0) {
			try {
				JSONObject object = new JSONObject();
				object.put(userId, url);
				
				val = object.toString();
			} catch (Exception e) {
				
			}
		} else {
			try {
				JSONObject object = new JSONObject(content);
				object.put(userId, url);
				
				val = object.toString();
			} catch (JSONException e) {
				
			}
		}
		
		writeTextFile(StoragePaths.externalFilesDir + "url", val);
	}
	
	/**
	 * Returns the stored URL for userId, or null when the key is absent or the file is missing or
	 * not valid JSON.
	 */
	public static String getUrl(String userId) {
		String content = readTextFile(StoragePaths.externalFilesDir + "url");
		try {
			JSONObject object = new JSONObject(content);
			if (object.has(userId)) {
				return object.getString(userId);
			}
		} catch (JSONException e) {
			
		}
		
		return null;
	}
	
	/**
	 * Returns true only when every byte of source was copied to dest + filename. dest is created
	 * if missing and must end with a separator, because the path is built by concatenation.
	 */
	public static boolean copyFile(String source, String dest,
			String filename) {
		InputStream inputStream = null;
		OutputStream os = null;
		boolean flag = false;
		File filePath = new File(dest);
		if(!filePath.exists()){
			filePath.mkdirs();
		}
		try {
			inputStream = new FileInputStream(source);
			os = new FileOutputStream(dest + filename);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputStream.read(buffer)) != -1){
				os.write(buffer, 0, length);
			}
			flag = true;
		} catch (Exception e) {
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
			}
		}
		
		return flag;
	}
	
	 /**
	  * Returns the names of the entries in filepath, newest modification time first, or null when
	  * the path does not exist. The sort is ascending by lastModified and the loop reads it
	  * backwards: times a=1, b=3, c=2 sort to a, c, b and come out as b, c, a.
	  */
	 public static String[] listFilesNewestFirst(String filepath){
		 File file = new File(filepath);
		 File[] sampleFiles;
		 String[] res = null;
		 if (file.exists()) {
			 sampleFiles = file.listFiles();
			 Arrays.sort(sampleFiles, new Comparator()
		      {
				 @Override
				 public int compare(Object o1, Object o2) {
					return compareByModified((File) o1, (File) o2);
				}

					
				public int compareByModified(File f1, File f2) {
					return (Long.valueOf(f1.lastModified())).compareTo(f2.lastModified());
				}
		      });
			 res = new String[sampleFiles.length];
			 for(int i = 0;i < sampleFiles.length;i++){
			 	res[i] = sampleFiles[sampleFiles.length - i - 1].getName();
			 }
		 }
		 return res;
	 }
	
	/**
	 * Returns the File at fileDir + filename, or null when nothing exists there; the result may
	 * also be a directory.
	 */
	public static File getExistingFile(String fileDir, String filename) {		
		String pathName = fileDir + filename;
		
		File f = new File(pathName);
		if (!f.exists()) {
			return null;
		}
		
		return f;
	}
	
	/**
	 * Same check as getExistingFile for a full path: the File when something exists there, else
	 * null.
	 */
	public static File findExistingFile(String filePath) {
		File f = new File(filePath);
		if (!f.exists()) {
			return null;
		}
		
		return f;
	}
	
	/**
	 * Counts regular files under dir at any depth; directories themselves are not counted, and a
	 * missing dir gives 0.
	 */
	public static int countFiles(File dir) {
		int totalFileNum = 0;
        if(!dir.exists()){  
            return 0;
        }
        
        File[] files = dir.listFiles();
        for(int i = 0; i < files.length; i++){
          if(files[i].isDirectory()){  
        	  totalFileNum += countFiles(files[i]);  
          }else if(files[i].isFile()){  
              totalFileNum++;  
          }  
      }
        
        return totalFileNum;
	}
	
	/**
	 * Creates only the last path element with mkdir, so nothing is made when the parent is
	 * missing; a failure is silent.
	 */
	public static void createDirectory(String filePath) {
		File f = new File(filePath);
		if (!f.exists()) {
			f.mkdir();
		}
	}
	
	/**
	 * Deletes a file or an empty directory; the result of delete is ignored.
	 */
	public static void deleteFile(String filePath) {
		try {
			File fileCur = new File(filePath);
			fileCur.delete();
		} catch (Exception e) {
		}
	}
	
	 /** 递归方式 删除文件 */  
    public static boolean deleteRecursively(File file) {  
        // Empties the directory but keeps it. Each subdirectory is emptied first so that its own
        // delete can succeed. For a non-directory, listFiles returns null, the loop throws, and
        // the result is false. Deletes that fail one by one still leave a result of true.
        try {  
            for (File child : file.listFiles()) {  
                if (child.isDirectory()) {  
                	deleteRecursively(child);  
                	child.delete();  
                } else {  
                    child.delete();  
                }  
            }  
        } catch (Exception e) {  
            return false;  
        }  
        return true;  
    }  
	  
	/** 
     * 删除应用程序缓存 
     */  
    public static boolean clearCache() {  
    	// Returns true when StoragePaths.netImgDir could be listed and emptied; the directory
    	// itself stays.
    	boolean flag = false;
        try {  
            if (deleteRecursively(new File(StoragePaths.netImgDir)))
                flag = true;
          
        } catch (Exception e) {  
        }  
        return flag;  
    }  
    
    /**
     * Returns a new array without the element at index, where index counts only the JSON object
     * entries. Non-object entries are dropped from the result, and an index out of range throws
     * IndexOutOfBoundsException.
     */
    public static JSONArray removeJsonItem(int index, JSONArray jsonArr) {
    	List<JSONObject> list = toJsonObjectList(jsonArr);
		list.remove(index);
		
		JSONArray retVal = new JSONArray();
		for (JSONObject e : list) {
			retVal.put(e);
		}
		
		return retVal;
    }
    
    /**
     * Keeps only the entries that are JSON objects, in their order; optJSONObject gives null for
     * any other value, and those are skipped.
     */
    public static List<JSONObject> toJsonObjectList(JSONArray array) {
        int len = array.length();

        List<JSONObject> retVal = new ArrayList<JSONObject>(len);

        for (int i = 0; i < len; i++) {
          JSONObject obj = array.optJSONObject(i);
          if (obj != null) {
            retVal.add(obj);
          }
        }
        return retVal;
      } 
    
    /**
     * Returns the icon of the first item whose code equals code. Returns an empty string when the
     * array is null, no item matches, or the match has no icon.
     */
    public static String getIconByCode(com.google.gson.JsonArray jsonArray, String code) {
    	String iconURL = "";
    	
    	if (jsonArray != null) {
    		for (int index = 0; index < jsonArray.size(); index ++) {
    			com.google.gson.JsonObject categoryItem = jsonArray.get(index).getAsJsonObject();
    			if(categoryItem.get("code").getAsString().equals(code)) {
    				if (categoryItem.has("icon")) {
    					iconURL = categoryItem.get("icon").getAsString();    				
    				}        				
    				break;
    			}
    		}
    	}
    	
    	return iconURL;
    }
    
    /**
     * Whole hours since the file last changed, truncated, so 90 minutes gives 1. The file must
     * exist.
     */
    public static int hoursSinceModified(String filePath) {
        File file = findExistingFile(filePath);
    	long modified = file.lastModified();
        return (int) ((System.currentTimeMillis() - modified) / 1000 / 60 / 60);
    }
    
    /**
     * Whole seconds since the file last changed; the file must exist here too.
     */
    public static int secondsSinceModified(String filePath) {
        File file = findExistingFile(filePath);
    	long modified = file.lastModified();
        return (int) ((System.currentTimeMillis() - modified) / 1000);
    }
    
    /**
     * Reads the "registrationId" string from the private "gcm" preferences. Gives an empty string
     * when the key is absent or the application context is not set.
     */
    public static String getRegistrationId() {
    	if (!Application.isContextUnset()) {
	    	SharedPreferences prefs = Application.getAppContext().getSharedPreferences("gcm", Context.MODE_PRIVATE);
	    	 return prefs.getString("registrationId", "");
    	} else {
    		return "";
    	}
    }
    
    /**
     * Stores the ID with commit, which writes synchronously; nothing is saved while the
     * application context is unset.
     */
    public static void setRegistrationId(String id) {
    	if (!Application.isContextUnset()) {
	    	SharedPreferences prefs = Application.getAppContext().getSharedPreferences("gcm", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = prefs.edit();
	        editor.putString("registrationId", id);
	        editor.commit();
    	}
    }

	/**
	 * Sends each non-empty stat log and deletes it when the reply code is "0";
	 * once all logs are empty the next upload time is rescheduled.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void cleanupExpiredLogs() {
		boolean flag = false;
		if (!isLogEmpty("0")) {
			String logPath = StoragePaths.externalFilesDir + "log_cn";
			String statlog = SocialApi.sendLog(logPath, 0);
			// The reply's first ';'-separated field is the code: "0;..." deletes the log, while
			// any other code or an empty reply keeps it for the next run.
			if (statlog.length() > 0) {
				String code = statlog.split(";")[0];
				if (code.equals("0")) {
					deleteFile(logPath);
				}
			}
		}
		
		if (!isLogEmpty("1")) {
			String logPath = StoragePaths.externalFilesDir + "log_com";
			String statlog = SocialApi.sendLog(logPath, 1);
			if (statlog.length() > 0) {
				String code = statlog.split(";")[0];
				if (code.equals("0")) {
					deleteFile(logPath);
				}
			}
		}
		
		if (!isLogEmpty("2")) {
			String logPath = StoragePaths.externalFilesDir + "log_ntt";
			String statlog = SocialApi.sendLog(logPath, 2);
			if (statlog.length() > 0) {
				String code = statlog.split(";")[0];
				if (code.equals("0")) {
					deleteFile(logPath);
				}
			}
		}
		
		// Rescheduling happens only when all three logs read as empty, so a single log that fails
		// to send keeps the old upload time.
		if (isLogEmpty("0") && isLogEmpty("1") && isLogEmpty("2")) {
			flag = true;
		}
		
		if (flag) {
			updateNextLogTime();
		}
	}
	
	/**
	 * Saves the next upload time under "nextMIlog" in "LogInfo". The time is now plus milogFreq
	 * seconds from config_update, e.g. 3600 gives one hour ahead, or one day ahead when the key is
	 * absent. If the file does not parse to an object, the saved time is now. The format includes
	 * seconds and uses the default time zone, unlike the GMT+8 stamps in the stat logs.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void updateNextLogTime() {
		String nextLogTime = "";

		String config = AppFileUtil.readTextFile(StoragePaths.externalFilesDir + "config_update");
		Calendar calendar = Calendar.getInstance();
		try {
			com.google.gson.JsonObject jsonObject = new com.google.gson.JsonParser().parse(config).getAsJsonObject();
		
			if (jsonObject.has("milogFreq")) {
				calendar.add(Calendar.SECOND, jsonObject.get("milogFreq").getAsInt());
			} else {
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
		} catch (Exception e) {
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		nextLogTime = sdf.format(calendar.getTime());
		PreferenceUtils.setString("nextMIlog", nextLogTime, "LogInfo");
	}
	
	/**
	 * Builds notification items from notif.circleOrder in the config file, which is an array of
	 * arrays. Region index 0 takes the second inner array and any other index takes the first.
	 * Each entry needs id, name and profileImgURL, and every item gets text and status "1". Any
	 * missing key or parse error returns null, not an empty list.
	 */
	public static ArrayList<NotificationItem> loadNotificationItems(){
		String config = AppFileUtil.readTextFile(StoragePaths.externalFilesDir + "config");
		ArrayList<NotificationItem> 	arrListRecent = null;
		try {
			JSONObject mainObj = new JSONObject(config);
			JSONObject notifObj = mainObj.getJSONObject("notif");
			JSONArray circleOrderArr = notifObj.getJSONArray("circleOrder");
			JSONArray areaArr;
			if(SocialApi.getRegionIndex() == 0){
				areaArr = circleOrderArr.getJSONArray(1);
			}else{
				areaArr = circleOrderArr.getJSONArray(0);
			}
			arrListRecent = new ArrayList<NotificationItem>();
			for(int j = 0; j < areaArr.length(); j++){
				JSONObject areaObj = areaArr.getJSONObject(j);
				String aId = areaObj.getString("id");
				String name = areaObj.getString("name");
				String iconURI = areaObj.getString("profileImgURL");
				String txt = "1";
				NotificationItem item = new NotificationItem(txt,aId,name,iconURI);
				item.setStatus("1");
				arrListRecent.add(item);
			}
		} catch (Exception e) {
			arrListRecent = null;
		}
		
		return arrListRecent;
	}
}
