/*
 * Builds a horizontal bar of four action slots (map, link, info/SMS, phone), each an icon
 * ImageView inside a LinearLayout button, inflated from drag_bar. Callers fill each slot through a
 * setter: a non-empty value shows the active icon and background, gives icon and button the same
 * click listener and returns true, while an empty value clears the click listeners, shows the
 * inactive drawables and returns false. Each slot click first runs notifyActivity so a hosting
 * DragActivity drops its playlist callback, then starts the action through UiHelper. Several
 * setters share a slot, so the last one called decides what a tap does. Web dialogs opened here
 * get this bar as their DialogDismisser and close through dismissDialog.
 */
package com.pelvinor.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvinor.DragActivity;
import com.pelvinor.R;
import com.pelvinor.model.UrlMetaData;
import com.pelvinor.utility.Logger;
import com.pelvinor.utility.MediaUtils;
import com.pelvinor.utility.UiHelper;

public class DragBar extends LinearLayout implements InAppWebView.DialogDismisser {

    /**
     * Each constructor overwrites this static field, so getInstance hands back the most recently
     * built bar, or null before any bar exists.
     */
    private static DragBar instance = null;
    /**
     * Each slot is an icon plus the button around it; a setter gives both the same listener, so a
     * tap on either runs the same action.
     */
    private ImageView mapDrag;
    private LinearLayout mapDragBtn;
    private ImageView urlDrag;
    private LinearLayout urlDragBtn;
    private ImageView smsDrag;
    private LinearLayout smsDragBtn;
    private ImageView telDrag;
    private LinearLayout telDragBtn;

    /**
     * With several bars alive this returns only the last one constructed, not necessarily the one
     * on screen.
     */
    public static DragBar getInstance () {
        return instance;
    }

    /**
     * Programmatic constructor; its setup repeats the XML constructor below line for line, so a
     * new slot or changed id must be added to both.
     */
    public DragBar(Context context) {
        super(context);

        instance = this;
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children go straight into this LinearLayout and
        // the findViewById calls below search this bar's own subtree.
        layoutInflater.inflate(R.layout.drag_bar, this, true);
        setOrientation(LinearLayout.HORIZONTAL);

        mapDrag = (ImageView) findViewById(R.id.map_drag);
        mapDragBtn = (LinearLayout) findViewById(R.id.map_drag_btn);
        urlDrag = (ImageView) findViewById(R.id.url_drag);
        urlDragBtn = (LinearLayout) findViewById(R.id.url_drag_btn);
        smsDrag = (ImageView) findViewById(R.id.sms_drag);
        smsDragBtn = (LinearLayout) findViewById(R.id.sms_drag_btn);
        telDrag = (ImageView) findViewById(R.id.tel_drag);
        telDragBtn = (LinearLayout) findViewById(R.id.tel_drag_btn);
    }

    /**
     * Constructor used when the bar is inflated from XML; same setup as the one above.
     */
    public DragBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        instance = this;
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.drag_bar, this, true);
        setOrientation(LinearLayout.HORIZONTAL);

        mapDrag = (ImageView) findViewById(R.id.map_drag);
        mapDragBtn = (LinearLayout) findViewById(R.id.map_drag_btn);
        urlDrag = (ImageView) findViewById(R.id.url_drag);
        urlDragBtn = (LinearLayout) findViewById(R.id.url_drag_btn);
        smsDrag = (ImageView) findViewById(R.id.sms_drag);
        smsDragBtn = (LinearLayout) findViewById(R.id.sms_drag_btn);
        telDrag = (ImageView) findViewById(R.id.tel_drag);
        telDragBtn = (LinearLayout) findViewById(R.id.tel_drag_btn);
    }

    /**
     * Creates an empty AlertDialog and lets UiHelper.showConfirmDialog fill it with the number;
     * only the confirming listener dials, through the hosting Activity, and then dismisses. The
     * context must be an Activity, or the cast throws ClassCastException when the user confirms.
     */
    private void showCallDialog(final String tel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        AlertDialog dialog = builder.create();

        UiHelper.showConfirmDialog(getResources(), dialog, tel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                UiHelper.dialPhone((Activity) getContext(), tel);
                dialog.dismiss();
            }
        });
    }

    /**
     * Drives the phone slot; a tap opens the confirm dialog rather than dialing at once. A null
     * tel throws NullPointerException at length(). Example: setTel("") shows content_phone3 on
     * content_bg1, removes both click listeners and returns false.
     */
    public boolean setTel(final String tel) {
        Logger.logError("DragBar", "tel=" + tel);

        // set tel drag
        boolean result;
        if (tel.length() > 0) {
            telDrag.setImageResource(R.drawable.content_phone4);
            telDrag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyActivity();
                    showCallDialog(tel);
                }
            });
            telDragBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyActivity();
                    showCallDialog(tel);
                }
            });
            telDragBtn.setBackgroundResource(R.drawable.content_phone);
            // Only the active branch binds the touch highlight; the empty branch below leaves any
            // earlier touch listener in place.
            bindTouchSelect(telDrag, telDragBtn);
            result = true;
        } else {
            telDrag.setOnClickListener(null);
            telDragBtn.setOnClickListener(null);
            telDrag.setImageResource(R.drawable.content_phone3);
            telDragBtn.setBackgroundResource(R.drawable.content_bg1);
            result = false;
        }

        return result;
    }

    /**
     * Drives the link slot; a tap opens relLink unchanged in an in-app web dialog with this bar as
     * dismisser. Unlike setRelLinkWithMeta, a null relLink throws NullPointerException.
     */
    public boolean setRelLink(final String relLink) {
        Logger.logError("DragBar", "relLink=" + relLink);

        // set rel_link drag
        boolean result;
        if (relLink.length() > 0) {
            urlDrag.setImageResource(R.drawable.content_link4);
            urlDrag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyActivity();
                    UiHelper.openInWebDialog(getContext(), DragBar.this, relLink);
                }
            });
            urlDragBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyActivity();
                    UiHelper.openInWebDialog(getContext(), DragBar.this, relLink);
                }
            });
            urlDragBtn.setBackgroundResource(R.drawable.content_link);
            bindTouchSelect(urlDrag, urlDragBtn);
            result = true;
        } else {
            urlDrag.setOnClickListener(null);
            urlDragBtn.setOnClickListener(null);
            urlDrag.setImageResource(R.drawable.content_link3);
            urlDragBtn.setBackgroundResource(R.drawable.content_bg1);
            result = false;
        }

        return result;
    }

    /**
     * Same link slot as setRelLink, but null counts as empty, and the URL goes through
     * MediaUtils.rewriteGameUrl with meta on every tap rather than once here. Calling setRelLink
     * afterwards replaces these listeners.
     */
    public boolean setRelLinkWithMeta(final String relLink, final UrlMetaData meta) {
        Logger.logError("DragBar", "relLink=" + relLink);

        // set rel_link drag
        boolean result;
        if (relLink != null && relLink.length() > 0) {
            urlDrag.setImageResource(R.drawable.content_link4);
            urlDrag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyActivity();
                    UiHelper.openInWebDialog(getContext(), DragBar.this,
                            MediaUtils.rewriteGameUrl(relLink, meta));
                }
            });
            urlDragBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyActivity();
                    UiHelper.openInWebDialog(getContext(), DragBar.this,
                            MediaUtils.rewriteGameUrl(relLink, meta));
                }
            });
            urlDragBtn.setBackgroundResource(R.drawable.content_link);
            bindTouchSelect(urlDrag, urlDragBtn);
            result = true;
        } else {
            urlDrag.setOnClickListener(null);
            urlDragBtn.setOnClickListener(null);
            urlDrag.setImageResource(R.drawable.content_link3);
            urlDragBtn.setBackgroundResource(R.drawable.content_bg1);
            result = false;
        }

        return result;
    }

    /**
     * Drives the map slot, passing the gps string unchanged to UiHelper.openMapDefault on each
     * tap. A null gps throws NullPointerException at isEmpty().
     */
    public boolean setGps(final String gps) {
        Logger.logError("DragBar", "gps=" + gps);

        // set gps drag
        boolean result;
        if (!gps.isEmpty()) {
            mapDrag.setImageResource(R.drawable.content_gps4);
            mapDrag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyActivity();
                    UiHelper.openMapDefault((Activity) getContext(), gps);
                }
            });
            mapDragBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyActivity();
                    UiHelper.openMapDefault((Activity) getContext(), gps);
                }
            });
            mapDragBtn.setBackgroundResource(R.drawable.content_gps);
            bindTouchSelect(mapDrag, mapDragBtn);
            result = true;
        } else {
            mapDrag.setOnClickListener(null);
            mapDragBtn.setOnClickListener(null);
            mapDrag.setImageResource(R.drawable.content_gps3);
            mapDragBtn.setBackgroundResource(R.drawable.content_bg1);
            result = false;
        }

        return result;
    }

    /**
     * Same map slot and drawables as setGps; the only difference is that a tap opens the map
     * through UiHelper.openMapWithType with the short value 1.
     */
    public boolean setGpsWithZoom(final String gps) {
        Logger.logError("DragBar", "gps=" + gps);

        // set gps drag
        boolean result;
        if (!gps.isEmpty()) {
            mapDrag.setImageResource(R.drawable.content_gps4);
            mapDrag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyActivity();
                    UiHelper.openMapWithType((Activity) getContext(), gps, Short.valueOf((short) 1));
                }
            });
            mapDragBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyActivity();
                    UiHelper.openMapWithType((Activity) getContext(), gps, Short.valueOf((short) 1));
                }
            });
            mapDragBtn.setBackgroundResource(R.drawable.content_gps);
            bindTouchSelect(mapDrag, mapDragBtn);
            result = true;
        } else {
            mapDrag.setOnClickListener(null);
            mapDragBtn.setOnClickListener(null);
            mapDrag.setImageResource(R.drawable.content_gps3);
            mapDragBtn.setBackgroundResource(R.drawable.content_bg1);
            result = false;
        }

        return result;
    }

    /**
     * Needs both strings non-empty to activate the map slot; for example lat "25.0" with lng ""
     * takes the else branch and returns false. Either argument being null throws
     * NullPointerException.
     */
    public boolean setLatLng(final String lat, final String lng) {
        Logger.logError("DragBar", "lat=" + lat + ",lng=" + lng);

        // set gps drag
        boolean result;
        if (!lat.isEmpty() && !lng.isEmpty()) {
            mapDrag.setImageResource(R.drawable.content_gps4);
            mapDrag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyActivity();
                    UiHelper.openMapByCoords((Activity) getContext(), lat, lng);
                }
            });
            mapDragBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyActivity();
                    UiHelper.openMapByCoords((Activity) getContext(), lat, lng);
                }
            });
            mapDragBtn.setBackgroundResource(R.drawable.content_gps);
            bindTouchSelect(mapDrag, mapDragBtn);
            result = true;
        } else {
            mapDrag.setOnClickListener(null);
            mapDragBtn.setOnClickListener(null);
            mapDrag.setImageResource(R.drawable.content_gps3);
            mapDragBtn.setBackgroundResource(R.drawable.content_bg1);
            result = false;
        }

        return result;
    }

    /**
     * Drives the info slot; null counts as empty. On each tap MediaUtils.isUrl picks the route: a
     * URL opens in the in-app web dialog, anything else goes to UiHelper.openUrlWithWebFallback
     * with the Activity and this bar.
     */
    public boolean setInfo(final String info) {
        Logger.logError("DragBar", "info=" + info);

        // set sms drag
        boolean result;
        if (info != null && info.length() > 0) {
            smsDrag.setImageResource(R.drawable.content_info4);
            smsDrag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyActivity();
                    if (MediaUtils.isUrl(info))
                        UiHelper.openInWebDialog(getContext(), DragBar.this, info);
                    else
                        UiHelper.openUrlWithWebFallback((Activity) getContext(), info, DragBar.this);
                }
            });
            smsDragBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyActivity();
                    if (MediaUtils.isUrl(info))
                        UiHelper.openInWebDialog(getContext(), DragBar.this, info);
                    else
                        UiHelper.openUrlWithWebFallback((Activity) getContext(), info, DragBar.this);
                }
            });
            smsDragBtn.setBackgroundResource(R.drawable.content_info);
            bindTouchSelect(smsDrag, smsDragBtn);
            result = true;
        } else {
            smsDrag.setOnClickListener(null);
            smsDragBtn.setOnClickListener(null);
            smsDrag.setImageResource(R.drawable.content_info3);
            smsDragBtn.setBackgroundResource(R.drawable.content_bg1);
            result = false;
        }

        return result;
    }

    /**
     * Same as setInfo but logs nothing, and although isUrl is tested on the raw info, both
     * branches open the rewriteGameUrl result computed at tap time.
     */
    public boolean setInfoWithMeta(final String info, final UrlMetaData meta) {
        // set sms drag
        boolean result;
        if (info != null && info.length() > 0) {
            smsDrag.setImageResource(R.drawable.content_info4);
            smsDrag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyActivity();
                    if (MediaUtils.isUrl(info))
                        UiHelper.openInWebDialog(getContext(), DragBar.this, MediaUtils.rewriteGameUrl(info, meta));
                    else
                        UiHelper.openUrlWithWebFallback((Activity) getContext(), MediaUtils.rewriteGameUrl(info, meta), DragBar.this);
                }
            });
            smsDragBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyActivity();
                    if (MediaUtils.isUrl(info))
                        UiHelper.openInWebDialog(getContext(), DragBar.this, MediaUtils.rewriteGameUrl(info, meta));
                    else
                        UiHelper.openUrlWithWebFallback((Activity) getContext(), MediaUtils.rewriteGameUrl(info, meta), DragBar.this);
                }
            });
            smsDragBtn.setBackgroundResource(R.drawable.content_info);
            bindTouchSelect(smsDrag, smsDragBtn);
            result = true;
        } else {
            smsDrag.setOnClickListener(null);
            smsDragBtn.setOnClickListener(null);
            smsDrag.setImageResource(R.drawable.content_info3);
            smsDragBtn.setBackgroundResource(R.drawable.content_bg1);
            result = false;
        }

        return result;
    }

    /**
     * Shares the info slot and its drawables with setInfo, so whichever runs last wins; a tap
     * hands sms to UiHelper.sendSms. A null sms throws NullPointerException.
     */
    public boolean setSms(final String sms) {
        Logger.logError("DragBar", "sms=" + sms);

        // set sms drag
        boolean result;
        if (sms.length() > 0) {
            smsDrag.setImageResource(R.drawable.content_info4);
            smsDrag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyActivity();
                    UiHelper.sendSms((Activity) getContext(), sms);
                }
            });
            smsDragBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyActivity();
                    UiHelper.sendSms((Activity) getContext(), sms);
                }
            });
            smsDragBtn.setBackgroundResource(R.drawable.content_info);
            bindTouchSelect(smsDrag, smsDragBtn);
            result = true;
        } else {
            smsDrag.setOnClickListener(null);
            smsDragBtn.setOnClickListener(null);
            smsDrag.setImageResource(R.drawable.content_info3);
            smsDragBtn.setBackgroundResource(R.drawable.content_bg1);
            result = false;
        }

        return result;
    }

    /**
     * Mirrors the icon's press state onto its button: DOWN and MOVE select it, any other action
     * such as UP or CANCEL clears it.
     */
    private void bindTouchSelect (View view, final View button) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch (View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
                        || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    button.setSelected(true);
                }
                else {
                    button.setSelected(false);
                }
                // Returning false leaves the event unconsumed, so the icon still gets its normal
                // click handling and its click listener fires.
                return false;
            }
        });
    }

    /**
     * Runs before every slot action; a DragActivity context has its playlist callback removed,
     * other Activities are left alone. The cast to Activity comes before the instanceof test, so a
     * context that is not an Activity throws ClassCastException.
     */
    private void notifyActivity () {
        Activity activity = (Activity) getContext();
        if (activity != null && activity instanceof DragActivity) {
            DragActivity dragActivity = (DragActivity) activity;
            dragActivity.removePlaylistCallback();
        }
    }

    /**
     * Called back to close a web dialog opened from this bar; afterwards it clears selected and
     * focusable on the bar itself, not on the slot buttons.
     */
    @Override
    public void dismissDialog(Dialog dialog) {
        dialog.dismiss();
        setSelected(false);
        setFocusable(false);
    }
}
