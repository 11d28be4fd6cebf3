package com.pelvinor.main.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.base.AppState;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.Main;
import com.pelvinor.utility.DeviceInfo;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.UiHelper;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import stubserver.State;
import stubserver.StubServer;

/** The user's side for the profile tests: the README start, the Me tab, taps, dialogs. */
final class App {
    /** The device: 480 x 854 pixels, the size Host.screenshot draws. */
    static final String SCREEN = "w320dp-h569dp-hdpi";
    static StubServer server;
    final Main main;
    final MeFA me;
    /** The tab activity whose screens top(), view() and tap() use: the Me tab unless onTab() changed it. */
    FragmentActivity at;

    App(Main main, MeFA me) {
        this.main = main;
        this.me = me;
        this.at = me;
    }

    /** Uses the screens of another tab ("rec", "noti", "col", "me") from now on. */
    void onTab(String tabId) throws Exception {
        until(() -> main.getLocalActivityManager().getActivity(tabId) != null);
        at = (FragmentActivity) main.getLocalActivityManager().getActivity(tabId);
    }

    /** A fresh install on a new device, the README start (CyPhySocial -> Main, a device account), then the Me button: the Me tab. */
    static App start() throws Exception {
        server = Host.startServer();
        // each test is another device (the JVM keeps the app's statics and files): its own id, so its own device account
        ReflectionHelpers.setStaticField(DeviceInfo.class, "uuid", UUID.randomUUID());
        AppState.clearAll();
        StoragePaths.useCnServer = false;
        UiHelper.defaultSubtitle = "";
        UiHelper.debugEnabled = false;
        Host.clearAppFiles();
        Main main = Host.startApp();
        App starting = new App(main, null);
        starting.until(() -> PreferenceUtils.getUserId().length() > 0);
        Host.idle(1000);
        main.getLocalActivityManager().getActivity("rec").findViewById(R.id.profile).performClick();
        App app = new App(main, (MeFA) main.getLocalActivityManager().getActivity("me"));
        app.until(() -> app.top() instanceof MyProfileFragment);
        Host.idle(1500);
        return app;
    }

    /** Start, then Settings -> retrieve account -> e-mail -> the mailed code: this device is now that account's. */
    static App startAs(String email) throws Exception {
        App app = start();
        app.tap(R.id.setting);
        app.tap(R.id.retrieve);
        app.button(DialogInterface.BUTTON_POSITIVE);
        app.type(R.id.email, email);
        app.tap(R.id.confirm);
        app.until(() -> app.top() instanceof RetrieveCodeFragment);
        app.type(R.id.code, server.retrieveCode(email));
        app.tap(R.id.confirm);
        app.button(DialogInterface.BUTTON_POSITIVE);
        app.until(() -> app.top() instanceof MyProfileFragment);
        Host.idle(3000);
        return app;
    }

    /** Taps the row of a user list (follow, friend, contacts lists) whose person has this name. */
    void tapRow(int listId, String name) throws Exception {
        ListView list = (ListView) view(listId);
        until(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (name.equals(item.getClass().getMethod("getUsername").invoke(item)) || name.equals(nameOf(item))) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                Host.idle(600);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The row of a user list now on screen whose name view (nameId) shows this name. */
    View row(int listId, int nameId, String name) throws Exception {
        ListView list = (ListView) view(listId);
        until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(nameId);
            if (t != null && name.contentEquals(t.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    /** The names a user list holds. */
    List<String> names(int listId) throws Exception {
        ListView list = (ListView) view(listId);
        until(() -> list.getAdapter() != null);
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            names.add((String) item.getClass().getMethod("getUsername").invoke(item));
        }
        return names;
    }

    /** A contact's name in the address book (ContactsItem), or null for other rows. */
    private static Object nameOf(Object item) {
        try {
            return item.getClass().getMethod("getName").invoke(item);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Waits for the screen on top to be of this kind and shown. */
    <T extends Fragment> T shows(Class<T> screen) throws Exception {
        until(() -> screen.isInstance(top()) && top().getView() != null);
        return screen.cast(top());
    }

    Fragment top() {
        return at.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
    }

    View view(int id) {
        return top().getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps a view of the screen on top, then lets the app run. */
    void tap(int id) throws Exception {
        tap(view(id));
    }

    /** A gesture other than a tap (a long press, a scroll), then lets the app run. */
    void gesture(Runnable gesture) throws Exception {
        gesture.run();
        Host.idle(600);
    }

    void tap(View v) throws Exception {
        v.performClick();
        Host.idle(600);
    }

    /** The BACK key. */
    void back() throws Exception {
        at.onBackPressed();
        Host.idle(600);
    }

    void type(int id, String s) throws Exception {
        ((TextView) view(id)).setText(s);
    }

    void type(Dialog d, int id, String s) {
        ((TextView) d.findViewById(id)).setText(s);
    }

    /** The server's record of a user, by e-mail address or id. */
    static State.User user(String emailOrId) {
        synchronized (server.state()) {
            State.User u = server.state().userByEmail(emailOrId);
            return u != null ? u : server.state().users.get(emailOrId);
        }
    }

    /** The distinct shares shown in a profile grid. */
    static java.util.Set<String> shareIds(ListView grid) {
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (int i = grid.getHeaderViewsCount(); i < grid.getAdapter().getCount(); i++)
            for (Object item : (List<?>) grid.getAdapter().getItem(i)) ids.add(((com.pelvinor.model.ImageItem) item).getShareid());
        return ids;
    }

    /** How many follow this user on the server now. */
    static int followers(String email) {
        String id = user(email).id;
        int n = 0;
        synchronized (server.state()) {
            for (java.util.Set<String> followed : server.state().following.values()) if (followed.contains(id)) n++;
        }
        return n;
    }

    /** Images shown in a profile grid (rows of up to three under the header). */
    static int cells(ListView grid) {
        int n = 0;
        for (int i = grid.getHeaderViewsCount(); i < grid.getAdapter().getCount(); i++) n += ((List<?>) grid.getAdapter().getItem(i)).size();
        return n;
    }

    /** Taps a button of the newest alert dialog. */
    void button(int which) throws Exception {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(which).performClick();
        Host.idle(600);
    }

    String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String string(int id) {
        return me.getString(id);
    }

    /** Runs the app until the condition holds (30 s at most). */
    void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** A screenshot once the images on screen have loaded. */
    void screenshot(String name) throws Exception {
        Host.idle(1500);
        Host.screenshot(main, name);
    }
}
