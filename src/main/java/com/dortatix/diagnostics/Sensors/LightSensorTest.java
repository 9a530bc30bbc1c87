/*
 * Runs an interactive Android light-sensor test in which the user covers and uncovers the sensor a
 * set number of times. On start it reads parameters, registers for light events, dims the screen
 * and shows a progress dialog while baseline readings are gathered. Each later reading is turned
 * into a percentage of the baseline average. Sharp drops and rises toggle the background colour
 * and count cycles, and reaching the required count passes the test. Two scheduled executors check
 * for a silent sensor after 5 seconds and enforce the overall timeout. The done, cancel and skip
 * handlers all run cleanup before reporting to mDiagnosticsProxy and finishing.
 */
package com.dortatix.diagnostics.Sensors;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.SensorLibraryActivity;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.diagnostics.libraries.Screen;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results;

import app.logging.LogUtil;
import lib.graphics.svg.SvgResource;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.provider.Settings.System.SCREEN_BRIGHTNESS;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;

public class LightSensorTest  extends SensorLibraryActivity implements DiagnosticsInterface
{
    /**
     * Number of completed cover-then-uncover cycles, incremented only on the rise back to light.
     */
    public int mIlluminaceCount;
    /**
     * True while the sensor is uncovered and a drop is awaited, false while it is covered and a
     * rise is awaited. It starts true from onCreate.
     */
    public boolean isGap;
    public double lastPercent;
    public String progressBarText;
    public boolean isSensorResponding = false;
    public boolean isTestCanceled = false;
    public static ScheduledExecutorService testTimerRunnable;

    public int currentBrightnessState;

    /*text view instances created in xml*/
    public TextView header;
    public TextView mTextStatus;
    public RelativeLayout container;
    public String BackgroundColor;
    public ProgressDialog dialog;
    public int currentBrightness = 0;
    public String[] bottomLightSensorDevices;
    /**
     * Percentage recorded at the last accepted transition. It catches gradual changes that the
     * step-to-step comparison misses.
     */
    public double lastPercentToCompare;
    public int mMaxCoverLightSensorTimes;
    public boolean bDidntDisplayMsg;


    /**
     * Sets the built-in defaults that OverrideTestDefaultParams may then replace. m_testParam1 and
     * m_testParam4 match the fallbacks that internalOnTestStart uses when testParam01 or
     * testParam04 is missing from the JSON.
     */
    @Override
    public void InitTestDefaultParams()
    {
        super.InitTestDefaultParams();


        ////testParam01        -backgroundColor (hex value)
        ////testParam04        -Minimum times to cover light sensor
        m_testTitleStr = getString(R.string.light_sensor_test_header);
        m_testInsturcionsStr = getString(R.string.light_sensor_test_instructions);
        m_testAskTitle = getString(R.string.light_sensor_test_askHeader);
        m_testDescriptionStr = getString(R.string.light_sensor_test_description);
        m_testTimeout = 20;
        m_testParam2 = 10000;
        m_testParam1 = "#CCCCCC";
        m_testParam3 = 20;
        m_testParam4 = 3;
        m_testParam5 = 35;
    }

    /**
     * Raw lux samples gathered before comparison starts. The baseline average is taken from these.
     */
    public final ArrayList<Float> defaultValuesArr = new ArrayList<>();
    /**
     * Scheduled 5 seconds after start. If no event has arrived, it fails the test with a "not
     * responding" message. Separately, if fewer than 10 samples exist, it ends baseline collection
     * early using whatever was gathered.
     */
    public final Runnable sensorNotRespondingRunnable = new MCERunnable(mThrowableHandler)
    {

        @Override
        public void mce_run()
        {
            if (!isSensorResponding)
            {
                TestLibraryActivity.m_cancelMsg = "Sensor isn't responding";
                internalTestDone(false, false);
            }
            if(defaultValuesArr.size()<10)
            {
                timerReached = true;
                averageValue = getAverage(defaultValuesArr);
                if(dialog!=null)
                {
                    dialog.dismiss();
                    dialog = null;
                }
                LogUtil.logError("[LightSensorTest] collected averageValue: " + averageValue);
            }
        }
    };

    public static ScheduledExecutorService sensorNotResponding;
    /**
     * -1 is the "not yet computed" sentinel, and getAverage also returns it when no sample is
     * positive.
     */
    public float averageValue = -1;
    public boolean timerReached = false;
    /**
     * Runs in two phases. Until more than 10 samples exist (or the 5-second check forces it),
     * readings only fill defaultValuesArr. After that, each reading is compared against the
     * baseline to detect covering and uncovering.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        super.onSensorChanged(event);
        // Read by sensorNotRespondingRunnable and internalTestDone to tell a silent sensor from an
        // ordinary failure.
        isSensorResponding = true;

        if(defaultValuesArr.size()>10||timerReached)
        {
            // If the average is still -1 because no sample was positive, this block runs again on
            // the next event.
            if(averageValue == -1)
            {
                averageValue = getAverage(defaultValuesArr);
                if(dialog!=null)
                    dialog.dismiss();
            }
            // Reading as a percentage of baseline. With a baseline of 200 and a reading of 50,
            // percent is 25.
            double percent = (event.values[0]*100)/averageValue;

           {
               // Change relative to the current reading. Going from 100 to 30 gives
               // (30-100)*100/30 ≈ -233, a drop. Going from 30 to 100 gives 70, a rise. A current
               // reading of 0 after a positive one gives -Infinity, which counts as a drop.
               double percentInBetween = (percent-lastPercent)*100/percent;
               // A drop counts only while uncovered (isGap true). A fall of more than 50 points
               // from the last transition level is also accepted.
               if (percentInBetween<-50 || (lastPercentToCompare-percent)>50)
               {
                   if (isGap)
                   {
                       changeBackgroundColorIndication();
                       lastPercentToCompare = percent;
                       isGap = false;
                   }
               }
               else if (percentInBetween>50 || (lastPercentToCompare-percent)<-50)
               {
                   if (!isGap)
                   {
                       changeBackgroundColorBackIndication();
                       lastPercentToCompare = percent;
                       mIlluminaceCount++;
                       isGap = true;
                   }
               }
           }
            // bDidntDisplayMsg makes the pass report happen once, even if more events arrive
            // before the listener is gone.
            if(mIlluminaceCount>=mMaxCoverLightSensorTimes&&bDidntDisplayMsg)
            {
               changeBackgroundColorBackIndication();
                bDidntDisplayMsg = false;
                internalTestDone(true, false);

            }
            // Kept for the next step-to-step comparison.
            lastPercent = percent;
        }
        else {
            defaultValuesArr.add(event.values[0]);
        }
    }
    /**
     * Checks the WRITE_SETTINGS permission (granted through Settings.System.canWrite). Both
     * brightness methods return early when this is false.
     */
    private boolean hasWritePermission(Context context) {
        return Settings.System.canWrite(context);
    }
    /**
     * Averages only positive samples. For example, [0, 10, 20] gives 15. It returns -1 when the
     * list is empty or holds no positive value.
     */
    private float getAverage(ArrayList<Float> defaultValuesArr)
    {
        float total = 0;
        int itemCount = 0;
        for (float item: defaultValuesArr
        ) {
            if(item > 0)
            {
                total += item;
                itemCount++;
            }
        }
        if(itemCount > 0)
        {
            total = total/itemCount;
        }
        if(total > 0)
            return total;
        else
            return -1;
    }

    /**
     * Scheduled for the configured timeout. Firing reports a failure with the timeout reason.
     */
    public final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            internalTestDone(false, true);
        }
    };
    /**
     * Title and default instructions come from the static m_jsonTestParams, while bottom-sensor
     * instructions come from the passed object. When any lookup throws, only views still showing
     * empty text get the built-in strings, so a title set before the failure is kept.
     */
    public void OverrideTexts(JSONObject jsonTestParams, boolean bIsSensorInBottom)
    {
        try
        {
            header.setText(TestLibraryActivity.m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(TestLibraryActivity.m_jsonTestParams.getString("testInstructions"));
            if(bIsSensorInBottom)
            {
                mTextStatus.setText(jsonTestParams.getString("bottomSensorTestInstructions"));
            }
        }
        catch(Exception ex)
        {
            LogUtil.logError("[LightSensorTest] (OverrideTexts) Exception " + ex);
            {
                if(header.getText().equals(""))
                {
                    header.setText(m_testTitleStr);
                }
                if(mTextStatus.getText().equals(""))
                {
                    mTextStatus.setText(m_testInsturcionsStr);
                }
            }
        }
    }
    /**
     * Builds the generic layout, sizes the full image as a square 60% of screen width and loads
     * the SVG icons. Image failures are logged so the test can still run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);

        header = (TextView) findViewById(R.id.generic_text_header);

        Typeface font = TestLibraryActivity.m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(font);

        isGap = true;

        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);

        container = (RelativeLayout) findViewById(R.id.generic_relative_header);

        float internalMargin = (float) (Screen.getScreenWidth(this) * 0.6);
        try
        {
            ImageView second =  (ImageView) findViewById(R.id.generic_icon);
            ImageView third =  (ImageView) findViewById(R.id.generic_image_full);

            ViewGroup.LayoutParams thirdParams;
            thirdParams = third.getLayoutParams();
            thirdParams.height = thirdParams.width = (int) internalMargin;
            third.setLayoutParams(thirdParams);

            SvgResource svg = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("iconsensors.svg");
            SvgResource svg2 = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("sensorcover.svg");

            second.setImageDrawable(svg.createPictureDrawable());
            third.setImageDrawable(svg2.createPictureDrawable());

            // Picture-based drawables are rendered on a software layer.
            second.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            third.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        catch(Exception ex)
        {
            LogUtil.logError("[LightSensorTest] (onCreate) Exception: " + ex);
        }
        mDiagnosticsProxy.ready();
    }

    /**
     * Saves the current mode and brightness, then forces manual mode at 51 on the system's 0–255
     * scale. It also sets this window's brightness to the fraction 51/255 = 0.2.
     */
    private void reduceBrightnessLevel()
    {
        try
        {
            // The mode is read before the permission check, so revertBrightnessChange still knows
            // the original mode when writing is not allowed.
            currentBrightnessState = Settings.System.getInt(getContentResolver(), SCREEN_BRIGHTNESS_MODE);

            if(!hasWritePermission(this))
                return;

            if(currentBrightnessState != SCREEN_BRIGHTNESS_MODE_MANUAL)
            {
                try
                {
                    Settings.System.putInt(getContentResolver(),
                            SCREEN_BRIGHTNESS_MODE, SCREEN_BRIGHTNESS_MODE_MANUAL);//change mode to manual
                }
                catch(Exception ex)
                {
                    LogUtil.logError("[LightSensorTest] (reduceBrightnessLevel) Exception1: " + ex);
                }
            }
            // Saved for revertBrightnessChange before being overwritten.
            currentBrightness = Settings.System.getInt(getContentResolver(), SCREEN_BRIGHTNESS);
            Settings.System.putInt(getContentResolver(), SCREEN_BRIGHTNESS, 51);

            // Reading the value back makes the window use whatever the system actually stored.
            int brightness = Settings.System.getInt(getContentResolver(), SCREEN_BRIGHTNESS);
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.screenBrightness = brightness / (float)255;
            getWindow().setAttributes(layoutParams);
        }
        catch(Exception ex)
        {
            LogUtil.logError("[LightSensorTest] (reduceBrightnessLevel) Exception2: " + ex);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        super.onAccuracyChanged(sensor, accuracy);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Order matters: defaults, then JSON overrides, then the device list, which decides the
     * instructions text. Sensor setup follows, then brightness and dialog, and finally the two
     * timers.
     */
    @Override
    public void internalOnTestStart(JSONObject jsonTestParams) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonTestParams);
        TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = false;
        bDidntDisplayMsg = true;

        try
        {
            // A missing list leaves bottomLightSensorDevices null, which isSensorInBottom treats
            // as "not a bottom sensor".
            JSONArray devices = jsonTestParams.getJSONArray("bottomLightSensorDevices");
            bottomLightSensorDevices = new String[devices.length()];

            for(int i = 0; i < devices.length(); i++)
            {
                bottomLightSensorDevices[i] = devices.getString(i);
            }
        }
        catch(JSONException ex)
        {
            LogUtil.logError("[LightSensorTest] (internalOnTestStart) Failed to get bottomLightSensorDevices " + ex);
        }


        OverrideTexts(jsonTestParams, isSensorInBottom(bottomLightSensorDevices));
        try
        {
            BackgroundColor = TestLibraryActivity.m_jsonTestParams.getString("testParam01");
        }
        catch(Exception ex)
        {
            BackgroundColor = "#CCCCCC";
        }
        try
        {
            mMaxCoverLightSensorTimes = TestLibraryActivity.m_jsonTestParams.getInt("testParam04");
        }
        catch(Exception ex)
        {
            mMaxCoverLightSensorTimes = 3;
        }
        try
        {
            progressBarText = jsonTestParams.getString("progressBarText");
        }
        catch(Exception ex)
        {
            LogUtil.logError("[LightSensorTest] (internalOnTestStart) failed to get progressBarText Exception: " + ex);
            progressBarText = getString(R.string.light_sensor_test_progress_bar_text);
        }
        try
        {
            // -1 means no matching sensor type. The test is then aborted with "Wrong parameters"
            // and returns before any timer is scheduled.
            int sensorType = getSensorNum("LIGHT");
            int samplingRateFilter = SensorManager.SENSOR_DELAY_NORMAL;
            if (sensorType > -1)
            {
                mSensor = mSensorManager.getDefaultSensor(sensorType);
                // A missing sensor marks the run as canceled, so internalOnTestCancel reports
                // CANCELED rather than ABORTED.
                if (mSensor == null)
                {
                    LogUtil.logError("[LightSensorTest] called test cancelled");
                    isTestCanceled = true;
                    TestLibraryActivity.m_cancelMsg = "Hardware isn't available";
                    internalOnTestCancel();
                    return;
                }
                mIlluminaceCount = 0;
                // Uses the fastest sampling rate only when the high-rate permission is held, and
                // otherwise the normal delay.
                if(SensorUtils.hasHighSamplingRatePermission(this))
                {
                    samplingRateFilter = SensorManager.SENSOR_DELAY_FASTEST;
                }
                mSensorManager.registerListener(this, mSensor, samplingRateFilter);
            }
            else
            {
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.ABORTED).reason("Wrong parameters"));
                finish();
                return;
            }
            // Runs only after the listener is registered. An exception anywhere in this block is
            // logged, and the timers below are still scheduled.
            reduceBrightnessLevel();
            initTestDialog();
        }
        catch (Exception e)
        {
            LogUtil.logError("[LightSensorTest] (internalOnTestStart) Exception " + e);
        }
        //Check if sensor is responding
        int testTimeout = 20;
        try
        {
            // Falls back to 20 seconds when "timeout" is absent.
            testTimeout = TestLibraryActivity.m_jsonTestParams.optInt("timeout",20);
        }catch (Exception ignored)
        {
        }
        // Held in static fields so cleanup can shut them down whichever path ends the test.
        sensorNotResponding = Executors.newSingleThreadScheduledExecutor();
        sensorNotResponding.schedule(sensorNotRespondingRunnable, 5, TimeUnit.SECONDS);

        ///Test timer
        testTimerRunnable = Executors.newSingleThreadScheduledExecutor();
        testTimerRunnable.schedule(testTimer, testTimeout, TimeUnit.SECONDS);

    }
    /**
     * White marks the uncovered state. It is applied to both the header container and the window's
     * decor view.
     */
    private void changeBackgroundColorBackIndication() {
        try{
           int  StatusColor = Color.parseColor("#ffffff");
            container.setBackgroundColor(StatusColor);

            Window window = this.getWindow();
            View view = window.getDecorView();
            view.setBackgroundColor(StatusColor);
        }
        catch(Exception ex)
        {
            LogUtil.logError("[LightSensorTest] (ChangeBackgroundColorBackIndication) Exception " + ex);
        }
    }
    /**
     * Applies the configured colour for the covered state. An invalid colour string throws from
     * parseColor and is only logged.
     */
    private void changeBackgroundColorIndication() {

        try{
            int  StatusColor = Color.parseColor(BackgroundColor);
            container.setBackgroundColor(Color.parseColor(BackgroundColor));

            Window window = this.getWindow();
            View view = window.getDecorView();
            view.setBackgroundColor(StatusColor);
        }
        catch(Exception ex)
        {
            LogUtil.logError("[LightSensorTest] (ChangeBackgroundColorIndication) Exception " + ex);
        }
    }

    /**
     * Skips the restore when the saved value already equals the forced 51. Without write
     * permission it returns before restoring the mode as well.
     */
    private void revertBrightnessChange()
    {
        if(currentBrightness != 51)
        {
            if(!hasWritePermission(this))
                return;

            try
            {
                Settings.System.putInt(getContentResolver(), SCREEN_BRIGHTNESS, currentBrightness);
            }
            catch(Exception ex)
            {
                LogUtil.logError("[LightSensorTest] (revertBrightnessChange) Exception: " + ex);
            }
        }
        // The mode is restored only if it was not manual to begin with.
        if(currentBrightnessState != SCREEN_BRIGHTNESS_MODE_MANUAL)
        {
            try {
                Settings.System.putInt(getContentResolver(), SCREEN_BRIGHTNESS_MODE, currentBrightnessState);
            }catch(Exception ex)
            {
                LogUtil.logError("[LightSensorTest] (revertBrightnessChange) Exception: " + ex);
            }
        }
    }
    /**
     * Not cancelable, so it stays up until the baseline is ready or cleanup dismisses it.
     */
    private void initTestDialog()
    {
        try
        {
            this.dialog = new ProgressDialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            this.dialog.setCancelable(false);
            this.dialog.setMessage(progressBarText);
            this.dialog.show();
        }
        catch(Exception ex)
        {
            LogUtil.logError("[LightSensorTest] (initTestDialog) Exception " + ex);
            dialog = null;
        }
    }

    /**
     * Shared by every result path. It restores brightness, removes the dialog and stops both
     * timers.
     */
    private void cleanup()
    {
        m_bIsOnPauseCalledAfterTestDone = true;
        revertBrightnessChange();

        try
        {
            if(dialog != null)
            {
                dialog.dismiss();
                dialog = null;
            }
        }
        catch(Exception ex)
        {
            LogUtil.logError("[LightSensorTest] (cleanup) Exception: " + ex);
        }
        // shutdownNow discards the pending task, so a 5-second check or timeout cannot report a
        // second result after this one.
        if (sensorNotResponding != null)
        {
            sensorNotResponding.shutdownNow();
            sensorNotResponding = null;

        }
        if (testTimerRunnable != null)
        {
            testTimerRunnable.shutdownNow();
            testTimerRunnable = null;
        }

    }
    /**
     * Reports CANCELED with the hardware-unavailable reason after the same cleanup.
     */
    public void TestCancelled()
    {
        cleanup();
        m_bIsOnPauseCalledAfterTestDone = true;
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.CANCELED).reason("Hardware isn't available"));
        finish();
    }

    /**
     * isTestCanceled is set only when the light sensor is absent, so other cancels, such as the
     * back key, report ABORTED with m_cancelMsg as the reason.
     */
    @Override
    public void internalOnTestCancel() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(isTestCanceled ? Results.CANCELED : Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestSkip() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    /**
     * The reason is chosen in order: timeout first, then the stored cancel message when the sensor
     * never responded, then the generic failure. For example, the 5-second check on a silent
     * sensor yields "Sensor isn't responding".
     */
    @Override
    public void internalTestDone(boolean isTestPassed, boolean bTimerReached) {
        cleanup();
        DiagnosticsResultBuilder diagnosticsResultBuilder;
        if (isTestPassed)
        {
            diagnosticsResultBuilder = new DiagnosticsResultBuilder().result(Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON);
        }
        else
        {
            String reason;
            if (bTimerReached)
            {
                reason = DiagnosticsResultBuilder.TEST_TIMEOUT_REASON;
            }
            else if (!isSensorResponding && TestLibraryActivity.m_cancelMsg.length() > 0)
            {
                reason = TestLibraryActivity.m_cancelMsg;
            }
            else
            {
                reason = DiagnosticsResultBuilder.TEST_FAILED_REASON;
            }
            diagnosticsResultBuilder = new DiagnosticsResultBuilder().result(Results.FAIL).reason(reason);
        }

        mDiagnosticsProxy.done(diagnosticsResultBuilder);
        finish();
    }


    /**
     * Records why the test stopped before handing off to the shared cancel path.
     */
    @Override
    public void onBackPressed() {
        TestLibraryActivity.m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    /**
     * Case-insensitive substring match of the device model against each listed entry. For example,
     * an entry "ab12" matches a model "XAB12-Y". A null or empty list returns false.
     */
    private boolean isSensorInBottom(String[] bottomLightSensorDevices)
    {
        if(bottomLightSensorDevices!=null&&bottomLightSensorDevices.length>0)
            for(String model: bottomLightSensorDevices)
            {
                if (Build.MODEL.toLowerCase().contains(model.toLowerCase()))
                {
                    return true;
                }
            }
        return false;
    }

    /**
     * Avoids repeating the manufacturer when the model already begins with it. Manufacturer "acme"
     * with model "acme x1" gives "Acme x1", and with model "X1" gives "Acme X1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    /**
     * Upper-cases only the first character and leaves the rest unchanged. Null or empty input
     * returns "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
