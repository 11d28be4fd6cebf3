/*
 * Collects static UI helpers for the app's Android screens: locale handling, alert dialogs and
 * hand-built toasts, opening links, maps, pickers and crop tools, sharing images and invitations
 * to other apps, and acting on notifications. The static initializer reads the screen size and
 * loads four slide animations on first use of the class, so Application must already hold a
 * context by then. Shared static state includes two lazily made image loaders, the camera output
 * URI that showImagePicker leaves for the caller's result handler, and a cancel flag read by
 * openWithLoading's worker thread. Locale flows through a stored "locale" preference that
 * getLocaleCode fills on first use and getCityName and getCountryName read, while applyLocale
 * pushes a code into the application resources used by getResString. Sharing runs showShareDialog,
 * then ShareClickListener, then shareImage, which fans out by a numeric target code to
 * FacebookShare, the IWXAPI sender, or ACTION_SEND chooser intents.
 */
package com.pelvinor.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvinor.CyPhySocial;
import com.pelvinor.R;
import com.pelvinor.base.Application;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.FacebookShare;
import com.pelvinor.main.GPS2;
import com.pelvinor.main.GPSBaidu;
import com.pelvinor.main.PhotoDetailsFragment;
import com.pelvinor.main.PhotoFragment;
import com.pelvinor.main.RecommendFA;
import com.pelvinor.main.collection.CollectionFA;
import com.pelvinor.main.notification.NotificationFA;
import com.pelvinor.main.notification.NotificationListFragment;
import com.pelvinor.main.notification.NotificationListFragment2;
import com.pelvinor.main.profile.FollowListFragment;
import com.pelvinor.main.profile.MeFA;
import com.pelvinor.model.CropOption;
import com.pelvinor.model.FriendListItem;
import com.pelvinor.model.MapOption;
import com.pelvinor.model.NotificationItem;
import com.pelvinor.view.InAppWebView;
import com.pelvinor.view.LoadingDialog;
import com.pelvinor.view.adapter.CropOptionAdapter;
import com.pelvinor.view.adapter.MapOptionAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All declared fields and methods are static, so every caller shares the same image loaders,
 * animations, camera URI and cancel flag.
 */
public class UiHelper {
    public static String defaultTitle = "";
    public static String defaultSubtitle = "";
    public static boolean debugEnabled = false;
 
    public final static int screenWidth;
    public final static int screenHeight;

    public static Animation slideOutTopAnim, slideInTopAnim, slideOutBottomAnim, slideInBottomAnim;
    
    /**
     * Created on first use by loadImage, one for avatars and one for other photos, and cleared by
     * clearImageCache; each stays null until its first load.
     */
    private static ImageLoader avatarImageLoader;
    private static ImageLoader defaultImageLoader;
    /**
     * Set by showImagePicker just before the camera starts with request code 1, so the caller's
     * onActivityResult can find the captured file; it keeps the last value until the next camera
     * pick overwrites it.
     */
    public static Uri cameraPhotoUri = null;

    /**
     * Shared by every openWithLoading call: the dialog's cancel paths set it, and the delayed
     * worker thread reads it and then resets it to false.
     */
    private static boolean loadingCancelled = false;
    
    static {
		// Runs once, on first use of the class, and needs Application.getAppContext() to return a
		// context already; the sizes are final, so they keep the values read at that moment even
		// after rotation.
		WindowManager wm = (WindowManager) Application.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
        // setFillAfter(true) keeps an animated view at its end position, so a bar slid out of view
        // stays out instead of jumping back when the animation ends.
        slideOutTopAnim = AnimationUtils.loadAnimation(Application.getAppContext(), R.anim.slide_out_top);
        slideOutTopAnim.setFillAfter(true);
        slideInTopAnim = AnimationUtils.loadAnimation(Application.getAppContext(), R.anim.slide_in_top);
        slideInTopAnim.setFillAfter(true);
        slideOutBottomAnim = AnimationUtils.loadAnimation(Application.getAppContext(), R.anim.slide_out_bottom);
        slideOutBottomAnim.setFillAfter(true);
        slideInBottomAnim = AnimationUtils.loadAnimation(Application.getAppContext(), R.anim.slide_in_bottom);
        slideInBottomAnim.setFillAfter(true);
    }

    /**
     * Loads the class, so that its static set-up above has run before a screen uses it.
     */
    public static void init() {
    }

    /**
     * Narrows a device locale string to a code getLocale understands, using substring tests:
     * "zh_HK" gives "zh_TW", "zh_SG" gives "zh_CN", other codes containing "zh" such as "zh_CN" or
     * "zh_TW" pass through unchanged, any code containing "ja" gives "ja", and anything else, e.g.
     * "fr_FR", gives "en".
     */
    private static String mapLocaleCode(String localeCode) {
    	String code = localeCode;
    	
		if (localeCode.contains("zh")) {
			if (localeCode.contains("HK")) {
				code = "zh_TW";
			} else if (localeCode.contains("SG")) {
				code = "zh_CN";
			}
		} else if (localeCode.contains("ja")) {
			code = "ja";
		} else {
			code = "en";
		}
		
		return code;
	}
	
	/**
	 * Prefers the stored "locale" profile value; only when it is empty is a code derived from the
	 * device locale and saved, so the device setting is read once and later device changes are not
	 * seen while a value is stored. The stored value must be non-null because its length is read
	 * directly.
	 */
	public static String getLocaleCode() {
		String localeCodeBySetting = PreferenceUtils.getProfileInfo("locale");
		if (localeCodeBySetting.length() > 0) {
			return localeCodeBySetting;
		}
		// get device setting if localeCode is not set
		String defaultCode = Locale.getDefault().toString();
		defaultCode = mapLocaleCode(defaultCode);
		PreferenceUtils.saveProfileInfo("locale", defaultCode); // set current locale as initial locale
		return defaultCode;
	}
	
	/**
	 * Every branch overwrites the Locale.getDefault() starting value, so the result is always one
	 * of four fixed locales.
	 */
	public static Locale getLocale() {
		String localeCode = getLocaleCode();
		Locale locale = Locale.getDefault();
		
		if (localeCode.equals("zh_TW")) {
			locale = Locale.TAIWAN;
		} else if (localeCode.equals("zh_CN")) {
			locale = Locale.CHINA;
		} else if (localeCode.equals("ja")) {
			locale = Locale.JAPANESE;
		} else {
			// "en" and any unknown code use English.
			locale = Locale.ENGLISH;
		}
		
		return locale;
	}
	
	/**
	 * Only stores the code; resources keep their current language until applyLocale is called.
	 */
	public static void setLocale(String code) {
		PreferenceUtils.saveProfileInfo("locale", code);
	}
	
	/**
	 * Splits on "_", so "zh_TW" becomes language zh with country TW and "ja" a language-only
	 * locale, then writes it into the application context's resources, which getResString and
	 * dpToPx read. Returns at once when Application has no context yet.
	 */
	public static void applyLocale(String code) {
		if (Application.isContextUnset()) return;

		Locale locale;
		String [] localeStr = code.split("_");
		if (localeStr.length > 1) {
			locale = new Locale(localeStr[0], localeStr[1]);
		} else {
			locale = new Locale(localeStr[0]);
		}
		Context context = Application.getAppContext();
    	Resources rs = context.getResources();
    	DisplayMetrics displayMetrics = rs.getDisplayMetrics();
    	Configuration config = rs.getConfiguration();
    	config.locale = locale;

    	rs.updateConfiguration(config, displayMetrics);
    }
    
    /**
     * Fills a caller-made dialog with a resource message and one OK button that only dismisses;
     * the caller creates and owns the AlertDialog.
     */
    public static void showDialogWithResId(Resources rs, final AlertDialog dialog, int id) { 	
    	dialog.setMessage(rs.getString(id));
    	dialog.setButton(DialogInterface.BUTTON_POSITIVE, rs.getString(R.string.ok), 
    			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	
    	dialog.show();
    }
    
    public static void showDialogWithText(Resources rs, final AlertDialog dialog, String text) { 	
    	dialog.setMessage(text);
    	dialog.setButton(DialogInterface.BUTTON_POSITIVE, rs.getString(R.string.ok), 
    			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	
    	dialog.show();
    }
    
    /**
     * OK runs only the caller's listener; Cancel only dismisses.
     */
    public static void showConfirmDialog(Resources rs, final AlertDialog dialog, String text, 
    		DialogInterface.OnClickListener onClick) { 	
    	dialog.setMessage(text);
    	dialog.setButton(DialogInterface.BUTTON_POSITIVE, rs.getString(R.string.ok), onClick);
    	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rs.getString(R.string.cancel), 
    			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	
    	dialog.show();
    }
    
    /**
     * Returns quietly when either argument is null. OK dismisses and then calls onBackPressed, so
     * the screen is left only after the user acknowledges the notice.
     */
    public static void showDialogThenBack(final Activity activity, 
    		final AlertDialog dialog, String notice) {
    	if (activity == null || dialog == null) return;
    	
    	dialog.setMessage(notice);
    	dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.ok), 
    			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.onBackPressed();
			}
		});
    	
    	dialog.show();
    }
    
    /**
     * Resource-string form of showDialogThenBack; it reads activity resources immediately, so
     * activity must be non-null.
     */
    public static void showDialogResThenBack(final Activity activity, 
    		final AlertDialog dialog, int noticeId) {
    	
    	dialog.setMessage(activity.getResources().getString(noticeId));
    	dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.ok), 
    			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.onBackPressed();
			}
		});
    	
    	dialog.show();
    }
    
    /**
     * Makes its own dialog from context; a null listener leaves that button simply closing the
     * dialog, as AlertDialog does by default.
     */
    public static void showOkCancelDialog(Context context, DialogInterface.OnClickListener ok,
    		DialogInterface.OnClickListener cancel, int messageId) {
    	AlertDialog dialog = new AlertDialog.Builder(context).create();
    	dialog.setMessage(context.getResources().getString(messageId));
    	
    	dialog.setButton(DialogInterface.BUTTON_POSITIVE, 
    			context.getResources().getString(R.string.ok), ok);
    	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
    			context.getResources().getString(R.string.cancel), cancel);
    	dialog.show();
    }
    
    /**
     * Shows the generic unknown_err string as a short toast.
     */
    public static void showErrorToast(Activity activity, String command, String errorMsg) {
    	AlertDialog alert = new AlertDialog.Builder(activity).create();
    	Toast.makeText(activity, activity.getResources().getString(R.string.unknown_err), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Yes finishes only the given activity; No has a null listener, so it just closes the dialog.
     */
    public static void confirmExit(final Activity activity) {
 	   final String confirmTitle = activity.getResources().getString(R.string.exit);
 	   final String confirmMsg = activity.getResources().getString(R.string.exit_confirm);
 	   final String yes = activity.getResources().getString(R.string.yes);
 	   final String no = activity.getResources().getString(R.string.no);
 	   
 	   AlertDialog.Builder confirmDlg = new AlertDialog.Builder(activity);
 	   confirmDlg.setTitle(confirmTitle);
 	   confirmDlg.setMessage(confirmMsg);
 	   confirmDlg.setPositiveButton(yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish(); // end application
					dialog.dismiss();
				}
	   });
 	   confirmDlg.setNegativeButton(no, null);
 	   confirmDlg.create().show();
	}
    
    public static void showNoServerToast(Activity activity) {
		Toast.makeText(activity, activity.getResources().getString(R.string.no_server), 
				Toast.LENGTH_LONG).show(); 
    }
    
    /**
     * Maps the file's EXIF orientation to degrees: ROTATE_90 gives 90, ROTATE_180 gives 180,
     * ROTATE_270 gives 270. A normal, missing, flipped or transposed tag, an unreadable file or
     * any exception gives 0, so callers can rotate by the result without error checks.
     */
    public static int getImageRotation(Context ctx, String path) {
    	int orientation = 0;
    	try {
			File imageFile = new File(path);
			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			int exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 
					ExifInterface.ORIENTATION_NORMAL);
			switch (exifRotation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				orientation = 90;
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				orientation = 180;
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				orientation = 270;
				break;
				
			default:
				break;
			}
    	} catch (Exception e) {
    	}
    	
    	return orientation;
    }
    
    /**
     * Resets an expired login: the fdCache file is deleted and a report is sent on its own thread
     * before the dialog appears, and the dialog's OK is the only way on.
     */
    public static void handleSessionExpired(final Activity activity) {
    	final String device = PreferenceUtils.getString("device", "GenInfo");
		// The frame at index 3 of this thread's stack is turned into text for the report below.
		final String caller = "" + Thread.currentThread().getStackTrace()[3];
		final String appVer = PreferenceUtils.getString("appVer", "GenInfo");
		
		// delete the cached fdCache data
		AppFileUtil.deleteFile(StoragePaths.externalFilesDir + "fdCache");
		
		final String userId = PreferenceUtils.getUserId();
		// report the expired session
		(new Thread() {
			public void run() {
				SocialApi.sendDebugMessage(appVer + ": SESSION EXPIRED, userId=" + userId + 
						", device=" + device + ", " + caller);
			}
		}).start();
		
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		// Not cancelable, so a back press cannot dismiss it and the session is always reset
		// through OK.
		dialog.setCancelable(false);
		dialog.setMessage(activity.getResources().getString(R.string.token_expired));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.ok), 
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Clear All Preferences
					PreferenceUtils.clearAllPreferences();

					// Result code 100 goes to whichever activity started this one; all preferences
					// are already cleared, then the activity finishes and CyPhySocial starts with
					// a fade.
					activity.setResult(100);
					activity.finish();

					Intent i = new Intent(activity, CyPhySocial.class);
					activity.startActivity(i);
					activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					dialog.dismiss();
				}
		});
		
		dialog.show();
    }
    
    /**
     * Shows a cancelable loading dialog, then after 500 ms on a worker thread opens url, in the
     * web dialog when callback is non-null or through openUrl otherwise. The Cancel button and a
     * back press both set loadingCancelled; if it is set when the wait ends, nothing opens. The
     * flag is reset after each check, and overlapping calls share the same flag.
     */
    public static void openWithLoading(final Activity activity, final String url, final InAppWebView.DialogDismisser callback) {
    	final AlertDialog dialog = new AlertDialog.Builder(activity).create();
    	dialog.setMessage(activity.getResources().getString(R.string.loading));
    	dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.cancel),
    			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				loadingCancelled = true;
			}
		});
    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				loadingCancelled = true;
			}
    	});
    	dialog.show();
    	
    	// Open the link after a short delay unless cancelled
        new Thread(null, new Runnable() {
        	@Override
        	public void run() {
        		// Wait for some moment, check if cancelled
        		try {
					// The sleep is the window in which a cancel can stop the open; an interrupt
					// only ends the wait early.
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
        		if (!loadingCancelled) {
        			// Dismissing the dialog and starting the open are UI work, so they are posted
        			// to the UI thread.
        			activity.runOnUiThread(new Runnable() {
        			public void run() {
        			dialog.dismiss();
        			
        			if (callback != null) {
        				openInWebDialog(activity, callback, url);
        			} else {
        				openUrl(activity, url);
        			}
        			}
        			});
        		}
        		
        		loadingCancelled = false; // Reset
        	}
        }).start();
    }
    
    public static void openUrl(Activity activity, String url) {
    	if (!url.isEmpty()) {
    		try {
    			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    			activity.startActivity(i);
    		} catch (Exception e) {
    			// Handle URL format error:
    			if (!url.contains("http://") && !url.contains("https://")) {
    				openUrl(activity, "http://" + url);
    			}
    		}
    	}
    }
    
    public static void openUrlWithWebFallback(Activity activity, String url, 
    		InAppWebView.DialogDismisser callback) {
    	if (!url.isEmpty()) {
    		try {
        		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        		activity.startActivity(i);
        	} catch (Exception e) {
        		if (url.endsWith(".pdf") || url.endsWith(".ppt") ||
                		url.endsWith(".jpg")|| url.endsWith(".jpeg")||
                		url.endsWith(".gif")|| url.endsWith(".png") || 
                		url.endsWith(".mp4")|| url.endsWith(".mp3")) {                                                    
                	openUrl(activity, url);
                } else {
                	if (!url.contains("http://") && !url.contains("https://")) {
                		openInWebDialog(activity, callback, "http://" + url);
                	}
                }
        	} 
    	}
    }
    
    /**
     * Builds a full-screen dialog hosting an InAppWebView that is handed both the callback and the
     * dialog. URLs ending in a listed media extension skip the web view and go to openUrl after a
     * cast to Activity, so callers must pass an Activity for them; the test is case-sensitive, so
     * ".PDF" loads in the web view.
     */
    public static void openInWebDialog(Context applicationContext, InAppWebView.DialogDismisser callback, String urlLink) {
    	final InAppWebView webView = new InAppWebView(applicationContext);
		final Dialog webDialog = new Dialog(applicationContext,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		webView.setCallback(callback);
		webView.setDialog(webDialog);
		
		// Media files are opened by an external app
        if (urlLink.endsWith(".pdf") || urlLink.endsWith(".ppt") ||
        		urlLink.endsWith(".jpg")|| urlLink.endsWith(".jpeg")||
        		urlLink.endsWith(".gif")|| urlLink.endsWith(".png")|| 
        		urlLink.endsWith(".mp4")|| urlLink.endsWith(".mp3")) {                                                    
        	Activity activity = (Activity) applicationContext;
        	openUrl(activity, urlLink);
        	return;
        }
        
		webView.loadUrl(urlLink);
		// requestWindowFeature must come before setContentView; Android throws if a feature is
		// requested after content is set.
		webDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		webDialog.setContentView(webView);
			
		webDialog.show();
    }
    
	/**
	 * true shows or re-shows the dialog that LoadingDialog.getCurrent() tracks, false dismisses
	 * it; false with no current dialog does nothing.
	 */
	public static void toggleLoading(Context context, boolean 
			isLoading) {
		if (isLoading) {
			// Only one loading dialog is in use: one not yet dismissed is shown again; after a
			// dismiss a new one is made.
			if (LoadingDialog.getCurrent() == null) {
				(new LoadingDialog(context, R.drawable.loading)).show();
			} else {
				if (!LoadingDialog.getCurrent().isShowing()) {
					LoadingDialog.getCurrent().show();
				}
			}	
        } else {        	
        	if (LoadingDialog.getCurrent() != null) {
        		LoadingDialog.getCurrent().dismiss();
        	}
        }
	}
	
	/**
	 * Opens a messaging app on an sms: URI for the number without sending anything; an empty
	 * number is ignored.
	 */
	public static void sendSms(Activity activity, String mobileNo) {
		if (!mobileNo.isEmpty()) {       		
	        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+mobileNo));      
	        activity.startActivity(i);
    	}
	}
    
    /**
     * ACTION_CALL places the call directly instead of opening the dialer, so the CALL_PHONE
     * permission must be granted or startActivity throws.
     */
    public static void dialPhone(Activity fromAct, String mobileNo) {
    	if (!mobileNo.isEmpty()) {       		
    		Intent intent = new Intent(Intent.ACTION_CALL);
	        intent.setData(Uri.parse("tel:" + mobileNo));
	        fromAct.startActivity(intent);
    	}
    }
    
    // Open map, passing the map type to the map activity
    public static void openMapWithType(final Activity activity, String data, Short type) {
    	// Both candidate intents get the same data and type extras, so whichever map screen is
    	// chosen receives identical input; empty data opens nothing.
    	if (!data.isEmpty()) {
    		Intent googleMapIntent = new Intent(activity, GPS2.class);
    		googleMapIntent.putExtra("data", data);
    		googleMapIntent.putExtra("type", type);
    		
    		Intent baiduMapIntent = new Intent(activity, GPSBaidu.class);
    		baiduMapIntent.putExtra("data", data);
    		baiduMapIntent.putExtra("type", type);
    		
    		openMapChoice(activity, googleMapIntent, baiduMapIntent);
    	}
    }
    
    // Open map with default intended Activity
    public static void openMapDefault(final Activity activity, String data) {
    	// Same as openMapWithType but with no type extra, so the map screen falls back to its own
    	// default handling of a missing type.
    	if (!data.isEmpty()) {
    		Intent googleMapIntent = new Intent(activity, GPS2.class);
    		googleMapIntent.putExtra("data", data);
    		
    		Intent baiduMapIntent = new Intent(activity, GPSBaidu.class);
    		baiduMapIntent.putExtra("data", data);
    		
    		openMapChoice(activity, googleMapIntent, baiduMapIntent);
    	}
    }
    
    public static void openMapByCoords(final Activity activity, String lat, String lng) {
    	// Both coordinates must be non-empty; they travel as strings, not parsed numbers.
    	if (!lat.isEmpty() && !lng.isEmpty()) {
    		Intent googleMapIntent = new Intent(activity, GPS2.class);
    		googleMapIntent.putExtra("lat", lat);
    		googleMapIntent.putExtra("lng", lng);
    		
    		Intent baiduMapIntent = new Intent(activity, GPSBaidu.class);
    		baiduMapIntent.putExtra("lat", lat);
    		baiduMapIntent.putExtra("lng", lng);
    		
    		openMapChoice(activity, googleMapIntent, baiduMapIntent);
    	}
    }
    
    /**
     * Reads the stored "showingMap" ProfileInfo value: null or empty shows the chooser, "b" starts
     * the GPSBaidu intent, and any other value, such as "g", starts the GPS2 intent.
     */
    public static void openMapChoice(final Activity activity, 
    		final Intent googleMapIntent, final Intent baiduMapIntent) {
    	String showingMap = PreferenceUtils.getString("showingMap", "ProfileInfo");
    	if (showingMap == null || showingMap.isEmpty()) {
    		showMapChooser(activity, googleMapIntent, baiduMapIntent);
    	} else {
    		if (showingMap.equals("b")) {
    			activity.startActivity(baiduMapIntent);
    		} else {
    			activity.startActivity(googleMapIntent);
    		}
    	}
    }
    
    /**
     * Gives the two options with titles and icons but no intent or fragment attached.
     */
    public static ArrayList<MapOption> getMapOptions(Activity activity) {
    	return buildMapOptionList(activity, null, null, null, null);
    }
    
    /**
     * Order matters: index 0 carries the first intent and fragment and starts checked, index 1
     * carries the second; showMapChooserDialog relies on exactly these two positions when it flips
     * the check and saves "g" or "b".
     */
    public static ArrayList<MapOption> buildMapOptionList(final Activity activity, 
    		final Intent googleMapIntent, final Intent baiduMapIntent, final Fragment googleFrag,
    		final Fragment baiduFrag) {
    	ArrayList<MapOption> options = new ArrayList<MapOption>();
    	MapOption option = new MapOption();
    	option.title = activity.getResources().getString(R.string.google_map);
    	option.appIntent = googleMapIntent;
    	option.checked = true;
    	option.icon = R.drawable.google_maps;
    	option.fragment = googleFrag;
    	options.add(option);
    	
    	option = new MapOption();
    	option.title = activity.getResources().getString(R.string.baidu_map);
    	option.icon = R.drawable.baidu_maps;
    	option.appIntent = baiduMapIntent;
    	option.fragment = baiduFrag;
    	options.add(option);
    	
    	return options;
    }
    
    public static void showMapChooser(final Activity activity, final Intent googleMapIntent,
    		final Intent baiduMapIntent) {
 	   // Passes an empty tab, so notifyFragmentTab would ignore any fragment; this entry point
 	   // depends on the two intents.
 	   showMapChooserDialog(activity, googleMapIntent, baiduMapIntent, null, null, "");
    }
	
    /**
     * Shows the two-row list; tapping a row checks it and unchecks the other. Choose-always starts
     * the checked option and stores "g" or "b" so openMapChoice skips the dialog next time;
     * choose-once starts it and stores "". An option's intent wins over its fragment, and the
     * intent is used only while activity is non-null.
     */
    public static void showMapChooserDialog(final Activity activity, 
    		final Intent googleMapIntent, final Intent baiduMapIntent, 
    		final Fragment googleFrag, final Fragment baiduFrag,
    		final String tab) {
        final ArrayList<MapOption> options = buildMapOptionList(activity, googleMapIntent, 
        		baiduMapIntent, googleFrag, baiduFrag);
    	final MapOptionAdapter adapter = new MapOptionAdapter(activity.getApplicationContext(), options);
        final Dialog dialog = new Dialog(activity); 
        setupMapDialog(dialog, adapter, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				options.get(position).checked = true; // highlight current choice
				// 1 - position maps row 0 to 1 and row 1 to 0, which holds only while the list has
				// exactly two rows.
				options.get(1 - position).checked = false;
				adapter.notifyDataSetChanged();
			}
		}, new View.OnClickListener() {
			public void onClick(View view) {
				for (int i = 0; i < options.size(); i++) {
					MapOption option = options.get(i);
					if (option.checked) {
						if (option.appIntent != null && activity != null) {
							activity.startActivity(option.appIntent);
						} else if (option.fragment != null) {
							notifyFragmentTab(option.fragment, tab);
						}
						
						// remember the chosen map
						if (i == 0) {
							PreferenceUtils.setString("showingMap", "g", "ProfileInfo");
		 				} else {
		 					PreferenceUtils.setString("showingMap", "b", "ProfileInfo");
		 				}
					} 
				}			
				dialog.dismiss();
			}
		}, new View.OnClickListener() {
			public void onClick(View view) {
				for (int i = 0; i < options.size(); i++) {
					MapOption option = options.get(i);
					if (option.checked) {
						if (option.appIntent != null && activity != null) {
							activity.startActivity(option.appIntent);
						} else if (option.fragment != null) {
							notifyFragmentTab(option.fragment, tab);
						}
						
						// Storing "" instead of a letter makes openMapChoice show the chooser
						// again on the next open.
						PreferenceUtils.setString("showingMap", "", "ProfileInfo");
					} 
				}			
				dialog.dismiss();
			}
		});
    }
    
    /**
     * saveClick is wired to the choose_always button and cancelClick to choose_once; the layout
     * must contain title, list and both buttons, since a missing view makes findViewById give null
     * and the next call throw.
     */
    public static void setupMapDialog(Dialog dialog, MapOptionAdapter adapter, 
    		AdapterView.OnItemClickListener itemClick, View.OnClickListener saveClick, 
    		View.OnClickListener cancelClick) {
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.choose_maps_dialog);
        TextView title = (TextView) dialog.findViewById(R.id.title);	        
        title.setText(R.string.choose_map);
        
        ListView listView = (ListView) dialog.findViewById(R.id.list);	        
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(itemClick);
        
        Button chooseAlwaysButton = (Button) dialog.findViewById(R.id.choose_always);
        chooseAlwaysButton.setOnClickListener(saveClick);
        
        Button chooseOnceButton = (Button) dialog.findViewById(R.id.choose_once);
        chooseOnceButton.setOnClickListener(cancelClick);
        
    	dialog.show();
    }
    
    /**
     * Same as setupMapDialog but with the choose_maps_dialog2 layout and no buttons, so the item
     * click listener is the only way to act.
     */
    public static void setupMapDialogSingle(Dialog dialog, MapOptionAdapter adapter, 
    		AdapterView.OnItemClickListener itemClick) {
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.choose_maps_dialog2);
        TextView title = (TextView) dialog.findViewById(R.id.title);	        
        title.setText(R.string.choose_map);
        
        ListView listView = (ListView) dialog.findViewById(R.id.list);	        
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(itemClick);
        
    	dialog.show();
    }
    
    /**
     * Row 0 launches the camera with request code 1 and row 1 a gallery chooser with request code
     * 3; the caller's onActivityResult tells them apart by these codes.
     */
    public static void showImagePicker(final Activity activity) {	
		final String [] items = new String []  {
				activity.getResources().getString(R.string.camera), 
				activity.getResources().getString(R.string.gallery) 
		};				
		ArrayAdapter<String> adapter = new ArrayAdapter<String> (activity, 
				android.R.layout.select_dialog_item,items);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.select_img));
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The photo is written to one fixed file under external storage, so each
					// capture overwrites the last; its URI is kept in cameraPhotoUri for the
					// result handler.
					cameraPhotoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + 
						"/ExampleCoApp/", "tmp_avatar_.jpg"));
				    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
		            try {
		            	intent.putExtra("return-data", true);
						Logger.logWarn("camera", "return-data");
		                // If no app handles the capture intent, the exception below is caught and
		                // the tap does nothing.
		                activity.startActivityForResult(intent, 1);
		            } catch (ActivityNotFoundException e) {
		            }
				} else {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					Intent newIntent = Intent.createChooser(intent, activity.getResources().getString(R.string.avatar_choose));
					activity.startActivityForResult(newIntent, 3);
				}
			}
		};
		
		builder.setAdapter(adapter, onClickListener);
		builder.create().show();
	}
    
	/**
	 * Finds activities that answer the generic crop action. None gives a crop_notfound toast,
	 * exactly one is started directly, and several fill a chooser dialog. Each crop intent asks
	 * for a 300 by 300 square result returned as data and starts with request code 2.
	 */
	public static void cropImage(final Activity activity, final Uri uri, 
    		final int activityResultCode) {
		final ArrayList <CropOption> cropOptions = new ArrayList <CropOption>();
		
	    Intent intent = new Intent("com.android.camera.action.CROP");
	    intent.setType("image/*");
	    
	    List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities( intent, 0 );
	    
	    int size = list.size();

	    if (size == 0) {
	        Toast.makeText(activity, activity.getResources().getString(R.string.crop_notfound), 
	        		Toast.LENGTH_SHORT).show();
	       
	    } else {
	        intent.setData(uri);
	        intent.putExtra("outputX", 300);
	        intent.putExtra("outputY", 300);
	        intent.putExtra("aspectX", 1);
	        intent.putExtra("aspectY", 1);
	        intent.putExtra("scale", true);
			intent.putExtra("return-data", true);

	        if (size == 1) {
	            Intent i = new Intent(intent);
	            ResolveInfo res = list.get(0);

	            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
	            activity.startActivityForResult(i, 2);
	        } else {
	            // Each option gets its own copy of the base intent pinned to that app's component,
	            // so setting one option's target does not touch the others.
	            for (ResolveInfo res : list) {
	                final CropOption co = new CropOption();
	                co.title = activity.getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo );
	                co.icon  = activity.getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo );
	                co.appIntent = new Intent(intent);
	                co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
	                cropOptions.add(co);
	            }

	            CropOptionAdapter adapter = new CropOptionAdapter(activity.getApplicationContext(), cropOptions);
	            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	            builder.setTitle(activity.getResources().getString(R.string.crop_choose));
	            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
	                public void onClick( DialogInterface dialog, int item ) {
	                	activity.startActivityForResult(cropOptions.get(item).appIntent, 2);
	                }
	            });
	            
	            // Backing out of the chooser deletes the item behind uri through the content
	            // resolver, so no crop means the source is removed.
	            builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel( DialogInterface dialog ) {
	                    if (uri != null) {
	                        activity.getContentResolver().delete(uri, null, null );
	                    }
	                }
	            });

	            final AlertDialog alert = builder.create();
	            alert.show();
	        }
	    }
	}
    
    /**
     * The toast's only view is an empty layout with the liked drawable as its background, shown in
     * the centre.
     */
    public static void showLikedToast(Context ctx) {
    	Toast toast = new Toast(ctx);
		LinearLayout ll = new LinearLayout(ctx);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundResource(R.drawable.liked);
		
		toast.setView(ll);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
    }
    
    /**
     * Builds the toast view by hand: a centred vertical layout with the toast background and dp
     * padding, an icon, and a white 11 sp caption 3 dp below it with a 50 dp minimum width.
     * showUnfollowToast and showAddFriendToast repeat this with other icons and captions.
     */
    public static void showFollowToast(Context ctx) {
    	Toast toast = new Toast(ctx);
		LinearLayout ll = new LinearLayout(ctx);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		ll.setBackgroundResource(R.drawable.toast);
		ll.setPadding(dpToPx(16), dpToPx(13), dpToPx(16), dpToPx(13));

		ImageView image = new ImageView(ctx);
		image.setImageResource(R.drawable.follow3);
		ll.addView(image);
		
		TextView text = new TextView(ctx);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
        llp.gravity = Gravity.CENTER;
        llp.topMargin = dpToPx(3);
        text.setText(R.string.follow);
        text.setTextColor(Color.WHITE);
        text.setTextSize(11);
        text.setMinimumWidth(dpToPx(50));
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setLayoutParams(llp);
        ll.addView(text);
		
		toast.setView(ll);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
    }
    
    public static void showUnfollowToast(Context ctx) {
    	Toast toast = new Toast(ctx);
		LinearLayout ll = new LinearLayout(ctx);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		ll.setBackgroundResource(R.drawable.toast);
		ll.setPadding(dpToPx(16), dpToPx(13), dpToPx(16), dpToPx(13));

		ImageView image = new ImageView(ctx);
		image.setImageResource(R.drawable.follow4);
		ll.addView(image);
		
		TextView text = new TextView(ctx);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
        llp.gravity = Gravity.CENTER;
        llp.topMargin = dpToPx(3);
        text.setText(R.string.unfollow);
        text.setTextColor(Color.WHITE);
        text.setTextSize(11);
        text.setMinimumWidth(dpToPx(50));
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setLayoutParams(llp);
        ll.addView(text);
		
		toast.setView(ll);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
    }
    
    /**
     * Uses 12 dp side padding and 16 dp top and bottom padding, unlike the 16 and 13 of the follow
     * toasts.
     */
    public static void showAddFriendToast(Context ctx) {
    	Toast toast = new Toast(ctx);
		LinearLayout ll = new LinearLayout(ctx);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		ll.setBackgroundResource(R.drawable.toast);
		ll.setPadding(dpToPx(12), dpToPx(16), dpToPx(12), dpToPx(16));

		ImageView image = new ImageView(ctx);
		image.setImageResource(R.drawable.friend3);
		ll.addView(image);
		
		TextView text = new TextView(ctx);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
        llp.gravity = Gravity.CENTER;
        llp.topMargin = dpToPx(3);
        text.setText(R.string.add_fd);
        text.setTextColor(Color.WHITE);
        text.setTextSize(11);
        text.setMinimumWidth(dpToPx(50));
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setLayoutParams(llp);
        ll.addView(text);
		
		toast.setView(ll);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
    }
    
    /**
     * Buckets densityDpi by lower bounds: 480 or 320 give 4, 240 gives 3, 213 or 160 give 2, 120
     * gives 1.
     */
    public static int getDensityLevel(Activity activity) {
    	DisplayMetrics metrics = new DisplayMetrics();
    	activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	int dpi = metrics.densityDpi;
    	if (dpi >= 320) {
    		return 4; // XHDPI
    	} else if (dpi >= 240) {
    		return 3; // HDPI
    	} else if (dpi >= 160) {
    		return 2; // MDPI
    	} else {
    		return 1; // LDPI
    	}
    }
    
    /**
     * Builds a caption from the two titles, copies the cached image to a readable name and
     * dispatches on whereToShare: 2 goes to shareFacebookLink, 3 and 4 to shareWeChatLink for chat
     * or timeline, and every other code to shareImageToApp.
     */
    public static void shareImage(Activity activity, String enTitle, String title, 
    		String bigUrl, String activityId, View sourceView, int whereToShare,
    		String relId, String authorId) {
    	String msg = "";
    	// With both titles the caption is "enTitle > title", e.g. "Food" and "Cake" make "Food >
    	// Cake"; with one empty the other is used alone, and with both empty it stays "".
    	if (!title.isEmpty() && !enTitle.isEmpty()) {
    		msg = enTitle + " > " + title;
    	} else if (!title.isEmpty()) {
    		msg = title;
    	} else if (!enTitle.isEmpty()) {
    		msg = enTitle;
    	}
    	
    	// Each non-word character becomes "_", e.g. title "My cake!" gives "My_cake_.jpg"; an
    	// empty title falls back to a fixed default name.
    	String name = title.replaceAll("\\W", "_");
    	name = (name.length() > 0 ? name : "ExampleCo") + ".jpg";
		String path = StoragePaths.netImgDir + name;
		
		// Make a copy in netImgDir
		AppFileUtil.copyFile(StoragePaths.netImgDir + MediaUtils.md5Hex(bigUrl), StoragePaths.netImgDir, name);
	    
		Uri uriToImage = Uri.fromFile(new File(path));
		
		switch (whereToShare) {
		case 2: // FB only share a link
			shareFacebookLink(activity, bigUrl, activityId, relId, authorId);
			break;
			
		case 3: // WeChat
			shareWeChatLink(activity, path, false, relId, authorId);
			break;
			
		case 4: // WeChat Moment/ Timeline
			shareWeChatLink(activity, path, true, relId, authorId);
			break;
				
		default:
			// msg fills the enTitle parameter, used there as the e-mail subject, and activityId
			// fills the title parameter, put before the e-mail body.
			shareImageToApp(activity, uriToImage, sourceView, msg, activityId, whereToShare, relId, authorId);
			break;
		}
    }
    
    /**
     * Codes 1, 3, 5 and 6 query every image ACTION_SEND handler and collect one targeted intent
     * per matching activity; code 6 takes every handler except those matching the five name
     * fragments above. The first collected intent becomes the chooser's main target and the rest
     * go in EXTRA_INITIAL_INTENTS. Any other code takes the exact-name path below.
     */
    @SuppressLint("NewApi")
	public static void shareImageToApp(final Activity activity, Uri uriToImage, View sourceView, 
    		final String enTitle, final String title, int whereToShare, String relId, String authorId) {
		 String picShareName = "";
		 
		 switch (whereToShare) {
		 	case 1:
		 		picShareName = "mail";
		 		break;
		 	case 2:
		 		picShareName = "facebook";
		 		break;
		 	case 3:
		 		picShareName = "com.tencent.mm.ui.tools.ShareImgUI";
		 		break;
		 	case 4:
		 		picShareName = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
		 		break;
		 	case 5:
		 		picShareName = "whatsapp";
		 		break;
		 		
		 	case 6: // other
		 		picShareName = "";
		 		break;
		 		
		 	default:
		 		picShareName = "";
		 }
        
	    if (whereToShare == 1 || whereToShare == 3 || whereToShare == 5 || whereToShare == 6) {
	    	Intent startIntent = new Intent(android.content.Intent.ACTION_SEND);
	    	startIntent.setType("image/*");
    		
	    	List<Intent> intentList = new ArrayList<Intent>();
    		List<ResolveInfo> resInfo = sourceView.getContext().getPackageManager().queryIntentActivities(startIntent, 0);
    		for (ResolveInfo info : resInfo) {
    			if (whereToShare == 6) {
    				if (info.activityInfo.name.contains("mail") || 
	 					   info.activityInfo.name.contains("facebook") || 
	 					   info.activityInfo.name.contains("com.tencent.mm.ui.tools.ShareImgUI") || 
	 					   info.activityInfo.name.contains("com.tencent.mm.ui.tools.ShareToTimeLineUI") || 
	 					   info.activityInfo.name.contains("whatsapp")) {
    					continue;
	    			}
    				
    				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    				intent.setType("image/*");
    				
    				String msg = activity.getResources().getString(R.string.share_msg);
    				intent.putExtra(Intent.EXTRA_TEXT, msg);
    				intent.putExtra(Intent.EXTRA_STREAM, uriToImage);
    				intent.setPackage(info.activityInfo.packageName);

    				intentList.add(intent);
    			} else {
    				// A substring match on the activity class name, so one app can contribute
    				// several activities.
    				if (info.activityInfo.name.contains(picShareName)) {
        				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        				intent.setType("image/*");
        				
        				String msg = "";
        				// E-mail gets an HTML body made of share_msg_html plus the share link,
        				// with title and a blank line in front and enTitle as subject; other
        				// targets get plain share_msg.
        				if (whereToShare == 1) { // e-mail                			
        					msg = activity.getResources().getString(R.string.share_msg_html);
        					msg = msg + "\n" + SocialApi.buildShareLink(activity.getResources(), relId, authorId, true);
        					CharSequence text = Html.fromHtml(msg);
        					intent.putExtra(Intent.EXTRA_TEXT, android.text.TextUtils.concat(title, "\n\n", text));
        					intent.putExtra(Intent.EXTRA_SUBJECT, enTitle);
        				} else {
        					msg = activity.getResources().getString(R.string.share_msg);
        					intent.putExtra(Intent.EXTRA_TEXT, msg);
        				}
        				
        				intent.putExtra(Intent.EXTRA_STREAM, uriToImage);
        				intent.setPackage(info.activityInfo.packageName);
    
        				intentList.add(intent);
        			}
    			}
			}
    		
    		if (!intentList.isEmpty()) {
    			Intent chooserIntent = Intent.createChooser(intentList.remove(0), 
    					activity.getResources().getString(R.string.share_img));
    			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[] {}));
    			activity.startActivity(chooserIntent);
    		} else { // show all apps if not found any installed relevant apps 
    			startIntent.setType("");
    			activity.startActivity(Intent.createChooser(startIntent, 
    					activity.getResources().getString(R.string.share_img)));
    		}
        	
        } else {
        	
        	Intent startIntent = new Intent(android.content.Intent.ACTION_SEND);
        	startIntent.setType("image/*");
        	
			List<ResolveInfo> resInfo = sourceView.getContext().getPackageManager().queryIntentActivities(startIntent, 0);
			for (ResolveInfo info : resInfo) {
				// An exact class-name match, unlike the substring test above; each matching
				// activity is started directly, one after another.
				if (info.activityInfo.name.equals(picShareName)) {
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("image/*");
					String msg = activity.getResources().getString(R.string.share_msg);
					intent.putExtra(Intent.EXTRA_TEXT, msg);
					intent.putExtra(Intent.EXTRA_STREAM, uriToImage);

					intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
					activity.startActivity(intent);
				}
			}
        }
	}
    
    /**
     * Hands FacebookShare the image URL as "bigurl", actId as "comments" and a share link built
     * from relId and authorId as "link".
     */
    public static void shareFacebookLink(Activity activity, String bigurl, 
    		String actId, String relId, String authorId) {
		Intent intent = new Intent(activity, FacebookShare.class);
		Bundle bundle = new Bundle();
		bundle.putString("bigurl", bigurl);
		bundle.putString("comments", actId); 
		String link = SocialApi.buildShareLink(activity.getResources(), relId, authorId, false);
		bundle.putString("link", link); 
		intent.putExtras(bundle);
		activity.startActivity(intent);
    }
    
    /**
     * Same as shareFacebookLink but sends an image id under "id" instead of "bigurl".
     */
    public static void shareFacebookById(Activity activity, String title, String id,
    		String actId, String relId, String authorId) { 
		Intent intent = new Intent(activity, FacebookShare.class);		
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		bundle.putString("comments", actId);
		String link = SocialApi.buildShareLink(activity.getResources(), relId, authorId, false);
		bundle.putString("link", link); 
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
    
    /**
     * Sends a web-page message whose URL is the share link, to chat when timeline is false or to
     * the timeline when true, with a thumbnail reduced from imgPath. A missing or undecodable
     * image still sends, only without thumbData.
     */
    public static void shareWeChatLink(Context context, String imgPath, boolean timeline, String relId, String authorId) {
	    IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
	    api.registerApp("YOUR_WECHAT_APP_ID");
	    
		// A missing file only shows a toast; the link is sent without a thumbnail.
		if (!new File(imgPath).exists()) {
			Toast.makeText(context, "file not exist path = " + imgPath, Toast.LENGTH_LONG).show();
	    }
	    //init WXWebPageObject and set url
	    WXWebpageObject webPage = new WXWebpageObject();
	    webPage.webpageUrl = SocialApi.buildShareLink(context.getResources(), relId, authorId, false); // url for WeChat
	    WXMediaMessage msg = new WXMediaMessage(webPage);
	    
	    msg.title = getResString(R.string.share_msg);
	    
	    File f = new File(imgPath);
	    int imgSize = 32;
    	int densityPercent = 1024;
	    // The sample size grows with the square root of the file size over 32 KiB: a 512 KiB file
	    // gives 512 / 32 = 16 and a sample size of 4, while files of 32 KiB or less decode at full
	    // size.
	    int scale = f.length() > imgSize * densityPercent ? 
	    		(int) Math.sqrt((f.length() / (imgSize*1.0 * densityPercent))) : 1;
	    BitmapFactory.Options opt = new BitmapFactory.Options();
	    opt.inPurgeable = true;
	    opt.inInputShareable = true;
	    opt.inSampleSize = scale;
	    Bitmap bmp = BitmapFactory.decodeFile(imgPath, opt);
	    if (bmp != null) {
		    // Fits the thumbnail in 150 by 150 keeping the aspect ratio: a 400 by 300 bitmap gives
		    // 150 by 112, and a 300 by 400 one gives 112 by 150.
		    int wxHeight = 150;
		    int wxWidth = 150;
		    if (bmp.getHeight() > bmp.getWidth()) {
		    	wxWidth = (int) (wxHeight * ((double) bmp.getWidth() / bmp.getHeight()));
		    } else {
		    	wxHeight = (int) (wxHeight * ((double) bmp.getHeight() / bmp.getWidth()));
		    }
		    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, wxWidth, wxHeight, true);
		    // The full decode is recycled once the scaled copy exists, freeing its pixels before
		    // the byte conversion.
		    bmp.recycle();
		    msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
	    }
	    SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction id is "webpage" followed by the current millisecond count, so requests
		// made in different milliseconds get distinct ids.
		req.transaction = buildWeChatTransaction("webpage");
	    req.message = msg;
	    req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
	    api.sendReq(req);
    }

    /**
     * A null type yields just the millisecond count.
     */
    private static String buildWeChatTransaction(final String type) {
		 return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
    
    /**
     * Avatars and other photos use separate loaders with folder names "avatar" and "", each
     * created on its first request; noImgUrl is passed through to displayImage.
     */
    public static void loadImage(boolean isAvatar, String url, ImageView imageView, String noImgUrl) {
    	if (isAvatar) {
    		if (avatarImageLoader == null) {
        		avatarImageLoader = new ImageLoader("avatar");
        	}
        	avatarImageLoader.displayImage(url, imageView, noImgUrl);
    	} else {
    		if (defaultImageLoader == null) {
    			defaultImageLoader = new ImageLoader(""); // default photo folder
        	}
        	defaultImageLoader.displayImage(url, imageView, noImgUrl);
    	}
    }
    
    /**
     * A loader never created has nothing cached, so it is skipped.
     */
    public static void clearImageCache() {
    	if (avatarImageLoader != null) {
    		avatarImageLoader.clearCache();
    	}
    	if (defaultImageLoader != null) {
    		defaultImageLoader.clearCache();
    	}
    }
    
    /**
     * Routes the fragment by tab letter: "A" to RecommendFA, "B" to NotificationFA, "C" to
     * CollectionFA (shown rather than pushed), "D" to MeFA. Any other letter, including "", drops
     * it; tab must be non-null.
     */
    public static void notifyFragmentTab(Fragment fragment, String tab) {
    	if (tab.equals("A")) {
    		RecommendFA.pushFragment(fragment);
    	} else if (tab.equals("B")) {
    		NotificationFA.pushFragment(fragment);
    	} else if (tab.equals("C")) {
    		CollectionFA.showFragment(fragment);
    	} else if (tab.equals("D")) {
    		MeFA.pushFragment(fragment);
    	}
    }
    
    /**
     * Uses the application's display metrics and truncates: at density 3.0, 2 dp gives 6 px and 13
     * dp gives 39 px.
     */
    public static int dpToPx(int dp) {
    	return (int) TypedValue.applyDimension(
    			TypedValue.COMPLEX_UNIT_DIP, dp, Application.getAppContext().getResources().getDisplayMetrics());
    }
    
    /**
     * Collects invitation intents from activities that accept plain-text ACTION_SEND: e-mail apps
     * addressed to email, the stock messaging composer for mobile, and two chat handlers matched
     * by class name. The chooser follows the shareImageToApp pattern, with the first intent as the
     * main target, the rest as initial intents, and a plain chooser when none match.
     */
    public static void inviteFriend(Activity activity, String mobile, String email, View sourceView) {
    	Intent startIntent = new Intent(android.content.Intent.ACTION_SEND);
    	startIntent.setType("text/plain");
    	
		List<ResolveInfo> resInfo = sourceView.getContext().getPackageManager().queryIntentActivities(startIntent, 0);
		List<Intent> intentList = new ArrayList<Intent>();
		for (ResolveInfo info : resInfo) {
 		   if (info.activityInfo.name.contains("mail")) {
 			   Intent intent = new Intent(android.content.Intent.ACTION_SEND);
 			   intent.setType("text/*");
 			   intent.putExtra(android.content.Intent.EXTRA_EMAIL,  new String[] {email});
 			   intent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.invite_fd_title));
 			   intent.putExtra(android.content.Intent.EXTRA_TEXT,  Html.fromHtml(activity.getResources().getString(R.string.invite_fd_msg_html)));
 			   intent.setPackage(info.activityInfo.packageName);
 			   intentList.add(intent);
 		   } 
 		   
 		   // This intent targets the messaging composer by MIME type instead of by package, with
 		   // address and sms_body prefilled.
 		   if (info.activityInfo.name.contains("com.android.mms.ui.ConversationComposer")) { // SMS app
 			   Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
 			   intent.setType("vnd.android-dir/mms-sms");
 			   intent.putExtra("address", mobile);
 			   intent.putExtra("sms_body", activity.getResources().getString(R.string.invite_fd_msg));
 			   intentList.add(intent);
 		   } 
 		   
 		   if (info.activityInfo.name.contains("com.tencent.mm.ui.tools.ShareImgUI") || 
 				   info.activityInfo.name.contains("whatsapp")) {
 			   Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			   intent.setType("text/*");
 			   intent.putExtra(android.content.Intent.EXTRA_TEXT, activity.getResources().getString(R.string.invite_fd_msg));
 			   intent.setPackage(info.activityInfo.packageName);
 			   intentList.add(intent);
 		   }
		}

		if (!intentList.isEmpty()) {
 		   Intent chooserIntent = Intent.createChooser(intentList.remove(0), 
 				   activity.getResources().getString(R.string.share_img));
 		   chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[] {}));
 		   activity.startActivity(chooserIntent);
 		} else { // show all apps if not found any installed relevant apps 
 		   startIntent.setType("");
 		   activity.startActivity(Intent.createChooser(startIntent, 
 				   activity.getResources().getString(R.string.share_img)));
 		}
		
    }
    
    /**
     * Looks up the platform's status_bar_height dimension by name and gives 0 when it is not
     * found.
     */
    public static int getStatusBarHeight() { 
        int result = 0;
        int resourceId = Application.getAppContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = Application.getAppContext().getResources().getDimensionPixelSize(resourceId);
        }
        
        return result;
    }
    
    /**
     * Works in whole seconds and picks the largest fitting unit: under 60 s is just_now, then
     * minutes under 60, hours under 24, days under 30, then 30-day months. Singular strings are
     * used only for a count of exactly 1. E.g. 7,200 s is 120 minutes, so it falls to hours: 2
     * with ago_hours. A future date gives a negative difference and also returns just_now.
     */
    public static String formatTimeAgo(Date date) {
    	int dateDiff = (int) ((new Date().getTime() - date.getTime()) / 1000);
    	
    	int temp = 0;
		if (dateDiff < 60) {
			return getResString(R.string.just_now);
		} else {
			temp = dateDiff / 60;
			if (temp == 1) {
				return temp + getResString(R.string.ago_minute);
			}
			else if ((temp = dateDiff / 60) < 60) {
				return temp + getResString(R.string.ago_minutes);
			}
			else if ((temp = dateDiff / 60 / 60) == 1) {
				return temp + getResString(R.string.ago_hour);
			}
			else if ((temp = dateDiff / 60 / 60) < 24) {
				return temp + getResString(R.string.ago_hours);
			}
			else if ((temp = dateDiff / 60 / 60 / 24) == 1) {
				return temp + getResString(R.string.ago_day);
			}
			else if ((temp = dateDiff / 60 / 60 / 24) < 30) {
				return temp + getResString(R.string.ago_days);
			}
			else if ((temp = dateDiff / 60 / 60 / 24 / 30) == 1) {
				return temp + getResString(R.string.ago_month);
			}
			else {
				return temp + getResString(R.string.ago_months);
			}
		}
    }
    
    /**
     * Reads from the application context, so it works without an Activity and reflects
     * applyLocale.
     */
    private static String getResString(final int resId) {
    	return Application.getAppContext().getResources().getString(resId);
    }
    
    /**
     * Inflates the share layout, sizes both rows and wires six buttons to ShareClickListener
     * instances that carry the same arguments and differ only by the clicked view id.
     */
    public static void showShareDialog(Activity activity, String title, String description, 
    		String picUrl, String linkTab, String relId) {
    	final Dialog dialog = new Dialog(activity);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share);
        LinearLayout row1 = (LinearLayout) dialog.findViewById(R.id.row1);
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) row1.getLayoutParams();
        // Row height is one of four equal tiles across the screen after three 2 dp gaps: 1080 px
        // wide at density 3 gives (1080 - 18) / 4 = 265 px. row2 receives the same LayoutParams
        // object as row1.
        llp.height = (int) ((UiHelper.screenWidth - dpToPx(2) * 3f) / 4f);
        row1.setLayoutParams(llp);
        
        LinearLayout row2 = (LinearLayout) dialog.findViewById(R.id.row2);
        row2.setLayoutParams(llp);
        
        dialog.findViewById(R.id.fb).setOnClickListener(
        		new ShareClickListener(activity, title, description, picUrl, linkTab, relId));
        dialog.findViewById(R.id.whatsapp).setOnClickListener(
				new ShareClickListener(activity, title, description, picUrl, linkTab, relId));
        dialog.findViewById(R.id.wechat).setOnClickListener(
        		new ShareClickListener(activity, title, description, picUrl, linkTab, relId));
        dialog.findViewById(R.id.moment).setOnClickListener(
				new ShareClickListener(activity, title, description, picUrl, linkTab, relId));
        dialog.findViewById(R.id.email).setOnClickListener(
        		new ShareClickListener(activity, title, description, picUrl, linkTab, relId));
        dialog.findViewById(R.id.other).setOnClickListener(
				new ShareClickListener(activity, title, description, picUrl, linkTab, relId));
        
        dialog.show();
    }
    
    /**
     * Holds one share request's arguments until a button is clicked, then passes them to
     * shareImage together with the clicked view.
     */
    private static class ShareClickListener implements View.OnClickListener {
    	Activity activity;
    	String title;
    	String text;
    	String imageUrl;
    	String link;
    	String extra;
    	
    	public ShareClickListener(Activity activity, String title, String text, 
    			String imageUrl, String link, String extra) {
			this.activity = activity;
			this.title = title;
			this.text = text;
			this.imageUrl = imageUrl;
			this.link = link;
			this.extra = extra;
		}
		
		/**
		 * Maps the view id to a target code: fb 2, email 1, wechat 3, moment 4, whatsapp 5, other
		 * 6. Fields shift one slot when passed on: title becomes enTitle, text becomes title,
		 * imageUrl is bigUrl, link is relId and extra is authorId, with an empty activityId and
		 * the button as sourceView.
		 */
		@Override
		public void onClick(View v) {
			int id = v.getId();
	    	if (id == R.id.fb) {
	    		shareImage(activity, title, text, imageUrl, "", v, 2, link, extra);
	    	} else if (id == R.id.whatsapp) {
	    		shareImage(activity, title, text, imageUrl, "", v, 5, link, extra);
	    	} else if (id == R.id.wechat) {
	    		shareImage(activity, title, text, imageUrl, "", v, 3, link, extra);
	    	} else if (id == R.id.moment) {
	    		shareImage(activity, title, text, imageUrl, "", v, 4, link, extra);
	    	} else if (id == R.id.email) {
	    		shareImage(activity, title, text, imageUrl, "", v, 1, link, extra);
	    	} else if (id == R.id.other) {
	    		shareImage(activity, title, text, imageUrl, "", v, 6, link, extra);
			}
		}
    }
    
    /**
     * Turns the stored "location" profile code into a city name in the current language through
     * getCityName.
     */
    public static String getLocation() {
    	return getCityName(PreferenceUtils.getProfileInfo("location"));
    }
    
    /**
     * Reads ref_data.txt as JSON whose "region" array holds "countryCity" arrays. The first entry
     * whose "code" is a prefix of location wins, e.g. location "AB12" matches code "AB", and its
     * "name" object is read under the current locale code. Unreadable or malformed data, or a
     * missing key or language, gives "". Calling it may store a locale as a side effect of
     * getLocaleCode.
     */
    public static String getCityName(String location) {
    	String locale = getLocaleCode();
    	String refData = AppFileUtil.readTextFile(StoragePaths.externalFilesDir + "ref_data.txt");
    	try {
 			JsonParser parser = new JsonParser();
 			JsonArray regionsObj = parser.parse(refData).getAsJsonObject().get("region").getAsJsonArray();
 			for (int i = 0; i < regionsObj.size(); i++) {
				JsonArray countryCityArr = regionsObj.get(i).getAsJsonObject().get("countryCity").getAsJsonArray();
				for (int j = 0; j < countryCityArr.size(); j++) {
					JsonObject countryCityObj = countryCityArr.get(j).getAsJsonObject();
					String code = countryCityObj.get("code").getAsString();
					if (location.startsWith(code)) {
						return countryCityObj.get("name").getAsJsonObject().get(locale).getAsString();
					}
				}
			}
 		} catch (Exception e) {
 		}
    	return "";
    }
    
    /**
     * Returns getCountryName of the stored "countryCode" profile value, so the result is a
     * localized name.
     */
    public static String getCountryCode() {
    	return getCountryName(PreferenceUtils.getProfileInfo("countryCode"));
    }
    
    /**
     * Same walk as getCityName but matches when the entry's "phone" field is a prefix of
     * countryCode, e.g. "123" matches phone "12"; the first match in file order wins.
     */
    public static String getCountryName(String countryCode) {
    	String refData = AppFileUtil.readTextFile(StoragePaths.externalFilesDir + "ref_data.txt");
    	try {
 			JsonParser parser = new JsonParser();
 			JsonArray regionsObj = parser.parse(refData).getAsJsonObject().get("region").getAsJsonArray();
 			for (int i = 0; i < regionsObj.size(); i++) {
				JsonArray countryCityArr = regionsObj.get(i).getAsJsonObject().get("countryCity").getAsJsonArray();
				for (int j = 0; j < countryCityArr.size(); j++) {
					JsonObject countryCityObj = countryCityArr.get(j).getAsJsonObject();
					String phone = countryCityObj.get("phone").getAsString();
					if (countryCode.startsWith(phone)) {
						return countryCityObj.get("name").getAsJsonObject().get(getLocaleCode()).getAsString();
					}
				}
			}
 		} catch (Exception e) {
 		}
    	return "";
    }
    
    /**
     * Dispatches on the action code: "1" opens the action parameter as a URL, "2" opens a
     * PhotoFragment and "4" or "5" a PhotoDetailsFragment in tab B from JSON in the action
     * parameter, "3" opens the user's follower list in tab B, and "7" shows the respond dialog
     * unless already handled. Every branch except "7" marks the item "1" at once, even when the
     * JSON fails to parse.
     */
    public static void handleNotification(final Fragment fragment, final NotificationItem item) {
    	final Activity activity = fragment.getActivity();
    	String act = item.getActionCode();
		if (act.equals("1")) { // URL to browser
			openUrl(activity, item.getActionParam());
			item.setStatus("1");
		} else if (act.equals("2")) { // View Image
			try {
				JSONObject json = new JSONObject(item.getActionParam());
				Bundle b = new Bundle();
				b.putString("group", "B");
				b.putShort("type", (short) 2);
				// The image URL comes from the item's content, not its action parameter; the
				// optional keys are copied only when present.
				b.putString("bigurl", getImageUrlFromJson(item.getContent()));
				if (json.has("tel")) {
					b.putString("tel", json.getString("tel"));
				}
				if (json.has("relLink")) {
					b.putString("relLink", json.getString("relLink"));
				}
				if (json.has("info")) {
					b.putString("info", json.getString("info"));
				}
				if (json.has("loc")) {
					b.putString("location", json.getString("loc"));
				}
				if (json.has("desc")) {
					b.putString("desc", json.getString("desc"));
				}
				if (json.has("shMode")) {
					b.putString("shMode", json.getString("shMode"));
				}
				
				PhotoFragment newFrag = new PhotoFragment();
		    	newFrag.setArguments(b);
				
		    	notifyFragmentTab(newFrag, "B");
			} catch (JSONException e) {
			}
			item.setStatus("1");
		} else if (act.equals("3")) { // View followers
			Bundle b = new Bundle();
			b.putString("group", "B");
			b.putString("userIdTarget", PreferenceUtils.getUserId());
			b.putString("type", "followers");
			b.putString("follow_no", PreferenceUtils.getProfileInfo("followMeNum"));
			FollowListFragment frag = new FollowListFragment();
			frag.setArguments(b);
			notifyFragmentTab(frag, "B");
			
			item.setStatus("1");
		} else if (act.equals("4") || act.equals("5")) { // View Picture Events
			try {
				JSONObject json = new JSONObject(item.getActionParam());
				Bundle bundle = new Bundle();
				bundle.putString("type", "notify");
				bundle.putString("group", "B");
				bundle.putInt("position", 0);
				
				// PhotoDetailsFragment takes parallel arrays with position as the start index, so
				// one notification fills one-element arrays at position 0. All four keys are
				// required; a missing one throws JSONException and nothing opens.
				String[] shareid = new String[1];
				String[] imageid = new String[1];
				String[] eventId = new String[1];
				String[] bigurl = new String[1];
				shareid[0] = json.getString("shareId");
				imageid[0] = json.getString("imageId");
				eventId[0] = json.getString("eventId");
				bigurl[0] = json.getString("url");
				
				bundle.putStringArray("shareid", shareid);
				bundle.putStringArray("imageid", imageid);
				bundle.putStringArray("eventId", eventId);
				bundle.putStringArray("bigurl", bigurl);

		    	PhotoDetailsFragment photoDetailsFragment = new PhotoDetailsFragment();
		    	photoDetailsFragment.setArguments(bundle);
		    	notifyFragmentTab(photoDetailsFragment, "B");
			} catch (JSONException e) {
			}
			
			item.setStatus("1");
		} else if (act.equals("7")) { // Alert of a friend request
			if (!item.getStatus().equals("1")) {
				showRespondDialog(fragment, item);
			}
		} else {
			item.setStatus("1");			
		}
    }
    
    /**
     * The dialog is built on the parent of the fragment's activity, so that activity must be
     * hosted inside another one; error toasts and session expiry also go to the parent. The
     * message line shows "username: msg", or is hidden when msg is empty.
     */
    private static void showRespondDialog(final Fragment fragment, final NotificationItem item) {
    	final Activity activity = fragment.getActivity();
    	final Dialog dialog = new Dialog(activity.getParent());
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(R.layout.dialog_respond_friend);
    	try {
			JSONObject content = new JSONObject(item.getContent());
			String fdName = content.getString("username");
			String fdMsg = content.getString("msg");
			if (fdMsg.length() > 0) {
				fdMsg = fdName + ": " + fdMsg;
				TextView msg = (TextView) dialog.findViewById(R.id.msg);
				msg.setText(fdMsg);
			} else {
				dialog.findViewById(R.id.msg).setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		dialog.findViewById(R.id.confirm_fd_request).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
    			// Only network type 2 lets the request go ahead; any other value gives the
    			// no_network toast and leaves the dialog open.
    			if (SocialApi.getNetworkType() == 2) {
    				dialog.dismiss();
    				
    				(new Thread() {
    					public void run() {
    						String fdId = "";
    						try {
    							JSONObject content = new JSONObject(item.getContent());
    							fdId = content.getString("userid");
    					   } catch (JSONException e) {
    						   e.printStackTrace();
    					   }
    						
    					   // Action "1" accepts the request; the call runs on this worker thread
    					   // and its result is handled on the UI thread below.
    					   final String result = SocialApi.respondFriendRequest(fdId, "1");
    					   activity.runOnUiThread(new Runnable() {
    						   public void run() {
    							   // Result format: text starting "Error:" is a failure, "" means
    							   // no server answer, otherwise the first ";"-separated field is
    							   // a status where "0" is done, "401" an expired session and
    							   // "104" an invalid action; other statuses change nothing.
    							   if (result.startsWith("Error:")) {
    								   // Handler of errors
    								   showErrorToast(activity.getParent(), "respond_request", result);
    							   } else {
    								   if (result.length() > 0) {
    									   String[] results = result.split(";");
    									   if (results[0].equals("0")) { 
    										   String userId = "", userName = "", imageUrl = "";
    										   try {
    											   JSONObject content = new JSONObject(item.getContent());
    											   userId = content.getString("userid");
    											   userName = content.getString("username");
    											   imageUrl = content.getString("profileImgURL");
    										   } catch (JSONException e) {
    											   e.printStackTrace();
    										   }
    											
    										   // On success the sender is inserted or updated in
    										   // the cached friend list with status "1", keyed by
    										   // their id and the current user's id.
    										   CacheDbHelper cacheDbAdapter = new CacheDbHelper(activity);
    										   FriendListItem fdItem = cacheDbAdapter.getFriend(
    												   userId, PreferenceUtils.getUserId());
    										   if (fdItem == null) { // Insert New Friend
    											   cacheDbAdapter.insertFriend(new FriendListItem(
    													   userId, userName, imageUrl, "", "1"), 
    													   PreferenceUtils.getUserId());
    										   } else { // Update Existing Friend
    											   cacheDbAdapter.updateFriend(new FriendListItem(
    													   userId, userName, imageUrl, "", "1"), 
    													   PreferenceUtils.getUserId());    										
    										   }
    										   
    										   // The notification is then marked handled, saved to
    										   // the notification database and the list refreshed;
    										   // NotificationListFragment2 is tested before
    										   // NotificationListFragment.
    										   item.setStatus("1");
    											
    										   // Persist the status of notification
    										   NotificationDbHelper notifDbAdapter = new NotificationDbHelper(
    												   activity.getApplicationContext());
    											notifDbAdapter.updateNotification(item, PreferenceUtils.getUserId());
    										   
    										   if (fragment instanceof NotificationListFragment2) {
    											   ((NotificationListFragment2) fragment).refresh();
    										   } else if (fragment instanceof NotificationListFragment) {
    											   ((NotificationListFragment) fragment).refreshList();
    										   }
    									   } else if (results[0].equals("401")) { // session expired
    			    		        		  handleSessionExpired(activity.getParent());
    			    		        	  } else if (results[0].equals("104")) { // action invalid
    			    		        		  // An invalid action is also marked handled, so
    			    		        		  // handleNotification will not offer this dialog
    			    		        		  // again for the item.
    			    		        		  Toast.makeText(activity, activity.getResources().getString(
    													   R.string.action_invalid), Toast.LENGTH_SHORT).show();
    			    		        		  
    			    		        		  item.setStatus("1");
    			    		        		  // Persist the status of notification
    											NotificationDbHelper notifDbAdapter = new NotificationDbHelper(
    													   activity.getApplicationContext());
    											notifDbAdapter.updateNotification(item, PreferenceUtils.getUserId());
    										   
    										  if (fragment instanceof NotificationListFragment2) {
    											  ((NotificationListFragment2) fragment).refresh();
    										  } else if (fragment instanceof NotificationListFragment) {
    											  ((NotificationListFragment) fragment).refreshList();
    										  }
    			    		        	  }
    									   
    								   } else {
    									   Toast.makeText(activity, activity.getResources().getString(
    											   R.string.no_server), Toast.LENGTH_SHORT).show();
    								   }
    							   }
    						   }
    					   });
    						   
    					}}
    				).start();
    			} else {
    				Toast.makeText(activity, activity.getResources().getString(
    							R.string.no_network), Toast.LENGTH_LONG).show();
    			}
    		}
		});
		
		dialog.findViewById(R.id.del_fd_request).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
    			if (SocialApi.getNetworkType() == 2) {
    				dialog.dismiss();
    				
    				(new Thread() {
    					public void run() {
    						String fdId = "";
    						try {
    							JSONObject content = new JSONObject(item.getContent());
    							fdId = content.getString("userid");
    					   } catch (JSONException e) {
    						   e.printStackTrace();
    					   }
    						
    					   // Action "2" declines; on success the sender is removed from the cached
    					   // friends only if present, then the item is marked, saved and the list
    					   // refreshed as for accepting.
    					   final String result = SocialApi.respondFriendRequest(fdId, "2");
    					   activity.runOnUiThread(new Runnable() {
    						   public void run() {
    							   if (result.startsWith("Error:")) {
    								   // Handler of errors
    								   showErrorToast(activity.getParent(), "respond_request", result);
    							   } else {
    								   if (result.length() > 0) {
    									   String[] results = result.split(";");
    									   if (results[0].equals("0")) { 
    										   String userId = "";
    										   try {
    											   JSONObject content = new JSONObject(item.getContent());
    											   userId = content.getString("userid");
    										   } catch (JSONException e) {
    											   e.printStackTrace();
    										   }
    											
    										   CacheDbHelper cacheDbAdapter = new CacheDbHelper(activity);
    										   FriendListItem fdItem = cacheDbAdapter.getFriend(userId, PreferenceUtils.getUserId());
    										   if (fdItem != null) { // Delete Friend
    											   cacheDbAdapter.deleteFriend(userId, PreferenceUtils.getUserId());
    										   }
    										   
    										   item.setStatus("1");
    											
    										   // Persist the status of notification
    										   NotificationDbHelper notifDbAdapter = new NotificationDbHelper(
    												   activity.getApplicationContext());
    										   notifDbAdapter.updateNotification(item, PreferenceUtils.getUserId());
	    										   
	    									   if (fragment instanceof NotificationListFragment2) {
	    										   ((NotificationListFragment2) fragment).refresh();
	    									   } else if (fragment instanceof NotificationListFragment) {
	    										   ((NotificationListFragment) fragment).refreshList();
	    									   }
    									   } else if (results[0].equals("401")) { // session expired
    			    		        		  handleSessionExpired(activity.getParent());
    			    		        	   } else if (results[0].equals("104")) { // action invalid
	    			    		        		  Toast.makeText(activity, activity.getResources().getString(
	    													   R.string.action_invalid), Toast.LENGTH_SHORT).show();
	    			    		        		  
	    			    		        		  item.setStatus("1");
	    			    		        		  // Persist the status of notification
	    											NotificationDbHelper notifDbAdapter = new NotificationDbHelper(
	    													   activity.getApplicationContext());
	    											notifDbAdapter.updateNotification(item, PreferenceUtils.getUserId());
	    										   
	    										  if (fragment instanceof NotificationListFragment2) {
	    											  ((NotificationListFragment2) fragment).refresh();
	    										  } else if (fragment instanceof NotificationListFragment) {
	    											  ((NotificationListFragment) fragment).refreshList();
	    										  }
	    			    		        	   }
    									   
    								   } else {
    									   Toast.makeText(activity, activity.getResources().getString(
    											   R.string.no_server), Toast.LENGTH_SHORT).show();
    								   }
    							   }
    						   }
    					   });
    						   
    					}}
    				).start();
    			} else {
    				Toast.makeText(activity, activity.getResources().getString(
    							R.string.no_network), Toast.LENGTH_LONG).show();
    			}
    		}
		});
		
		dialog.show();
    }
    
    /**
     * Picks the value for language, else "en", else the first key the object yields: for
     * {"en":"Hi","fr":"Salut"} and language "de" it gives "Hi". Malformed JSON or an empty object
     * lands in the catch and returns "".
     */
    public static String getLocalizedJsonValue(String json, String language) {
    	String value = "";
    	try {
	    	JSONObject obj = new JSONObject(json);
			if (obj.has(language)) {
				value = obj.getString(language);
			} else if (obj.has("en")) {
				value = obj.getString("en");
			} else {
				value = obj.getString(obj.keys().next());
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return value;
    }
    
    /**
     * Returns the "imageurl" string from the content JSON, or "" when the key is absent or the
     * text does not parse.
     */
    public static String getImageUrlFromJson(String content) {
    	try {
    		JSONObject json = new JSONObject(content);
    		if (json.has("imageurl")) {
    			return json.getString("imageurl");
    		} else {
    			return "";
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return "";
    }
    
    /**
     * getDimension gives float pixels for the current density; the cast truncates, e.g. 10.5 px
     * becomes 10.
     */
    public static int getDimenPx(int resId) {
    	return (int) Application.getAppContext().getResources().getDimension(resId);
    }
}
