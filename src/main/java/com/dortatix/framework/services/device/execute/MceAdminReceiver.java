package com.dortatix.framework.services.device.execute;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import app.logging.LogUtil;

/**
 * The app's device admin (policy res/xml/mce_device_admin.xml: wipe data), used by the factory reset.
 */
public class MceAdminReceiver extends DeviceAdminReceiver {

    /**
     * Asks the user to make the app a device admin, then messages the Messenger extra
     * "backwardsHandler" (whatever the user chose) and finishes.
     */
    public static class AdminActivity extends Activity {
        private static final int REQUEST_ADD_DEVICE_ADMIN = 1;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, MceAdminReceiver.class));
                startActivityForResult(intent, REQUEST_ADD_DEVICE_ADMIN);
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            Messenger backwardsHandler = getIntent().getParcelableExtra("backwardsHandler");
            try {
                if (backwardsHandler != null) {
                    backwardsHandler.send(Message.obtain());
                }
            } catch (Exception e) {
                LogUtil.logError("[MceAdminReceiver] (onActivityResult) Exception: " + e);
            }
            finish();
        }
    }
}
