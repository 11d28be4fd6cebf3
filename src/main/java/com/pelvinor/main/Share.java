/*
 * Shows a picture passed in by URL and lets the user send it to a share target or save a copy
 * locally. onCreate reads the picture's fields from the launching intent, then binds views, sizes
 * the two button rows and enables targets found on the device, then attaches click handlers. The
 * preview and the local copy both read the cached image file named by the MD5 hex of that URL in
 * the network image directory. Each share button hands the same fields to UiHelper.shareImage with
 * its own target code.
 */
package com.pelvinor.main;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.base.BaseActivity;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.MediaUtils;
import com.pelvinor.utility.UiHelper;

import java.io.File;
import java.util.List;

public class Share extends BaseActivity{
	private ImageView uploadImage;
	
	private ImageView facebookButton;
	private ImageView wechatButton;
	private ImageView emailButton;
	private ImageView localButton;
	private ImageView momentButton;
	private ImageView whatsappButton;
	private ImageView otherButton;
	
	/**
	 * All five values come from the launching intent and are passed unchanged to every share call.
	 */
	private String imageId;
	private String event = "";
	private String desc = "";
	private String bigUrl;
	private String shareId;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.share);
		
		Intent intent = getIntent();
		imageId = intent.getStringExtra("imageid");
		event = intent.getStringExtra("event");
		desc = intent.getStringExtra("desc");
		bigUrl = intent.getStringExtra("bigurl");
		shareId = intent.getStringExtra("shareid");
		
		bindViews();
		
		setListeners();
		
		// The preview is decoded only when a URL was supplied, reading from the cache file keyed
		// by the URL's MD5 hex.
		if(bigUrl != null && bigUrl.length() > 0){
			Bitmap bitmap = AppFileUtil.decodeSampledBitmap(MediaUtils.md5Hex(bigUrl), StoragePaths.netImgDir, 500);
			uploadImage.setImageBitmap(bitmap);
		}
    }
    
    private void bindViews(){
    	uploadImage = (ImageView) findViewById(R.id.image_upload);
		
		emailButton = (ImageView) findViewById(R.id.email);
		facebookButton = (ImageView) findViewById(R.id.fb);
		wechatButton = (ImageView) findViewById(R.id.wechat);
		localButton = (ImageView) findViewById(R.id.local);
		momentButton = (ImageView) findViewById(R.id.moment);
		whatsappButton = (ImageView) findViewById(R.id.whatsapp);
		otherButton = (ImageView) findViewById(R.id.other);
		
		LinearLayout row1 = (LinearLayout) findViewById(R.id.row1);
		LinearLayout.LayoutParams rowParams = (LinearLayout.LayoutParams) row1.getLayoutParams();
		// Four cells per row with three 2dp gaps between them
		float rowHeight = (UiHelper.screenWidth - UiHelper.dpToPx(2) * 3.0F) / 4.0F;
		// For example, a 1080 px wide screen at 3 px per dp gives (1080 − 18) / 4 = 265.5, which
		// the cast truncates to 265 px.
		rowParams.height = (int)rowHeight;
		row1.setLayoutParams(rowParams);
		
		LinearLayout row2 = (LinearLayout) findViewById(R.id.row2);
		// Row 2 is given the same params object, so both rows get the same height.
		row2.setLayoutParams(rowParams);
		
		// Enable only the share targets that are installed
		Intent intent=new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		List<ResolveInfo> resInfo=getPackageManager().queryIntentActivities(intent, 0);   
		for (ResolveInfo resolveInfo : resInfo) {  
			// Matching is by substring of each resolved activity's class name, and because of the
			// else-if chain each activity enables at most one group. The WeChat match enables both
			// the WeChat and Moments buttons, and the local and other buttons are not changed
			// here.
			if (resolveInfo.activityInfo.name .contains("com.tencent.mm.ui.tools.ShareImgUI")) {  
				wechatButton.setEnabled(true);
				momentButton.setEnabled(true);
			}else if(resolveInfo.activityInfo.name .contains("mail")){  
				emailButton.setEnabled(true);
			}else if(resolveInfo.activityInfo.name .contains("facebook")){ 
				facebookButton.setEnabled(true);
			}else if(resolveInfo.activityInfo.name .contains("whatsapp")){ 
				whatsappButton.setEnabled(true);
			}
		}
    }

	private void setListeners(){
		// Email, Facebook, WeChat, Moments, WhatsApp and Other pass the codes 1 to 6 in turn; the
		// local button saves instead of sharing.
		emailButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UiHelper.shareImage(Share.this, event, desc, bigUrl, "", v, 1, imageId, shareId);
			}
		});
		
		facebookButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UiHelper.shareImage(Share.this, event, desc, bigUrl, "", v, 2, imageId, shareId);
			}
		});
		
		wechatButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UiHelper.shareImage(Share.this, event, desc, bigUrl, "", v, 3, imageId, shareId);
			}
		});
		
		momentButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UiHelper.shareImage(Share.this, event, desc, bigUrl, "", v, 4, imageId, shareId);
			}
		});
		
		whatsappButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UiHelper.shareImage(Share.this, event, desc, bigUrl, "", v, 5, imageId, shareId);
			}
		});
		
		localButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The screen closes right after the copy is made.
				saveImage(desc);
				finish();
			}
		});
		
		otherButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UiHelper.shareImage(Share.this, event, desc, bigUrl, "", v, 6, imageId, shareId);
			}
		});
	}
	
	private void saveImage(String descValue){
		// Every non-word character becomes an underscore, so "My pic!" is saved as "My_pic_.jpg";
		// if nothing is left, "CyPhy" is used as the name.
		String saveName = descValue.replaceAll("\\W", "_");
		if(saveName.length() <= 0)
			saveName = "CyPhy";
		// The source is the same cached file the preview was decoded from.
		AppFileUtil.copyFile(StoragePaths.netImgDir + MediaUtils.md5Hex(bigUrl), StoragePaths.cyPhyDir, saveName + ".jpg");
		// The media scan broadcast makes the new file visible to gallery apps without waiting for
		// a full rescan.
		Intent intentScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(new File(StoragePaths.cyPhyDir + saveName + ".jpg"));
		intentScan.setData(contentUri);
		sendBroadcast(intentScan);
		Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
