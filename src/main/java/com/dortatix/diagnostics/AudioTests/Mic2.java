package com.dortatix.diagnostics.AudioTests;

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

/**
 * Second screen of MicrophoneTest, opened by AudioRecorder while the recording plays back. The
 * question is asked over this screen (MicrophoneTest.secondCtx). Skip, abort, back and leaving by
 * the home button send "cancelSecondPage", which MicrophoneTest reports as ABORTED.
 */
public class Mic2 extends Activity {

	public LocalBroadcastManager localBroadcastManager;

	/**
	 * Holds the last instance created. It is set only at the end of onCreate.
	 */
	public static Activity ctx;
	public static boolean bHomeButtonPressed = false;
	public boolean bShowToolbar;

	/**
	 * Does nothing if no instance has finished onCreate yet.
	 */
	public static void CloseMic2() {
		if ( ctx != null ) {
			ctx.finish();
		}
	}

	/**
	 * Sets up the bottom toolbar: hidden unless 'showBottomToolbar' is true; its skip and abort
	 * buttons cancel the test.
	 */
	private void initBottomToolbar(String skipButtonText) {
		if (!bShowToolbar) {
			LinearLayout layout_btns = (LinearLayout) findViewById(R.id.layout_btns);
			View viewLine = (View) findViewById(R.id.view_preview_linesep_btns);

			layout_btns.setVisibility(View.GONE);
			viewLine.setVisibility(View.GONE);
		}
		else {
			TextView skip = (TextView) findViewById(R.id.btn_diagnostics_skip);
			TextView abort = (TextView) findViewById(R.id.btn_diagnostics_abort);
			if (skipButtonText != null) {
				skip.setText(skipButtonText);
			}
			skip.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					localBroadcastManager.sendBroadcast(new Intent("cancelSecondPage"));
				}
			});

			abort.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					localBroadcastManager.sendBroadcast(new Intent("cancelSecondPage"));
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

		bHomeButtonPressed = false;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		try {
			ImageView icon = (ImageView) this
					.findViewById(R.id.generic_icon);
			ImageView image = (ImageView) this
					.findViewById(R.id.generic_image_full);
			SvgResource iconSvg = TestLibraryActivity.m_ResourceLoader
					.GetSVGResourceFromDevice("iconaudio.svg");
			SvgResource imageSvg = TestLibraryActivity.m_ResourceLoader
					.GetSVGResourceFromDevice("audiospeaker.svg");
			icon.setImageDrawable(iconSvg.createPictureDrawable());
			image.setImageDrawable(imageSvg.createPictureDrawable());
			icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
			// svg file not found or display context is almost ready
		}

		Bundle b = getIntent().getExtras();
		String instructionsStr = b.getString("instructions");
		String headerStr = b.getString("header");
		bShowToolbar = b.getBoolean("showBottomToolbar");

		if (headerStr != null){
			header.setText(headerStr);
		}
		if (instructionsStr != null){
			instructions.setText(instructionsStr);
		}

		initBottomToolbar(b.getString("skipButtonText"));

		// The question about the playback is shown over this screen.
		MicrophoneTest.secondCtx = this;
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
		// super is not called; this screen is closed by MicrophoneTest through CloseMic2.
		localBroadcastManager.sendBroadcast(new Intent("cancelSecondPage"));
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		bHomeButtonPressed = true;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Leaving by the home button aborts the test; MicrophoneTest clears the flag before it asks.
		if (bHomeButtonPressed) {
			app.logging.LogUtil.logError("[Mic2] (onPause) left by the home button, cancel called");
			localBroadcastManager.sendBroadcast(new Intent("cancelSecondPage"));
		}
	}
}
