/*
 * Robolectric tests that drive WebActivity through its launch intent, its views, key events and
 * the WebView shadow. They check the loaded url, the url box, the history in Prefs and the home
 * page. open builds a fresh activity, sets it up and drains the main looper, so work posted during
 * start-up has run before any assertion. Each later open replaces the activity and its views.
 */
package com.elrivo.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivo.browser.dialog.TipDialog;
import com.elrivo.browser.manager.SearchHistoryManager;
import com.elrivo.browser.util.Prefs;
import com.elrivo.browser.util.UrlUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BrowserScreenTest {
    private WebActivity activity;
    private WebView webView;
    private EditText box;

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webView);
        box = activity.findViewById(R.id.etInput);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(String content) {
        open(new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("content", content));
    }

    /**
     * The shadow records the most recent loadUrl call, so this shows what the activity asked to
     * load, not a rendered page.
     */
    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private String newestHistory() {
        // Index 0 is the newest entry, because history is kept newest first.
        return SearchHistoryManager.getInstance().getSearchHistory().get(0).getText();
    }

    private void key(int code) {
        // Sends a down event and then an up event, a full press as a real key would make.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void opensTheLinkTheExtraTheHomePageOrTheSearchPage() {
        // A view intent's http data is loaded, shown in the url box and made the newest history
        // entry.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/x")));
        assertEquals("https://example.com/x", loaded());
        assertEquals("https://example.com/x", box.getText().toString());
        assertEquals("https://example.com/x", newestHistory());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // With a content extra present, the extra is what loads, here over the ftp data.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://files.example/y")).putExtra("content", "https://example.org/"));
        assertEquals("https://example.org/", loaded());
        // The blank page loads but is not recorded, so the newest history entry is still the
        // previous page.
        open("about:blank");
        assertEquals("about:blank", loaded());
        assertEquals("https://example.org/", newestHistory());
        // An intent with neither data nor extra opens the search start page until a home page is
        // set, and the home page after that.
        open(new Intent());
        assertEquals(UrlUtil.searchUrl, loaded());
        MyApp.instance.setHomePage("https://home.example/");
        open(new Intent());
        assertEquals("https://home.example/", loaded());
    }

    @Test
    public void pageTitleIsRecordedForTheUrl() throws Exception {
        open("https://example.com/x");
        // The title callback is called directly, and the check reads the raw JSON under
        // "search_history" rather than going through SearchHistoryManager.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Example Page");
        JSONObject entry = new JSONArray((String) Prefs.getWithDefault("search_history", "")).getJSONObject(0);
        assertEquals("https://example.com/x", entry.getString("url"));
        assertEquals("Example Page", entry.getString("title"));
    }

    @Test
    public void urlBoxEditsFiltersSearchesAndTakesSuggestions() {
        // Seeds one entry with an empty title, so that together with the opened page there are two
        // history urls containing "example".
        SearchHistoryManager.getInstance().addHistory("", "https://example.net/");
        open("https://example.com/x");
        // Tapping the box's layout focuses the box, puts the cursor after the text and raises the
        // soft keyboard.
        activity.findViewById(R.id.etLayout).performClick();
        assertTrue(box.isFocused());
        assertEquals(box.length(), box.getSelectionStart());
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        RecyclerView list = activity.findViewById(R.id.lvList);
        TestSupport.keyboard(activity, true);
        box.setText("example"); // within 2 s of the start
        assertEquals(View.GONE, list.getVisibility());
        // Once the clock has moved past the start window, the same text shows the list, with one
        // row per matching history entry.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        box.setText("example");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getChildCount());
        TestSupport.keyboard(activity, false);
        box.setText("example.net");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount()); // not filtered while the keyboard is down
        TestSupport.keyboard(activity, true);

        ImageView search = activity.findViewById(R.id.ivSearch);
        // The search button's image follows the text: domain-like text gives one drawable, and
        // text with a space gives the other.
        assertEquals(R.drawable.bg_btn_search2, TestSupport.imageRes(search));
        box.setText("red apples");
        assertEquals(R.drawable.bg_btn_search, TestSupport.imageRes(search));
        box.setText("example.org");
        search.performClick();
        assertEquals("http://example.org", loaded());
        assertEquals("http://example.org", newestHistory());
        box.setText("");
        // An empty box searches nothing, so the last load stays.
        search.performClick();
        assertEquals("http://example.org", loaded());

        box.setText("example.net");
        shadowOf(Looper.getMainLooper()).idle();
        // The filter leaves the seeded entry first, and clicking it fills the box with its url and
        // loads it.
        list.getChildAt(0).performClick();
        assertEquals("https://example.net/", box.getText().toString());
        assertEquals("https://example.net/", loaded());
    }

    @Test
    public void homeDialogSetsAndRemovesTheHomePage() {
        open("https://example.com/x");
        ImageView home = activity.findViewById(R.id.ivMainPage);
        home.performClick();
        // Cancel closes the dialog without setting a home page.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertEquals("", MyApp.instance.getHomePage());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        home.performClick();
        TipDialog first = (TipDialog) ShadowDialog.getLatestDialog();
        // A second click while the first dialog is up leaves only the new dialog showing.
        home.performClick();
        assertFalse(first.isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertEquals("https://example.com/x", MyApp.instance.getHomePage());
        assertEquals(R.drawable.bg_btn_mainpage2, TestSupport.imageRes(home));
        // TestSupport.restartApp() must report the same home page as well.
        assertEquals("https://example.com/x", TestSupport.restartApp().getHomePage());

        home.performClick();
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.tvContent);
        // With the page already set as home, the dialog offers removal, and OK clears the home
        // page and brings back the first icon.
        assertEquals(activity.getString(R.string.tip_remove_home, "https://example.com/x"), text.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertEquals("", MyApp.instance.getHomePage());
        assertEquals(R.drawable.bg_btn_mainpage, TestSupport.imageRes(home));
    }

    @Test
    public void backClosesTheListWalksThePagesThenExits() {
        open("https://example.com/x");
        View list = activity.findViewById(R.id.lvList);
        list.setVisibility(View.VISIBLE);
        // With the suggestion list showing, D-pad left hides it.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(View.GONE, list.getVisibility());
        shadowOf(webView).setCanGoBack(true);
        // Back walks through the WebView's history while it can go back.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        // At the first page, one back only shows a toast, and the next back finishes the activity.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(activity.getString(R.string.tip_back), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void progressBarFollowsLoadingAndLinksStayInTheWebView() {
        open("https://example.com/x");
        ProgressBar bar = activity.findViewById(R.id.pbProgress);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Below 100 the bar shows and follows the progress, and 100 hides it.
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
        chrome.onProgressChanged(webView, 60);
        // onPageFinished hides the bar even when the last progress reported was 60.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com/x");
        assertEquals(View.GONE, bar.getVisibility());
        // The client claims the link and loads it into the same WebView itself.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/link"));
        assertEquals("https://example.com/link", loaded());
    }
}
