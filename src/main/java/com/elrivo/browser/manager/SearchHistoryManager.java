/*
 * History is one JSON array in Prefs, and each entry is an object with url, title and time. The
 * array is read fresh on every call. getSearchHistory turns it into SearchSuggestion objects.
 * addHistory and addTip both go through update, which loads the whole array, edits it and writes
 * it back.
 */
package com.elrivo.browser.manager;

import android.text.TextUtils;

import com.elrivo.browser.SearchSuggestion;
import com.elrivo.browser.util.Prefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The urls visited and searched, newest first and one entry per url, kept in Prefs as JSON so
 * that they survive a restart.
 */
public class SearchHistoryManager {
    private static final String KEY = "search_history";
    private static final SearchHistoryManager instance = new SearchHistoryManager();

    public static SearchHistoryManager getInstance() {
        return instance;
    }

    public List<SearchSuggestion> getSearchHistory() {
        List<SearchSuggestion> list = new ArrayList<>();
        JSONArray entries = load();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            // A missing field comes back as empty text or as a zero time.
            list.add(new SearchSuggestion(entry.optString("title"), entry.optString("url"), entry.optLong("time")));
        }
        return list;
    }

    /** Puts the url's entry first with the current time. */
    public void addHistory(String title, String url) {
        update(title, url, true);
    }

    /** Records the page title on the url's entry, adding the entry first when there is none. */
    public void addTip(String title, String url) {
        update(title, url, false);
    }

    /**
     * Synchronized so that two load-edit-save passes cannot interleave and drop each other's
     * change.
     */
    private synchronized void update(String title, String url, boolean moveFirst) {
        try {
            JSONArray entries = load();
            JSONObject entry = null;
            int index = 0;
            // When no entry matches, index ends equal to entries.length(), so the copy loop below
            // skips nothing.
            for (; index < entries.length(); index++) {
                if (url.equals(entries.getJSONObject(index).optString("url"))) {
                    entry = entries.getJSONObject(index);
                    break;
                }
            }
            if (entry == null) {
                entry = new JSONObject().put("url", url).put("title", "");
                // A new url always goes first, even when it comes from addTip.
                moveFirst = true;
            }
            // An empty title never replaces a stored one.
            if (!TextUtils.isEmpty(title)) entry.put("title", title);
            // Moving only rebuilds the order: with [A, B, C] and B updated, index 1 is skipped and
            // the result is [B, A, C]. Without moveFirst, the edited object is already inside
            // entries, so its place and time stay as they were.
            if (moveFirst) {
                entry.put("time", System.currentTimeMillis());
                JSONArray reordered = new JSONArray().put(entry);
                for (int i = 0; i < entries.length(); i++) {
                    if (i != index) reordered.put(entries.get(i));
                }
                entries = reordered;
            }
            Prefs.putPreference(KEY, entries.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private JSONArray load() {
        try {
            return new JSONArray((String) Prefs.getWithDefault(KEY, "[]"));
        } catch (JSONException ex) {
            ex.printStackTrace();
            // Stored text that fails to parse reads as an empty history, and the next update then
            // writes over it.
            return new JSONArray();
        }
    }
}
