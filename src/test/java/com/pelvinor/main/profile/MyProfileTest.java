/*
 * Covers the signed-in user's own profile screen and its edit mode. Each test drives taps, dialogs
 * and typing through App, then checks both the screen and the stub server's stored user or shares.
 * App.start() begins without a seeded sign-in and is met by the name dialog. startAs signs in as a
 * seeded user, whose counts the header test relies on. For the avatar, the pick and crop results
 * are fed back by hand through Robolectric's ShadowActivity.
 */
package com.pelvinor.main.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.main.PhotoFragment;
import com.pelvinor.utility.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.State;

/** My profile (header, counts, interests, images), the one-time name, editing, the avatar, deleting an image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = App.SCREEN)
public class MyProfileTest {

    @Test
    public void showsMyHeaderCountsInterestsAndImages() throws Exception {
        App app = App.startAs("alice@example.com");
        app.screenshot("profile-me-alice");

        assertEquals("Alice", app.text(R.id.name_me));
        assertEquals("CyPhy ID: " + App.user("alice@example.com").numid, app.text(R.id.numid));
        // The four counts are uploads, followers, following and friends, joined with spaces so
        // that a single assert covers them all.
        assertEquals("3 3 1 1", app.text(R.id.num_uploaded) + " " + app.text(R.id.num_followers) + " "
                + app.text(R.id.num_following) + " " + app.text(R.id.num_friend));
        LinearLayout interests = (LinearLayout) app.view(R.id.interest_box);
        int shown = 0;
        // Only visible children are counted, so any hidden slots in the box do not affect the
        // expected total of 2 interests.
        for (int i = 0; i < interests.getChildCount(); i++) if (interests.getChildAt(i).getVisibility() == View.VISIBLE) shown++;
        assertEquals(2, shown);
        // The image grid must hold as many cells as the upload count shows.
        assertEquals(3, App.cells((ListView) app.view(R.id.grid_me)));
    }

    @Test
    public void aGeneratedNameCanBeReplaced() throws Exception {
        App app = App.start();
        app.screenshot("profile-me-name-dialog");
        // The name dialog uses the same text-field and OK-button ids as the friend-request dialog.
        app.type(app.dialog(), R.id.msg_fd_request, "Quentin");
        app.tap(app.dialog().findViewById(R.id.ok_fd_request));
        app.until(() -> app.string(R.string.saved_profile).equals(app.toast()));

        assertEquals("Quentin", app.text(R.id.name_me));
        // The new name must reach the server's record as well as the header.
        assertEquals("Quentin", App.user(PreferenceUtils.getUserId()).username);
    }

    @Test
    public void theNameDialogIsOfferedOnlyOnce() throws Exception {
        App app = App.start();
        app.tap(app.dialog().findViewById(R.id.cancel_fd_request));
        // Clearing Robolectric's dialog record means any dialog found later was shown after the
        // cancel.
        ShadowDialog.reset();

        app.tap(R.id.setting);
        app.tap(R.id.back);
        app.until(() -> app.top() instanceof MyProfileFragment);
        // The 3-second idle gives any delayed dialog time to appear before asserting that none
        // did.
        Host.idle(3000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void savesEditedFields() throws Exception {
        App app = App.startAs("bob@example.com");
        app.tap(R.id.edit);
        app.type(R.id.url, "www.app.example/bob");
        app.type(R.id.organization, "Harbour Lab");
        app.tap(R.id.confirm);
        app.until(() -> app.string(R.string.saved_profile).equals(app.toast()));
        app.screenshot("profile-me-saved");

        assertEquals("www.app.example/bob", App.user("bob@example.com").website);
        assertEquals("Harbour Lab", App.user("bob@example.com").organization);
        assertEquals(View.VISIBLE, app.view(R.id.setting).getVisibility());
    }

    @Test
    public void showsWhyAnEditIsRefused() throws Exception {
        App app = App.startAs("dave@example.com");
        app.tap(R.id.edit);
        app.type(R.id.name_me, "D");
        app.tap(R.id.confirm);
        // A one-letter name is refused without waiting, so the toast is checked at once.
        assertEquals(app.string(R.string.invalid_username), app.toast());

        app.type(R.id.name_me, "Alice");
        app.tap(R.id.confirm);
        // A name already taken is refused only after the server answers, hence the wait.
        app.until(() -> app.string(R.string.userExisting).equals(app.toast()));

        // With a valid name restored, the bad email is now the refused field. After all three
        // refusals, the stored name and contact email are unchanged.
        app.type(R.id.name_me, "Dave");
        app.type(R.id.sms, "dave-at-example");
        app.tap(R.id.confirm);
        app.until(() -> app.string(R.string.invalid_email).equals(app.toast()));
        assertEquals("Dave", App.user("dave@example.com").username);
        assertEquals("dave@example.com", App.user("dave@example.com").contactEmail);
    }

    @Test
    public void aNewAvatarIsPickedCroppedAndUploaded() throws Exception {
        App app = App.startAs("carol@example.com");
        String before = App.user("carol@example.com").avatarId;
        ResolveInfo cropper = new ResolveInfo();
        cropper.activityInfo = new ActivityInfo();
        cropper.activityInfo.packageName = "com.example.gallery";
        cropper.activityInfo.name = "com.example.gallery.Crop";
        // Registers an activity for the crop action, so the app can find a cropper to start after
        // the pick.
        shadowOf(app.me.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP").setType("image/*"), cropper);

        app.tap(R.id.edit);
        app.tap(R.id.head_me);
        // Item 1 of the avatar dialog leads to a content pick. The started intent is a chooser
        // whose wrapped EXTRA_INTENT has the action ACTION_GET_CONTENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(app.me).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "portrait.jpg");
        photo.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserting into the media store yields a content Uri, which is handed back as the picked
        // image.
        Uri picked = app.me.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        shadowOf(app.me).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(app.me).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.rgb(40, 120, 200));
        // The crop result is returned as a 300×300 bitmap under the data extra.
        shadowOf(app.me).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        app.tap(R.id.confirm);
        // The upload shows up as a changed avatar id on the server, followed by the saved toast.
        app.until(() -> !before.equals(App.user("carol@example.com").avatarId));
        app.until(() -> app.string(R.string.saved_profile).equals(app.toast()));
        app.screenshot("profile-me-avatar");
    }

    @Test
    public void tappingMyAvatarShowsItLarge() throws Exception {
        App app = App.startAs("alice@example.com");
        // Outside edit mode, tapping the avatar pushes PhotoFragment instead of opening the source
        // dialog.
        app.tap(R.id.head_me);
        assertTrue(app.top() instanceof PhotoFragment);
        app.screenshot("profile-me-photo");
    }

    @Test
    public void aLongPressDeletesOneOfMyImages() throws Exception {
        App app = App.startAs("bob@example.com");
        ListView grid = (ListView) app.view(R.id.grid_me);
        int before = App.cells(grid);
        // Index getHeaderViewsCount() is the first data row. getView with no convertView builds
        // that row from the adapter, and its image cell is long-pressed.
        View firstRow = grid.getAdapter().getView(grid.getHeaderViewsCount(), null, grid);
        app.gesture(() -> firstRow.findViewById(R.id.image_cell).performLongClick());
        app.button(DialogInterface.BUTTON_POSITIVE);
        app.until(() -> app.string(R.string.deleted).equals(app.toast()));

        assertEquals(before - 1, App.cells(grid));
        int left = 0;
        // Shares are counted while holding the server state's lock. Bob must have one fewer left,
        // matching the grid.
        synchronized (App.server.state()) {
            for (State.Share s : App.server.state().shares.values()) if (s.userId.equals(App.user("bob@example.com").id)) left++;
        }
        assertEquals(before - 1, left);
    }
}
