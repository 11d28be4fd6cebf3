package com.pelvinor.main.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvinor.GCMIntentService;
import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.main.Main;
import com.pelvinor.model.NotificationItem;
import com.pelvinor.utility.MediaUtils;
import com.pelvinor.utility.NotificationDbHelper;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.State;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/** The steps the notification tests share: the app's start, the tab, the rows, other users, GCM. */
final class NotificationSteps {
    static final String ALICE = "alice@example.com", BOB = "bob@example.com", CAROL = "carol@example.com", DAVE = "dave@example.com";

    private NotificationSteps() {
    }

    static String password(String email) {
        return email.replaceAll("@.*", "") + "-pass";
    }

    /** The user signed in on an earlier run; the app then starts as the README says: CyPhySocial, StartingPage, Main. */
    static Main startSignedIn(String email) throws Exception {
        // A new process: GCMIntentService's queued messages start empty too.
        GCMIntentService.messages.clear();
        Host.startServer();
        SocialApi.login(RuntimeEnvironment.getApplication(), email, password(email));
        Main main = Host.startApp();
        Host.idle(2000);
        return main;
    }

    /** A tap on the bottom tab at index; a tab change fetches the notifications (my/notify). */
    static void tapTab(Main main, int index) throws Exception {
        main.getTabWidget().getChildTabViewAt(index).performClick();
        Host.idle(3000);
    }

    /** The user first looks at the Collection tab (which fetches the notifications), then opens the notification tab. */
    static NotificationFA openTabAfterFetch(Main main) throws Exception {
        tapTab(main, 3);
        return openTab(main);
    }

    static NotificationFA openTab(Main main) throws Exception {
        tapTab(main, 1);
        return (NotificationFA) main.getLocalActivityManager().getActivity("noti");
    }

    static int tabIcon(Main main) {
        ImageView icon = (ImageView) main.getTabWidget().getChildTabViewAt(1).findViewById(R.id.tab_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** The count on the launcher icon: the last badge broadcast, or -1 when none was sent. */
    static int badge() {
        int count = -1;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) count = i.getIntExtra("badge_count", -1);
        return count;
    }

    static List<Notification> postedNotifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** What another user does on the server, through its HTTP API: signs in, then posts path with the pairs. */
    static JsonObject as(String email, String path, String... pairs) throws Exception {
        JsonObject session = post("account/logon", "userEmail", email, "userPassword", MediaUtils.stringSha1(password(email)));
        String[] all = new String[pairs.length + 4];
        all[0] = "userId";
        all[1] = session.get("userId").getAsString();
        all[2] = "token";
        all[3] = session.get("token").getAsString();
        System.arraycopy(pairs, 0, all, 4, pairs.length);
        return post(path, all);
    }

    static JsonObject post(String path, String... pairs) throws Exception {
        return JsonParser.parseString(postTo("https://api.global.example/" + path, pairs)).getAsJsonObject();
    }

    static String postTo(String url, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2)
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        }
        return body.toString("UTF-8");
    }

    /**
     * A picture from the screen of senderEmail's device, pushed to the signed-in user the way the
     * app's sendPushNotification posts it to the push host: a type-2 message from that sender.
     */
    static void pushPicture(String senderEmail, String title, String imageUrl) throws Exception {
        String answer = postTo("https://sys.service-global.example/notification", "from", "mobile", "extraUser", Host.startServer().state().users.get(PreferenceUtils.getUserId()).numid,
                "senderid", Host.startServer().userId(senderEmail), "sender_name", "", "title", title, "imageurl", imageUrl,
                "desc", title, "tel", "+85221234567", "relLink", "", "info", "", "loc", "", "shMode", "01", "url", "",
                "shareId", "", "imageId", "", "eventid", "801", "send_type", "6");
        if (!answer.contains("push success")) throw new AssertionError(answer);
    }

    /** The id of the shared photo with this description on the server. */
    static String shareId(String desc) throws Exception {
        State state = Host.startServer().state();
        synchronized (state) {
            for (State.Share s : state.shares.values()) if (s.desc.equals(desc)) return s.id;
        }
        throw new AssertionError("no share " + desc);
    }

    /** A new user signs up on the server (account/register) with the password its name gives. */
    static void register(String email, String name) throws Exception {
        JsonObject answer = post("account/register", "userEmail", email, "userPassword", MediaUtils.stringSha1(password(email)), "username", name);
        if (!answer.get("code").getAsString().equals("0")) throw new AssertionError(answer);
    }

    /** A row stored in the user's table, as ContentActivity stores the sender of a picture dragged from a screen. */
    static void storeSenderEntry(String ownerId, String senderId, String senderName, long secondsAgo) {
        NotificationDbHelper db = new NotificationDbHelper(RuntimeEnvironment.getApplication());
        db.createTable(ownerId);
        NotificationItem item = new NotificationItem("2", senderId, senderName, "");
        item.setTime(System.currentTimeMillis() / 1000 - secondsAgo + "");
        db.insertNotification(item, ownerId);
    }

    /** GCM's part: a message delivered to the app's GCMIntentService as com.google.android.c2dm.intent.RECEIVE. */
    static void deliverGcm(String data) throws Exception {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("data", data);
        final GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
        Host.idleUntil(10000, () -> shadowOf(service).isStoppedBySelf());
        Host.idle(500);
    }

    static String gcmMessage(String msg) {
        JsonObject data = new JsonObject();
        data.addProperty("msg", msg);
        return data.toString();
    }

    /** The signed-in user's stored notification rows (one per sender, as the summary reads them). */
    static List<NotificationItem> stored() {
        NotificationDbHelper db = new NotificationDbHelper(RuntimeEnvironment.getApplication());
        db.createTable(PreferenceUtils.getUserId());
        return db.loadNotifications(PreferenceUtils.getUserId());
    }

    /** The screen the notification tab shows now. */
    static Fragment shown(NotificationFA tab) {
        return tab.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
    }

    /** The list the notification tab shows now: the summary, or a sender's thread. */
    static ListView list(Activity tab) {
        return (ListView) tab.findViewById(R.id.list);
    }

    /** The position of the first summary row of this type whose sender name, content or action parameter holds text. */
    static int row(ListView list, String type, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            NotificationItem item = (NotificationItem) list.getItemAtPosition(i);
            String all = item.getSenderName() + " " + item.getContent() + " " + item.getActionParam();
            if (item.getType().equals(type) && all.contains(text)) return i;
        }
        throw new AssertionError("no row of type " + type + " with " + text);
    }

    /** The text a row shows. */
    static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return texts(row).trim();
    }

    private static String texts(View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** A tap on the row at position. */
    static void tapRow(ListView list, int position) throws Exception {
        list.setSelection(position);
        Host.idle(300);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Host.idle(2000);
    }

    /** The user's finger swipes the row at position leftwards, which shows the row's menu. */
    static void swipe(ListView list, int position) throws Exception {
        list.setSelection(position);
        Host.idle(300);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * list.getWidth() * 0.06f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - list.getWidth() * 0.6f, y, 0));
        Host.idle(300);
    }

    /** A tap on the Delete button of the row whose menu the swipe showed. */
    static void tapDelete(ListView list, int position) throws Exception {
        ViewGroup row = (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        Host.idle(500);
    }

    /**
     * A screenshot with the views' animations at their end (the tab bar slides in): a view drawn
     * outside a real frame keeps its animation at the start, so the start is moved to long ago.
     */
    static void look(Activity activity, String name) throws Exception {
        endAnimations(activity.getWindow().getDecorView());
        Host.screenshot(activity, name);
    }

    private static void endAnimations(View v) {
        if (v.getAnimation() != null) v.getAnimation().setStartTime(Long.MIN_VALUE / 4);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) endAnimations(((ViewGroup) v).getChildAt(i));
    }
}
