/*
 * A LinearLayout that passes each child added with explicit LayoutParams through
 * ViewScaler.applyScale before adding it.
 */
package com.elrivo.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.elrivo.browser.util.ViewScaler;

/*
 * 自定义LayoutParams的应用
 * */
public class TvLinearLayout extends LinearLayout {
    public TvLinearLayout(Context context) {
        super(context);
    }

    public TvLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TvLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * applyScale sees the child and params before super.addView stores them; DownloadView adds its
     * rows through this overload with explicit params.
     */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        ViewScaler.getInstance().applyScale(child,params);
        super.addView(child, params);
    }
}
