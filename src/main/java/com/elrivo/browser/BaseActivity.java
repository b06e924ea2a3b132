/*
 * Base screen that owns a PermissionUtil for its lifetime and serves as that manager's callback.
 * onCreate builds the manager, and requestAppPermissions fills it and starts the request. The
 * system's result is forwarded back to the manager, and onDestroy detaches it. Subclasses override
 * the empty granted and denied hooks to react.
 */
package com.elrivo.browser;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.elrivo.browser.util.PermissionUtil;

public class BaseActivity extends FragmentActivity implements PermissionUtil.PermissionCallback {
	private PermissionUtil permissionManager;

	@Override
	public void onPermissionGranted() {
		
	}

	@Override
	public void onPermissionDenied() {
		
	}
	
	/**
	 * Must run after onCreate, because permissionManager is null before it; any exception here is
	 * caught and only printed. The list is cleared first so that each call starts empty, and 100
	 * is the request code passed along.
	 */
	public void requestAppPermissions() {
		try {
			permissionManager.clearPermissions();
	        permissionManager.addPermission("android.permission.READ_EXTERNAL_STORAGE");
	        permissionManager.addPermission("android.permission.WRITE_EXTERNAL_STORAGE");
	        permissionManager.addPermission("android.permission.INTERNET");
	        permissionManager.addPermission("android.permission.REQUEST_INSTALL_PACKAGES");
	        permissionManager.requestPermissions(this, 100);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		permissionManager = new PermissionUtil();
		permissionManager.setCallback(this);
	}
	
	@Override
    protected void onDestroy() {
		// Clears the callback, then the reference; the null check in onRequestPermissionsResult
		// relies on this field becoming null.
		if (permissionManager != null) {
			permissionManager.setCallback(null);
			permissionManager = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Null after onDestroy, so a result that arrives late is dropped here.
		if (permissionManager != null)
			permissionManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

}
