package com.pelvinor.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.base.AppState;
import com.pelvinor.base.BaseActivity;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.Logger;
import com.pelvinor.utility.MediaUtils;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.List;

/**
 * Most fields are filled by loadMeta on each click and read later by upload and share code running
 * on other threads or in posted Runnables, so their values persist between clicks.
 */
public class Upload extends BaseActivity {

    /**
     * Full path of the image in dragImgDir. It is the rotation source, the WeChat source in
     * shareCachedImage and the fallback copy source in saveToGallery.
     */
    private String imagePath;
    private ImageView uploadImage;
    private EditText commentInput;
    private ImageView serverButton;
    private ImageView wechatButton;
    private ImageView momentButton;
    private ImageView localButton;
    private ImageView facebookButton;
    private ImageView whatsappButton;
    private ImageView emailButton;
    private ImageView otherButton;

    /**
     * Both stay "" unless loadMeta finds no usable "loc" and a valid two-part "gps". They are then
     * sent to uploadShare as they are.
     */
    private String gpsLat = "";
    private String gpsLng = "";
    private String tags;
    private String tel;
    private String sms;
    /**
     * Set only from a success reply that has at least four ';' fields. Otherwise they keep their
     * earlier value, null at first, and are passed as such to the share helpers.
     */
    private String remoteId;
    private String remoteKey;

    private String location;
    private String allowLocation;
    private String imageId;
    /**
     * Set by each button listener before onShareClicked: 0 server only, 1 email, 2 Facebook, 3
     * WeChat contact, 4 WeChat moment, 5 WhatsApp, 6 other. After a successful upload it selects
     * the share path and the share switch case.
     */
    private int shareType = 0;
    private String event = "";
    private String urlList = "";
    private String description = "";
    private String eventId = "";
    private String eventType = "";
    private String domain = "";
    private String info = "";
    /**
     * Comes from the "sh" key. shareTime is read from "shTm" only when this is "03", and
     * onShareClicked parses it as an hour count.
     */
    private String shareMode = "";
    private String shareTime = "";
    /**
     * Short per-button code sent as the last argument of uploadShare. It is "" for the server-only
     * button.
     */
    private String shareCode = "";
    /**
     * Remote large-image URL, either taken from the AppFileUtil.getUrl cache or fetched. Worker
     * threads write it, and the Runnables they post to the UI thread read it.
     */
    private String cachedThumbPath;
    private boolean paused = false;
    private IWXAPI wxApi;
    private final int maxSize = 200;
    private String uploadResult;
    private ProgressBar progressBar;
    private AlertDialog resultDialog;
    /**
     * Toggled by onPause and onResume. onShareClicked starts the upload thread only while this is
     * false.
     */
    private boolean isPaused = false;
    private boolean fromDrag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, because Android throws once
        // content has been added to the window.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.upload);

        Intent intent = getIntent();
        // The id is a path relative to dragImgDir, such as "sub/abc_1.jpg". The upload and share
        // code index split("/")[1], so the id must contain a '/'.
        imageId = intent.getStringExtra("id");
        fromDrag = intent.getBooleanExtra("frmDrag", false);

        imagePath = StoragePaths.dragImgDir+imageId;

        progressBar = (ProgressBar)findViewById(R.id.progressBar_upload);

        // initViews must run first, because bindClickListeners attaches listeners to the button
        // fields that initViews assigns.
        initViews();
        bindClickListeners();
        // A null or empty id skips the preview, but imagePath has already been built from it.
        if (imageId!=null && imageId.length()>0) {
            int rotation = UiHelper.getImageRotation(this, imagePath);
            Matrix mat = new Matrix();
            mat.reset();
            mat.setRotate(rotation);

            Bitmap uploadBitmap = AppFileUtil.decodeSampledBitmap(imageId, StoragePaths.dragImgDir, 500);
            uploadImage.setImageBitmap(uploadBitmap);
        }

        // Registers with the WeChat SDK after the views are ready.
        initWeChat();
    }

    /**
     * Looks up the views, sizes both button rows to square cells and enables the share buttons for
     * apps that can receive an image.
     */
    private void initViews() {
        uploadImage = (ImageView)findViewById(R.id.image_upload);
        commentInput = (EditText)findViewById(R.id.comment_upload);
        emailButton = (ImageView)findViewById(R.id.email);
        facebookButton = (ImageView)findViewById(R.id.fb);
        wechatButton = (ImageView)findViewById(R.id.wechat);
        localButton = (ImageView)findViewById(R.id.local);
        serverButton = (ImageView)findViewById(R.id.cyphy);
        momentButton = (ImageView)findViewById(R.id.moment);
        whatsappButton = (ImageView)findViewById(R.id.whatsapp);
        otherButton = (ImageView)findViewById(R.id.other);

        LinearLayout row1 = (LinearLayout)findViewById(R.id.row1);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)row1.getLayoutParams();
        // Gives four cells per row with three 2dp gaps. For example, with screenWidth 1080 and
        // dpToPx(2) equal to 6, the height is (1080 - 18) / 4 = 265.5, which truncates to 265.
        params.height = (int)((UiHelper.screenWidth-UiHelper.dpToPx(2)*3.0f)/4.0f);
        row1.setLayoutParams(params);
        LinearLayout row2 = (LinearLayout)findViewById(R.id.row2);
        // row2 gets the same params object, so both rows always share one height.
        row2.setLayoutParams(params);
        
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
        for (ResolveInfo info : resInfo) {
        	// The branches are tested in order, so a name matching several substrings hits only
        	// the first. The loop only ever enables buttons, so buttons whose app is not found
        	// keep whatever state the layout gives them.
        	if (info.activityInfo.name.contains("com.tencent.mm.ui.tools.ShareImgUI")) {
        		wechatButton.setEnabled(true);
        		momentButton.setEnabled(true);
        	}else if (info.activityInfo.name.contains("mail")) {
        		emailButton.setEnabled(true);
        	}else if (info.activityInfo.name.contains("facebook")) {
        		facebookButton.setEnabled(true);
        	}else if (info.activityInfo.name.contains("whatsapp")) {
        		whatsappButton.setEnabled(true);
        	}
        }
    }

    /**
     * Runs the chain of checks before an upload: session, share mode, location rule, network and
     * pause state. Each failing check shows a dialog or toast instead of uploading.
     */
    private void onShareClicked(final View view) {

        // Without a user session, only showNoServerToast is shown.
        if (Main.hasUserSession()) {

            // Removing ".jpg" gives the sidecar name, so "sub/abc_1.jpg" reads dragImgDir +
            // "sub/abc_1.dat". The fields are refreshed on every click.
            loadMeta(imageId.replace(".jpg",""));
            resultDialog = new AlertDialog.Builder(this).create();
            resultDialog.setTitle(getResources().getString(R.string.upload));

            // Mode "02" always shows drag_private. Only mode "01" or an empty mode reaches the
            // upload path below.
            if (shareMode.equals("02")) {

                UiHelper.showDialogWithResId(getResources(), resultDialog, R.string.drag_private);

            }else if (shareMode.equals("03") && Integer.parseInt(shareTime) <= AppFileUtil.hoursSinceModified(StoragePaths.dragImgDir+imageId)) {

                // Mode "03" is compared with the file age. For example, shTm "24" and a file
                // modified 30 hours ago gives 24 <= 30, so drag_private is shown.
                UiHelper.showDialogWithResId(getResources(), resultDialog, R.string.drag_private);

            }else if (shareMode.equals("01") || shareMode.isEmpty()) {

                // The allowLoc rule from the metadata is checked against the profile location. A
                // refusal shows upload_not_allow.
                if (isLocationAllowed(allowLocation)) {

                    // The upload continues only when SocialApi.getNetworkType() returns 2. Any
                    // other value shows the no_network dialog.
                    if (SocialApi.getNetworkType() == 2) {

                        Logger.logWarn("upload","hash="+imageId);

                        // The progress bar is made visible before the pause check, and only the
                        // reply Runnable hides it again.
                        progressBar.setVisibility(View.VISIBLE);

                        if (!isPaused) {
                            // uploadShare runs off the UI thread. Its reply is handed back with
                            // runOnUiThread, because views and dialogs may only be touched from
                            // the UI thread.
                            Thread uploadThread = new Thread() {
                                public void run() {
                                    // The key argument is derived from the id: "sub/abc_1.jpg"
                                    // splits to "abc_1.jpg", then "abc", with any ".jpg" removed.
                                    // uploadResult is a field so the posted Runnable can read it.
                                    uploadResult = SocialApi.uploadShare(imageId, "", getComment(), event,
                                            tags, location, tel, sms, info, urlList,
                                            allowLocation, description, eventId, eventType,
                                            imageId.split("/")[1].split("_")[0].replace(".jpg",""), shareMode,
                                            domain, gpsLat,gpsLng,shareCode);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.INVISIBLE);
                                            // Reply format: an "Error:" prefix gives an error
                                            // toast, and an empty reply gives the no_server toast.
                                            // Otherwise the ';' fields carry the status in [0], a
                                            // message in [1] and, on success, remoteId and
                                            // remoteKey in [2] and [3].
                                            if (!uploadResult.startsWith("Error:")) {
                                                if (uploadResult.length() > 0) {
                                                    // For example, "0;ok;r1;k1" is a success with
                                                    // remoteId "r1" and remoteKey "k1".
                                                    String[] resultArray = uploadResult.split(";");

                                                    if (resultArray[0].equals("0")) {

                                                        Toast.makeText(Upload.this,
                                                                getResources().getString(R.string.upload_success),
                                                                Toast.LENGTH_SHORT).show();
                                                        // Tells the starting activity that the upload
                                                        // succeeded. finish() below delivers the result.
                                                        setResult(RESULT_OK);

                                                        if (resultArray.length >= 4) {
                                                            remoteId = resultArray[2];
                                                            remoteKey = resultArray[3];
                                                        }

                                                        // The uploaded list is cached in AppState and loaded
                                                        // from preferences only on first use. The first
                                                        // entry stored is the imageId; later ones are
                                                        // appended as ",imageId".
                                                        String preUploaded = AppState.uploadedInfo;
                                                        if (preUploaded == null) {
                                                            preUploaded = PreferenceUtils.getString("uploaded", "uploadedInfo");
                                                            AppState.uploadedInfo = preUploaded;
                                                        }

                                                        if (preUploaded != null && preUploaded.length() > 0) {
                                                            // For example, a stored list "a,b" and a new id "c"
                                                            // become "a,b,c".
                                                            preUploaded = preUploaded + "," + imageId;
                                                        } else {
                                                            preUploaded = imageId;
                                                        }
                                                        AppState.uploadedInfo = preUploaded;
                                                        PreferenceUtils.setString("uploaded", preUploaded, "uploadedInfo");

                                                        //share to social
                                                        if (shareType == 0) {
                                                            //upload only, nothing else to share

                                                        } else {
                                                            //share to other apps
                                                            cachedThumbPath = AppFileUtil.getUrl(imageId.split("/")[1].split("_")[0]);
                                                            // On a cache miss, the large-image URL is fetched on
                                                            // another thread and the share happens in the
                                                            // Runnable it posts back.
                                                            if (cachedThumbPath == null) {
                                                                new Thread() {
                                                                    public void run() {
                                                                        cachedThumbPath = SocialApi.fetchBigImageUrl(
                                                                                imageId.split("/")[1].split("_")[0], domain);

                                                                        runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                // A fetched URL that is null or empty falls back to
                                                                                // sharing the local file. A non-empty URL is saved
                                                                                // under the same key, so later getUrl calls hit the
                                                                                // cache.
                                                                                if (cachedThumbPath != null && cachedThumbPath.length() > 0) {
                                                                                    AppFileUtil.saveUrl(imageId
                                                                                            .split("/")[1].split("_")[0], cachedThumbPath);
                                                                                    shareCachedImage(
                                                                                            Upload.this, description, cachedThumbPath,
                                                                                            view, remoteId, remoteKey);
                                                                                } else {
                                                                                    shareImage(
                                                                                            Upload.this,
                                                                                            description, view, imageId, remoteId, remoteKey);
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                }.start();

                                                            }else {
                                                                // On a cache hit, the share starts at once from the
                                                                // cached download.
                                                                shareCachedImage( //get cache from local
                                                                        Upload.this, description, cachedThumbPath,
                                                                        view, remoteId, remoteKey);
                                                            }
                                                        }
                                                        // Called on every success path, right after the
                                                        // share call or after the fetch thread starts. In
                                                        // the cache-miss case the share runs later from that
                                                        // thread's posted Runnable.
                                                        finish();

                                                    } else if (resultArray[0].equals("410")) {
                                                        // Status "410" shows upload_not_allow through a
                                                        // helper that also goes back. Status "401" is handed
                                                        // to handleSessionExpired.
                                                        UiHelper.showDialogResThenBack(Upload.this, resultDialog, R.string.upload_not_allow);
                                                    } else if (resultArray[0].equals("401")) {
                                                        UiHelper.handleSessionExpired(Upload.this);
                                                    } else if (resultArray[0].equals("444")) {
                                                        // Status "444" shows the server message. Because the
                                                        // dialog is not cancelable, only its OK button
                                                        // closes it, and OK sets result code 444 and goes
                                                        // back.
                                                        resultDialog.setMessage(resultArray[1]);
                                                        resultDialog.setCancelable(false);
                                                        resultDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();
                                                                        setResult(444);
                                                                        Upload.this.onBackPressed();
                                                                    }
                                                                });
                                                        resultDialog.show();

                                                        // The image file and its .dat metadata are deleted
                                                        // while the dialog is still showing.
                                                        String deletedPath = StoragePaths.dragImgDir + imageId;
                                                        AppFileUtil.deleteFile(deletedPath);
                                                        //remove the metadata file
                                                        AppFileUtil.deleteFile(StoragePaths.dragImgDir + imageId.replace(".jpg","") + ".dat");

                                                    } else { //other error
                                                        // Any other status shows the second reply field as
                                                        // the dialog message.
                                                        resultDialog.setMessage(resultArray[1]);
                                                        resultDialog.show();
                                                    }
                                                } else { //no response from server for upload
                                                    Toast.makeText(Upload.this,
                                                            getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                // The "Upload image" label and the raw reply go to
                                                // the error toast.
                                                UiHelper.showErrorToast(Upload.this, "Upload image", uploadResult);
                                            }
                                        }
                                    });
                                }
                            };
                            uploadThread.start();
                        }
                    } else { //if no network
                        resultDialog.setMessage(getResources().getString(R.string.no_network));
                        resultDialog.show();
                    }
                } else { //current location is not allowed for this image
                    resultDialog.setMessage(getResources().getString(R.string.upload_not_allow));
                    resultDialog.show();
                }
            }
        }
        else UiHelper.showNoServerToast(this);
    }

    /**
     * Each share listener stores shareType and shareCode before calling onShareClicked, because
     * the upload thread and the share code read those fields afterwards.
     */
    private void bindClickListeners() {
        serverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareType = 0;
                shareCode = "";
                onShareClicked(view);
            }
        });
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareType = 1;
                shareCode = "em";
                onShareClicked(view);
            }
        });
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareType = 2;
                shareCode = "fb";
                onShareClicked(view);
            }
        });
        wechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareType = 3;
                shareCode = "we";
                onShareClicked(view);
            }
        });
        momentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareType = 4;
                shareCode = "mo";
                onShareClicked(view);
            }
        });
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareType = 5;
                shareCode = "wp";
                onShareClicked(view);
            }
        });
        localButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // loadMeta runs first so description and domain are current. The activity finishes
                // at once, but on a cache miss the gallery copy still completes later from the
                // fetch thread.
                loadMeta(imageId.replace(".jpg",""));
                saveToGallery(description);
                Upload.this.finish();
            }
        });
        otherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareType = 6;
                shareCode = "other";
                onShareClicked(view);
            }
        });
    }

    /**
     * Current text of the comment box, sent as the upload comment and used as the share text.
     */
    private String getComment() {
        return commentInput.getText().toString();
    }

    /**
     * Parses the sidecar JSON into fields. A parse failure or a missing required key throws, and
     * the empty catch swallows it, so fields set up to that point stay set and later keys are
     * skipped. Optional keys are assigned only when present and non-null, so otherwise they keep
     * values from earlier calls.
     */
    private void loadMeta(String fileName) {
        String metaText = AppFileUtil.readTextFile(StoragePaths.dragImgDir+fileName + ".dat");
        JsonParser parser = new JsonParser();
        JsonObject metaObj;
        try {
            metaObj = parser.parse(metaText).getAsJsonObject();

            // tags, allowLoc and tel are read without has() checks. If any is missing, parsing
            // ends here.
            tags = metaObj.get("tags").getAsString();
            allowLocation = metaObj.get("allowLoc").getAsString();
            tel = metaObj.get("tel").getAsString();
            if (metaObj.has("sms")&&!metaObj.get("sms").isJsonNull()) {
                sms = metaObj.get("sms").getAsString();
            }
            if (metaObj.has("domain")&&!metaObj.get("domain").isJsonNull()) {
                domain = metaObj.get("domain").getAsString();
            }
            // A non-empty "loc" takes precedence. "gps" is only consulted when "loc" is absent,
            // null or empty.
            if (metaObj.has("loc")&&!metaObj.get("loc").isJsonNull()
                    &&!metaObj.get("loc").getAsString().isEmpty()) {
                location = metaObj.get("loc").getAsString();
            }else if (metaObj.has("gps")&&!metaObj.get("gps").isJsonNull()) {
                String[] array =null;
                // ':' is checked before ',', so "22.5:114.1" splits on ':'. A value with neither
                // separator leaves array null.
                if (metaObj.get("gps").getAsString().contains(":")) {
                    array = metaObj.get("gps").getAsString().split(":");
                }else if (metaObj.get("gps").getAsString().contains(",")) {
                    array = metaObj.get("gps").getAsString().split(",");
                }

                // gps needs exactly two parts split on ":" or ",", and the first must parse as a
                // number. So "22.5,114.1" sets both, while "near,114.1" leaves gpsLat and gpsLng
                // as they were.
                if (array != null && array.length == 2) {
                    try {
                        Double.parseDouble(array[0]);
                        gpsLat = array[0];
                        gpsLng = array[1];
                    }catch (Exception e) {

                    }
                }
            }

            if (metaObj.has("event")&&!metaObj.get("event").isJsonNull()) {
                event = metaObj.get("event").getAsString();
            }

            if (metaObj.has("desc")&&!metaObj.get("desc").isJsonNull()) {
                description = metaObj.get("desc").getAsString();
            }
            if (metaObj.has("info")&&!metaObj.get("info").isJsonNull()) {
                info = metaObj.get("info").getAsString();
            }

            if (metaObj.has("sh")&&!metaObj.get("sh").isJsonNull()) {
                shareMode = metaObj.get("sh").getAsString();
                if (shareMode.equals("03")) {//sharing limited by time
                    if (metaObj.has("shTm")&&!metaObj.get("shTm").isJsonNull()) {
                        shareTime = metaObj.get("shTm").getAsString();
                    }
                }
            }
            if (metaObj.has("eventId")&&!metaObj.get("eventId").isJsonNull()) {
                eventId = metaObj.get("eventId").getAsString();
            }

            if (metaObj.has("eventType")&&!metaObj.get("eventType").isJsonNull()) {
                eventType = metaObj.get("eventType").getAsString();
            }

            // "url" must be a JSON object, or parsing ends here. urlList is reset, then built from
            // keys "0", "1" and "2" in that order, joined by '|'. For example, {"0":"a","2":"c"}
            // gives "0:a|2:c".
            JsonObject urlObj = metaObj.get("url").getAsJsonObject();
            urlList = "";
            if (urlObj.has("0")) {
                urlList = "0:" + urlObj.get("0").getAsString();
            }
            if (urlObj.has("1")) {
                if (urlList.length() > 0) {
                    urlList = urlList + "|1:" + urlObj.get("1").getAsString();
                } else {
                    urlList = "1:" + urlObj.get("1").getAsString();
                }
            }
            if (urlObj.has("2")) {
                if (urlList.length() > 0) {
                    urlList = urlList + "|2:" + urlObj.get("2").getAsString();
                } else {
                    urlList = "2:" + urlObj.get("2").getAsString();
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Shares the local image. It builds a title from event and comment, copies the image to
     * netImgDir under a name derived from the comment, then dispatches on shareType.
     */
    private void shareImage(final Activity
                            activity, String comment, View view,
                            String imageId, String remoteId, String remoteKey) {
        String defaultTitle = "";
        // For example, event "Trip" and comment "Beach" give "Trip > Beach". If only one is set,
        // that one is the title, and if neither is set the title is "".
        if (!comment.isEmpty() && !event.isEmpty()) {
            defaultTitle = event + " > " + comment;
        } else if (!comment.isEmpty()) {
            defaultTitle = comment;
        } else if (!event.isEmpty()) {
            defaultTitle = event;
        }
        // \W replaces each non-word character, so "Beach day!" becomes "Beach_day_.jpg". An empty
        // comment falls back to a fixed default name.
        comment = comment.replaceAll("\\W", "_");
        if (comment.length() <= 0) {
            comment = "Pixbox";
        }
        comment += ".jpg";

        // The Uri below points at this copy in netImgDir, not at the file in dragImgDir.
        AppFileUtil.copyFile(StoragePaths.dragImgDir + imageId,
                StoragePaths.netImgDir, comment);
        Uri uri = Uri.fromFile(new File(StoragePaths.netImgDir + comment));

        switch (shareType) {
            case 2://FB
                // Facebook gets the directory, the id and the typed text rather than the Uri of
                // the copy.
                UiHelper.shareFacebookById(this,StoragePaths.netImgDir,imageId,commentInput.getText().toString(),remoteId,remoteKey);
                break;
            case 3://Wechat contact
                // WeChat gets the copied file path. The boolean is false for a contact and true
                // for moments in the next case.
                UiHelper.shareWeChatLink(this,StoragePaths.netImgDir + comment, false,remoteId,remoteKey);
                break;
            case 4://Wechat moment
                UiHelper.shareWeChatLink(this,StoragePaths.netImgDir + comment, true,remoteId,remoteKey);
                break;
            default:
                // Email, WhatsApp and "other" all go through shareImageToApp, which receives
                // shareType to tell them apart.
                UiHelper.shareImageToApp(activity, uri, view, defaultTitle, commentInput.getText().toString(), shareType, remoteId, remoteKey);
                break;
        }
    }

    /**
     * Shares from the cached large image. In netImgDir that file is named by md5Hex of its URL. If
     * copying it fails, the method falls back to shareImage with the same comment, which redoes
     * the title and name from the local file.
     */
    private void shareCachedImage(final Activity activity, String comment, String cachedUrl,View view,
                                  String remoteId, String remoteKey) {
        String defaultTitle = "";
        if (!comment.isEmpty() && !event.isEmpty()) {
            defaultTitle = event + " > " + comment;
        } else if (!comment.isEmpty()) {
            defaultTitle = comment;
        } else if (!event.isEmpty()) {
            defaultTitle = event;
        }
        String fileName = comment.replaceAll("\\W", "_");
        if (fileName.length() <= 0) {
            fileName = "Pixbox";
        }
        fileName += ".jpg";

        if (!AppFileUtil.copyFile(StoragePaths.netImgDir + MediaUtils.md5Hex(cachedUrl),
                StoragePaths.netImgDir, fileName)) {
            shareImage(activity,comment,view,imageId,remoteId,remoteKey);

        }else {
            Uri uri = Uri.fromFile(new File(StoragePaths.netImgDir + fileName));

            switch (shareType) {
                case 2:
                    // Facebook receives the remote URL as a link instead of a file.
                    UiHelper.shareFacebookLink(this, cachedUrl, commentInput.getText().toString(), remoteId, remoteKey);
                    break;
                case 3:
                    // Both WeChat cases pass imagePath, the file in dragImgDir, not the renamed
                    // copy.
                    UiHelper.shareWeChatLink(this,imagePath, false, remoteId, remoteKey);
                    break;
                case 4:
                    UiHelper.shareWeChatLink(this,imagePath, true, remoteId, remoteKey);
                    break;
                default:
                    UiHelper.shareImageToApp(activity, uri, view, defaultTitle, commentInput.getText().toString(), shareType, remoteId, remoteKey);
                    break;
            }
        }
    }

    /**
     * Saves the image into StoragePaths.cyPhyDir under a name derived from the description. It
     * prefers the cached large download and falls back to the local file.
     */
    private void saveToGallery(String description) {
        description = description.replaceAll("\\W", "_");
        if (description.length() <= 0) {
            description = "Pixbox";
        }
        // Uses the same key derivation and URL cache as the upload path, so the id must contain
        // '/'.
        cachedThumbPath = AppFileUtil.getUrl(imageId.split("/")[1].split("_")[0]);
        if (cachedThumbPath == null) {
            // A final copy is needed because description is reassigned above, and an anonymous
            // class can only capture final or effectively final locals.
            final String Tmpdes = description;
            new Thread() {
                public void run() {
                    cachedThumbPath = SocialApi.fetchBigImageUrl(
                            imageId.split("/")[1].split("_")[0], domain);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (cachedThumbPath != null && cachedThumbPath.length() > 0) {
                                AppFileUtil.saveUrl(imageId.split("/")[1].split("_")[0], cachedThumbPath);
                                // Tries the cached download first. If that copy reports failure,
                                // the original from dragImgDir is copied instead.
                                if (!AppFileUtil.copyFile(StoragePaths.netImgDir
                                        + MediaUtils.md5Hex(cachedThumbPath), StoragePaths.cyPhyDir, Tmpdes + ".jpg"))
                                    AppFileUtil.copyFile(imagePath, StoragePaths.cyPhyDir, Tmpdes + ".jpg");

                            } else {
                                AppFileUtil.copyFile(imagePath, StoragePaths.cyPhyDir, Tmpdes + ".jpg");
                            }
                            // The media scanner broadcast makes the gallery index the new file.
                            // The toast shows whichever copy was made.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(StoragePaths.cyPhyDir
                                    + Tmpdes + ".jpg"))));
                            Toast.makeText(Upload.this, R.string.save_success, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }.start();

        } else {
            // On a cache hit, the copy, the scan broadcast and the toast all happen on the calling
            // thread.
            if (!AppFileUtil.copyFile(StoragePaths.netImgDir + MediaUtils.md5Hex(cachedThumbPath),
                    StoragePaths.cyPhyDir,
                    description + ".jpg"))
                AppFileUtil.copyFile(imagePath, StoragePaths.cyPhyDir, description + ".jpg");
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(StoragePaths.cyPhyDir
                    + description + ".jpg"))));
            Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        isPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isPaused = false;
        super.onResume();
    }

    /**
     * Creates the WeChat API object bound to this activity and registers the app id with it.
     */
    private void initWeChat() {
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // 将该app注册到微信
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * Returns true for a null or empty rule. Otherwise the comma-separated entries are checked in
     * order as prefixes of the profile location. A match on a "!" entry gives false, a match on a
     * plain entry gives true, and either match stops the loop. If nothing matches, the last entry
     * decides: true after a "!" entry, false after a plain one. For example, with rule "!X,Y",
     * location "Y1" is allowed, "X1" is refused and "Z" is refused.
     */
    private boolean isLocationAllowed(String locationRule) {
        boolean isAllowed = true;
        String myLocation = PreferenceUtils.getProfileInfo("location");
        if (!(locationRule == null || locationRule.length() == 0)) {
            String[] allowLoc = locationRule.split(",");

            for (String loc : allowLoc) {
                if (loc.contains("!")) {
                    if (myLocation.startsWith(loc.replace("!", ""))) {
                        isAllowed = false;
                        break;
                    } else {
                        isAllowed = true;
                    }
                } else {
                    if (myLocation.startsWith(loc)) {
                        isAllowed = true;
                        break;
                    } else {
                        isAllowed = false;
                    }
                }
            }
        }
        return isAllowed;
    }
}
