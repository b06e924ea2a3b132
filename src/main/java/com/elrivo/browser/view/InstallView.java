/*
 * Shows one APK as a row with its icon and label and starts installing it at once. showApk first
 * reads the archive with PackageManager to fill icon, label and packageName. It falls back to a
 * generic icon and "temp.apk" when that fails, then calls installApk. The outcome reaches
 * statusListener either through InstallResultCallback and InstallResultRunnable, or directly when
 * ApkInstaller.install throws.
 */
package com.elrivo.browser.view;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivo.browser.MyApp;
import com.elrivo.browser.R;
import com.elrivo.browser.util.ApkInstaller;

import java.io.File;

public class InstallView extends TvRelativeLayout {

    private ImageView iconView;
    private TextView nameView;
    private Drawable appIcon = null;
    private String packageName;
    private String appLabel;
    /**
     * Package-private so InstallResultRunnable can report through it.
     */
    InstallStatusListener statusListener;

    public InstallView(Context context) {
        this(context, null);
    }

    public InstallView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public InstallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.window_install_item, this);
        iconView = findViewById(R.id.ivIcon);
        nameView = findViewById(R.id.tvName);
    }



    /**
     * Uses the packageName set by parseApkInfo, so it must run after that; if parsing failed the
     * field keeps its earlier value, which is null for a fresh view.
     */
    private void installApk(String apk) {
        Toast.makeText(getContext(), R.string.tip_download_succ_and_install,Toast.LENGTH_SHORT).show();
        try{
            ApkInstaller.install(MyApp.instance,packageName,apk,new InstallResultCallback(this,apk));
        }catch (Exception ex) {
            // A throw here gives the same fallback as a failed install: report false, then open
            // the install intent.
            ex.printStackTrace();
            if (statusListener != null) {
                statusListener.onInstallResult(this,false,apk);
            }
            ApkInstaller.openInstallIntent(getContext(), new File(apk));
        }
    }

    public boolean parseApkInfo(Context context, String apkPath) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                // An archive's ApplicationInfo carries no source paths, so the icon and label
                // could not be loaded from the file without pointing both at the APK.
                appInfo.sourceDir = apkPath;
                appInfo.publicSourceDir = apkPath;
                try {
                    this.appIcon = appInfo.loadIcon(packageManager);
                }catch (OutOfMemoryError e) {
                    Log.e("ApkIconLoader", e.toString());
                    return false;
                }
                this.packageName = appInfo.packageName;
                this.appLabel = appInfo.loadLabel(packageManager).toString();
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public void showApk(String apk){
        if (parseApkInfo(getContext(),apk)) {
            iconView.setImageDrawable(appIcon);
            nameView.setText(this.appLabel);
        }else {
            iconView.setImageResource(R.mipmap.ic_apk);
            nameView.setText("temp.apk");
        }
        installApk(apk);
    }

    public void setInstallStatusListener(InstallStatusListener installStatusListener) {
        this.statusListener = installStatusListener;
    }

    public interface InstallStatusListener {
        void onInstallResult(View view, boolean installResult,String apkPath);
    }

}
