/*
 * Runs one diagnostics test, named by the first argument, and reports what happens to it through
 * the inherited Enqueue and EnqueueResult calls. Execute resolves the test class through a factory
 * class loaded by reflection. Depending on the JSON params, it then enqueues an ABORTED result at
 * once, opens a preview screen and waits for its result broadcast, or calls StartTestThread
 * directly. StartTestThread constructs the test on a new thread and wires DiagnosticsEvents
 * handlers for it. Ask notifications from the test become an AlertDialog whose buttons send an
 * answer back, and other notifications are enqueued. The done event's params are reshaped and
 * enqueued as the final result.
 */
package com.dortatix.framework.services.device.helpers.diagnostics;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.dortatix.framework.services.device.helpers.TestObject;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsEvents;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsProxy;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsTestEnum;
import com.dortatix.mceiotraceagent.diagnostics.EventHandler;

import app.logging.LogUtil;
import com.dortatix.diagnostics.R;
import app.bridge.Promise;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class DianogsticsHandler extends TestObject {

    /**
     * Static factory method that maps a DiagnosticsTestEnum to a test class. It is shared by all
     * instances and stays null until an Execute call finds it; a failed lookup is retried on the
     * next Execute.
     */
    public static Method m_diagFactory_GetDiagnosticsTest = null;
    /**
     * Static factory method that reports whether a test is full screen. It is cached and retried
     * in the same way as m_diagFactory_GetDiagnosticsTest.
     */
    public static Method m_diagFactory_IsFullScreenTest = null;
    /**
     * Lock held while both factory methods are looked up, so concurrent Execute calls do not look
     * them up at the same time.
     */
    public static Object m_objFactoryWaiter = new Object();
    /**
     * Context taken from the "context" entry of the latest ask notification and used to build and
     * show the dialog. It is static, so an ask that lacks the entry reuses the value stored by an
     * earlier ask, from any instance.
     */
    public static Context m_ctx;
    /**
     * Receiver for the preview screen's result broadcast; it stays null unless Execute showed a
     * preview.
     */
    public BroadcastReceiver m_previewBroadcastReceiver = null;
    /**
     * Set once the preview receiver has been unregistered, either by the receiver itself or by
     * StartTestThread; StartTestThread checks it before unregistering.
     */
    public boolean m_bUnregistered = false;
    /**
     * Dialog for the current ask notification, kept so the done handler can dismiss it when the
     * test ends.
     */
    public AlertDialog alert;

    /**
     * All arguments go unchanged to TestObject; the test name and params are read later from
     * Execute's own arguments.
     */
    public DianogsticsHandler(short shType, int nContext, Context ctx, Promise objPromise, Object... aobjData) {
        super(shType, nContext, ctx, objPromise, aobjData);
    }

    /**
     * Invokes the factory method statically. If the method is still null or the call throws, the
     * error is logged and null is returned, and Execute then returns false without enqueuing any
     * result.
     */
    private Class<?> GetDiagnosticsTest(DiagnosticsTestEnum testName) {
        Class<?> objResult = null;

        try {
            objResult = (Class<?>) m_diagFactory_GetDiagnosticsTest.invoke(null, testName);
        } catch (Exception ex) {
            LogUtil.logError("[DianogsticsHandler] (GetDiagnosticsTest) Exception: " + ex);
        }

        return objResult;
    }

    /**
     * Returns false when the lookup or the call fails, so such a test runs without the
     * showBottomToolbar flag.
     */
    private boolean isTestFullScreenTest(DiagnosticsTestEnum testName) {
        boolean objResult = false;

        try {
            objResult = (boolean) m_diagFactory_IsFullScreenTest.invoke(null, testName);
        } catch (Exception ex) {
            LogUtil.logError("[DianogsticsHandler] (isTestFullScreenTest) Exception: " + ex);
        }

        return objResult;
    }

    /**
     * Expects aobjData[0] to be the test name as a String and aobjData[1] to be an optional
     * JSONObject of params. Returns true once the test was skipped, previewed or started. It
     * returns false when the name is missing or not a String, when no class is found, or when an
     * exception occurs; an exception also enqueues a CANCELED result.
     */
    @Override
    public boolean Execute(Object... aobjData) {

        boolean bRetVal = false;

        LogUtil.logDebugAlt("[DianogsticsHandler] Called Execute on handler");

        String strTestName = null;

        // Both factory lookups happen lazily under the shared lock, so the first Execute pays for
        // loading the factory.
        synchronized (m_objFactoryWaiter) {
            if (m_diagFactory_GetDiagnosticsTest == null) {
                try {
                    // The factory is loaded by name, so it only has to exist at runtime. Prepare
                    // is invoked only after GetDiagnosticsTest is found.
                    Class<?> dtf = Class.forName("com.dortatix.diagnostics.DiagnosticsTestFactory");

                    m_diagFactory_GetDiagnosticsTest = dtf.getDeclaredMethod("GetDiagnosticsTest", DiagnosticsTestEnum.class);

                    Method prepare = dtf.getMethod("Prepare");
                    prepare.invoke(null);
                } catch (Exception ex) {
                    LogUtil.logError("[DianogsticsHandler] (Execute) Failed initiating DiagnosticsTestFactory1: " + ex);
                }
            }


            // This lookup is separate from the first, so one failing does not stop the other;
            // Prepare is invoked again here after a successful lookup.
            if (m_diagFactory_IsFullScreenTest == null) {
                try {
                    Class<?> dtf = Class.forName("com.dortatix.diagnostics.DiagnosticsTestFactory");

                    m_diagFactory_IsFullScreenTest = dtf.getDeclaredMethod("isTestFullScreenTest", DiagnosticsTestEnum.class);

                    Method prepare = dtf.getMethod("Prepare");
                    prepare.invoke(null);
                } catch (Exception ex) {
                    LogUtil.logError("[DianogsticsHandler] (Execute) Failed initiating DiagnosticsTestFactory2: " + ex);
                }
            }


        }

        try {

            // The cast runs inside the try. A non-String first argument only logs a conversion
            // error and leaves the name null, so Execute returns false.
            if (aobjData != null && aobjData.length > 0 && aobjData[0] != null)
                strTestName = (String) aobjData[0];

        } catch (Exception ex) {
            LogUtil.logError("[DianogsticsHandler] (Execute) Params conversion error: " + ex);
        }

        if (strTestName != null) {
            try {
                // valueOf throws IllegalArgumentException for a name that is not an enum constant;
                // the catch below then enqueues CANCELED.
                DiagnosticsTestEnum enumTest = DiagnosticsTestEnum.valueOf(strTestName);
                Class<?> objTest = GetDiagnosticsTest(enumTest);
                if (objTest != null) {

                    JSONObject jsObjParams = null;

                    // A non-JSONObject second argument throws ClassCastException and ends as
                    // CANCELED. Without a second argument, an empty object is used, so every opt
                    // call below returns its default, for example false for showPreview.
                    if (aobjData != null && aobjData.length > 1 && aobjData[1] != null) {
                        jsObjParams = (JSONObject) aobjData[1];
                    } else {
                        jsObjParams = new JSONObject();
                    }

                    boolean showPreview = jsObjParams.optBoolean("showPreview");
                    boolean fakeSkip = jsObjParams.optBoolean("fakeSkip");
                    // The flag is written into the caller's own params object, which is later
                    // passed to the test through Start.
                    if (isTestFullScreenTest(enumTest))
                        jsObjParams.put("showBottomToolbar", true);

                    // fakeSkip takes precedence over showPreview: the ABORTED result is enqueued
                    // and no test is constructed.
                    if (fakeSkip) {

                        EnqueueResult(true, new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).build());

                    } else {
                        if (showPreview) {

                            // Missing keys fall back to an empty instructions text,
                            // previewImage.svg as the image, and a fail button that is shown.
                            String instructions = jsObjParams.optString("previewInstructions", "");
                            String testTitle = jsObjParams.optString("testTitle");
                            String categoryIcon = jsObjParams.optString("categoryIcon");
                            String previewImage = jsObjParams.optString("previewImage", "previewImage.svg");
                            Boolean previewHasFailButton = jsObjParams.optBoolean("previewHasFailButton", true);

                            // The preview screen shows plain text, so each <br/> tag becomes a
                            // CRLF line break.
                            instructions = instructions.replace("<br/>", "\r\n");

                            // in case not passed, calculate icon based on test name
                            if (categoryIcon.length() == 0) {
                                // The prefix before the first underscore is used in lowercase. For
                                // example, "Audio_Speaker" gives "iconaudio.svg", while a name
                                // without an underscore leaves the icon empty.
                                int nIndex = strTestName.indexOf("_");
                                if (nIndex != -1)
                                    categoryIcon = ("icon" + strTestName.substring(0, nIndex) + ".svg").toLowerCase();
                            }

                            Intent currentIntent = new Intent(m_ctxContext, DiagnosticsPreviewActivity.class);

                            // NEW_TASK allows the start from a context that is not an activity.
                            // The preview is kept out of recents and opens without animation.
                            currentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);

                            // The context number lets the preview address its result broadcast to
                            // the action registered below for this handler.
                            currentIntent.putExtra("context", m_nContext);
                            currentIntent.putExtra("title", testTitle);
                            currentIntent.putExtra("icon", categoryIcon);
                            currentIntent.putExtra("image", previewImage);
                            currentIntent.putExtra("instructions", instructions);
                            currentIntent.putExtra("previewHasFailButton", previewHasFailButton);

                            m_ctxContext.startActivity(currentIntent);

                            // jsObjParams is reassigned above, so it is not effectively final;
                            // this copy is what the anonymous receiver captures.
                            JSONObject jsObjParamsFinal = jsObjParams;

                            // result codes sent back by the preview screen
                            m_previewBroadcastReceiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    // A missing "Result" extra defaults to 3, which starts the
                                    // test. Codes 0, 1 and 4 give ABORTED, with 1 and 4 carrying a
                                    // reason moved into "extra", and code 2 gives FAIL. Any other
                                    // code enqueues nothing, but the receiver is still
                                    // unregistered.
                                    short shResult = intent.getShortExtra("Result", (short) 3);

                                    try {
                                        JSONObject jsObjResult = null;

                                        switch (shResult) {
                                            case 0:
                                                jsObjResult = new DiagnosticsResultBuilder()
                                                        .result(DiagnosticsResultBuilder.Results.ABORTED).build();
                                                break;
                                            case 1:
                                                jsObjResult = ParseReasonIntoResult(new DiagnosticsResultBuilder()
                                                        .result(DiagnosticsResultBuilder.Results.ABORTED).reason("AbortAll")
                                                        .build());
                                                break;
                                            case 2:
                                                jsObjResult = new DiagnosticsResultBuilder()
                                                        .result(DiagnosticsResultBuilder.Results.FAIL).build();
                                                break;
                                            case 3:
                                                // No result is enqueued here; the result of a
                                                // started test arrives later through the OnDone
                                                // handler.
                                                StartTestThread(jsObjParamsFinal, objTest, enumTest);
                                                break;
                                            case 4:
                                                jsObjResult = ParseReasonIntoResult(new DiagnosticsResultBuilder()
                                                        .result(DiagnosticsResultBuilder.Results.ABORTED)
                                                        .reason("Back key pressed").build());
                                                break;
                                            default:
                                                break;
                                        }

                                        if (jsObjResult != null)
                                            EnqueueResult(true, jsObjResult);
                                    } catch (Exception ex) {
                                        LogUtil.logError("[DianogsticsHandler] (Execute-onReceive) Exception caught in Preview Screen BroadcastReceiever " + ex);
                                    }

                                    // Unregistering after every code means the receiver handles a
                                    // single broadcast per Execute.
                                    LocalBroadcastManager.getInstance(m_ctxContext).unregisterReceiver(this);
                                    m_bUnregistered = true;
                                }
                            };


                            // The action name ends with m_nContext, matching the number sent to
                            // the preview, so handlers with different context numbers each receive
                            // only their own preview's result.
                            LocalBroadcastManager.getInstance(m_ctxContext)
                                    .registerReceiver(m_previewBroadcastReceiver, new IntentFilter("com.dortatix.framework.services.device.agent.com.com.mce.diagnostics.diagnostics.DiagnosticsPreviewActivity_Results" + m_nContext));
                        } else
                            StartTestThread(jsObjParams, objTest, enumTest);
                    }

                    // This is true also while the preview is still open and no test has started
                    // yet.
                    bRetVal = true;
                }
            } catch (Exception ex) {
                LogUtil.logError("[DianogsticsHandler] (Execute) Exception: " + ex);
                // Exceptions caught here include an unknown test name, a wrong params type and a
                // failed JSON put; each enqueues CANCELED and leaves the return value false.
                EnqueueResult(true, new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).build());
            }
        }
        return bRetVal;
    }

    /**
     * Mutates and returns the same object. A non-empty "reason" is moved into a one-entry "extra"
     * array; for example {"result":r,"reason":"AbortAll"} becomes
     * {"result":r,"extra":[{"name":"reason","type":"text","value":"AbortAll"}]}. Without a reason,
     * the object comes back unchanged.
     */
    public JSONObject ParseReasonIntoResult(JSONObject result) {

        try {
            JSONArray extraResults = new JSONArray();
            if (!result.optString("reason").isEmpty()) {
                JSONObject objValue = new JSONObject();
                objValue.put("name", "reason");
                objValue.put("type", "text");
                objValue.put("value", result.get("reason"));

                result.remove("reason");

                extraResults.put(objValue);

                result.put("extra", extraResults);
            }
        } catch (Exception ex) {
            LogUtil.logError("[DianogsticsHandler] (ParseReasonIntoResult) Exception: " + ex);
        }

        return result;
    }

    /**
     * Runs from Execute directly or from the preview receiver on code 3. It returns as soon as the
     * worker thread is started, so the test runs after Execute has already returned.
     */
    public void StartTestThread(JSONObject jsObjParams, Class<?> objTest, DiagnosticsTestEnum enumTest) {

        // On the preview path the receiver may still be registered here, because StartTestThread
        // runs from inside onReceive before that method unregisters it.
        if (m_previewBroadcastReceiver != null && m_bUnregistered == false) {
            m_bUnregistered = true;
            LocalBroadcastManager.getInstance(m_ctxContext)
                    .unregisterReceiver(m_previewBroadcastReceiver);
        }

        Thread theThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The test class must have a public constructor taking (int,
                    // DiagnosticsTestEnum, Context); otherwise getConstructor throws and the catch
                    // below enqueues CANCELED.
                    Constructor<?> ctor = objTest.getConstructor(int.class, DiagnosticsTestEnum.class, Context.class);

                    // Both the events object and the test constructed below get the same
                    // m_nContext.
                    final DiagnosticsEvents diagEvents = new DiagnosticsEvents(m_nContext);
                    // The done, send and post handlers and the call to Start are set up only when
                    // the ready event fires, not when the thread starts.
                    diagEvents.OnReady(new EventHandler() {
                        public void onEvent(Object objObject) {

                            diagEvents.OnDone(new EventHandler() {
                                public void onEvent(Object objObject) {
                                    final DiagnosticsEvents.DoneEvent doneEvent = (DiagnosticsEvents.DoneEvent) objObject;

                                    JSONObject result = doneEvent.doneParams;

                                    // The test is finished, so any ask dialog still open is closed
                                    // before the result is reported.
                                    try {
                                        if (alert != null && alert.isShowing()) {
                                            alert.dismiss();
                                        }
                                    } catch (Exception ex) {
                                        LogUtil.logError("[DianogsticsHandler] (StartTestThread) Exception while trying to dismisss dialog: " + ex);
                                    }


                                    // A null result skips the reshaping and is enqueued as null.
                                    if (result != null) {
                                        try {
                                            try {

                                                JSONArray extraResults = new JSONArray();

                                                // For example,
                                                // {"result":"value","value":"42","reason":"x"}
                                                // becomes {"result":"value","extra":[{value
                                                // entry},{reason entry}]}. If "value" is missing,
                                                // getString throws, and the JSONException is logged
                                                // and the result is sent without "extra".
                                                if (result.optString("result").compareTo("value") == 0) {

                                                    JSONObject objValue = new JSONObject();
                                                    objValue.put("name", "value");
                                                    objValue.put("type", "text");
                                                    objValue.put("value", result.getString("value"));

                                                    result.remove("value");

                                                    extraResults.put(objValue);

                                                }
                                                if (!result.optString("reason").isEmpty()) {
                                                    JSONObject objValue = new JSONObject();
                                                    objValue.put("name", "reason");
                                                    objValue.put("type", "text");
                                                    objValue.put("value", result.get("reason"));

                                                    result.remove("reason");

                                                    extraResults.put(objValue);
                                                }

                                                // Any result with keys left gets "extra", even an
                                                // empty array; for example {"result":"x"} becomes
                                                // {"result":"x","extra":[]}.
                                                if (result.length() > 0)
                                                    result.put("extra", extraResults);

                                            } catch (JSONException ex) {
                                                LogUtil.logError("[DianogsticsHandler] (StartTestThread) Exception: " + ex);
                                            }
                                        } catch (Throwable ex) {
                                            // still report the result before propagating an unexpected failure
                                            EnqueueResult(true, result);
                                            throw ex;
                                        }
                                    }

                                    // On normal completion the result is enqueued here; a
                                    // JSONException above has already been logged and does not
                                    // prevent this.
                                    EnqueueResult(true, result);


                                }
                            });

                            // Ask notifications are turned into a dialog; every other send is
                            // enqueued unchanged.
                            diagEvents.OnSend(new EventHandler() {
                                public void onEvent(Object objObject) {
                                    DiagnosticsEvents.SendEvent sendEvent = ((DiagnosticsEvents.SendEvent) objObject);
                                    JSONObject obj = sendEvent.send;
                                    // The notification id is captured so that a button's answer is
                                    // sent back with SendResponse against this ask.
                                    final UUID notID = sendEvent.id;

                                    if (DiagnosticsProxy.Notifications.isAsk(obj)) {
                                        try {
                                            // A missing "args" object throws, and the outer catch
                                            // then posts a cancel instead of showing a dialog. A
                                            // missing title, description or options is only logged
                                            // and defaults to empty.
                                            JSONObject jsobjMessage = obj.getJSONObject("args");

                                            JSONArray answers = new JSONArray();

                                            String strTitle = "";
                                            String strMessage = "";

                                            try {
                                                strTitle = jsobjMessage.getString("title");
                                            } catch (Exception ex) {
                                                LogUtil.logError("[DianogsticsHandler] (onEvent) failed to get title: " + ex);
                                            }

                                            try {
                                                strMessage = jsobjMessage.getString("description");
                                            } catch (Exception ex) {
                                                LogUtil.logError("[DianogsticsHandler] (onEvent) failed to get description: " + ex);
                                            }

                                            try {
                                                answers = jsobjMessage.getJSONArray("options");
                                            } catch (Exception ex) {
                                                LogUtil.logError("[DianogsticsHandler] (onEvent) failed to get options: " + ex);
                                            }

                                            AlertDialog.Builder alertDialogBuilder;

                                            try {
                                                // "args" must hold a Context object under "context";
                                                // if it does not, m_ctx keeps whatever an earlier
                                                // ask stored.
                                                m_ctx = (Context) jsobjMessage.get("context");
                                            } catch (Exception ex) {
                                                LogUtil.logError("[DianogsticsHandler] (onEvent) failed to get context: " + ex);
                                            }

                                            // The dialog theme depends on the API level: below 28,
                                            // the AppCompat dark-light dialog theme on 23 and
                                            // later, otherwise the traditional theme; from 28, the
                                            // builder's default theme.
                                            if (Build.VERSION.SDK_INT < 28) {

                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    alertDialogBuilder = new AlertDialog.Builder(m_ctx, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
                                                } else {
                                                    alertDialogBuilder = new AlertDialog.Builder(m_ctx, AlertDialog.THEME_TRADITIONAL);

                                                }

                                            } else {
                                                alertDialogBuilder = new AlertDialog.Builder(m_ctx);
                                            }


                                            alertDialogBuilder.setTitle(strTitle);

                                            alertDialogBuilder.setMessage(strMessage);

                                            try {
                                                // Only the first two options become buttons: the
                                                // first is the positive button and the second the
                                                // negative one. Further options are not shown, and
                                                // an option without "caption" is logged and gets no
                                                // button.
                                                if (answers.length() > 0) {
                                                    final JSONObject firstAnswer = answers.getJSONObject(0);

                                                    alertDialogBuilder.setPositiveButton(firstAnswer.getString("caption"), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            diagEvents.SendResponse(DiagnosticsProxy.Notifications.answer(firstAnswer),
                                                                    notID);
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                }
                                            } catch (Exception ex) {
                                                LogUtil.logError("[DianogsticsHandler] (onEvent) Exception1: " + ex);

                                            }

                                            try {
                                                if (answers.length() > 1) {
                                                    final JSONObject secondAnswer = answers.getJSONObject(1);

                                                    alertDialogBuilder.setNegativeButton(secondAnswer.getString("caption"), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            diagEvents.SendResponse(DiagnosticsProxy.Notifications.answer(secondAnswer),
                                                                    notID);
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                }
                                            } catch (Exception ex) {
                                                LogUtil.logError("[DianogsticsHandler] (onEvent) Exception2: " + ex);

                                            }

                                            // The created dialog is stored in the field so the
                                            // done handler can dismiss it.
                                            alert = alertDialogBuilder.create();
                                            // Outside touches do not close the dialog; it closes
                                            // through a button, the back key, or the test
                                            // finishing.
                                            alert.setCanceledOnTouchOutside(false);
                                            // The window type depends on the API level and the
                                            // overlay permission. Below 23 it is a system alert.
                                            // From 26 it is an application overlay if overlays are
                                            // allowed, otherwise an application window. From 23 to
                                            // 25 it is an application window without permission
                                            // and a system alert with it.
                                            if (Build.VERSION.SDK_INT < 23) {
                                                alert.getWindow().setType(
                                                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                                            } else {
                                                if (Build.VERSION.SDK_INT >= 26 && Settings.canDrawOverlays(m_ctx)) {
                                                    alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                                                } else if (Build.VERSION.SDK_INT >= 26 || !Settings.canDrawOverlays(m_ctx)) {
                                                    alert.getWindow().setType(
                                                            WindowManager.LayoutParams.TYPE_APPLICATION);
                                                } else {
                                                    alert.getWindow().setType(
                                                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                                                }
                                            }


                                            // These flags let the dialog show over the lock
                                            // screen, wake the device and keep the screen on while
                                            // it waits for an answer.
                                            alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                                                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);


                                            alert.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                                @Override
                                                public boolean onKey(DialogInterface dialog, int keyCode,
                                                                     KeyEvent event) {
                                                    // Only a back-key release that was not canceled
                                                    // counts: the dialog is canceled and a back-key
                                                    // cancel notification is posted. All other keys
                                                    // return false and are handled normally.
                                                    if (keyCode == KeyEvent.KEYCODE_BACK &&
                                                            event.getAction() == KeyEvent.ACTION_UP &&
                                                            !event.isCanceled()) {
                                                        dialog.cancel();
                                                        diagEvents.Post(DiagnosticsProxy.Notifications.cancelBackKeyPressed());
                                                        return true;
                                                    }
                                                    return false;
                                                }
                                            });

                                            alert.show();

                                        } catch (Exception ex) {
                                            LogUtil.logError("[DianogsticsHandler] (onEvent) Exception when asking user: " + ex);
                                            // Any failure while building or showing the dialog
                                            // posts a cancel notification, so the test gets a
                                            // reply even when no dialog appears.
                                            diagEvents.Post(DiagnosticsProxy.Notifications.cancel());
                                        }
                                    } else {
                                        Enqueue(true, obj);
                                    }
                                }
                            });

                            // Cancel notifications are answered by posting a cancel notification
                            // through diagEvents; all others are enqueued unchanged.
                            diagEvents.OnPost(new EventHandler() {
                                public void onEvent(Object objObject) {
                                    final DiagnosticsEvents.PostEvent postEvent = (DiagnosticsEvents.PostEvent) objObject;

                                    JSONObject obj = postEvent.post;

                                    if (DiagnosticsProxy.Notifications.isCancel(obj)) {
                                        diagEvents.Post(DiagnosticsProxy.Notifications.cancel());
                                    } else {
                                        Enqueue(true, obj);
                                    }
                                }
                            });

                            // Start receives the params, including any showBottomToolbar flag,
                            // only after the done, send and post handlers are registered.
                            diagEvents.Start(jsObjParams);

                        }
                    });


                    // The constructed test is not stored; after this, the handler deals with the
                    // test only through the diagEvents handlers.
                    ctor.newInstance(m_nContext, enumTest, m_ctxContext);

                } catch (Exception ex) {
                    // A failure while finding or constructing the test is logged and reported as
                    // CANCELED.
                    LogUtil.logError("[DianogsticsHandler] (onEvent) \"Exception in starting Test: " + ex);
                    EnqueueResult(true, new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).build());
                }
            }
        });

        // The thread is started and StartTestThread returns without waiting for the test to be
        // constructed or finish.
        theThread.start();
    }
}
