/*
 * Shows one photo full screen with a name, description, share button and a drag bar of phone,
 * link, location and info details, all taken from the fragment arguments. The tab bar is hidden
 * while it is shown; onDestroyView shows the parent's tab widget again through the Main activity
 * saved by hideTabBar. A single tap fades the info bar out or in, and the photo type argument
 * chooses between showing the name or the share button.
 */
package com.pelvinor.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.model.UrlMetaData;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.view.DragBar;
import com.pelvinor.view.TabBarVisibility;
import com.pelvinor.view.TouchImage;

public class PhotoFragment extends Fragment {
    private LinearLayout infoBar;
    private TextView nameText;
    private TextView descText;
    private String groupId;
    private String userId;
    /**
     * Value 0x1 shows the name and separator and hides sharing; 0x2 does the opposite; other
     * values keep the layout defaults.
     */
    private short photoType;
    private String largeImageUrl;
    private String imageUrl;
    private ImageView shareButton;
    private TouchImage photoView;
    private Main mainActivity;
    private String screenName = "photo";
    private String phone = "";
	private String relatedLink = "";
	private String location = "";
	private String info = "";
	private String name = "";
	private String description = "";
	private String shareMode = "";
	/**
	 * Tracks whether the info bar is faded in; flipped on each single tap.
	 */
	private boolean barsVisible = true;
	private AlertDialog dialog;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo, container, false);

        Bundle args = getArguments();
        TabBarVisibility.setTabBarVisible(false);
        groupId = args.getString("group");
        photoType = args.getShort("type");

        // Each optional argument overwrites its field only when its key is present, so absent keys
        // keep the empty defaults above, or null for the user id and URLs.
        if (args.containsKey("userId")) {
            userId = args.getString("userId");
        }
        
        if (args.containsKey("bigurl")) {
            largeImageUrl = args.getString("bigurl");
        }
        
        if (args.containsKey("url")) {
            imageUrl = args.getString("url");
        }
        
		if (args.containsKey("tel")) {
			phone = args.getString("tel");
		}
		
		if (args.containsKey("relLink")) {
			relatedLink = args.getString("relLink");
		}
		
		if (args.containsKey("info")) {
			info = args.getString("info");
		}
		
		if (args.containsKey("name")) {
			name = args.getString("name");
		} 
		
		if (args.containsKey("desc")) {
			description = args.getString("desc");
		}
		
		if (args.containsKey("location")) {
			location = args.getString("location");
		}
		
		if (args.containsKey("shMode")) {
			shareMode = args.getString("shMode");
		}

        // setupInfo must run before the switch below, which uses the share button and name view it
        // binds.
        setupImage(view);
        
        hideTabBar();
        setupInfo(view);
        setupDragBar(view);        
        
        LinearLayout separateLine = (LinearLayout) view.findViewById(R.id.separate_line);
        
        switch (photoType) {
            case 0x1:                
                shareButton.setVisibility(View.GONE);
                nameText.setVisibility(View.VISIBLE);
                separateLine.setVisibility(View.VISIBLE);               
                break;
            case 0x2:                
                shareButton.setVisibility(View.VISIBLE);
                nameText.setVisibility(View.GONE);
                separateLine.setVisibility(View.GONE);               
                break;
            default:
                break;
        }
        
        // The large image URL is preferred, falling back to the plain URL; nothing loads when both
        // are empty, and loading needs a network type of 2.
        if (SocialApi.getNetworkType() == 2) {
            if (largeImageUrl != null && largeImageUrl.length() > 0) {
                UiHelper.loadImage(false, largeImageUrl, photoView, "full");
            } else if (imageUrl != null && imageUrl.length() > 0) {
                UiHelper.loadImage(false, imageUrl, photoView, "full");
            }
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();    
        }

    	return view;
	}
    
    public void setupInfo(View view) {
    	nameText = (TextView) view.findViewById(R.id.name);
        descText = (TextView) view.findViewById(R.id.desc);
        nameText.setText(name);
        descText.setText(description);
    
        infoBar = (LinearLayout) view.findViewById(R.id.info_bar);
        shareButton = (ImageView) view.findViewById(R.id.share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// Share mode "02" shows a dialog with the drag_private text instead of the share
				// dialog; the share dialog gets the large URL when set, otherwise the plain one.
				if (shareMode.equals("02")) {
					dialog = new AlertDialog.Builder(getActivity()).create();
		            UiHelper.showDialogWithResId(getActivity().getResources(), dialog, R.string.drag_private);
				} else {
					UiHelper.showShareDialog(getActivity(), "", description, (largeImageUrl != null && largeImageUrl.length() > 0) ? largeImageUrl : imageUrl, "", "");
				}
            }
        });
    }
    
    public void setupImage(View view) {
    	photoView = (TouchImage) view.findViewById(R.id.image_photo);
    	photoView.setOnClickListener(new View.OnClickListener() {
        	// Shared by every click and its delayed thread, it tells a single tap from several
        	// taps within 250 ms.
        	int clickCount = 0;
			@Override
			public void onClick(View view) {
				clickCount++;
				new Thread() {
					@Override
					public void run() {
						try {
							// After 250 ms the bar toggles only if exactly one click arrived. Two
							// quick clicks: the first thread sees 2 and resets to 0, the second
							// then sees 0, so neither toggles.
							Thread.sleep(250);
							Activity activity = getActivity();
							if (clickCount == 1 && activity != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The fragment may have been detached while the post
										// waited.
										if (getActivity() == null) {
											return;
										}
										if (barsVisible) {
											fadeOutInfo();
											barsVisible = false;
										} else {
											fadeInInfo();
											barsVisible = true;
										}
									}
								});
							}
							clickCount = 0;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
        });
    }
    
    public void hideTabBar() {
    	// Saved so onDestroyView can show the tab widget again; this must run before the view is
    	// destroyed.
    	mainActivity = (Main) getActivity().getParent();
    	mainActivity.getTabWidget().setVisibility(View.GONE);
    }
    
    /**
     * Writes nothing to the saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {  
    }
    
    @Override
    public void onDestroyView() {
    	mainActivity.getTabWidget().setVisibility(View.VISIBLE);
    	super.onDestroyView();
    }	
    
    private void setupDragBar(View view) {
    	DragBar dragBar = (DragBar) view.findViewById(R.id.drag_bar);
    	dragBar.setTel(phone);
    	// No URL metadata is passed for the link or the info.
    	dragBar.setRelLinkWithMeta(relatedLink, (UrlMetaData) null);
    	dragBar.setGpsWithZoom(location);
    	dragBar.setInfoWithMeta(info, null);
    }
    
    private void fadeOutInfo() {
    	Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
    	// Fill-after keeps the bar at the animation's end state, so it stays faded out until the
    	// next fade-in.
    	anim.setFillAfter(true);
    	infoBar.startAnimation(anim);
    }
    
    private void fadeInInfo() {
    	Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
    	anim.setFillAfter(true);
    	infoBar.startAnimation(anim);
    }
}
