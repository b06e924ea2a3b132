/*
 * Start screen with a search box whose text filters saved history into a suggestion list and opens
 * WebActivity. Each text change runs updateSuggestions, which picks the icon, filters the entries
 * by substring and places the list at one of two top margins, chosen by the keyboard state that
 * KeyboardWatcher writes into keyboardShown. Picking a suggestion or pressing the search button
 * converts the text with UrlUtil.toUrl and starts WebActivity. If a home page is already saved,
 * onCreate skips this screen. Back first hides the list, then needs two presses within
 * backExitInterval to exit.
 */
package com.elrivo.browser;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrivo.browser.adapter.SearchTipAdapter;
import com.elrivo.browser.listener.OnItemClickListener;
import com.elrivo.browser.listener.OnItemTouchActionListener;
import com.elrivo.browser.manager.AppUpdateHelper;
import com.elrivo.browser.manager.SearchHistoryManager;
import com.elrivo.browser.util.KeyboardWatcher;
import com.elrivo.browser.util.UrlUtil;
import com.elrivo.browser.view.TvRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener, TextWatcher, View.OnKeyListener {
	private EditText searchInput;
	private View searchButton;
	private TvRecyclerView suggestionList;
	private SearchTipAdapter suggestionAdapter;
	private LinearLayoutManager layoutManager;
	private ImageView searchIcon;
	/**
	 * Last keyboard state reported by KeyboardWatcher; updateSuggestions reads it to pick the list
	 * position.
	 */
	private boolean keyboardShown = false;
	private AppUpdateHelper helper;

	/**
	 * Empty text hides and empties the list. Otherwise matching is a case-sensitive substring test
	 * over the whole history that skips null entries and null texts; for example, entries "news"
	 * and "mail" with text "ne" leave only "news". Any exception is caught and printed.
	 */
	private void updateSuggestions(String text) {
		try {
			if (TextUtils.isEmpty(text)) {
				suggestionList.setVisibility(View.GONE);
				suggestionAdapter.setItems(new ArrayList<SearchSuggestion>());
				return;
			}
			if (UrlUtil.looksLikeDomain(text)) {
				searchIcon.setImageResource(R.mipmap.ic_network);
			} else {
				searchIcon.setImageResource(R.mipmap.ic_search11);
			}
			List<SearchSuggestion> list = new ArrayList<>();
			List<SearchSuggestion> items = SearchHistoryManager.getInstance().getSearchHistory();
			for (SearchSuggestion item : items) {
				if (item == null) continue;
				if (item.getText() == null) continue;
				if (item.getText().contains(text)) {
					list.add(item);
				}
			}
			suggestionAdapter.setItems(list);
			
			// Both show methods return early when the filtered list is empty, so the list keeps
			// whatever visibility it already had.
			if (keyboardShown) {
				showSuggestionsUpper();
			} else {
				showSuggestionsLower();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * MyApp keeps one flag for the whole process, so only the first activity to get here creates
	 * helper and checks for updates; in any other instance helper stays null.
	 */
	private void startHelper() {
		if (MyApp.isHelperStarted()) return;
		helper = new AppUpdateHelper();
		helper.checkUpdate(this);
		MyApp.setHelperStarted(true);
	}
	
	private void initViews() {
		searchInput = findViewById(R.id.etInput);
		searchButton = findViewById(R.id.btnSearch);
		searchIcon = findViewById(R.id.ivSearch);
		searchButton.setOnClickListener(this);
		suggestionList = findViewById(R.id.lvList);
		suggestionAdapter = new SearchTipAdapter();
		layoutManager = new LinearLayoutManager(this);
		suggestionList.setAdapter(suggestionAdapter);
		suggestionList.setLayoutManager(layoutManager);
		searchInput.setOnKeyListener(this);
		searchInput.addTextChangedListener(this);
		// Only deselect is handled: it sends focus back to the input and returns true, while the
		// other events return false.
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
				searchInput.requestFocus();
                return true;
            }
        });
		KeyboardWatcher.attach(this, new KeyboardWatcher.KeyboardListener() {
			@Override
			public void onKeyboardHidden(int height) {
				Log.i("test_keyboard","keyboard  keyboardHide");
				// Keyboard changes move an already filled list between the two margins without
				// filtering again.
				keyboardShown = false;
				showSuggestionsLower();
			}
			@Override
			public void onKeyboardShown(int height) {
				Log.i("test_keyboard","keyboard  keyboardShow");
				keyboardShown = true;
				showSuggestionsUpper();
			}
		});
		suggestionAdapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {				
				SearchSuggestion item = suggestionAdapter.getItem(position);
				// A null item is ignored; otherwise the list is hidden and the entry's text is
				// converted and opened in WebActivity.
				if (item == null) return;
				suggestionList.setVisibility(View.GONE);
				String url = UrlUtil.toUrl(item.getText());
				WebActivity.start(MainActivity.this, url);
			}
		});
		searchInput.requestFocus();
	}
	
	/**
	 * True only when MyApp returns a non-empty home page; an empty string means none is saved.
	 */
	private boolean hasHomePage() {
		if (TextUtils.isEmpty(MyApp.instance.getHomePage())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Puts the list 418 px below the top of its parent while the keyboard is hidden; the cast
	 * requires that parent to be a RelativeLayout.
	 */
	private void showSuggestionsLower() {
        if (suggestionAdapter.getItemCount() <= 0) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)suggestionList.getLayoutParams();
        layoutParams.setMargins(0, 418, 0, 0);
        suggestionList.setLayoutParams(layoutParams);
        suggestionList.setVisibility(View.VISIBLE);
    }

	/**
	 * Same as showSuggestionsLower but with a 200 px top margin, used while the keyboard is shown.
	 */
	private void showSuggestionsUpper() {
        if (suggestionAdapter.getItemCount() <= 0) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)suggestionList.getLayoutParams();
        layoutParams.setMargins(0, 200, 0, 0);
        suggestionList.setLayoutParams(layoutParams);
        suggestionList.setVisibility(View.VISIBLE);
    }
	
	/**
	 * Both permission hooks here only log a fixed message under the test_main tag.
	 */
	@Override
	public void onPermissionDenied() {
		Log.i("test_main", "权限授予失败");
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		updateSuggestions(s.toString());
	}
	@Override
	public void onPermissionGranted() {
		Log.i("test_main", "权限授予成功");
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	/**
	 * lastBackPressTime of 0 means no press has been recorded yet; backExitInterval is the exit
	 * window in milliseconds.
	 */
	long lastBackPressTime = 0;
	long backExitInterval = 3000;
	@Override
	public void onBackPressed() {
		// A visible list is hidden first and uses up the press. Otherwise, presses at 5000 and
		// 7000 ms are 2000 apart, which is within 3000, so the screen exits; presses at 5000 and
		// 9000 are 4000 apart, so the window restarts with a new toast.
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
		try {
			// Empty input is ignored; any other text goes through UrlUtil.toUrl before WebActivity
			// opens it.
			if (v == searchButton) {
				String url = searchInput.getText().toString();
				if (TextUtils.isEmpty(url)) return;
				url = UrlUtil.toUrl(url);
				WebActivity.start(this, url);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With a saved home page, WebActivity starts with no content, which makes it load that
		// page. This screen then finishes before setContentView, so none of its views are set up.
		if (hasHomePage()) {
			WebActivity.start(this, null);
			this.finish();
			return;
		}
		setContentView(R.layout.activity_main);
		// BaseActivity.onCreate above has already created the permission manager that this call
		// needs.
		requestAppPermissions();
		initViews();
		startHelper();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null unless this instance started the update check.
		if (helper != null) {
			helper.stopListening();
		}
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Acts only on a D-pad down key-down from the input. Focus goes into the list when it has
		// items and is visible, and to the search button otherwise; the event is consumed either
		// way, and other keys pass through.
		if (v != searchInput) return false;
		if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
		if (event.getKeyCode() != KeyEvent.KEYCODE_DPAD_DOWN) return false;
		if ((suggestionAdapter.getItemCount() > 0) && (suggestionList.getVisibility() == View.VISIBLE)) {
            suggestionList.clearFocusState();
            suggestionList.restoreFocus();
        } else {
			searchButton.requestFocus();
		}
		return true;
	}
}
