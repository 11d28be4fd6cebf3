package com.pelvinor.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView that is the whole content of a full-screen dialog (see UiHelper.openInWebDialog).
 * Web links open inside it; other schemes (tel:, mailto:, market: ...) go to the app that handles
 * them. BACK goes back in the page history, and on the first page it asks the callback to close
 * the dialog.
 */
public class InAppWebView extends WebView {

    /**
     * Implemented by the screen that opened the dialog, so it can dismiss it and reset its own
     * state.
     */
    public interface DialogDismisser {
        void dismissDialog(Dialog dialog);
    }

    private DialogDismisser callback;
    private Dialog dialog;

    @SuppressLint("SetJavaScriptEnabled")
    public InAppWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        setWebViewClient(new InAppClient());
        // Focus is needed for the BACK key to reach onKeyDown.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setCallback(DialogDismisser callback) {
        this.callback = callback;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (canGoBack()) {
                goBack();
            } else {
                close();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Without a callback the dialog is dismissed directly.
     */
    private void close() {
        if (dialog == null) {
            return;
        }
        if (callback != null) {
            callback.dismissDialog(dialog);
        } else {
            dialog.dismiss();
        }
    }

    private class InAppClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String lower = url.toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                return false;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (!(getContext() instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                getContext().startActivity(intent);
            } catch (Exception e) {
                // No app handles this scheme; the page stays as it is.
            }
            return true;
        }
    }
}
