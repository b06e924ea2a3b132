/*
 * Hosts two stacked lists, one of download rows and one of install rows, and moves each file from
 * the first to the second. queueDownload adds a DownloadItemView for a URL not already in
 * downloadingUrls. When that row reports back it is removed, and on success an InstallView is
 * added for the downloaded path unless that path is already listed. downloadingUrls and
 * installingPaths keep one row per URL or path and lose each entry as its result arrives.
 */
package com.elrivo.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrivo.browser.R;

import java.util.ArrayList;
import java.util.List;

public class DownloadView extends TvRelativeLayout implements DownloadItemView.DownloadStatusListener, InstallView.InstallStatusListener{

    private TvLinearLayout installLayout;
    private TvLinearLayout downloadLayout;
    private List<String> downloadingUrls = new ArrayList<>();
    private List<String> installingPaths = new ArrayList<>();

    public DownloadView(Context context) {
        this(context,null);
    }

    public DownloadView(Context context, AttributeSet attrs) {
        this(context, attrs,-1);
    }

    public DownloadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.window_download,this);
        installLayout = findViewById(R.id.layoutInstall);
        downloadLayout = findViewById(R.id.layoutDownload);
    }

    private void addDownloadItem(final String url) {
        try {
            // The URL is recorded before the row starts, so a repeat request while this one runs
            // is dropped.
            if (downloadingUrls.contains(url)) return;
            downloadingUrls.add(url);
            DownloadItemView downloadItem = new DownloadItemView(getContext());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The listener is attached before startDownload so that the row's results come back to
            // this view.
            downloadItem.setDownloadStatusListener(this);
            // Passing explicit LayoutParams routes the row through the scaling addView of
            // TvLinearLayout.
            downloadLayout.addView(downloadItem,params);
            downloadItem.startDownload(url);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void addInstallItem(String path){
        try{
            if (installingPaths.contains(path)) return;
            installingPaths.add(path);
            InstallView installItem = new InstallView(getContext());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            installItem.setInstallStatusListener(this);
            installLayout.addView(installItem,params);
            installItem.showApk(path);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onInstallResult(View view, boolean result,String apk) {
        try{
            installLayout.removeView(view);
            installingPaths.remove(apk);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDownloadResult(View view, boolean result,String path,String url) {
        try{
            downloadLayout.removeView(view);
            downloadingUrls.remove(url);
            if (result) {
                addInstallItem(path);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    public void queueDownload(String url) {
        try{
            if (downloadingUrls.contains(url)) return;
            addDownloadItem(url);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
