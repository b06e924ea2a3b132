/*
 * Exercises MainActivity's search screen: filtering history as text is typed, the icon beside the
 * box, and search button and suggestion clicks that start WebActivity with a "content" extra. It
 * also covers the saved home page shortcut, the two-step back press, and the history store and
 * UrlUtil rules behind them. setUp seeds three history entries oldest first, and type idles the
 * main looper so each text change is applied before the checks.
 */
package com.elrivo.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivo.browser.manager.SearchHistoryManager;
import com.elrivo.browser.util.UrlUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp")
public class SearchScreenTest {
    private MainActivity activity;
    private EditText box;
    private RecyclerView list;

    @Before
    public void setUp() {
        // Added oldest first; the list shows newest first, which is why example.com/a comes before
        // example.org/b.
        SearchHistoryManager.getInstance().addHistory("", "https://other.net/");
        SearchHistoryManager.getInstance().addHistory("", "https://example.org/b");
        SearchHistoryManager.getInstance().addHistory("", "https://example.com/a");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        box = activity.findViewById(R.id.etInput);
        list = activity.findViewById(R.id.lvList);
        shadowOf(activity).getNextStartedActivity(); // the permission request
    }

    private void type(String text) {
        box.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless the started activity is WebActivity, then returns the URL handed to it.
     */
    private String startedContent() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("content");
    }

    @Test
    public void typingFiltersHistoryAndPicksTheIcon() {
        type("example");
        assertEquals(View.VISIBLE, list.getVisibility());
        // Only the two entries containing "example" are shown, as plain TextView rows.
        assertEquals(2, list.getChildCount());
        assertEquals("https://example.com/a", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("https://example.org/b", ((TextView) list.getChildAt(1)).getText().toString());
        type("zzz");
        // No match leaves the list empty; an empty box hides it altogether.
        assertEquals(0, list.getChildCount());
        type("");
        assertEquals(View.GONE, list.getVisibility());
        ImageView icon = activity.findViewById(R.id.ivSearch);
        type("example.com");
        // Text that looks like a domain gets the network icon, anything else the search icon.
        assertEquals(R.mipmap.ic_network, TestSupport.imageRes(icon));
        type("red apples");
        assertEquals(R.mipmap.ic_search11, TestSupport.imageRes(icon));
    }

    @Test
    public void searchButtonOpensTheUrlOrTheQuery() {
        View button = activity.findViewById(R.id.btnSearch);
        button.performClick();
        // An empty box starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        type("example.com");
        button.performClick();
        assertEquals("http://example.com", startedContent());
        type("red apples");
        button.performClick();
        assertEquals(UrlUtil.toUrl("red apples"), startedContent());
    }

    @Test
    public void suggestionClickOpensItsUrl() {
        // "other" matches one entry only, so the first child is that entry; the click also hides
        // the list.
        type("other");
        list.getChildAt(0).performClick();
        assertEquals("https://other.net/", startedContent());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void savedHomePageSkipsToWebActivity() {
        MyApp.instance.setHomePage("https://home.example/");
        MainActivity skipped = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a home page saved, MainActivity finishes at once and starts WebActivity without a
        // content extra, which then loads the saved page.
        assertTrue(skipped.isFinishing());
        Intent intent = shadowOf(skipped).getNextStartedActivity();
        assertFalse(intent.hasExtra("content"));
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView webView = web.findViewById(R.id.webView);
        assertEquals("https://home.example/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backClosesTheListThenExitsOnASecondPressWithin3s() {
        type("example");
        activity.onBackPressed();
        assertEquals(View.GONE, list.getVisibility());
        assertNull(ShadowToast.getLatestToast());
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.tip_back), ShadowToast.getTextOfLatestToast());
        // Moves the last press 3.1 s back, past the 3 s window, so the next press shows the tip
        // again instead of exiting.
        activity.lastBackPressTime -= 3100;
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        // This press comes right after the previous one, inside the window, so the activity
        // finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void historyIsNewestFirstOnePerUrlAndSurvivesARestart() {
        // Adding an existing URL moves it to the front without a second copy, so the count stays
        // 3; the restart shows the order was stored.
        SearchHistoryManager.getInstance().addHistory("", "https://other.net/");
        TestSupport.restartApp();
        List<SearchSuggestion> history = SearchHistoryManager.getInstance().getSearchHistory();
        assertEquals(3, history.size());
        assertEquals("https://other.net/", history.get(0).getText());
        assertEquals("https://example.com/a", history.get(1).getText());
    }

    @Test
    public void urlRules() {
        assertEquals("https://a.org/x", UrlUtil.toUrl("https://a.org/x"));
        assertEquals("http://example.com", UrlUtil.toUrl("example.com"));
        // A query goes into a search URL with the space encoded as a plus sign; an empty input
        // gives an empty query.
        assertEquals("https://www.bing.com/search?q=red+apples", UrlUtil.toUrl("red apples"));
        assertEquals("https://www.bing.com/search?q=", UrlUtil.toUrl(""));
        assertTrue(UrlUtil.looksLikeDomain("https://a.org/x"));
        assertTrue(UrlUtil.looksLikeDomain("example.com"));
        assertFalse(UrlUtil.looksLikeDomain("red apples"));
        assertFalse(UrlUtil.looksLikeDomain(""));
        // Only text with an http or https scheme counts; a bare domain does not.
        assertTrue(UrlUtil.isHttpUrl("https://a.org/x"));
        assertTrue(UrlUtil.isHttpUrl("http://example.com"));
        assertFalse(UrlUtil.isHttpUrl("example.com"));
        assertFalse(UrlUtil.isHttpUrl(""));
    }
}
