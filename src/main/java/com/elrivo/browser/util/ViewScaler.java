/*
 * Scales layout sizes by the ratio of the screen's pixel width to the design width.
 */
package com.elrivo.browser.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Layouts give px sizes for a 1920x1080 screen; this scales them to the real screen's width.
 */
public class ViewScaler {
    private static final float DESIGN_WIDTH = 1920f;
    private static final ViewScaler instance = new ViewScaler();

    public static ViewScaler getInstance() {
        return instance;
    }

    /**
     * Scales positive widths and heights and, for MarginLayoutParams, the margins. MATCH_PARENT
     * and WRAP_CONTENT stay.
     */
    public void applyScale(View view, ViewGroup.LayoutParams params) {
        if (params == null) return;
        // On a 1280-wide screen the scale is about 0.6667, so a 300 px width becomes 200. Heights
        // use the same width ratio, which keeps shapes in proportion. Each call scales again, so a
        // params object should pass through here only once.
        float scale = view.getResources().getDisplayMetrics().widthPixels / DESIGN_WIDTH;
        if (params.width > 0) params.width = Math.round(params.width * scale);
        if (params.height > 0) params.height = Math.round(params.height * scale);
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            margins.setMargins(Math.round(margins.leftMargin * scale), Math.round(margins.topMargin * scale),
                    Math.round(margins.rightMargin * scale), Math.round(margins.bottomMargin * scale));
        }
    }
}
