/*
 * Hosts a full-screen QR scanner built on the journeyapps barcode scanner library. onCreate reads
 * the request code, title, description and action-bar switch from intent extras, lays out a
 * description line above the scanner view, and hands that view to a CaptureManager, which onPause,
 * onResume, onSaveInstanceState, onRequestPermissionsResult and onDestroy then forward to. A local
 * cancel broadcast, the same action ActivityForResult uses, finishes the scanner when its request
 * code equals the one this activity was started with. The cancel receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.dortatix.framework.services.device.execute.executables;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import com.dortatix.diagnostics.R;

public class CaptureQR extends AppCompatActivity {

    /* This class is used for scanning a QR code.
     * It can be cancelled through a local broadcast carrying its request code. */

    public CaptureManager  capture;
    /**
     * These views and the capture manager are assigned only in onCreate, and the lifecycle and key
     * overrides below dereference them, so those overrides rely on onCreate having run first.
     */
    public CompoundBarcodeView barcodeScannerView;
    public TextView QRCodeNumber;
    /**
     * When the extra is absent this stays 0, and because the receiver only acts on codes above 0,
     * such a scanner cannot be cancelled by broadcast.
     */
    public int mReqeustCode = 0;//originator request code, matched against cancel broadcasts

    /* For action bar */
    public void actionBarLoader(String title) {
        // Without a support action bar, for example under a theme that has none, the custom title
        // is skipped and the screen keeps its default header.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return;
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View customTitleView = inflater.inflate(R.layout.qractionbar, null);
        TextView customActionbarTitle = customTitleView.findViewById(R.id.title_text);
        customActionbarTitle.setText(title);
        // The custom back button only finishes this activity and sets no result of its own.
        ImageButton backButton = customTitleView.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBar.setCustomView(customTitleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setElevation(0);

        //Making the actionbar take the full width
        Toolbar parent =(Toolbar) customTitleView.getParent();
        parent.setPadding(0,0,0,0);
        // clear the toolbar's content insets
        parent.setContentInsetsAbsolute(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.captureqr);
        QRCodeNumber = findViewById(R.id.descText);
        barcodeScannerView = findViewById(R.id.barcodeView);
        barcodeScannerView.initializeFromIntent(getIntent());

        // Read before the receiver is registered, so the first cancel broadcast that arrives is
        // already compared against the right code.
        mReqeustCode = getIntent().getIntExtra(ActivityForResult.EXTRA_REQUEST_CODE,0);
        //Registering message receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mCancelReceiver, new IntentFilter(ActivityForResult.ACTION_CANCEL_ACTIVITY));

        String txtDescr = getIntent().getStringExtra("QRtextDesc"); //aligned to setting the qr box immediately below the textview
        float factor = getResources().getDisplayMetrics().density;
        // Converts 20 dp to pixels, with the +0.5f rounding to the nearest pixel: a density of 2.0
        // gives 40.5, cast to 40; a density of 1.5 gives 30.5, cast to 30.
        int textViewHeight = (int) (factor * 20 + 0.5f);
        // Both extras are optional: the action bar shows unless the caller passes false, and a
        // missing title falls back to the fixed text below.
        boolean actionbarVisible = getIntent().getBooleanExtra("actionbarVisible", true);
        String qrtitle = getIntent().getStringExtra("QRTitle");
        if (qrtitle == null)
            qrtitle = "Connect to web";

        if (actionbarVisible)
            actionBarLoader(qrtitle);

        // The description is parsed as HTML, so callers can pass markup; with no extra the text
        // view keeps its layout text.
        if (txtDescr != null)
            QRCodeNumber.setText(Html.fromHtml(txtDescr));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The top margin equals the 20 dp text height, which places the scanner box directly below
        // the description line.
        params.setMargins(0, textViewHeight, 0, 0);
        barcodeScannerView.setLayoutParams(params);

        capture = new CaptureManager(this, barcodeScannerView);
        // Passing savedInstanceState lets the capture manager restore its own state saved in
        // onSaveInstanceState after a recreation.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        // decode a single barcode, reporting to the capture's callback
        capture.decode();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before super.onDestroy so no cancel broadcast can reach an
        // activity that is being torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCancelReceiver);
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();//backbutton cancel event
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first; only when it does not consume the event does the
        // default activity handling run.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /* Message receiver to cancel the current ActivityForResult */
    public final BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle idCancelExtras = intent.getExtras();
            if(idCancelExtras == null)
                return;

            int nRequestCode = idCancelExtras.getInt(ActivityForResult.EXTRA_REQUEST_CODE, 0);
            // Unlike ActivityForResult, a matching cancel here only finishes the activity; no
            // stored callback is looked up or run.
            if(nRequestCode > 0 && nRequestCode == mReqeustCode) {
                CaptureQR.this.finish();
            }
        }
    };
}
