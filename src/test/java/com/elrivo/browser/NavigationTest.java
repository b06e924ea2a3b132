/*
 * Checks how the screens react to a TV remote and to the window. It covers D-pad focus among the
 * search box, suggestion list, search button and page, and the list's top margin as the soft
 * keyboard opens and closes. It also covers runtime permission requests with their callback, and
 * the Tv layouts' scaling of child sizes by screen width. startWithSuggestions puts a filled list
 * on screen, and key, logs and lastDrawn are the probes the tests read.
 */
package com.elrivo.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivo.browser.adapter.SearchTipAdapter;
import com.elrivo.browser.manager.SearchHistoryManager;
import com.elrivo.browser.view.TvFrameLayout;
import com.elrivo.browser.view.TvLinearLayout;
import com.elrivo.browser.view.TvRelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * A 1920 by 1080 dp screen for every test here, unless a test changes the qualifiers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp")
public class NavigationTest {
    /**
     * The tests pick entries by index, so the order matters.
     */
    private static final String[] PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.INTERNET",
            "android.permission.REQUEST_INSTALL_PACKAGES"};

    private MainActivity startWithSuggestions() {
        // Both entries contain "example", so the query typed below lists both; the one added last
        // is shown first.
        SearchHistoryManager.getInstance().addHistory("", "https://example.org/b");
        SearchHistoryManager.getInstance().addHistory("", "https://example.com/a");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etInput)).setText("example");
        // Runs whatever the text change posted to the main looper, so the list is filled when the
        // activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void key(View view, int code) {
        // Only the down event is sent; the idle lets focus changes posted in response settle.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts exact matches only, so a test can check that a message was logged once and not
     * repeated.
     */
    private int logs(String tag, String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) count++;
        }
        return count;
    }

    /**
     * Gives each child a background that records the child when drawn, then draws the whole list.
     * Since children draw in order, the one recorded last is the one drawn on top. The children's
     * own backgrounds are replaced.
     */
    private static View lastDrawn(ViewGroup list) {
        final View[] last = new View[1];
        for (int i = 0; i < list.getChildCount(); i++) {
            final View item = list.getChildAt(i);
            item.setBackground(new ColorDrawable() {
                @Override
                public void draw(Canvas canvas) {
                    last[0] = item;
                }
            });
        }
        list.draw(new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)));
        return last[0];
    }

    @Test
    public void dpadMovesBetweenTheBoxTheListTheButtonAndThePage() {
        MainActivity activity = startWithSuggestions();
        EditText box = activity.findViewById(R.id.etInput);
        RecyclerView list = activity.findViewById(R.id.lvList);
        key(box, KeyEvent.KEYCODE_DPAD_DOWN);
        // Down from the box focuses the first suggestion, and that item must be drawn after its
        // neighbours.
        assertEquals(0, list.getChildAdapterPosition(list.getFocusedChild()));
        assertEquals(list.getFocusedChild(), lastDrawn(list));
        key(list, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, list.getChildAdapterPosition(list.getFocusedChild()));
        // From the second item, one up returns to the first and the next up leaves the list for
        // the box.
        key(list, KeyEvent.KEYCODE_DPAD_UP);
        key(list, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(box.isFocused());
        // With the box empty the list is hidden, so down skips it and reaches the search button.
        box.setText("");
        key(box, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(activity.findViewById(R.id.btnSearch).isFocused());

        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        // Robolectric's WebView takes no focus: the key is seen to be consumed on its way there.
        assertTrue(web.findViewById(R.id.ivMainPage).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        RecyclerView webList = web.findViewById(R.id.lvList);
        ((SearchTipAdapter) webList.getAdapter()).setItems(SearchHistoryManager.getInstance().getSearchHistory());
        webList.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        key(web.findViewById(R.id.ivSearch), KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, webList.getChildAdapterPosition(webList.getFocusedChild()));
    }

    @Test
    public void suggestionListFollowsTheKeyboard() {
        MainActivity activity = startWithSuggestions();
        View list = activity.findViewById(R.id.lvList);
        // 418 is the list's margin with no keyboard; with the content cut to half height it moves
        // up to 200.
        assertEquals(418, ((RelativeLayout.LayoutParams) list.getLayoutParams()).topMargin);
        // Shown twice on purpose: the margin moves once and the show is logged once, not once per
        // call.
        TestSupport.keyboard(activity, true);
        TestSupport.keyboard(activity, true);
        assertEquals(200, ((RelativeLayout.LayoutParams) list.getLayoutParams()).topMargin);
        assertEquals(1, logs("test_keyboard", "keyboard  keyboardShow"));
        TestSupport.keyboard(activity, false);
        assertEquals(418, ((RelativeLayout.LayoutParams) list.getLayoutParams()).topMargin);
        assertEquals(1, logs("test_keyboard", "keyboard  keyboardHide"));
    }

    @Test
    public void permissionsAreAskedOnlyWhenMissingAndAnswerTheCallback() {
        // Grants the first and third, so exactly the second and fourth are requested, in list
        // order.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS[0], PERMISSIONS[2]);
        ActivityController<MainActivity> asking = Robolectric.buildActivity(MainActivity.class).setup();
        String[] missing = {PERMISSIONS[1], PERMISSIONS[3]};
        assertArrayEquals(missing, shadowOf(asking.get()).getLastRequestedPermission().requestedPermissions);
        // Result 0 is granted and -1 is denied; one denial is enough for the counted message under
        // test_main.
        asking.get().onRequestPermissionsResult(100, missing, new int[] {0, -1});
        assertEquals(1, logs("test_main", "权限授予失败"));
        // After the activity is destroyed the same callback logs nothing more, so the count stays
        // at 1.
        asking.pause().stop().destroy();
        asking.get().onRequestPermissionsResult(100, missing, new int[] {0, -1});
        assertEquals(1, logs("test_main", "权限授予失败"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With all four held nothing is requested, yet the other message is logged once.
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertEquals(1, logs("test_main", "权限授予成功"));
    }

    @Test
    public void tvLayoutsScaleChildSizesToTheScreenWidth() {
        // Half the default width: every pixel size and margin is scaled on addView, for example
        // 200 * 960 / 1920 = 100, while MATCH_PARENT passes unchanged.
        RuntimeEnvironment.setQualifiers("w960dp-h540dp");
        Context context = RuntimeEnvironment.getApplication();
        for (ViewGroup layout : new ViewGroup[] {new TvRelativeLayout(context), new TvLinearLayout(context), new TvFrameLayout(context)}) {
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(40, 20, 0, 0);
            View child = new View(context);
            layout.addView(child, params);
            ViewGroup.MarginLayoutParams scaled = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            assertEquals(100, scaled.width);
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, scaled.height);
            assertEquals(20, scaled.leftMargin);
            assertEquals(10, scaled.topMargin);
        }
        // At full width the sizes stay as given, WRAP_CONTENT included, and plain LayoutParams
        // without margins are accepted too.
        RuntimeEnvironment.setQualifiers("w1920dp-h1080dp");
        View child = new View(context);
        new TvLinearLayout(context).addView(child, new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
        assertEquals(200, child.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, child.getLayoutParams().height);
    }
}
