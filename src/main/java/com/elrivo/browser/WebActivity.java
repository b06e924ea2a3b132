/*
 * Browser screen built around one WebView, with an address box, home and search buttons, a history
 * suggestion list and a download view. Content comes from an http or https intent URI, then a
 * content extra, then the saved home page, then UrlUtil.searchUrl. Every load goes through
 * loadUrl, which fills the box, records history and refreshes the home icon. Suggestions appear
 * only while the keyboard is reported shown, starting 2000 ms after onCreate. The home button
 * opens a TipDialog that sets or clears the saved home page, and page downloads are handed to the
 * download view.
 */
package com.elrivo.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrivo.browser.adapter.SearchTipAdapter;
import com.elrivo.browser.dialog.TipDialog;
import com.elrivo.browser.listener.OnItemClickListener;
import com.elrivo.browser.listener.OnItemTouchActionListener;
import com.elrivo.browser.manager.AppUpdateHelper;
import com.elrivo.browser.manager.SearchHistoryManager;
import com.elrivo.browser.util.KeyboardWatcher;
import com.elrivo.browser.util.UrlUtil;
import com.elrivo.browser.view.DownloadView;
import com.elrivo.browser.view.TvRecyclerView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends BaseActivity implements View.OnClickListener, TextWatcher, View.OnKeyListener, View.OnFocusChangeListener, DownloadListener {
	private WebView webView;
	private ImageView homeButton;
	private ImageView searchButton;
	private EditText urlInput;
	private DownloadView downloadView;
	private TvRecyclerView suggestionList;
	private ProgressBar progressBar;
	private SearchTipAdapter suggestionAdapter;
	private LinearLayoutManager layoutManager;
	private TipDialog dialog;
	/**
	 * The URL that loadUrl last loaded, which the home icon and dialog compare with homePage;
	 * links followed inside the page do not change it.
	 */
	private String currentUrl = "";
	/**
	 * Set from KeyboardWatcher, true while the keyboard is shown; it gates updateSuggestions.
	 */
	private boolean suggestionsEnabled = false;
	/**
	 * Assigned only in onCreate; updateSuggestions ignores text for 2000 ms after that.
	 */
	private long lastInputTime = 0;
	private String homePage = "";
	private String intentContent;
	private View searchLayout;
	private AppUpdateHelper helper;

	/**
	 * Content goes into the "content" extra only when it is non-empty, so null or "" lets
	 * handleIntent fall back to the home page or the search URL. Failures starting the activity
	 * are caught and printed.
	 */
	public static void start(Context context, String content) {
		try {
			Intent intent = new Intent(context, WebActivity.class);
			if (!TextUtils.isEmpty(content)) {
				intent.putExtra("content", content);
			}
			context.startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Nothing happens while the keyboard is not reported shown, or within 2000 ms of onCreate:
	 * with creation at 10000 ms, a change at 11500 gives 1500 and is ignored, while one at 12500
	 * is handled. Non-empty text always makes the list visible, even when nothing matches.
	 */
	private void updateSuggestions(String text) {
		try {
			if (!suggestionsEnabled) return;
			long now = SystemClock.elapsedRealtime();
			if ((now - lastInputTime) < 2000) return;
			if (TextUtils.isEmpty(text)) {
				suggestionList.setVisibility(View.GONE);
				suggestionAdapter.setItems(new ArrayList<SearchSuggestion>());
				return;
			}
			List<SearchSuggestion> list = new ArrayList<SearchSuggestion>();
			List<SearchSuggestion> items = SearchHistoryManager.getInstance().getSearchHistory();
			for (SearchSuggestion item : items) {
				if (item == null) continue;
				if (item.getText() == null) continue;
				if (item.getText().contains(text)) {
					list.add(item);
				}
			}
			suggestionAdapter.setItems(list);
			suggestionList.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Picks the alternate icon when currentUrl equals the saved home page.
	 */
	private void updateHomeButtonIcon() {
        if (homePage.equals(currentUrl)) {
            homeButton.setImageResource(R.drawable.bg_btn_mainpage2);
        } else {
            homeButton.setImageResource(R.drawable.bg_btn_mainpage);
		}
    }

	/**
	 * Uses one flag for the whole process, so the update check starts once across both screens,
	 * and helper stays null in any instance that did not start it.
	 */
	private void startHelper() {
		if (MyApp.isHelperStarted()) return;
		helper = new AppUpdateHelper();
		helper.checkUpdate(this);
		MyApp.setHelperStarted(true);
	}
	
	/**
	 * An http or https data URI wins over the "content" extra. With neither, the saved home page
	 * is used, or UrlUtil.searchUrl when that is empty; for example, a bare intent with home page
	 * "" loads UrlUtil.searchUrl. The focus request is posted so that it runs on a later turn of
	 * the main loop.
	 */
	private void handleIntent() {
		homePage = MyApp.instance.getHomePage();
		Uri data = getIntent().getData();
		if (data != null && isWebScheme(data.getScheme())) {
			intentContent = data.toString();
		} else if (getIntent().hasExtra("content")) {
			intentContent = getIntent().getStringExtra("content");
		}
		String url = intentContent;
		if (url == null) {
			url = TextUtils.isEmpty(homePage) ? UrlUtil.searchUrl : homePage;
		}
		currentUrl = url;
		loadUrl(currentUrl);
		searchLayout.post(new Runnable() {
			@Override
			public void run() {				
				searchLayout.setFocusable(true);
				searchLayout.requestFocus();
			}
		});
	}
	
	/**
	 * Case-insensitive, so "HTTPS" passes; a null scheme gives false.
	 */
	private static boolean isWebScheme(String scheme) {
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/**
	 * Single path for loads: the box text, the WebView, history and the home icon change together.
	 * An exception is caught and printed, and the remaining steps are skipped.
	 */
	private void loadUrl(String url) {
		try {
			urlInput.setText(url);
			webView.loadUrl(url);
			saveHistory(url);
			updateHomeButtonIcon();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	private void saveTitle(String title, String url) {
		SearchHistoryManager.getInstance().addTip(title, url);
	}

	/**
	 * Only values that UrlUtil.isHttpUrl accepts are stored, each with an empty title.
	 */
	private void saveHistory(String url) {
		if (UrlUtil.isHttpUrl(url)) {
			SearchHistoryManager.getInstance().addHistory("", url);
		}
	}
	
	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(urlInput, InputMethodManager.SHOW_FORCED);
	}

	@Override
	public void onPermissionDenied() {

	}

	/**
	 * The search icon switches on every change; suggestions then pass through the gates in
	 * updateSuggestions.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		if (UrlUtil.looksLikeDomain(text)) {
			searchButton.setImageResource(R.drawable.bg_btn_search2);
		} else {
			searchButton.setImageResource(R.drawable.bg_btn_search);
		}
		updateSuggestions(text);
	}

	@Override
	public void onPermissionGranted() {
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	long lastBackPressTime = 0;
	long backExitInterval = 3000;
	/**
	 * Same double-press exit as MainActivity: a visible list is hidden first, then two presses at
	 * most 3000 ms apart leave the screen.
	 */
	@Override
	public void onBackPressed() {
		if (suggestionList.getVisibility() == View.VISIBLE) {
			suggestionList.setVisibility(View.GONE);
			return;
		}
		long nowTime = System.currentTimeMillis();
		if (lastBackPressTime == 0) {
			lastBackPressTime = nowTime;
			Toast.makeText(this, R.string.tip_back, Toast.LENGTH_SHORT).show();
			return;
		}
		long interval = nowTime - lastBackPressTime;
		if (interval <= backExitInterval) {
			super.onBackPressed();
		} else {
			lastBackPressTime = System.currentTimeMillis();
			Toast.makeText(this, R.string.tip_back, Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void onClick(View v) {	
		if (v == homeButton ) {
			showHomeDialog();
		} else if (v == searchButton) {
			search();
		} else if (v == searchLayout) {
			searchLayout.setFocusable(false);
			searchLayout.setSelected(true);
			urlInput.setFocusable(true);
			urlInput.requestFocus();
			String text = urlInput.getText().toString();
			urlInput.setSelection(text.length());
			showKeyboard();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_webview);
		try {
			// Set before initViews so the 2000 ms suggestion delay counts from here. An exception
			// in any of these steps is caught and printed, and the steps after it are skipped.
			lastInputTime = SystemClock.elapsedRealtime();
			initViews();
			handleIntent();
			startHelper();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (helper != null) {
			helper.stopListening();
		}
	}
	
	public void initViews() {
		webView = this.findViewById(R.id.webView);
		homeButton = findViewById(R.id.ivMainPage);
		searchButton = findViewById(R.id.ivSearch);
		urlInput = findViewById(R.id.etInput);
		downloadView = findViewById(R.id.dLView);
		suggestionList = findViewById(R.id.lvList);
		progressBar = findViewById(R.id.pbProgress);
		searchLayout = findViewById(R.id.etLayout);
		searchLayout.setOnClickListener(this);
		urlInput.setOnFocusChangeListener(this);
		WebSettings settings = webView.getSettings();
		this.webView.setWebViewClient(new BrowserWebViewClient());
		this.webView.setWebChromeClient(new BrowserChromeClient());
		// Replaces the default user agent with this fixed string before any page loads.
		String ua = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.134 Safari/537.36";
		settings.setUserAgentString(ua);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setAllowFileAccess(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// Every download the page starts reaches onDownloadStart on this activity.
		webView.setDownloadListener(this);
		homeButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);		
		homeButton.setOnKeyListener(this);
		searchButton.setOnKeyListener(this);		
		urlInput.setOnKeyListener(this);
		urlInput.addTextChangedListener(this);
		suggestionAdapter = new SearchTipAdapter();
		layoutManager = new LinearLayoutManager(this);
		suggestionList.setAdapter(suggestionAdapter);
		suggestionList.setLayoutManager(layoutManager);
		suggestionList.setOnKeyDownListener(new OnItemTouchActionListener() {
            @Override
            public boolean onItemClick(RecyclerView parent, View itemView)
            {
                return false;
            }

            @Override
            public boolean onItemLongPress(RecyclerView parent, View itemView)
            {
                return false;
            }

            @Override
            public boolean onItemSelect(RecyclerView parent, View itemView)
            {
               return false;
            }

            @Override
            public boolean onItemDeselect(RecyclerView parent, View itemView)
            {
				// On deselect, focus returns to the input and true is returned; the other list
				// events return false.
				urlInput.requestFocus();
                return true;
            }
        });
		suggestionAdapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				SearchSuggestion item = suggestionAdapter.getItem(position);
				if (item == null) return;
				// Copies the chosen text into the box, hides the list and runs search, so a picked
				// entry gets the same conversion and history handling as typed text.
				urlInput.setText(item.getText());
				suggestionList.setVisibility(View.GONE);
				searchLayout.requestFocus();
				search();
			}
		});
		KeyboardWatcher.attach(this, new KeyboardWatcher.KeyboardListener() {
			@Override
			public void onKeyboardHidden(int height) {
				// Keyboard changes only toggle suggestionsEnabled; the list is not moved or hidden
				// here.
				suggestionsEnabled = false;
			}

			@Override
			public void onKeyboardShown(int height) {
				suggestionsEnabled = true;
			}
		});
		// Runs at the end of initViews, after BaseActivity.onCreate has created the permission
		// manager.
		requestAppPermissions();
	}
	
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		// Queued by URL alone; user agent, disposition, MIME type and length are not passed on.
		startDownload(url);
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only loss of focus on the input matters: the input becomes unfocusable again and the
		// wrapper layout takes focusability back, undoing the switch in onClick.
		if (hasFocus) return;
		if (v == urlInput) {
			urlInput.setFocusable(false);
			searchLayout.setSelected(false);
			searchLayout.setFocusable(true);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// D-pad down from the input or either button moves focus into the list when it has items
		// and is visible, and into the WebView otherwise; the event is consumed either way.
		if ((v != urlInput) && (v != homeButton) && (v != searchButton)) return false;
		if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
		if (event.getKeyCode() != KeyEvent.KEYCODE_DPAD_DOWN) return false;
		if ((suggestionAdapter.getItemCount() > 0) && (suggestionList.getVisibility() == View.VISIBLE)) {
            suggestionList.clearFocusState();
            suggestionList.restoreFocus();
        } else {
			webView.requestFocus();
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the list is visible, any key-down only hides it and is consumed. Back then steps
		// back in the WebView history when it can; otherwise the key goes to default handling,
		// which is how onBackPressed is reached.
		if (suggestionList.getVisibility() == View.VISIBLE) {
			suggestionList.setVisibility(View.GONE);
			return true;
		}
		if(webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK){  
			webView.goBack();
			return true;
		} 
	    return super.onKeyDown(keyCode, event);
	}
	
	public void search() {	
		try
		{
			// Empty input is ignored. The raw text is offered to history first, then converted by
			// UrlUtil.toUrl and loaded, and loadUrl offers the converted URL as well; each value
			// is stored only if UrlUtil.isHttpUrl accepts it.
			String url = urlInput.getText().toString();
			if (url.length() < 1) return;
			saveHistory(url);
			url = UrlUtil.toUrl(url);
			currentUrl = url;
			loadUrl(url);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void startDownload(String url) {
		downloadView.queueDownload(url);
	}
	
	public void showHomeDialog() {
		// Any earlier dialog is dismissed first, so only this one stays open.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new TipDialog(WebActivity.this, R.style.Dialog);
		// add is true when no home page is saved or the current page differs from it; the dialog
		// receives its negation together with currentUrl.
		boolean add = TextUtils.isEmpty(homePage) || !homePage.equals(currentUrl);
		dialog.showTip(!add, currentUrl);
		dialog.setOnResult(new TipDialog.OnResultListener() {
			@Override
			public void onResult(boolean add, boolean ok, String url) {
				// In the callback, ok with add true stores "" and so clears the saved home page,
				// and ok with add false stores the returned url. Cancel changes nothing, and the
				// icon is refreshed in every case.
				if (add) {
					if (ok) {
						url = "";
						homePage = url;
						MyApp.instance.setHomePage(url);
					}
				} else {
					if (ok) {
						homePage = url;
						MyApp.instance.setHomePage(url);
					}
				}
				updateHomeButtonIcon();
			}
		});
	}
	
	public class BrowserWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads url in this same WebView and returns true, telling WebView the request was
			// handled. The box is set to currentUrl, and no history is saved on this path.
			Log.i("test_webview", "url:" + currentUrl);
			urlInput.setText(currentUrl);
			view.loadUrl(url);
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			// Hides the bar when loading ends, matching the 100 case in onProgressChanged.
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
	}
	
	public class BrowserChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// Progress below 100 shows the bar at that value out of 100; progress of 100 hides it.
			if (progress != 100) {
				progressBar.setMax(100);
				progressBar.setProgress(progress);
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// Each reported title is stored with currentUrl through SearchHistoryManager.addTip.
			saveTitle(title, currentUrl);
		}
	}
}
