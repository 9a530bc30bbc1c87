/*
 * Second screen of the AC charger test, opened after AC charging is detected. It shows the header
 * and unplug instructions passed as extras and never reports a result itself. Each way the user
 * leaves it (skip, abort, back, or a repeated pause) sends the local "cancelSecondPageAC"
 * broadcast, which the first screen turns into an aborted result before closing both screens. The
 * first screen closes it through the static ctx.
 */
package com.dortatix.diagnostics.Battery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lib.graphics.svg.SvgResource;

public class ACChargingTest2 extends Activity {

	public LocalBroadcastManager localBroadcastManager;

	/**
	 * Last created instance, set at the end of onCreate. CloseACChargingTest2 finishes through it
	 * and does nothing while it is null.
	 */
	public static Activity ctx;
	/**
	 * Stays false through the first onPause; any later pause sends the cancel broadcast.
	 */
	public boolean m_bIsOnPauseCalled = false;
	public boolean bShowToolbar;
	
	public static void CloseACChargingTest2() {
		if ( ctx != null ) {
			ctx.finish();
		}
	}
	
	/**
	 * Sets up the bottom toolbar.<br>
	 * If 'showBottomToolbar' is true, the button layout and its separator
	 * line are hidden; otherwise the skip and abort buttons cancel the test.
	 */
	private void initBottomToolbar() {
		if (bShowToolbar) {
			// Get references for all view elements
			LinearLayout layout_btns = (LinearLayout) findViewById(R.id.layout_btns);
			View viewLine = (View) findViewById(R.id.view_preview_linesep_btns);
			
			// Change their visibility to 'Gone'
			layout_btns.setVisibility(View.GONE);
			viewLine.setVisibility(View.GONE);
		}
		else {
			TextView skip = (TextView) findViewById(R.id.btn_diagnostics_skip);
			TextView abort = (TextView) findViewById(R.id.btn_diagnostics_abort);
			// Skip and abort send the same broadcast, so both end as an ABORTED result with the
			// back-key reason.
			skip.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					localBroadcastManager.sendBroadcast(new Intent("cancelSecondPageAC"));
				}
			});
			
			abort.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					localBroadcastManager.sendBroadcast(new Intent("cancelSecondPageAC"));
				}
			});
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_diagnostics_generic);
		TextView header = (TextView) this
				.findViewById(R.id.generic_text_header);
		TextView instructions = (TextView) this
				.findViewById(R.id.generic_text_instructions);
		Typeface typeface = TestLibraryActivity.m_ResourceLoader.LoadFont("SEGOEUI.TTF");
		header.setTypeface(typeface);

		this.m_bIsOnPauseCalled = false;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		try {
			ImageView battery, contacts;
			battery = (ImageView) this
					.findViewById(R.id.generic_icon);
			contacts = (ImageView) this
					.findViewById(R.id.generic_image_full);
			SvgResource batterySvg = TestLibraryActivity.m_ResourceLoader
					.GetSVGResourceFromDevice("iconbattery.svg");
			SvgResource contactsSvg = TestLibraryActivity.m_ResourceLoader
					.GetSVGResourceFromDevice("batteryconnectac02.svg");
			battery.setImageDrawable(batterySvg.createPictureDrawable());
			contacts.setImageDrawable(contactsSvg.createPictureDrawable());
			battery.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			contacts.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
			// svg file not found or display context is almost ready
		}

		// ACChargingTest always puts header and instructions in the extras. A null string leaves
		// the layout text, and a missing toolbar extra reads as false.
		Bundle b = getIntent().getExtras();
		String instructionsStr = b.getString("instructions");
		String headerStr = b.getString("header");
		
		// Extracting boolean extra to show or hide the 'bottom toolbar'
		bShowToolbar = b.getBoolean("showBottomToolbar");

		// updating the TextView's text
		if (headerStr != null){
			header.setText(headerStr);
		}
		if (instructionsStr != null){
			instructions.setText(instructionsStr);
		}

		// creating the bottom toolbar
		initBottomToolbar();
		
		// Assigned last, so CloseACChargingTest2 cannot reach this instance before setup has run.
		ctx = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back does not close this screen directly; the first screen's handler finishes it through
		// CloseACChargingTest2.
		localBroadcastManager.sendBroadcast(new Intent("cancelSecondPageAC"));
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// For example, the screen opens with the flag false, the user switches away once and the
		// flag becomes true, then returns; the next pause cancels the test.
		if (m_bIsOnPauseCalled) {
			app.logging.LogUtil.logError("[ACChargingTest2] (onPause) called second activity cancel called");
			localBroadcastManager.sendBroadcast(new Intent("cancelSecondPageAC"));
		}
		
		else
			this.m_bIsOnPauseCalled = true;
	}
}
