/*
 * Shows one download as a row with a title, a percentage and a progress bar, and drives that
 * download through DownloadManager. startDownload stores the URL, resets the row and registers a
 * callback. The callback ignores updates for other URLs, updates the bar while data arrives, and
 * on a final status hides the row and reports the outcome. It reads statusListener each time an
 * update comes in, so a listener set any time before the final status still hears it.
 */
package com.elrivo.browser.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrivo.browser.R;
import com.elrivo.browser.manager.DownloadManager;

public class DownloadItemView extends TvRelativeLayout {

    private TextView titleView;
    private TextView progressText;
    private ProgressBar progressBar;
    private String fileName;
    private String url;

    private DownloadStatusListener statusListener;

    public DownloadItemView(Context context) {
        this(context,null);
    }

    public DownloadItemView(Context context, AttributeSet attrs) {
        this(context, attrs,-1);
    }

    public DownloadItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Keeps the text after the last '/', so "files/app.apk" gives "app.apk". With no '/'
     * lastIndexOf gives -1, plus 1 is 0, and the whole string comes back; null throws inside the
     * try and yields "temp.apk".
     */
    private String getFileName(String str) {
        try {
            return str.substring(str.lastIndexOf("/") + 1);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return "temp.apk";
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.window_download_item,this);
        titleView = findViewById(R.id.tvTitle);
        progressText = findViewById(R.id.tvProgress);
        progressBar = findViewById(R.id.pbProgress);
    }


    /**
     * Does nothing before startDownload has stored a URL, or when the given URL differs from it.
     */
    public void hideIfMatches(String url) {
        if (!TextUtils.isEmpty(this.url) && this.url.equals(url)) {
            setVisibility(GONE);
        }
    }

    public void startDownload(String url) {
        try{
            // Stored before the callback is registered because every update is matched against it.
            this.url = url;
            progressBar.setMax(100);
            progressBar.setProgress(0);
            setVisibility(View.VISIBLE);
            this.fileName = getFileName(this.url);
            titleView.setText(this.fileName);
            progressText.setText("0%");
            DownloadManager.getInstance().download(this.url, new DownloadManager.DownloadCallback() {
                @Override
                public void onUpdate(DownloadManager.DownloadInfo info) {
                    // Status 5, like STATUS_FAILED, ends without a file
                    if (!DownloadItemView.this.url.equals(info.getUrl())) return;
                    // Done, status 5 and STATUS_FAILED all end the row: it is hidden, then only
                    // STATUS_DONE reports true with the file path, the others false with an empty
                    // path.
                    if (info.getStatus() == DownloadManager.STATUS_DONE) {
                        hideIfMatches(info.getUrl());
                        if (statusListener != null) {
                            statusListener.onDownloadResult(DownloadItemView.this,true,info.getPath(),DownloadItemView.this.url);
                        }
                    }else if (info.getStatus() == 5) {
                        hideIfMatches(info.getUrl());
                        if (statusListener != null) {
                            statusListener.onDownloadResult(DownloadItemView.this,false,"",DownloadItemView.this.url);
                        }
                    }
                    else if (info.getStatus() == DownloadManager.STATUS_FAILED) {
                        hideIfMatches(info.getUrl());
                        if (statusListener != null) {
                            statusListener.onDownloadResult(DownloadItemView.this,false,"",DownloadItemView.this.url);
                        }
                    }
                    else if (info.getStatus() == DownloadManager.STATUS_PROGRESS) {
                        try {
                            progressBar.setMax(info.getTotal());
                            progressBar.setProgress(info.getProgress());
                            // Multiplying by 100L keeps the product in long so big files cannot
                            // overflow int: 30,000,000 of 60,000,000 gives 3,000,000,000 /
                            // 60,000,000 = 50. A total of 0 throws ArithmeticException, which is
                            // caught below and leaves the old text.
                            int p = (int) (info.getProgress() * 100L  / info.getTotal());
                            if (p < 0) p = 0;
                            progressText.setText(String.format("%d%%",p));
                        }catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setDownloadStatusListener(DownloadStatusListener downloadStatusListener) {
        this.statusListener = downloadStatusListener;
    }

    public interface DownloadStatusListener {
        void onDownloadResult(View downloadView,boolean result,String filePath,String url);
    }
}
