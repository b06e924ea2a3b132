/*
 * Shows a two-button prompt about one url and hands the answer back through OnResultListener.
 * showTip stores the url and the flag, picks the message from the flag and shows the dialog.
 * Either button then runs onClick, which reports the answer and dismisses.
 */
package com.elrivo.browser.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elrivo.browser.R;

/**
 * Asks whether to set the url as the home page, or to remove it when it is the home page
 * already. OK or Cancel closes it and reports the choice.
 */
public class TipDialog extends Dialog implements View.OnClickListener {
    private final TextView contentView;
    private final View okButton;
    private boolean isHome;
    private String url;
    private OnResultListener onResultListener;

    public TipDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_tip);
        contentView = findViewById(R.id.tvContent);
        okButton = findViewById(R.id.btnOk);
        // Both buttons share this dialog's onClick, and comparing the clicked view with okButton
        // tells them apart.
        okButton.setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    public void showTip(boolean isHome, String url) {
        this.isHome = isHome;
        this.url = url;
        // The chosen string resource gets the url as its format argument.
        contentView.setText(getContext().getString(isHome ? R.string.tip_remove_home : R.string.tip_set_home, url));
        show();
        // This runs after show() so that OK holds focus when the dialog appears.
        okButton.requestFocus();
    }

    public void setOnResult(OnResultListener onResultListener) {
        this.onResultListener = onResultListener;
    }

    @Override
    public void onClick(View v) {
        if (onResultListener != null) {
            // Cancel reports ok as false with the same flag and url. The listener runs before
            // dismiss.
            onResultListener.onResult(isHome, v == okButton, url);
        }
        dismiss();
    }

    public interface OnResultListener {
        /** add is the isHome flag that showTip got; ok tells whether OK was pressed. */
        void onResult(boolean add, boolean ok, String url);
    }
}
