/*
 * Runs the app's server jobs against a local stub server: the notification list and its paging,
 * tapped messages, user joins and logins with their guest fallback, device tokens and push
 * handling. setUp starts a fresh stub for each test, points the shared base URL at it and sets the
 * device id the requests carry. tearDown stops the stub and puts the base URL back. Server work is
 * asynchronous, so tests wait on a condition through TestSupport.waitFor instead of asserting at
 * once.
 */
package com.syrorex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.syrorex.network.SwingCommonClient;
import com.syrorex.stub.BuilderServer;
import com.syrorex.webapp.activity.LoginActivity;
import com.syrorex.webapp.activity.NotificationList;
import com.syrorex.webapp.activity.Settings2;
import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.adapter.NotificationAdapter;
import com.syrorex.webapp.datamember.DataMembers_Page_Menu;
import com.syrorex.webapp.model.UserInfoModel;
import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Captured when the class loads, before any setUp rewrites the static, so tearDown can restore
     * the original address.
     */
    public static final String GIVEN_SERVER = SwingVariable.SERVER_BASE_URL;

    public BuilderServer server;
    public Application app = RuntimeEnvironment.getApplication();
    public SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        server = new BuilderServer();
        SwingVariable.SERVER_BASE_URL = server.baseUrl();
        // what MyApplication reads from Settings.Secure.ANDROID_ID on a device
        SwingVariable.ANDROID_ID = "device-1";
    }

    @After
    public void tearDown() {
        server.stop();
        SwingVariable.SERVER_BASE_URL = GIVEN_SERVER;
    }

    public static NotificationList notificationList() throws Exception {
        NotificationList list = Robolectric.buildActivity(NotificationList.class).setup().get();
        // Loading is asynchronous. The list has settled once rows have arrived or the empty view
        // is showing, and either outcome ends the wait.
        TestSupport.waitFor(() -> list.Arraydatalist.size() > 0 || list.listEmptyViewGroup.getVisibility() == View.VISIBLE);
        return list;
    }

    @Test
    public void theNotificationListShowsPageOneThenPageTwoAtItsEnd() throws Exception {
        NotificationList list = notificationList();
        // Page one holds ten messages. isFinishedLoad is still false, so a further page can be
        // asked for.
        assertEquals(10, list.Arraydatalist.size());
        DataMembers_Page_Menu first = (DataMembers_Page_Menu) list.Arraydatalist.get(0);
        assertEquals("Notice 1", first.postTitle);
        assertEquals("https://app.sample-site.example/notice/1", first.posturl);
        assertFalse(list.isFinishedLoad);
        // a recycled row: the buttons hidden for a message without a link show again for one with a link
        NotificationAdapter adapter = (NotificationAdapter) list.recyclerView.getAdapter();
        NotificationAdapter.Vholder row = (NotificationAdapter.Vholder) TestSupport.row(list.recyclerView, 0);
        first.posturl = null;
        // A null link hides the "See more" button for that row.
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.GONE, row.SeeMore_Button.getVisibility());
        // Rebinding the same holder to a message with a link must show both buttons again, or a
        // recycled row would keep them hidden.
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.SeeMore_Button.getVisibility());
        assertEquals(View.VISIBLE, row.Share_Notification_Button.getVisibility());

        list.recyclerView.scrollToPosition(9);
        // Laying out the last row reaches the end of the list, which asks for page two and sets
        // mCount to 2.
        TestSupport.row(list.recyclerView, 9);
        // more scroll events while page two is on its way ask for no further page
        ReflectionHelpers.callInstanceMethod(list.recyclerView, "dispatchOnScrolled", ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 1));
        assertEquals(2, list.mCount);
        // Page two adds two rows, for 12 in all. mCount stays 2, and isFinishedLoad turns true, so
        // no third page is asked for.
        TestSupport.waitFor(() -> list.Arraydatalist.size() == 12);
        assertEquals(2, list.mCount);
        assertTrue(list.isFinishedLoad);
        assertEquals(View.GONE, list.listEmptyViewGroup.getVisibility());
    }

    @Test
    public void aPageThatFailsIsAskedForAgainAndAnEmptyListShowsTheEmptyView() throws Exception {
        NotificationList list = notificationList();
        // With the stub stopped, the request for page two fails.
        server.stop();
        list.recyclerView.scrollToPosition(9);
        TestSupport.row(list.recyclerView, 9);
        assertEquals(2, list.mCount);
        // On failure the page counter drops back to 1 and loading ends, so the next scroll to the
        // end asks for page two again.
        TestSupport.waitFor(() -> list.mCount == 1 && !list.isLoading);

        // A new list with the server still stopped gets no rows and shows the empty view.
        assertEquals(View.VISIBLE, notificationList().listEmptyViewGroup.getVisibility());
    }

    @Test
    public void aUserWithNoMessagesSeesTheEmptyView() throws Exception {
        UserInfoModel user = new UserInfoModel();
        user.setUserDbId("999");
        // The list asks for the messages of the user held in the singleton. The stub returns none
        // for this id, so the empty view shows and the list hides.
        SwingSingleton.getInstance().setUserInfoModel(user);
        NotificationList list = notificationList();
        assertEquals(View.VISIBLE, list.listEmptyViewGroup.getVisibility());
        assertEquals(View.GONE, list.recyclerView.getVisibility());
    }

    @Test
    public void aTappedMessageLoadsItsLinkAndIsLoggedRead() throws Exception {
        // A web screen has to exist for a tapped link to load into.
        WebActivity web = WebScreenTest.webActivity(null);
        NotificationList list = notificationList();
        // a message whose link is empty loads nothing and the list stays
        DataMembers_Page_Menu first = (DataMembers_Page_Menu) list.Arraydatalist.get(0);
        String link = first.posturl;
        // An empty link counts as no link: the tap loads nothing and the list stays open.
        first.posturl = "";
        ((NotificationAdapter.Vholder) TestSupport.row(list.recyclerView, 0)).holderlayout.performClick();
        assertFalse(list.isFinishing());
        first.posturl = link;
        ((NotificationAdapter.Vholder) TestSupport.row(list.recyclerView, 0)).holderlayout.performClick();
        // The load is posted to the main looper, so it has to drain before the web view shows the
        // URL.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app.sample-site.example/notice/1", shadowOf(web.getMainWebView()).getLastLoadedUrl());
        assertTrue(list.isFinishing());
        // Marking the message read on the server happens asynchronously after the tap.
        TestSupport.waitFor(() -> server.message("101").has("readDatetime"));

        DataMembers_Page_Menu again = (DataMembers_Page_Menu) notificationList().Arraydatalist.get(0);
        // A newly opened list shows the same read time the server stored. The cast makes
        // assertEquals compare two long values.
        assertEquals(server.message("101").getLong("readDatetime"), (long) again.readDatetime);
    }

    @Test
    public void usersJoinAndLogInOrFallBackToGuest() throws Exception {
        SwingCommonClient.makeUserToLogin(app, "alice", "Alice", true);
        // The fresh stub gives the first joined user database id "1", which is saved in
        // preferences and in the singleton.
        TestSupport.waitFor(() -> "1".equals(prefs.getString("user_db_id", null)));
        assertEquals("alice", prefs.getString("user_id", null));
        assertEquals("1", SwingSingleton.getInstance().getUserInfoModel().getUserDbId());

        // joining again finds the user and logs in
        SwingCommonClient.makeUserToLoginWithGroup(app, "bob", "Bob", "staff", true);
        TestSupport.waitFor(() -> "bob".equals(prefs.getString("user_id", null)));
        assertEquals("2", prefs.getString("user_db_id", null));

        // Logging in with a group that does not match the one bob joined with fails. The app falls
        // back to GUEST and removes the stored database id.
        SwingCommonClient.loginToUserWithGroup(app, "bob", "@wd", "other", SwingVariable.APP_ID, true);
        TestSupport.waitFor(() -> "GUEST".equals(prefs.getString("user_id", null)));
        assertEquals("GUEST", SwingSingleton.getInstance().getUserInfoModel().getUserId());
        assertNull(prefs.getString("user_db_id", null));

        SwingCommonClient.loginToUser(app, "alice", "@wd", SwingVariable.APP_ID, true);
        TestSupport.waitFor(() -> "alice".equals(prefs.getString("user_id", null)));
        SwingCommonClient.loginToUser(app, "alice", "wrong", SwingVariable.APP_ID, true);
        // A wrong password also falls back to GUEST, replacing the alice just stored.
        TestSupport.waitFor(() -> "GUEST".equals(prefs.getString("user_id", null)));
    }

    @Test
    public void anAnswerThatIsNotJsonLeavesTheStoredUser() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the base URL.
        HttpServer garbled = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger answered = new AtomicInteger();
        garbled.createContext("/", exchange -> {
            byte[] body = "not json".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            answered.incrementAndGet();
        });
        garbled.start();
        SwingVariable.SERVER_BASE_URL = "http://127.0.0.1:" + garbled.getAddress().getPort() + "/";
        // commit() writes the preference synchronously, so "dave" is stored before any request
        // starts.
        prefs.edit().putString("user_id", "dave").commit();
        SwingCommonClient.makeUserToLogin(app, "alice", "Alice", true);
        SwingCommonClient.makeUserToLoginWithGroup(app, "bob", "Bob", "staff", true);
        SwingCommonClient.loginToUser(app, "alice", "@wd", SwingVariable.APP_ID, true);
        SwingCommonClient.loginToUserWithGroup(app, "bob", "@wd", "staff", SwingVariable.APP_ID, true);
        // Waits until all four requests have been answered.
        TestSupport.waitFor(() -> answered.get() == 4);
        // The handlers may post their result handling to the main looper, so it is drained
        // repeatedly for about half a second before the stored user is checked.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        garbled.stop(0);
        assertEquals("dave", prefs.getString("user_id", null));
    }

    @Test
    public void theLoginScreenFromSettingsLogsIn() throws Exception {
        HashMap<String, String> carol = new HashMap<String, String>();
        carol.put("user_string_id", "carol");
        carol.put("user_name", "Carol");
        carol.put("password", "secret");
        // Registers carol on the stub before the screen is used, so the login can succeed. As the
        // first user on this fresh stub she gets database id "1".
        server.join(carol);

        Settings2 settings = Robolectric.buildActivity(Settings2.class).setup().get();
        settings.findViewById(R.id.settings_login_button).performClick();
        // Picks up the LoginActivity that the settings button opened.
        LoginActivity login = StartApp.follow(settings, LoginActivity.class);
        login.userIdEdit.setText("carol");
        login.passwordEdit.setText("secret");
        login.findViewById(R.id.login_button).performClick();
        TestSupport.waitFor(() -> "carol".equals(prefs.getString("user_id", null)));
        assertEquals("1", prefs.getString("user_db_id", null));
    }

    @Test
    public void theDeviceTokenReachesTheServer() throws Exception {
        SwingCommonClient.updateDeviceTokenOperation("token-1", app);
        // The stub records tokens under the device id set in setUp.
        TestSupport.waitFor(() -> "token-1".equals(server.deviceKeys.get("device-1")));
    }

    @Test
    public void aPushOpensItsLinkOrShowsItsMessage() {
        WebActivity web = WebScreenTest.webActivity(null);
        HashMap<String, String> push = new HashMap<String, String>();
        push.put("title", "Sale");
        push.put("body", "Today only");
        // A push with only a title and body returns true and shows both in a dialog.
        assertTrue(SwingCommonClient.runPushNotification(push, web));
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(SettingsTest.findText(dialog, "Sale") != null && SettingsTest.findText(dialog, "Today only") != null);

        push.put("linkUrl", "https://app.sample-site.example/sale");
        // Once the push has a linkUrl, it returns false and the link loads in the main web view
        // instead.
        assertFalse(SwingCommonClient.runPushNotification(push, web));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app.sample-site.example/sale", shadowOf(web.getMainWebView()).getLastLoadedUrl());
    }
}
