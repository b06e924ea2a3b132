/*
 * A RelativeLayout base for the download and install views that sends children added with explicit
 * LayoutParams through ViewScaler.applyScale first; its focus search and measure overrides only
 * delegate.
 */
package com.elrivo.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elrivo.browser.util.ViewScaler;

/*
 * 自定义LayoutParams的应用
 * */
public class TvRelativeLayout extends RelativeLayout {

    public TvRelativeLayout(Context context) {
        this(context,null);
    }

    public TvRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs,-1);
    }

    public TvRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Scaling comes before super.addView, so the parent lays the child out with the params as
     * applyScale left them.
     */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        ViewScaler.getInstance().applyScale(child,params);
        super.addView(child, params);
    }

    @Override
    public View focusSearch(int direction) {
        return super.focusSearch(direction);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
