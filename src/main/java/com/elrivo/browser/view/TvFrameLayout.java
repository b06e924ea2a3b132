/*
 * A FrameLayout that passes each child added with explicit LayoutParams through
 * ViewScaler.applyScale before adding it.
 */
package com.elrivo.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.elrivo.browser.util.ViewScaler;

/*
 * 自定义LayoutParams的应用
 * */
public class TvFrameLayout extends FrameLayout {
    public TvFrameLayout(Context context) {
        super(context);
    }

    public TvFrameLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TvFrameLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only this overload applies the scale; the child and params reach ViewScaler before the
     * parent stores them.
     */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        ViewScaler.getInstance().applyScale(child,params);
        super.addView(child, params);
    }
}
