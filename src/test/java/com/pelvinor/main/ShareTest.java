package com.pelvinor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.main.collection.CollectionFA;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.State;

/**
 * Sharing after an upload (Upload's share buttons) and from photo details (Share): other apps
 * through ACTION_SEND, WeChat through its SDK (not installed here), Facebook through FacebookShare.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    /** The host's part: apps on the device that take an image by ACTION_SEND. */
    @Before
    public void installApps() {
        install("com.example.mail", "com.example.mail.ComposeMailActivity");
        install("com.whatsapp", "com.whatsapp.ContactPicker");
        install("com.example.notes", "com.example.notes.NewNote");
    }

    private static void install(String pkg, String cls) {
        ComponentName c = new ComponentName(pkg, cls);
        IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
        try {
            f.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
    }

    /** A collected photo's Upload screen with a comment typed in. */
    private static Upload uploadScreen(ShadowActivity.IntentForResult[] started) throws Exception {
        Main main = CollectedPhotos.startApp();
        CollectionFA col = CollectedPhotos.openPhoto(main);
        started[0] = CollectedPhotos.tapUpload(col);
        Upload upload = CollectedPhotos.follow(started[0].intent);
        ((EditText) upload.findViewById(R.id.comment_upload)).setText("Look!");
        return upload;
    }

    /** The app in the chooser's first place (the intent it sends there). */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** E-mail: uploads, then the mail app gets the image, the comment and the link to the share. */
    @Test
    public void emailAfterUploadCarriesShareLink() throws Exception {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        Upload upload = uploadScreen(started);
        upload.findViewById(R.id.email).performClick();
        Intent mail = chosen(Host.waitForStartedActivity(10000));

        State.Share share = CollectedPhotos.shareOf(PreferenceUtils.getUserId(), started[0].intent.getStringExtra("id"));
        String link = SocialApi.shareUrl + "?imgID=" + share.imageId + "&shareID=" + share.id;
        assertEquals("com.example.mail", mail.getPackage());
        Spanned text = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertTrue(text.toString().startsWith("Look!"));
        assertEquals(link, text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
        assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
        try (InputStream page = new URL(link).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains(share.desc));
        }
    }

    /** WhatsApp gets the image in the chooser; "other" offers the apps left (not mail, not WhatsApp). */
    @Test
    public void whatsAppAndOtherAppsGetTheImage() throws Exception {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        Upload upload = uploadScreen(started);
        upload.findViewById(R.id.whatsapp).performClick();
        Intent whatsapp = chosen(Host.waitForStartedActivity(10000));
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertTrue(new File(((Uri) whatsapp.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());

        upload = CollectedPhotos.follow(started[0].intent);
        upload.findViewById(R.id.other).performClick();
        Intent chooser = Host.waitForStartedActivity(10000);
        assertEquals("com.example.notes", chosen(chooser).getPackage());
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    /** WeChat: uploads, then the WeChat SDK's request; WeChat is not installed here, so nothing opens. */
    @Test
    public void weChatStopsAtTheSdk() throws Exception {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        Upload upload = uploadScreen(started);
        upload.findViewById(R.id.wechat).performClick();
        Host.idleUntil(10000, upload::isFinishing);
        Host.idle(1000);

        assertEquals("Uploaded.", ShadowToast.getTextOfLatestToast());
        assertNotNull(CollectedPhotos.shareOf(PreferenceUtils.getUserId(), started[0].intent.getStringExtra("id")));
        assertNull(Host.waitForStartedActivity(500));
    }

    /**
     * Facebook: uploads, then FacebookShare with the share link and the comment. The SDK opens a
     * session for it, which starts Facebook's LoginActivity; past that it needs Facebook's servers,
     * so Post stays disabled here.
     */
    @Test
    public void facebookStopsAtFacebookLogin() throws Exception {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        Upload upload = uploadScreen(started);
        upload.findViewById(R.id.fb).performClick();
        Intent intent = Host.waitForStartedActivity(10000);
        assertEquals(FacebookShare.class.getName(), intent.getComponent().getClassName());
        State.Share share = CollectedPhotos.shareOf(PreferenceUtils.getUserId(), started[0].intent.getStringExtra("id"));
        assertEquals(SocialApi.shareUrl + "?imgID=" + share.imageId + "&shareID=" + share.id, intent.getStringExtra("link"));

        FacebookShare facebook = Robolectric.buildActivity(FacebookShare.class, intent).setup().get();
        Host.screenshot(facebook, "share-2-facebook");
        assertEquals("Look!", ((TextView) facebook.findViewById(R.id.comments)).getText().toString());
        ShadowActivity.IntentForResult login = CollectedPhotos.nextForResult(facebook);
        assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());
        assertEquals(SessionState.OPENING, Session.getActiveSession().getState());
        assertFalse(facebook.findViewById(R.id.postPhotoButton).isEnabled());
    }

    /** Share from photo details: the Share screen with the cached photo; e-mail carries the link to that share. */
    @Test
    public void shareFromPhotoDetails() throws Exception {
        Main main = CollectedPhotos.startApp();
        CollectedPhotos.logIn("alice@example.com", "alice-pass");
        Intent intent = CollectedPhotos.tapShareInDetails(main, "Shared from the harbour screen");
        Share shareScreen = Robolectric.buildActivity(Share.class, intent).setup().get();
        Host.screenshot(shareScreen, "share-3-details");

        shareScreen.findViewById(R.id.email).performClick();
        Intent mail = chosen(Host.waitForStartedActivity(5000));
        Spanned text = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertEquals(SocialApi.shareUrl + "?imgID=" + intent.getStringExtra("imageid") + "&shareID=" + intent.getStringExtra("shareid"),
                text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
        assertEquals("Harbour Lights > Shared from the harbour screen", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
