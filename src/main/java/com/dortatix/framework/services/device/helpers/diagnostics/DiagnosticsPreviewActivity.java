package com.dortatix.framework.services.device.helpers.diagnostics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.diagnostics.R;
import com.dortatix.framework.services.device.helpers.utils.ResourcesLoader;

import lib.graphics.svg.SvgResource;

/**
 * The screen shown before a test when the caller asks for "showPreview": title, icon, image and
 * instructions, with Start, Fail (unless previewHasFailButton is false), Skip and Abort. The choice
 * goes back to DianogsticsHandler as a local broadcast whose short extra "Result" is 3 start,
 * 2 fail, 0 skip (aborted), 1 abort all, 4 back key.
 */
public class DiagnosticsPreviewActivity extends Activity {
    public static final String ACTION_RESULTS = "com.dortatix.framework.services.device.agent.com.com.mce.diagnostics.diagnostics.DiagnosticsPreviewActivity_Results";
    public static final short RESULT_SKIP = 0, RESULT_ABORT_ALL = 1, RESULT_FAIL = 2, RESULT_START = 3, RESULT_BACK = 4;

    private int m_nContext;
    private boolean m_bResultSent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        m_nContext = intent.getIntExtra("context", 0);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText(intent.getStringExtra("title"));
        layout.addView(title);
        addSvg(layout, intent.getStringExtra("icon"));
        addSvg(layout, intent.getStringExtra("image"));
        TextView instructions = new TextView(this);
        instructions.setText(intent.getStringExtra("instructions"));
        layout.addView(instructions);

        addButton(layout, R.string.preview_screen_start, RESULT_START);
        if (intent.getBooleanExtra("previewHasFailButton", true)) {
            addButton(layout, R.string.preview_screen_fail, RESULT_FAIL);
        }
        addButton(layout, R.string.preview_screen_skip, RESULT_SKIP);
        addButton(layout, R.string.preview_screen_abort, RESULT_ABORT_ALL);
        setContentView(layout);
    }

    private void addSvg(LinearLayout layout, String fileName) {
        SvgResource svg = fileName == null ? null : ResourcesLoader.GetInstance(this).GetSVG(fileName);
        if (svg != null) {
            ImageView imageView = new ImageView(this);
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            imageView.setImageDrawable(svg.createPictureDrawable());
            layout.addView(imageView);
        }
    }

    private void addButton(LinearLayout layout, int caption, final short result) {
        Button button = new Button(this);
        button.setText(caption);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult(result);
            }
        });
        layout.addView(button);
    }

    @Override
    public void onBackPressed() {
        sendResult(RESULT_BACK);
    }

    private void sendResult(short result) {
        if (!m_bResultSent) {
            m_bResultSent = true;
            Intent intent = new Intent(ACTION_RESULTS + m_nContext);
            intent.putExtra("Result", result);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        finish();
    }
}
