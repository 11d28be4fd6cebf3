/*
 * Builds the app's bottom tab bar and the work tied to it. onCreate reads launch extras, adds five
 * tabs in a fixed order (rec, noti, drag, col, me), sizes and disables the outer two, and picks a
 * starting tab. Tab-change and same-tab listeners pop the left or reclicked tab's fragment stack
 * to its root, using boolean flags that remember the previous tab. The same listeners refresh a
 * badge whose count lives in AppState.notificationCount and is saved as "notifyNum" on pause. A
 * launch can also offer an app update and a Wi-Fi join, and background tasks load an ad and poll
 * the notification count.
 */
package com.pelvinor.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelvinor.DragActivity;
import com.pelvinor.R;
import com.pelvinor.Trial;
import com.pelvinor.base.AppState;
import com.pelvinor.base.Application;
import com.pelvinor.base.BaseTabActivity;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.collection.CollectionFA;
import com.pelvinor.main.notification.NotificationFA;
import com.pelvinor.main.profile.MeFA;
import com.pelvinor.notify.badge.BadgeHelper;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.MulticastImageReceiver;
import com.pelvinor.utility.MediaUtils;
import com.pelvinor.utility.NotificationDbHelper;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.ReclickableTabHost;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class Main extends BaseTabActivity{
	
	/**
	 * Static so static helpers such as setNotificationIconRed can reach the bar; each onCreate
	 * replaces it with the newest activity's host.
	 */
	public static ReclickableTabHost tabHost;
	public static boolean sessionFlag=false;
	public static float azimuth = 0;
	/**
	 * From the "trial" extra; when true the noti and me tabs open Trial instead of NotificationFA
	 * and MeFA.
	 */
	public boolean trialMode=false;
	private boolean afterRegistration;
	public boolean launchedOnStart=false;
	/**
	 * Set only at the end of onCreate, so getInstance() returns null until the first Main has
	 * finished creating.
	 */
	private static Main current = null;
	private WifiManager wifiManager;
	/**
	 * Kept so onTabChanged starts a new count fetch only when none exists or the previous one has
	 * FINISHED, never two at once.
	 */
	public NotificationCountTask notificationTask;
	private IntentFilter wifiFilter;
	private NotificationDbHelper helper;
	public boolean active;
	public int lastTab=0;
	/**
	 * Each flag tells whether its tab was current before the latest change, so the listener can
	 * pop the tab being left; recommendSelected starts true because tab 0 is current when the host
	 * is first built.
	 */
	private boolean collectionSelected=false;
	private boolean notificationSelected=false;
	private boolean recommendSelected=true;
	private boolean meSelected=false;
	private int[] menuBarBackgrounds={R.drawable.menu_bar_bg_1,R.drawable.menu_bar_bg_2,R.drawable.menu_bar_bg_3,R.drawable.menu_bar_bg_4,R.drawable.menu_bar_bg_5};
	public String pendingLink="";
	public String pendingName="";
	private boolean fromNotification=false;
	

	/**
	 * Passes the screen's pixel width and height, so AdLoadTask asks for an ad of that size and
	 * scales the image to exactly these dimensions.
	 */
	private void loadAd(){
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		AdLoadTask t = new AdLoadTask();
		t.execute(width,height);
	}

	public static Main getInstance(){
		return current;
	}

	@Override
	public void onCreate(Bundle uiBundle){
		// The no-title feature is requested before setContentView, because window features must be
		// set before content is added.
		super.onCreate(uiBundle);
		// get rid of title bar for tab host
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the status-bar notification posted under this id, if one is showing.
		nm.cancel(65535);
		helper=new NotificationDbHelper(this);
		// The ad downloads in the background, so its dialog appears whenever the task finishes,
		// possibly over the tab chosen below.
		loadAd();
		// Missing keys default to false, so with no extras all four flags keep their field
		// defaults.
		Bundle extras=getIntent().getExtras();
		if(extras!=null){
			trialMode=extras.getBoolean("trial", false);
			afterRegistration=extras.getBoolean("afterReg", false);
			launchedOnStart=extras.getBoolean("onStart", false);
			fromNotification=extras.getBoolean("frmNotif", false);
		}

		// Assigned before any addTab call, because addTab adds specs through this static field.
		tabHost=(ReclickableTabHost)getTabHost();

		if(trialMode){
			SocialApi.autoLogon(SocialApi.fetchCountryCode());

			// add tab dynamically here
			addTab(RecommendFA.class, "rec", getResources().getString(R.string.rec),R.drawable.button_bottom_icon);
			// Order matters: the layout loop, the same-tab switch and every setCurrentTab call
			// address tabs by index (0 rec, 1 noti, 2 drag, 3 col, 4 me).
			addTab(Trial.class, "noti", getResources().getString(R.string.friend),R.drawable.button_bottom_icon2);
			addTab(DragActivity.class, "drag", getResources().getString(R.string.drag),R.drawable.menu_bar_3);
			addTab(CollectionFA.class, "col", getResources().getString(R.string.history),R.drawable.button_bottom_icon4);
			addTab(Trial.class, "me", getResources().getString(R.string.profile),R.drawable.button_bottom_icon5);
		}else{
			// add tab dynamically here
			addTab(RecommendFA.class, "rec", getResources().getString(R.string.rec),R.drawable.button_bottom_icon);
			addTab(NotificationFA.class, "noti", getResources().getString(R.string.friend),R.drawable.button_bottom_icon2);
			addTab(DragActivity.class, "drag", getResources().getString(R.string.drag),R.drawable.bottom_icon3_xhdpi);
			addTab(CollectionFA.class, "col", getResources().getString(R.string.history),R.drawable.button_bottom_icon4);
			addTab(MeFA.class, "me", getResources().getString(R.string.profile),R.drawable.button_bottom_icon5);
		}

		

		// Screen width in pixels, split among the tabs below.
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width=dm.widthPixels;

		//set position and size of each tab
		for(int i=0; i < tabHost.getTabWidget().getChildCount(); i++){
			// Tabs 0 and 4 are collapsed to zero height; the middle three get dimension heights,
			// each with a different offset.
			if(i==0||i==4){//home page tab and profile page tab
				tabHost.getTabWidget().getChildTabViewAt(i).getLayoutParams().height=0;
			}
			else{				
				if(i==1){
					tabHost.getTabWidget().getChildTabViewAt(i).getLayoutParams().height=UiHelper.getDimenPx(R.dimen.tab_bar_with_offset);
				}else if(i==3){
					tabHost.getTabWidget().getChildTabViewAt(i).getLayoutParams().height=UiHelper.getDimenPx(R.dimen.tab_bar_with_no_offset);
				}else{
					tabHost.getTabWidget().getChildTabViewAt(i).getLayoutParams().height=UiHelper.getDimenPx(R.dimen.tab_bar_with_larger_offset);					
				}
			}
			// Repeated on each pass; after the last pass the bar is tab 1's height plus 30 px.
			tabHost.getTabWidget().getLayoutParams().height=tabHost.getTabWidget().getChildTabViewAt(1).getLayoutParams().height+30;

			//set the width of each tab
			if(i==0||i==4){
				// Widths sum to the full screen: for 1080 px, tabs 0 and 4 get 1080*1/8 = 135 and
				// tabs 1 to 3 get 270 each, so 135+270*3+135 = 1080; multiplying before dividing
				// keeps integer precision.
				tabHost.getTabWidget().getChildTabViewAt(i).getLayoutParams().width=width*1/8;
			}
			else{
				tabHost.getTabWidget().getChildTabViewAt(i).getLayoutParams().width=width*1/4;
			}

			//Make the icons middle
			if(i!=3) {
				// Moves each tab down by half the bar's height; tab 3 is raised a further 10 dp.
				tabHost.getTabWidget().getChildTabViewAt(i).setY(tabHost.getTabWidget().getY() + tabHost.getTabWidget().getHeight() / 2);
			}
			else {
				tabHost.getTabWidget().getChildTabViewAt(i).setY(tabHost.getTabWidget().getY() + tabHost.getTabWidget().getHeight() / 2 - MediaUtils.dpToPx(this,10f));
			}
		}

		// Tab 0 stays visible but cannot be tapped and tab 4 is also hidden, so both are reached
		// only through setCurrentTab or reclick handling.
		tabHost.getTabWidget().getChildAt(0).setEnabled(false);
		
			tabHost.getTabWidget().getChildAt(4).setEnabled(false);
			tabHost.getTabWidget().getChildAt(4).setVisibility(View.INVISIBLE);

		// The update check and Wi-Fi offer run only for a launch flagged "onStart", not on every
		// creation.
		if(launchedOnStart){
			checkForUpdate();
			askWifiConnect();
		}

		// Registered in onResume and removed in onPause, so Wi-Fi state events reach
		// wifiStateReceiver only while Main is in the foreground.
		wifiFilter = new IntentFilter();
		wifiFilter.addAction("android.net.wifi.STATE_CHANGE");

		tabHost.setOnTabChangedListener(
				new TabHost.OnTabChangeListener() {
					@Override
					public void onTabChanged(String tabId){

						// The else branch runs when switching to drag, or whenever no Application
						// instance exists, and then clears DragActivity's pending jobs if it is
						// alive.
						if(Application.getInstance()!=null&&!tabId.equals("drag")){
							Application.getInstance().resetPlaylistStatus();
						}else if(DragActivity.instance != null){
							DragActivity.instance.clearPendingJobs();
						}

						// hasUserSession also starts a background logon when no user id is stored,
						// so each tab change without a session retries the logon.
						if(hasUserSession()){
							if(notificationTask==null||notificationTask.getStatus()==AsyncTask.Status.FINISHED){
								notificationTask=new NotificationCountTask();
								notificationTask.execute();
							}

							// getCurrentTab already returns the new tab here, so lastTab ends as
							// the most recently chosen non-drag tab.
							if(!tabId.equals("drag")){
								lastTab=tabHost.getCurrentTab();
							}

							// Tested before the flag is updated below, so this pops the stack of
							// the tab being left, not the one being entered.
							if(notificationSelected){
								NotificationFA.popToRoot();
							}

							// Opening the notification tab zeroes both the saved and in-memory
							// count before updateBadge redraws the icon.
							if(tabId.equals("noti")){
								notificationSelected=true;
								PreferenceUtils.setString("notifyNum", "" + 0, "ProfileInfo");
								AppState.notificationCount = 0;
							}else{
								notificationSelected=false;
							}

							if(meSelected){
								MeFA.popToRoot();
							}

							if(tabId.equals("me")){
								meSelected=true;
							}else{
								meSelected=false;
							}

							// Passing 0 redraws the icon and launcher badge without changing the
							// count.
							updateBadge(0);
						}else if(tabId.equals("noti") || tabId.equals("me")){
							UiHelper.showNoServerToast(getCurrentActivity());
						}

						// Entering the drag tab hides the whole tab bar.
						if(tabId.equals("drag")){
							tabHost.getTabWidget().setVisibility(View.GONE);
						}

						// Collection and recommend flags are updated whether or not a session
						// exists, so their stacks are always popped when left.
						if(collectionSelected){
							CollectionFA.popToRoot();
						}

						if(tabId.equals("col")){
							collectionSelected=true;
						}else{
							collectionSelected=false;
						}

						if(recommendSelected){
							RecommendFA.popToRoot();
						}

						if(tabId.equals("rec")){
							recommendSelected=true;
						}else{
							recommendSelected=false;
						}
					}
				}
				);

		tabHost.setOnSameClickListener(
				new ReclickableTabHost.OnSameClickListener() {
					@Override
					public void onSameTabClick(int tabNumber) {
						// Case numbers follow the tab order; reclicking tab 2 does nothing, and
						// reclicking tabs 1 or 4 without a session does nothing.
						switch(tabNumber){
						case 0:
							RecommendFA.popToRoot();
							break;
						case 1:
							if(hasUserSession()){
								NotificationFA.popToRoot();
								PreferenceUtils.setString("notifyNum", "" + 0, "ProfileInfo");
								AppState.notificationCount = 0;
								updateBadge(0);
								// Sends the now-zero count to the launcher badge after the icon
								// has been reset.
								BadgeHelper.applyCount(Main.getInstance().getApplicationContext(), AppState.notificationCount);
							}
							break;
						case 3:
							CollectionFA.popToRoot();
							break;
						case 4:
							if(hasUserSession()){
								MeFA.popToRoot();
							}
							break;
						default:
							break;                 
						}
					}
				}); 
		
        // Starting tab priority: after registration the contacts fragment is pushed into group
        // "A"; otherwise a notification launch opens tab 1; otherwise a link or the multicast
        // connection may open the drag tab.
        if(afterRegistration){
            Bundle args = new Bundle();
            args.putString("group", "A");
            args.putBoolean("afterReg", true);
            ContactsMatchFragment contactsFragment = new ContactsMatchFragment();
            contactsFragment.setArguments(args);
            UiHelper.notifyFragmentTab(contactsFragment, "A");
        } else if(fromNotification){
        	tabHost.setCurrentTab(1);
        } else {
			//a link whose host starts with "drag" opens the Drag tab
			Uri data = getIntent().getData();
	        if (data != null) {
	            data.getScheme();
	            // The host is split on the literal "||"; a host such as "drag||abc" gives
	            // ["drag","abc"], and the first part "drag" selects tab 2.
	            String[] info= data.getHost().split("\\|\\|");
				if (info.length>0){
					if (info[0].equals("drag")){
						tabHost.setCurrentTab(2);
					}
				}
	        }else{
	        	// With no link, an open multicast image connection also lands the user on the drag
	        	// tab.
	        	if (MulticastImageReceiver.getInstance(this).connectionState==MulticastImageReceiver.CONNECTION_OPEN) {
					tabHost.setCurrentTab(2);
				}
	        }

	        
        }

        // Applied last, so a "tabNo" extra overrides every choice made above; -1 means the extra
        // is absent.
        int tab_no=getIntent().getIntExtra("tabNo", -1);
        if (tab_no!=-1){
			tabHost.setCurrentTab(tab_no);
		}

		current = this;
	}

	/**
	 * Each tab's content is the given activity, started by intent; the indicator is inflated from
	 * my_tab with its background cleared. A null drawableId keeps the layout's own icon.
	 */
	private void addTab(Class<?> activityClass, String tabId, String tabName,Integer drawableId ){
		Intent intent = new Intent().setClass(this, activityClass);
		LayoutInflater inflater = LayoutInflater.from(this);
		// customize the tab here
		View tab = inflater.inflate(R.layout.my_tab, null);
		tab.setBackgroundColor(Color.TRANSPARENT);
		tab.setBackgroundResource(0);
		ImageView imageIcon = (ImageView) tab.findViewById(R.id.tab_icon);
		TextView textLabel = (TextView) tab.findViewById(R.id.tab_text);
		if(drawableId != null)
			imageIcon.setImageResource(drawableId);
		TabHost.TabSpec spec = tabHost.newTabSpec(tabId)
				.setIndicator(tab).setContent(intent);
		tabHost.addTab(spec);                
	}

	public static void setNotificationIconRed(boolean red){
		// The null checks let this be called before onCreate has built the bar; it only swaps tab
		// 1's icon between the red and normal image.
		if(tabHost != null && tabHost.getTabWidget() != null && tabHost.getTabWidget().getChildAt(1) != null){
			if(red){
				ImageView imageIcon = (ImageView) tabHost.getTabWidget().getChildAt(1).findViewById(R.id.tab_icon);
				imageIcon.setImageResource(R.drawable.bottom_icon2_xhdpi_red);
			}else{
				ImageView imageIcon = (ImageView) tabHost.getTabWidget().getChildAt(1).findViewById(R.id.tab_icon);
				imageIcon.setImageResource(R.drawable.button_bottom_icon2);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		return false;
	}

	/**
	 * Returns true only when a non-empty user id is stored at call time. Otherwise it returns
	 * false at once and a background thread loads the server list and attempts a logon, so a later
	 * call may succeed.
	 */
	public static boolean hasUserSession(){
		boolean hasSession=false;
		if(PreferenceUtils.getUserId()!=null&&PreferenceUtils.getUserId().length()>0){
			hasSession=true;
			com.a.a.a_2.a(PreferenceUtils.getUserId());
		}else{
				new Thread(){
				public void run(){
					String countryCode=MediaUtils.getCountryCode();
					// Server list choice is 1 unless StoragePaths.useCnServer is set.
					SocialApi.loadServerList(StoragePaths.useCnServer ? 0 : 1);
					SocialApi.autoLogon(countryCode);
				}
			}.start();
		}
		return hasSession;
	}

	/**
	 * Compares the installed versionName with "lastAppVersion" from the config file and shows an
	 * update dialog when it is lower. A missing file, missing key or parse error is caught, so no
	 * dialog appears.
	 */
	private void checkForUpdate(){
		String configJson=AppFileUtil.readTextFile(StoragePaths.externalFilesDir+"config");
		try{
			PackageManager manager=getPackageManager();
			PackageInfo info=manager.getPackageInfo(this.getPackageName(),0);
			String currentVerCode=info.versionName;
			com.google.gson.JsonObject jo=new JsonParser().parse(configJson).getAsJsonObject();
			String lastVerCode=jo.get("lastAppVersion").getAsString();
			if(MediaUtils.isLessThan(currentVerCode, lastVerCode)){
				// toString keeps the element's JSON text, which the positive button parses again
				// as a JSONArray.
				final String appLink=jo.get("appLink").toString();
				AlertDialog.Builder dialog=new AlertDialog.Builder(this);
				dialog.setTitle(getResources().getString(R.string.ver_update_title));
				// English gets "v" plus the version before the message; other locales append the
				// version after it.
				if(UiHelper.getLocaleCode().equals("en")){
					dialog.setMessage("v"+lastVerCode+" "+getResources().getString(R.string.ver_update));
				}else{
					dialog.setMessage(getResources().getString(R.string.ver_update)+lastVerCode);
				}
				dialog.setPositiveButton(getResources().getString(R.string.ver_update_yes), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int whichButton){
						try{
							JSONArray ar=new JSONArray(appLink);
						    // With a store app installed, the link of array element 2 opens
						    // directly; otherwise every element except the last is listed by its
						    // name for the current locale code, e.g. four entries give a menu of
						    // entries 0 to 2.
						    if(hasMarketApp()){
						        JSONObject jo=ar.getJSONObject(2);//Google Play is the third
							    UiHelper.openUrl(Main.this, jo.getString("link"));
						    }else{
							    final ArrayList<String> linkList = new ArrayList<String>();
							    String[] mNames = new String[ar.length()-1];
								for(int i=0;i<ar.length()-1;i++){//skip last
									JSONObject json_data=ar.getJSONObject(i);
									String link=json_data.getString("link");
									linkList.add(link);
									json_data=ar.getJSONObject(i);
									JSONObject nameObj=json_data.getJSONObject("name");
									// A name object lacking the current locale code throws
									// JSONException, which is caught so no menu appears.
									String name=nameObj.getString(UiHelper.getLocaleCode());
									mNames[i]=name;
								}

						    	new AlertDialog.Builder(Main.this)
                                .setItems(mNames, new DialogInterface.OnClickListener() {
                                    @Override
									public void onClick(DialogInterface dialog, int item) {
										UiHelper.openUrl(Main.this, linkList.get(item));
                                    }
                                })
                                .show();
						    }
					    }catch (JSONException e){
					    	e.printStackTrace();
					    }
				        // Runs even when the JSON failed, so the update dialog always closes on
				        // this button.
				        dialog.dismiss();
					}
				});
				dialog.setNegativeButton(getResources().getString(R.string.ver_update_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton){
						dialog.dismiss();
					}
				});
				AlertDialog alert=dialog.create();
				alert.show();	
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Offers to join the signage Wi-Fi that the config names, unless the phone is already on it.
	 */
	private void askWifiConnect(){
		String ssid=PreferenceUtils.getString("ssid", "GenInfo");
		WifiManager wm=(WifiManager)getSystemService(Context.WIFI_SERVICE);
		// The connected SSID comes wrapped in quotes, so they are stripped before comparing; an
		// empty stored SSID skips the offer.
		if(ssid.length()>0&&!ssid.equals(wm.getConnectionInfo().getSSID().replace("\"", ""))){
			new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.wifi_connect, ssid))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int whichButton){
						// The flag lets wifiStateReceiver finish the join later if
						// connectKnownWifi has to switch Wi-Fi on first.
						AppState.pendingWifiConnect=true;
						connectKnownWifi();
					}
				}).setNegativeButton(R.string.no, null).show();
		}
	}

	/**
	 * True as soon as any installed package has one of the three store package names; the loop
	 * stops at the first match.
	 */
	private boolean hasMarketApp(){
		boolean hasMarketApp=false;
		PackageManager pm=this.getApplication().getPackageManager();
		List<PackageInfo> packs=pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for(PackageInfo pi:packs){
			if(pi.packageName.equals("com.google.market")||pi.packageName.equals("com.google.vending")||pi.packageName.equals("com.android.vending")){
				hasMarketApp=true;
				break;
			}
		}
		return hasMarketApp;
	}

	@Override
	protected void onResume(){
		// The badge is redrawn on each resume, reloading the count from preferences when the
		// in-memory count is negative.
		updateBadge(0);
		registerReceiver(wifiStateReceiver, wifiFilter);
		super.onResume();
	}

	@Override
	protected void onPause(){
		unregisterReceiver(wifiStateReceiver);

		// Saves the in-memory count so updateBadge can restore it when AppState.notificationCount
		// is negative.
		PreferenceUtils.setString("notifyNum", "" + AppState.notificationCount, "ProfileInfo");

		super.onPause();
	}

	@Override
	protected void onDestroy(){
		super.releaseTabInstance();
	}

	/**
	 * A tapped GCM notification (CLEAR_TOP|SINGLE_TOP) reaches a running Main here instead of
	 * onCreate; it opens the notification tab as onCreate does.
	 */
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		if(intent.getBooleanExtra("frmNotif", false)){
			tabHost.setCurrentTab(1);
		}
	}

	/**
	 * Acts only with a session. A negative count is reloaded from "notifyNum" (empty gives 0);
	 * otherwise v is added, e.g. count 2 and v 3 give 5 and a red icon, while 0 plus 0 gives the
	 * normal icon and removes the badge.
	 */
	private void updateBadge(int v){
		try{
			if(hasUserSession()){
				if(AppState.notificationCount < 0){
					String nV = PreferenceUtils.getString("notifyNum", "ProfileInfo");
					if(nV.length() > 0){
						AppState.notificationCount = Integer.parseInt(nV);
					}else{
						AppState.notificationCount = 0;
					}

					if(AppState.notificationCount > 0){
						setNotificationIconRed(true);
						BadgeHelper.applyCount(getApplicationContext(), AppState.notificationCount);
					}else{
						setNotificationIconRed(false);
						BadgeHelper.removeCount(getApplicationContext());
					}
				}else{
					int notiVal = AppState.notificationCount + v;
					if(notiVal > 0){
						setNotificationIconRed(true);
						BadgeHelper.applyCount(getApplicationContext(), AppState.notificationCount);
					}else{
						setNotificationIconRed(false);
						BadgeHelper.removeCount(getApplicationContext());
					}
					AppState.notificationCount = notiVal;
				}
				// Sends the final count to the launcher badge after either branch. Any exception,
				// such as a non-numeric saved string, is swallowed and leaves the state as it was.
				BadgeHelper.applyCount(getInstance().getApplicationContext(), AppState.notificationCount);

			}
		}catch(Exception e){}
	}

	private BroadcastReceiver wifiStateReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			String action=intent.getAction();
			if(action.equals("android.net.wifi.STATE_CHANGE")){
				wifiManager=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				ConnectivityManager connManager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo.State state=connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				// Retries the pending join each time Wi-Fi is on and connecting; connectKnownWifi
				// does nothing unless pendingWifiConnect is set.
				if(wifiManager.isWifiEnabled()&&state.equals(NetworkInfo.State.CONNECTING)){
					connectKnownWifi();
				}
			}
		}
	};

	/**
	 * Runs only while a join is pending. It reads the wifi_list file, first copying the bundled
	 * resource if the file text is empty, and expects a "list" array of objects with a "name". If
	 * parsing fails the pending flag is cleared.
	 */
	private void connectKnownWifi(){
		if(AppState.pendingWifiConnect){
			if(wifiManager==null)
				wifiManager=(WifiManager)getSystemService(Context.WIFI_SERVICE);
			String wifiList=AppFileUtil.readTextFile(StoragePaths.externalFilesDir+"wifi_list");
			if(wifiList.isEmpty()){
				AppFileUtil.copyRawResourceText(this, R.raw.wifi_list, StoragePaths.externalFilesDir, "wifi_list");//create wifi_list
				wifiList=AppFileUtil.readTextFile(StoragePaths.externalFilesDir+"wifi_list");
			}
			com.google.gson.JsonArray wList=null;
			try{
				com.google.gson.JsonObject jo=new JsonParser().parse(wifiList).getAsJsonObject();
				wList=jo.get("list").getAsJsonArray();
			}catch (Exception e){
				e.printStackTrace();
			}
			if(wList!=null){
			    // When Wi-Fi is off it is only switched on and the flag stays set, so the state
			    // receiver calls this method again.
			    if (wifiManager.isWifiEnabled()){
			    	String ssid=wifiManager.getConnectionInfo().getSSID().replace("\"", "");
			    	boolean exclude=false;
			    	for (int i=0;i<wList.size();i++){
			    		com.google.gson.JsonObject jo=wList.get(i).getAsJsonObject();
			    		String item=jo.get("name").getAsString();
			    		// Already on a listed network: open the drag tab and finish without
			    		// reconnecting.
			    		if (item.equals(ssid)) {
			    			tabHost.setCurrentTab(2);
			    			AppState.pendingWifiConnect=false;
			    		    exclude=true;
			    			break;
			    		}
			    	}
			    	
			    	if (!exclude){
				    	boolean availExist=false;
						// Takes listed names in file order and acts on the first one present in
						// the latest scan results. If none is visible, the loop ends and the flag
						// is still cleared below.
						for (int i=0;i<wList.size();i++){
						    com.google.gson.JsonObject jo=wList.get(i).getAsJsonObject();
						    String item=jo.get("name").getAsString();
						
						    List <ScanResult> scanResult=wifiManager.getScanResults();
						    for(ScanResult result:scanResult) {
						        if(result.SSID==null) continue;
						        else if(result.SSID.equals(item)){
						        	availExist=true;
						        	break;
						        }
						    }
						   
						    if (!availExist) continue;
						    else{
						    	boolean configedAdded=false;
							    List<WifiConfiguration> configuration = wifiManager.getConfiguredNetworks();
							    for(WifiConfiguration config:configuration) {
							        if(config.SSID==null) continue;
							        else if(config.SSID.equals("\""+item+"\"")){
							        	configedAdded=true;
							        	wifiManager.disconnect();
							        	wifiManager.enableNetwork(config.networkId, true);
							        	wifiManager.reconnect();
							        	break;
							        }
							    }
						        // An unknown network is added as open (no key management), then
						        // found again in the configured list to get its network id.
						        if (!configedAdded){
						        	WifiConfiguration wifiConfig = new WifiConfiguration();
						            wifiConfig.SSID = "\""+item+"\"";
									wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
						            wifiManager.addNetwork(wifiConfig);
						            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
						            for( WifiConfiguration wc : list ) {
						                if(wc.SSID != null && wc.SSID.equals("\""+item+"\"")){
						                	wifiManager.disconnect();
						                	int networkId = wc.networkId;
						                    wifiManager.enableNetwork(networkId, true);
						                    wifiManager.reconnect();
						                    break;
						                }
						            }
						        }
						        tabHost.setCurrentTab(2);
								break;
						    }
						}
						AppState.pendingWifiConnect=false;
				    }
			    }else{
			    	wifiManager.setWifiEnabled(true);
			    }
			}else{
			    AppState.pendingWifiConnect=false;
		    }
		}
	}

	/**
	 * Downloads an ad image sized for the screen. A null URL, an unopenable URL or any decode
	 * error gives null, and then no dialog is shown. The stream is closed in finally whether or
	 * not decoding succeeds.
	 */
	private class AdLoadTask extends AsyncTask<Integer,Void,Drawable>{
		protected Drawable doInBackground(Integer... params){
			Drawable ad = null;
			try {
				String imgUrl;
				if(params == null || params.length == 0){
					// With no size given, the ad is requested at 1080 by 720.
					imgUrl = SocialApi.fetchAdUrl(1080, 720);
				}else{
					 imgUrl = SocialApi.fetchAdUrl(params[0], params[1]);
				}

				if(imgUrl == null)
					return ad;

				InputStream in = null;
				try {
					in = (InputStream) new URL(imgUrl).getContent();
				} catch (MalformedURLException e) {
					return ad;
				} catch (IOException e) {
					return ad;
				}

				Bitmap bitmap;
				try {
					bitmap = ((BitmapDrawable) Drawable.createFromStream(in, "src name")).getBitmap();
				} finally {
					try {
						in.close();
					} catch (IOException e) {
					}
				}

				// Scale it
				bitmap = Bitmap.createScaledBitmap(bitmap, params[0], params[1], true);

				ad = new BitmapDrawable(getResources(), bitmap);
			}catch(Exception e){}
			return ad;
		}

		protected void onPostExecute(Drawable ad){
			showAd(ad);
		}

		protected void showAd(final Drawable ad){
			if(ad != null){
				// The dialog fills with the ad stretched by FIT_XY, hides the "more" button, dims
				// the close button to half opacity, and removes the window background.
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						// custom dialog
						final Dialog dialog = new Dialog(Main.this);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.crazy_ad_layer);

						ImageView image = (ImageView) dialog.findViewById(R.id.crazy_ad_img);
						image.setImageDrawable(ad);
						image.setScaleType(ImageView.ScaleType.FIT_XY);

						Button dialogButton = (Button) dialog.findViewById(R.id.crazy_ad_close_btn);
						dialogButton.setAlpha(0.5f);
						Button moreButton = (Button) dialog.findViewById(R.id.crazy_ad_more_btn);
						moreButton.setVisibility(View.GONE);
						dialog.getWindow().setBackgroundDrawable(null);
						dialog.show();

						dialogButton.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View arg0){
								dialog.dismiss();
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Fetches the notification count off the UI thread and adds positive results to the badge on
	 * completion.
	 */
	public class NotificationCountTask extends AsyncTask<Integer, Void, Integer>{
		@Override
		protected Integer doInBackground(Integer... params){
			return loadCount(params);
		}

		@Override 
		protected void onPostExecute(Integer result){
			applyCount(result);
		}

		protected Integer loadCount(Integer... params){
			return SocialApi.fetchNotifications(true);
		}

		protected void applyCount(Integer count){
			// Zero or negative results are ignored; a positive result is added to the current
			// count, e.g. 2 stored plus 3 fetched gives 5.
			if(count > 0)
				updateBadge(count);
		}
	}
}
