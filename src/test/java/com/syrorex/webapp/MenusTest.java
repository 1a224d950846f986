/*
 * Robolectric tests for the web screen's menus. They cover adding, opening and deleting bookmarks,
 * the app menu built from the init data, the settings entry, and the optional bottom toolbar that
 * slides away while the page scrolls down. Each test reaches the web screen through the start flow
 * so that the menu and toolbar data are loaded. It then clicks menu items and list rows and checks
 * which URL the web view loaded last.
 */
package com.syrorex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.syrorex.webapp.activity.Bookmarks;
import com.syrorex.webapp.activity.Settings2;
import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.adapter.AppMenuAdapter;
import com.syrorex.webapp.adapter.BookmarkAdapter;
import com.syrorex.webapp.datamember.MenuLinkData;
import com.syrorex.webapp.system.resource.SwingVariable;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    /**
     * IS_HIDE_TOOLBAR is static and one test clears it, so it is set back after every test to keep
     * the other tests independent of order.
     */
    @After
    public void restore() {
        SwingVariable.IS_HIDE_TOOLBAR = true;
    }

    /** The web screen as the start opens it, with the init data Splash loads. */
    public static WebActivity started() {
        StartTest.launch(null);
        return WebScreenTest.webActivity(null);
    }

    @Test
    public void aBookmarkIsAddedListedLoadedAndDeleted() throws Exception {
        WebActivity web = started();
        // Loading a page first gives the bookmark its URL and the web view's title.
        web.HandleIntent("https://app.sample-site.example/news");
        String title = web.getMainWebView().getTitle();
        shadowOf(web).clickMenuItem(R.id.action_add_bookmark);

        Bookmarks bookmarks = Robolectric.buildActivity(Bookmarks.class).setup().get();
        // The list fills after setup, so the test waits for its single row.
        TestSupport.waitFor(() -> bookmarks.Arraydatalist.size() == 1);
        BookmarkAdapter.Vholder bookmark = (BookmarkAdapter.Vholder) TestSupport.row(bookmarks.bookMarkListView, 0);
        assertEquals(title, bookmark.bookmark_title.getText().toString());
        assertEquals("https://app.sample-site.example/news", bookmark.bookmark_link.getText().toString());

        // a real long press only asks to delete
        long down = SystemClock.uptimeMillis();
        bookmark.bookmark_title.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Idling a full second with the finger still down passes the long-press timeout before the
        // finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        bookmark.bookmark_title.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The long press must not also count as a click: the screen stays open and the delete
        // dialog is showing.
        assertFalse(bookmarks.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Loading another page first makes sure the URL checked next comes from the bookmark
        // click.
        web.HandleIntent("https://app.sample-site.example/");
        bookmark.bookmark_title.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app.sample-site.example/news", shadowOf(web.getMainWebView()).getLastLoadedUrl());
        // Opening a bookmark loads it in the web screen and closes the list.
        assertTrue(bookmarks.isFinishing());

        bookmark.deleteImage.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Bookmarks are kept as parallel JSON arrays in shared preferences, so deleting the only
        // one leaves both links and webhost empty.
        assertEquals("[]", bookmarks.getSharedPreferences("PREFERENCES_NAME", 0).getString("links", null));
        assertEquals("[]", bookmarks.getSharedPreferences("PREFERENCES_NAME", 0).getString("webhost", null));

        // the later of two bookmarks with the same title and host goes with its own title and host
        bookmarks.getSharedPreferences("PREFERENCES_NAME", 0).edit()
                .putString("links", "[\"https://a.example/1\",\"https://b.example/2\",\"https://a.example/3\"]")
                .putString("title", "[\"Home\",\"News\",\"Home\"]")
                .putString("webhost", "[\"a.example\",\"b.example\",\"a.example\"]").commit();
        // Deleting Home with a.example/3 removes the third entry from all three arrays, not the
        // first matching title, which leaves titles Home, News and hosts a.example, b.example.
        Robolectric.buildActivity(Bookmarks.class).setup().get().deleteBookmark("Home", "https://a.example/3", "a.example");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[\"Home\",\"News\"]", bookmarks.getSharedPreferences("PREFERENCES_NAME", 0).getString("title", null));
        assertEquals("[\"a.example\",\"b.example\"]", bookmarks.getSharedPreferences("PREFERENCES_NAME", 0).getString("webhost", null));
    }

    @Test
    public void theAppMenuShowsTheTreeAndALinkRowLoadsItsPage() {
        WebActivity web = started();
        // The menu list starts hidden, and the toolbar item shows it.
        assertEquals(View.GONE, web.appMenuView.getVisibility());
        shadowOf(web).clickMenuItem(R.id.action_app_menu);
        assertEquals(View.VISIBLE, web.appMenuView.getVisibility());
        // The init data gives four rows: row 1 is a title row of type 0, and row 2 a link row of
        // type 1.
        assertEquals(4, web.appMenuAdapter.getItemCount());
        assertEquals(0, web.appMenuAdapter.getItemViewType(1));
        assertEquals(1, web.appMenuAdapter.getItemViewType(2));

        web.HandleIntent("https://app.sample-site.example/start");
        TestSupport.row(web.appMenuView, 1).itemView.performClick();
        assertEquals("https://app.sample-site.example/start", shadowOf(web.getMainWebView()).getLastLoadedUrl());
        ((AppMenuAdapter.ItemViewHolder) TestSupport.row(web.appMenuView, 2)).itemlayout.performClick();
        // A link row's own layout takes the click and loads that row's page.
        assertEquals("https://app.sample-site.example/company", shadowOf(web.getMainWebView()).getLastLoadedUrl());

        // recycled rows: a row with an icon shows it, though the holder's last row had none
        for (int position : new int[]{1, 2}) {
            // Each row gets an icon URI from a bundled drawable, then the same holder is bound
            // again, as a recycled row would be.
            RecyclerView.ViewHolder row = TestSupport.row(web.appMenuView, position);
            ((MenuLinkData) web.appMenuAdapter.dataMembers.get(position)).setImgurl("android.resource://com.syrorex.webapp/" + R.drawable.image_placeholder);
            web.appMenuAdapter.onBindViewHolder(row, position);
            View icon = position == 1 ? ((AppMenuAdapter.TitleViewHolder) row).menuIcon : ((AppMenuAdapter.ItemViewHolder) row).image;
            assertEquals(View.VISIBLE, icon.getVisibility());
        }

        // The settings item opens Settings2.
        shadowOf(web).clickMenuItem(R.id.action_settings);
        assertEquals(Settings2.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBottomToolbarLoadsItsLinksAndHidesWhileScrollingDown() {
        // With the static flag at its default, the bottom toolbar stays hidden.
        assertEquals(View.GONE, started().bottomNavigationView.getVisibility());

        SwingVariable.IS_HIDE_TOOLBAR = false;
        WebActivity web = started();
        assertEquals(View.VISIBLE, web.bottomNavigationView.getVisibility());
        RecyclerView buttons = web.findViewById(R.id.bottom_toolbar_recyclerview);
        // Row 1 of the toolbar loads its link in the web view.
        TestSupport.row(buttons, 1).itemView.performClick();
        assertEquals("https://app.sample-site.example/notice", shadowOf(web.getMainWebView()).getLastLoadedUrl());

        // Scrolling down slides the bar down by its full height; the one-second idle lets the
        // animation finish.
        web.getMainWebView().scrollTo(0, 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(web.bottomNavigationView.getHeight() > 0);
        assertEquals(web.bottomNavigationView.getHeight(), web.bottomNavigationView.getTranslationY(), 0.5f);
        // Scrolling back up returns the bar to no translation.
        web.getMainWebView().scrollTo(0, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, web.bottomNavigationView.getTranslationY(), 0.5f);
    }
}
