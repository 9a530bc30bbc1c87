/*
 * Guides the user step by step through other apps' screens as an accessibility service. A local
 * start broadcast loads a queue of Entry steps; each accessibility event then looks for the head
 * step in the active window, shows overlay windows (highlight, instructions menu, next button, end
 * dialogs) and polls the step into performedSteps once the matching view is clicked or next is
 * pressed. A session is active only while that queue is non-null and non-empty. Timeouts, leaving
 * the supported packages, a close-system-dialogs broadcast and most dialog buttons end it through
 * closeCurrentGuide, which removes the overlays and reports to the static callback.
 */
package com.dortatix.framework.services.guidance;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.logging.LogUtil;
import com.dortatix.diagnostics.R;

import com.dortatix.frameworkhost.FrameworkHostService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class InternalAccessibilityService extends AccessibilityService {

    /**
     * Highlight overlay for the current step. Null means no highlight is shown, so isNodeExists
     * builds a new one through initTransparentView; when it is set, isNodeExists resizes it with
     * configureTransparentView instead.
     */
    public FrameLayout mGuideLayout;
    /**
     * Floating instructions menu. It is created once per session by addGuideMeMenu, then only
     * moved and updated for later steps, and it is removed in cleanUp.
     */
    public View mMenuGuideLayout;
    /**
     * Floating next button window. It is non-null only while a next-button step is showing, and
     * isNodeExists adds it only when this is null.
     */
    public View mNextButtonLayout;
    /**
     * End-of-guide or oops dialog overlay built by initFinishGuideView. Its buttons route through
     * performButtonClickAction.
     */
    public FrameLayout mFinishGuideLayout;
    /**
     * Offset subtracted from node tops when the highlight is sized. It is seeded from the session
     * params; when it is 0, initTransparentView measures it after the first layout.
     */
    public int mDisplayCutoutHeight = 0;
    public GuideSessionParams mSessionParams;
    /**
     * Vertical travel in pixels under which a released touch on the menu or next button is
     * reported as not consumed (onTouch returns false).
     */
    public static final float MIN_SWIPE_DISTANCE = 15.0f;
    /**
     * Step timeout executor, or null when no timer runs. A fired timer closes the guide only if
     * this field still holds that same executor, so replacing or nulling the field disarms older
     * timers.
     */
    public ScheduledExecutorService guideTimer = null;
    /**
     * Static, so every instance reports to the last callback given to initOnGuideFinishCallback.
     * closeCurrentGuide sets it to null when closing fails.
     */
    public static GuideMeCallback mGuideMeCallback;
    /**
     * Remaining steps of the session; the head is the current step. Steps leave it through poll()
     * when matched, when next is pressed, or through pollSkippedEntry.
     */
    public Queue<Entry> mGuideMeFlowQueue;
    /**
     * Which screen half the highlight occupies. It is passed to every floating view placement, and
     * configureTransparentView moves the menu and next button only when this value flips.
     */
    public boolean mIsFocusedAreaInTop = false;
    /**
     * Set when a wrong click opens the oops dialog. While it is set, onAccessibilityEvent ignores
     * every event, and it decides the reason reported by the ReturnToApp action. A new start
     * broadcast resets it.
     */
    public boolean isMistakenlyClicked = false;
    /**
     * Static and created lazily from the first context passed in; later instances reuse it.
     */
    public static LocalBroadcastManager localBroadcastManager = null;
    /**
     * Evaluated once when the class loads, with a case-insensitive manufacturer compare. It
     * enables the extra switch lookups by view id in isNodeExists and in click matching.
     */
    public static final boolean mIsMotorolaDevice = Build.MANUFACTURER.equalsIgnoreCase("motorola");
    /**
     * Accepts either of two manufacturer strings.
     */
    public static final boolean mIsLGDevice = Build.MANUFACTURER.equalsIgnoreCase("lge") || Build.MANUFACTURER.equalsIgnoreCase("lg");
    /**
     * True while a next-button step is shown. During that time events are only checked for a
     * return to the host activity, and normal step searching pauses until handleNextButtonClick or
     * cleanUp clears it.
     */
    public boolean mShouldStopListenToEvents = false;
    /**
     * Entry removed from the queue because its switch already showed a skippable state.
     * handleUserClickEvent compares clicks against it by content description and clears it once it
     * matches.
     */
    public Entry mSkippedEntry = null;
    /**
     * Steps completed in this session, in order. This list is what onGuideFinished receives.
     */
    public ArrayList<Entry> performedSteps;
    /**
     * When true, configureTransparentView uses the node top as the height of the top band and
     * subtracts no cutout or offset. Landscape sets it; ImageButton and FullScreen steps also set
     * it, and only a portrait configuration change clears it.
     */
    public boolean ignoreDisplayCutoutSubtraction = false;

    /**
     * Receives session results. It is set through initOnGuideFinishCallback.
     */
    public abstract static class GuideMeCallback {
        /**
         * didUserFinishedSession is true only for ExitHere, or when closeCurrentGuide got
         * didComplete without a timeout or a mistaken click.
         */
        public abstract void onGuideFinished(boolean didUserFinishedSession, ArrayList<Entry> entries, IPC.FinishGuideReason finishGuideReason, IPC.FinishGuideViewType clickedGuideViewType, IPC.FinishGuideSelectedAction action);
        /**
         * Called after a RestartGuide close, and after onGuideFinished for that close has already
         * been delivered.
         */
        public abstract void restartCurrentGuide();
    }

    // Receive start guideme session data
    public final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                startListenToEvents();
                isMistakenlyClicked = false;

                // The cutout height is taken from these params before any highlight is drawn; a
                // value of 0 makes initTransparentView measure it later.
                mSessionParams = intent.getParcelableExtra("sessionParams");
                mDisplayCutoutHeight = mSessionParams.getDisplayCutoutHeight();
                if (hasActiveSession()) deleteSession();
                try {
                    if (performedSteps != null) {
                        performedSteps.clear();
                    }
                    // Each session starts with a new empty list of completed steps.
                    performedSteps = new ArrayList<>();
                } catch (Exception e) {
                    LogUtil.logError("[InternalAccessibilityService] (onReceive) - failed to init performedSteps array " + e);
                }
                try {
                    // Copying into a LinkedList lets poll() consume steps without changing the
                    // list held by the params. If getGuideSession fails, the queue is left as it
                    // was; the previous queue was already dropped above.
                    mGuideMeFlowQueue = new LinkedList<>(mSessionParams.getGuideSession());
                } catch (Exception e) {
                    LogUtil.logError("[InternalAccessibilityService] (onReceive) - Exception: " + e);
                }

                // Detect home or recent apps button pressed
                try {
                    // Registered for each session and unregistered in cleanUp. A
                    // close-system-dialogs broadcast then ends the guide through
                    // homeRecentAppsReceiver.
                    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    registerReceiver(homeRecentAppsReceiver, intentFilter);
                } catch (Exception e) {
                    LogUtil.logError("[InternalAccessibilityService] (onReceive) Failed to register receiver2 " + e);
                }
            }
        }
    };

    @Override
    public void onServiceConnected() {
        // The start receiver is registered from both onServiceConnected and onCreate.
        initBroadcastReceiver(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initBroadcastReceiver(this);
    }

    /**
     * Registers broadcastReceiver for the start-session action on the shared local manager.
     * Registration errors are logged and leave the service without a start listener.
     */
    public void initBroadcastReceiver(Context context) {
        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(context);
        }
        try {
            localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("action.accessibility.service.startSession"));
        } catch (Exception e) {
            LogUtil.logError("[InternalAccessibilityService] (onStartCommand) Exception: " + e);
        }
    }

    /**
     * Must be called before a session ends for results to be delivered; passing null turns reports
     * off.
     */
    public static void initOnGuideFinishCallback(GuideMeCallback callback) {
        mGuideMeCallback = callback;
    }

    /**
     * The system interrupted feedback. All session state and overlays are torn down, but no result
     * is reported to the callback.
     */
    @Override
    public void onInterrupt() {
        LogUtil.logWarnAlt("[InternalAccessibilityService] (onInterrupt) Service interrupted");
        cleanUp();
    }

    /**
     * Unregisters the start receiver first, so no new session can begin during teardown, then runs
     * cleanUp. No result is reported.
     */
    @Override
    public void onDestroy() {
        LogUtil.logDebugAlt("[InternalAccessibilityService] (onDestroy) Service destroyed");
        super.onDestroy();
        try {
            if (localBroadcastManager == null) {
                localBroadcastManager = LocalBroadcastManager.getInstance(this);
            }
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            LogUtil.logError("[InternalAccessibilityService] (cleanUp) Failed to unregister receiver " + e);
        }
        cleanUp();
    }

    /**
     * Only landscape and portrait change the flag; other orientation values keep its previous
     * value.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ignoreDisplayCutoutSubtraction = true;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ignoreDisplayCutoutSubtraction = false;
        }
    }

    /**
     * Ends the session's data only: the queue becomes null, so hasActiveSession turns false, and
     * the timer is shut down. Overlays stay; cleanUp removes them.
     */
    private void deleteSession() {
        if (mGuideMeFlowQueue != null) {
            mGuideMeFlowQueue.clear();
            mGuideMeFlowQueue = null;
        }
        guideTimer = closeSessionTimer(guideTimer);
    }

    /**
     * Subscribes to clicks, long clicks, selections and window state or content changes. The
     * view-id flag is needed by the findAccessibilityNodeInfosByViewId lookups in isNodeExists,
     * and including not-important views lets text searches reach more nodes.
     */
    private void startListenToEvents() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED | AccessibilityEvent.TYPE_VIEW_LONG_CLICKED | AccessibilityEvent.TYPE_VIEW_SELECTED | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
        // Throttle events on devices with less memory
        int notificationTimeout = 0;
        // On devices whose total RAM is below this threshold, events are batched at most once
        // every 100 ms.
        if (getDeviceTotalRAM() < 3.670016E9F) {
            notificationTimeout = 100;
        }
        info.notificationTimeout = notificationTimeout;
        info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS | AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        setServiceInfo(info);
    }

    /**
     * Clears every event type and flag so the service receives nothing between sessions.
     */
    private void stopListenToEvents() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.feedbackType = 0;
        info.eventTypes = 0;
        info.flags = 0;
        info.notificationTimeout = 0;
        setServiceInfo(info);
    }

    /**
     * Relaunches the host's current activity class. CLEAR_TOP with SINGLE_TOP reuses an existing
     * instance instead of stacking a new one, and from API level 31 a PendingIntent must declare
     * its mutability, hence FLAG_IMMUTABLE.
     */
    private void bringAppToFront() {
        Intent launchIntent = new Intent(getApplicationContext(), FrameworkHostService.currentActivity.getClass());
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int pendingIntentFlag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlag |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, pendingIntentFlag);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException ex) {
            LogUtil.logError("[InternalAccessibilityService] (bringAppToFront) failed to bring app to front Exception: " + ex);
        }
    }

    /**
     * Full teardown. deleteSession runs first so any event arriving meanwhile finds no active
     * session. Each overlay field takes the value returned by eliminateView.
     */
    private void cleanUp() {
        deleteSession();
        stopListenToEvents();
        mFinishGuideLayout = (FrameLayout) GuideViewsUtils.eliminateView(this, mFinishGuideLayout);
        mMenuGuideLayout = GuideViewsUtils.eliminateView(this, mMenuGuideLayout);
        mNextButtonLayout = GuideViewsUtils.eliminateView(this, mNextButtonLayout);
        mGuideLayout = (FrameLayout) GuideViewsUtils.eliminateView(this, mGuideLayout);
        mShouldStopListenToEvents = false;

        // Unregister home / recent apps receiver
        try {
            // cleanUp can run more than once for one session, for example through
            // closeCurrentGuide and again in onDestroy. Unregistering a receiver that is not
            // registered throws, and that exception is caught and logged here.
            if (homeRecentAppsReceiver != null) {
                unregisterReceiver(homeRecentAppsReceiver);
            }
        } catch (Exception e) {
            LogUtil.logError("[InternalAccessibilityService] (cleanUp) Failed to unregister receiver2 " + e);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Nothing is processed without queued steps, or while the oops dialog waits for an answer.
        if (!hasActiveSession() || isMistakenlyClicked) {
            return;
        }
        // Placeholder used when the event has no package name. It is then treated as outside the
        // guide unless the supported list contains it.
        String eventPackageName = "error";
        try {
            eventPackageName = event.getPackageName().toString();
        } catch (Exception ignored) {}
        // Clicks are judged only on steps without a next button. A true result means the session
        // was closed or the oops dialog was shown. On a match it returns false, so processing goes
        // on and the next head step is searched at once.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED && !FlowQueueUtils.getCurrentHasNextButton(mGuideMeFlowQueue)) {
            if (handleUserClickEvent(event.getText(), event.getContentDescription(), eventPackageName, mSkippedEntry)) {
                return;
            }
        }
        // While a next button is showing, the only check is whether the user is back in the host
        // activity, which counts as a back-button exit.
        if (mShouldStopListenToEvents) {
            if (isUserReturnedToApp(event)) {
                closeCurrentGuide(false, false, false, IPC.FinishGuideReason.BackButton, IPC.FinishGuideViewType.None, null);
            }
            return;
        }
        try {
            if (!isNodeExists(FlowQueueUtils.getCurrentEntryName(mGuideMeFlowQueue), FlowQueueUtils.getCurrentEntryType(mGuideMeFlowQueue))) {
                // The step is not on screen. Each remaining scroll attempt lets one scroll-forward
                // on the event source replace failure. With 3 attempts, three events can scroll
                // before the step is treated as missing, and a failed scroll keeps the counter
                // unchanged.
                if (FlowQueueUtils.getCurrentScrollAttempts(mGuideMeFlowQueue) > 0 && scrollView(event.getSource())) {
                    mGuideMeFlowQueue.element().setScrollAttempts(mGuideMeFlowQueue.element().getScrollAttempts() - 1);
                    return;
                }
                IPC.FinishGuideReason finishGuideReason;
                // Leaving the supported packages ends the guide with OtherAppInterrupt.
                if (isUserOutsideOfGuide(eventPackageName)) {
                    finishGuideReason = IPC.FinishGuideReason.OtherAppInterrupt;
                } else {
                    // The first return to the host activity after a restart is ignored once, and
                    // the restart flag is cleared so the next return ends the guide.
                    if (isUserReturnedToApp(event) && mSessionParams.isRestart()) {
                        LogUtil.logError("[InternalAccessibilityService] Ignoring event of isUserReturnedToApp due to restart of current guide");
                        mSessionParams.setIsRestart(false);
                        return;
                    }
                    // Still inside the guided apps but on another screen: the highlight is hidden
                    // and the guide waits for a later event.
                    if (!isUserReturnedToApp(event)) {
                        GuideViewsUtils.hideFocusedArea(mGuideLayout);
                        return;
                    }
                    finishGuideReason = IPC.FinishGuideReason.BackButton;
                }
                closeCurrentGuide(false, false, false, finishGuideReason, IPC.FinishGuideViewType.None, null);
            } else {
                // Node exists
                try {
                    // Found: scroll attempts are reset and the step is marked FOUND. From then on
                    // the skip checks in isNodeExists leave this step in place.
                    mGuideMeFlowQueue.element().setScrollAttempts(0);
                    mGuideMeFlowQueue.element().setState(Entry.EntryState.FOUND);
                } catch (Exception e) {
                    LogUtil.logError("[InternalAccessibilityService] (onAccessibilityEvent) failed to access entry" + e);
                }
                // Every event that finds the step restarts the countdown, so the timeout measures
                // time without finding the step. A step timeout of -1 disables it. The session is
                // checked again because isNodeExists may have polled a skipped step and emptied
                // the queue.
                if (guideTimer == null || !guideTimer.isShutdown()) {
                    if (mSessionParams.getStepTimeout() == -1) return;
                    guideTimer = closeSessionTimer(guideTimer);
                    if (!hasActiveSession()) return;
                    guideTimer = startSessionTimer(guideTimer, mSessionParams.getStepTimeout());
                } else {
                    guideTimer = startSessionTimer(guideTimer, mSessionParams.getStepTimeout());
                }
            }
        } catch (Exception e) {
            LogUtil.logError("[InternalAccessibilityService] (onAccessibilityEvent) Exception: " + e);
        }
    }

    /**
     * Replaces the step timer with a new single-thread executor that fires once after timeout
     * milliseconds; for example 30000 ends the guide 30 s after the last restart. A value of -1
     * returns null at once.
     */
    private ScheduledExecutorService startSessionTimer(ScheduledExecutorService currentTimer, int timeout) {
        if (timeout == -1)
            return null;
        if (currentTimer != null) {
            currentTimer.shutdownNow();
        }

        // This local shadows the field. The posted check compares the field with this executor, so
        // a timer that was replaced after it fired closes nothing.
        ScheduledExecutorService guideTimer = Executors.newSingleThreadScheduledExecutor();
        guideTimer.schedule(new Runnable() {
            @Override
            public void run() {
                // This runs on the executor's own thread, so the close is handed to the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (InternalAccessibilityService.this.guideTimer == guideTimer) {
                            closeCurrentGuide(false, true, false, IPC.FinishGuideReason.Timeout, IPC.FinishGuideViewType.None, null);
                        }
                    }
                });
            }
        }, timeout, TimeUnit.MILLISECONDS);
        return guideTimer;
    }

    /**
     * The result is null in both cases; callers assign it back to the field.
     */
    private ScheduledExecutorService closeSessionTimer(ScheduledExecutorService currentTimer) {
        if (currentTimer != null) {
            currentTimer.shutdownNow();
            return null;
        }
        return currentTimer;
    }

    /**
     * Runs a dialog button's action. ExitHere reports success directly and tears down without
     * bringing the host app forward. ReturnToApp reports success from the completion dialog, or
     * MistakenlyClicked and failure from the oops dialog. RestartGuide reports failure and then
     * asks the callback to restart.
     */
    private void performButtonClickAction(IPC.FinishGuideSelectedAction action, IPC.FinishGuideViewType clickedGuideViewType) {
        switch (action) {
            case ExitHere:
                if (mGuideMeCallback != null) {
                    mGuideMeCallback.onGuideFinished(true, performedSteps, IPC.FinishGuideReason.GuideCompleted, clickedGuideViewType, IPC.FinishGuideSelectedAction.ExitHere);
                }
                cleanUp();
                break;
            case ReturnToApp:
                closeCurrentGuide(!isMistakenlyClicked, false, isMistakenlyClicked, isMistakenlyClicked ? IPC.FinishGuideReason.MistakenlyClicked : IPC.FinishGuideReason.GuideCompleted, clickedGuideViewType, IPC.FinishGuideSelectedAction.ReturnToApp);
                break;
            case RestartGuide:
                closeCurrentGuide(false, false, true, IPC.FinishGuideReason.MistakenlyClicked, clickedGuideViewType, IPC.FinishGuideSelectedAction.RestartGuide);
                if (mGuideMeCallback != null) {
                    mGuideMeCallback.restartCurrentGuide();
                }
                break;
        }
    }

    /**
     * Ends the session: overlays removed, the host activity relaunched, the result reported, and
     * event listening stopped. Success requires didComplete with neither timeout nor mistake. The
     * isMistakenlyClicked parameter shadows the field. On any exception the queue is dropped,
     * failure is reported, and the callback is set to null, so later sessions report nothing until
     * it is set again.
     */
    private void closeCurrentGuide(boolean didComplete, boolean didTimeout, boolean isMistakenlyClicked, IPC.FinishGuideReason finishGuideReason, IPC.FinishGuideViewType clickedGuideViewType, IPC.FinishGuideSelectedAction action) {
        try {
            cleanUp();
            guideTimer = closeSessionTimer(guideTimer);
            bringAppToFront();
            if (mGuideMeCallback != null) {
                mGuideMeCallback.onGuideFinished(didComplete && !didTimeout && !isMistakenlyClicked, performedSteps, finishGuideReason, clickedGuideViewType, action);
            }
            stopListenToEvents();
        } catch (Exception e) {
            LogUtil.logError("[InternalAccessibilityService] (closeCurrentGuide) Exception " + e);
            deleteSession();
            if (mGuideMeCallback != null) {
                mGuideMeCallback.onGuideFinished(false, performedSteps, finishGuideReason, clickedGuideViewType, action);
                mGuideMeCallback = null;
            }
        }
    }

    /**
     * Advances a next-button step. The head is moved to performedSteps. If the new head has no
     * next button, the next window is removed and normal event handling resumes. A head named
     * finishGuide or an empty queue opens the completion dialog; otherwise the new head is
     * searched right away instead of waiting for an event.
     */
    private void handleNextButtonClick(Context context, Button nextButton, View nextButtonContainer) {
        try {
            if (FlowQueueUtils.getCurrentHasNextButton(mGuideMeFlowQueue)) {
                performedSteps.add(mGuideMeFlowQueue.poll());
                if (!FlowQueueUtils.getCurrentHasNextButton(mGuideMeFlowQueue)) {
                    GuideViewsUtils.expandCollapseMenu(mMenuGuideLayout, true);
                    nextButton.setVisibility(View.GONE);
                    mNextButtonLayout = GuideViewsUtils.eliminateView(context, mNextButtonLayout);
                    mShouldStopListenToEvents = false;
                }
                if (FlowQueueUtils.getCurrentEntryName(mGuideMeFlowQueue).equalsIgnoreCase("finishGuide") || mGuideMeFlowQueue.size() == 0) {

                    GuideDialogParams guideCompletedDialogParams = mSessionParams.getGuideCompletedDialogParams();
                    mFinishGuideLayout = initFinishGuideView(guideCompletedDialogParams);

                } else {
                    isNodeExists(FlowQueueUtils.getCurrentEntryName(mGuideMeFlowQueue), FlowQueueUtils.getCurrentEntryType(mGuideMeFlowQueue));
                }
            }
            // A session that already ended leaves the queue null, so a press on a leftover button
            // only removes its window.
            if (mGuideMeFlowQueue == null) {
                GuideViewsUtils.eliminateView(getApplicationContext(), nextButtonContainer);
            }
        } catch (Exception e) {
            LogUtil.logError("[InternalAccessibilityService] (handleNextButtonClick) Exception: " + e);
        }
    }

    /**
     * Decides whether a click completed the current step. It returns true when the caller must
     * stop (session closed or oops dialog shown) and false otherwise, including after a match.
     * Clicks on this package's own overlays return false. The text compared with the step depends
     * on the entry type.
     */
    private boolean handleUserClickEvent(List<CharSequence> eventText, CharSequence contentDescription, String eventPackageName, Entry skippedEntry) {
        boolean isMatches = false;
        boolean isSkippedEntry = false;
        String query = null;
        Entry.EntryType currentEntryType = FlowQueueUtils.getCurrentEntryType(mGuideMeFlowQueue);
        if (getPackageName().equalsIgnoreCase(eventPackageName)) {
            return false;
        }
        // A click in a package outside the supported list ends the guide at once with
        // OtherAppInterrupt.
        if (!mSessionParams.getSupportedPackageNames().contains(eventPackageName)) {
            LogUtil.logError("[InternalAccessibilityService] (handleUserClickEvent) Detected click outside to settings app, Destroying session, " + eventPackageName);
            closeCurrentGuide(false, false, false, IPC.FinishGuideReason.OtherAppInterrupt, IPC.FinishGuideViewType.None, null);
            return true;
        }

        // A pending skipped switch entry takes priority: the click's content description is
        // compared with it, and a later name match counts as completing it.
        if ((skippedEntry != null && (Entry.EntryType.SkippableSwitch.equals(skippedEntry.getType()) || Entry.EntryType.SkippableTextViewAndSwitch.equals(skippedEntry.getType()))) && contentDescription != null) {
            query = contentDescription.toString();
            isSkippedEntry = true;
        } else if (((Entry.EntryType.LGSkippableSwitch.equals(currentEntryType) || Entry.EntryType.SkippableSwitch.equals(currentEntryType) || Entry.EntryType.SkippableTextViewAndSwitch.equals(currentEntryType)) && eventText != null && eventText.size() > 0)) {
            boolean isSwitch = false;
            for (CharSequence item : eventText) {
                // For skippable switches, any event text reading on or off marks a switch toggle.
                // The query then becomes the step's own name, so toggling the switch beside the
                // label counts as a match.
                if (item.toString().equalsIgnoreCase("on") || item.toString().equalsIgnoreCase("off")) {
                    isSwitch = true;
                    break;
                }
            }
            if (!isSwitch) {
                query = eventText.get(0).toString();
            } else {
                query = FlowQueueUtils.getCurrentEntryName(mGuideMeFlowQueue);
            }
        } else if ((Entry.EntryType.TextView.equals(currentEntryType) || Entry.EntryType.Button.equals(currentEntryType)) && eventText != null && eventText.size() > 0) {
            query = eventText.get(0).toString();
        } else if ((Entry.EntryType.Switch.equals(currentEntryType) || Entry.EntryType.SeekBar.equals(currentEntryType)) && contentDescription != null) {
            query = contentDescription.toString();
        } else if (Entry.EntryType.ListView.equals(currentEntryType) || Entry.EntryType.FullScreen.equals(currentEntryType)) {
            query = FlowQueueUtils.getCurrentEntryName(mGuideMeFlowQueue);
        } else if ((Entry.EntryType.OrderedSwitch.equals(currentEntryType) || Entry.EntryType.TextViewAndSwitch.equals(currentEntryType) || Entry.EntryType.LGSwitch.equals(currentEntryType) || (mIsMotorolaDevice && Entry.EntryType.Switch.equals(currentEntryType))) && eventText != null && eventText.size() > 0) {
            boolean isSwitch = eventText.get(0).toString().equalsIgnoreCase("on") || eventText.get(0).toString().equalsIgnoreCase("off");
            if (!isSwitch) {
                query = eventText.get(0).toString();
            } else {
                query = FlowQueueUtils.getCurrentEntryName(mGuideMeFlowQueue);
            }
        } else if (Entry.EntryType.ImageButton.equals(currentEntryType) && eventText != null && eventText.size() > 0) {
            query = eventText.get(0).toString();
        }
        try {
            // A null query, for example an ImageButton click with no text, skips matching and is
            // treated as a wrong click.
            if (query != null) {
                isMatches = FlowQueueUtils.isTextMatchesCurrentEntry(mGuideMeFlowQueue, query);
                if (!isMatches && isSkippedEntry && skippedEntry.getName().equalsIgnoreCase(query)) {
                    isMatches = true;
                }
            }
            // Wrong click: the oops dialog opens and isMistakenlyClicked blocks all events until
            // one of its buttons is pressed.
            if (!isMatches) {
                GuideDialogParams oopsPagerParams = mSessionParams.getOopsDialogParams();
                this.mFinishGuideLayout = initFinishGuideView(oopsPagerParams);
                isMistakenlyClicked = true;
                return true;
            } else {
                // Match: the highlight is hidden and the head is moved to performedSteps. A
                // skipped entry was already removed by pollSkippedEntry, so only mSkippedEntry is
                // cleared.
                GuideViewsUtils.hideFocusedArea(mGuideLayout);
                if (!isSkippedEntry) {
                    performedSteps.add(mGuideMeFlowQueue.poll());
                } else {
                    mSkippedEntry = null;
                }
                // A next head named finishGuide, or no steps left, opens the completion dialog.
                if (FlowQueueUtils.getCurrentEntryName(mGuideMeFlowQueue).equalsIgnoreCase("finishGuide") || mGuideMeFlowQueue.size() == 0) {
                    GuideDialogParams guideCompletedDialogParams = mSessionParams.getGuideCompletedDialogParams();
                    this.mFinishGuideLayout = initFinishGuideView(guideCompletedDialogParams);
                }
            }
        } catch (Exception e) {
            LogUtil.logError("[InternalAccessibilityService] (handleUserClickEvent) Exception : " + e);
        }
        // Exceptions during matching are logged, and the caller goes on processing the event.
        return false;
    }

    /**
     * True only when the package is neither in the supported list nor this service's own package.
     */
    private boolean isUserOutsideOfGuide(String eventPackageName) {
        return !mSessionParams.getSupportedPackageNames().contains(eventPackageName) && !getPackageName().equalsIgnoreCase(eventPackageName);
    }

    // Check if user is back in app by comparing the class of the host's current activity with the event's class name
    private boolean isUserReturnedToApp(AccessibilityEvent event) {
        String currentActivityClass = FrameworkHostService.currentActivity.getClass().getName();
        String eventActivityClass = event.getClassName() != null ? event.getClassName().toString() : null;
        return currentActivityClass.equalsIgnoreCase(eventActivityClass);
    }

    /**
     * The single test for an active session used across this service.
     */
    private boolean hasActiveSession() {
        return mGuideMeFlowQueue != null && mGuideMeFlowQueue.size() > 0;
    }

    /**
     * Builds and shows a full-screen dialog overlay from params and returns it. An attached
     * previous dialog is removed first. The step timer is restarted so an unanswered dialog also
     * times out. Params id 0 is the completion dialog (button1 ReturnToApp, button2 ExitHere); id
     * 1 is the oops dialog (button1 RestartGuide, button2 ReturnToApp); for other ids the buttons
     * do nothing.
     */
    private FrameLayout initFinishGuideView(GuideDialogParams params) {
        // Remove a finish guide view that is still attached
        if (this.mFinishGuideLayout != null && this.mFinishGuideLayout.isAttachedToWindow()) {
            this.mFinishGuideLayout = (FrameLayout) GuideViewsUtils.eliminateView(this, mFinishGuideLayout);
        }
        // One-element array, so the anonymous click listeners can store the chosen action.
        IPC.FinishGuideSelectedAction[] action = new IPC.FinishGuideSelectedAction[1];
        this.guideTimer = startSessionTimer(this.guideTimer, mSessionParams.getStepTimeout());

        // This local shadows the field; callers store the returned layout in mFinishGuideLayout.
        FrameLayout mFinishGuideLayout = new FrameLayout(this);
        WindowManager.LayoutParams params2 = new WindowManager.LayoutParams();
        params2.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        params2.format = PixelFormat.TRANSLUCENT;
        params2.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params2.width = WindowManager.LayoutParams.MATCH_PARENT;
        params2.height = WindowManager.LayoutParams.MATCH_PARENT;
        params2.gravity = Gravity.TOP;

        LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(R.layout.alert_dialog_guideme, mFinishGuideLayout);

        // The rounded badge drawable is tinted with the dialog background color, which must be a
        // string Color.parseColor accepts.
        Drawable badge = AppCompatResources.getDrawable(this, R.drawable.guideme_menu_rounded_badge);
        if (badge != null) {
            Drawable wrappedTintDrawable = DrawableCompat.wrap(badge);
            wrappedTintDrawable.setTint(Color.parseColor(params.getBackgroundColor()));
        }

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Typeface font = null;
            try {
                // If the font asset cannot be loaded, font stays null and the views are styled
                // without a custom typeface.
                font = Typeface.createFromAsset(getAssets(), mSessionParams.getFontPath());
            } catch (Exception e) {
                LogUtil.logError("[InternalAccessibilityService] (initFinishGuideView) failed to get font " + e);
            }

            // Set params for all views
            TextView headerTextView = mFinishGuideLayout.findViewById(R.id.alert_header_guideme);
            TextView instructionsTextView = mFinishGuideLayout.findViewById(R.id.alert_instructions_guideme);
            Button button1 = mFinishGuideLayout.findViewById(R.id.alert_button_1_guideme);
            Button button2 = mFinishGuideLayout.findViewById(R.id.alert_button_2_guideme);

            GuideViewsUtils.setViewParams(headerTextView, params.getHeaderText(), params.getHeaderTextSize(), params.getHeaderTextColor(), null, font);
            GuideViewsUtils.setViewParams(instructionsTextView, params.getInstructionsText(), params.getInstructionsTextSize(), params.getInstructionsTextColor(), null, font);
            GuideViewsUtils.setViewParams(button1, params.getButton1Text(), params.getButton1TextSize(), params.getButton1TextColor(), params.getButton1BackgroundColor(), font);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    IPC.FinishGuideViewType clickedGuideViewType;
                    if (params.getId() == 0) {
                        clickedGuideViewType = IPC.FinishGuideViewType.GuideCompleted;
                        action[0] = IPC.FinishGuideSelectedAction.ReturnToApp;
                    } else if (params.getId() == 1) {
                        clickedGuideViewType = IPC.FinishGuideViewType.Oops;
                        action[0] = IPC.FinishGuideSelectedAction.RestartGuide;
                    } else {
                        return;
                    }
                    performButtonClickAction(action[0], clickedGuideViewType);
                }
            });

            GuideViewsUtils.setViewParams(button2, params.getButton2Text(), params.getButton2TextSize(), params.getButton2TextColor(), params.getButton2BackgroundColor(), font);
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    IPC.FinishGuideViewType clickedGuideViewType;
                    if (params.getId() == 0) {
                        clickedGuideViewType = IPC.FinishGuideViewType.GuideCompleted;
                        action[0] = IPC.FinishGuideSelectedAction.ExitHere;
                    } else if (params.getId() == 1) {
                        clickedGuideViewType = IPC.FinishGuideViewType.Oops;
                        action[0] = IPC.FinishGuideSelectedAction.ReturnToApp;
                    } else {
                        return;
                    }
                    performButtonClickAction(action[0], clickedGuideViewType);
                }
            });

            // After the dialog window is added, the menu (when enabled by the params) and the next
            // button are moved to the front so they stay above it.
            windowManager.addView(mFinishGuideLayout, params2);

            // Rearrange instructions box or next button layout when finish guide showed
            if (mSessionParams.shouldShowInstructionsBoxOnGuideDone()) {
                int menuPos = FlowQueueUtils.getInstructionBoxPosition(mGuideMeFlowQueue);
                GuideViewsUtils.reorderViewToFront(this, mMenuGuideLayout, GuideViewsUtils.getFloatingViewLayoutParams(this, 0, mIsFocusedAreaInTop, menuPos));
            }
            if (mNextButtonLayout != null) {
                GuideViewsUtils.reorderViewToFront(this, mNextButtonLayout, GuideViewsUtils.getFloatingViewLayoutParams(this, mNextButtonLayout.getHeight(), mIsFocusedAreaInTop, -1));
            }
        }
        // When no window manager is available, the layout is returned without being added or
        // wired.
        return mFinishGuideLayout;
    }

    /**
     * Walks every descendant depth-first and adds two dashes of prefix per level. A null node ends
     * that branch.
     */
    public static void logViewHierarchy(AccessibilityNodeInfo node, int depth) {
        if (node == null) {
            return;
        }

        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            prefix.append("--");
        }

        String nodeInfo = prefix + "Text: " + node.getText() + " Description: " + node.getContentDescription() + " Class: " + node.getClassName();

        for (int i = 0; i < node.getChildCount(); i++) {
            logViewHierarchy(node.getChild(i), depth + 1);
        }
    }

    /**
     * Returns the default display height in pixels, or -1 when no window manager is available.
     */
    private int screenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int height = -1;
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            height = size.y;
        }
        return height;
    }

    /**
     * Builds the highlight overlay from four regions around the node: a top band, the focused area
     * and left and right fillers, each padded by 30 px. The window is not touchable and not
     * focusable, so touches reach the app underneath. Example: node left 100, top 400, 200x80,
     * cutout 0: top band 390, focused 230x110, left 70.
     */
    private FrameLayout initTransparentView(Rect selectedNodeLocation, boolean shouldMatchParentWidth) {
        int screenWidth = GuideViewsUtils.getScreenWidth(this);
        FrameLayout mGuideLayout = new FrameLayout(this);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP;
        LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(R.layout.activity_guide_me, mGuideLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            // Core sizes of the selected node
            final int locationForTopLayoutBottom = selectedNodeLocation.top;
            int selectedNodeHeight = selectedNodeLocation.height();
            int focusedAreaWidth = selectedNodeLocation.width();
            int selectedNodeLeft = selectedNodeLocation.left;

            // Transparent grey space above the selected view layout
            RelativeLayout topLayout = mGuideLayout.findViewById(R.id.topLayout);
            // The top band ends 10 px above the node after the cutout offset is removed.
            topLayout.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize(ViewGroup.LayoutParams.MATCH_PARENT, locationForTopLayoutBottom - mDisplayCutoutHeight - 10));

            // Selected view layout itself
            RelativeLayout focusedAreaLayout = mGuideLayout.findViewById(R.id.focusedAreaLayout);
            focusedAreaLayout.setVisibility(View.VISIBLE);
            int focusedAreaHeightWithOffset = selectedNodeHeight + 30;
            focusedAreaLayout.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize(!shouldMatchParentWidth ? focusedAreaWidth + 30 : ViewGroup.LayoutParams.MATCH_PARENT, focusedAreaHeightWithOffset));

            // Right side transparent grey space beside the selected view
            RelativeLayout rightCompletingLayout = mGuideLayout.findViewById(R.id.rightCompletingLayout);
            rightCompletingLayout.setVisibility(View.VISIBLE);
            int focusedAreaWithMarginsWidth;
            if (shouldMatchParentWidth) {
                focusedAreaWithMarginsWidth = 0;
            } else {
                focusedAreaWidth += 30;
                // Example: screen width 1080, node left 100 and width 200 give a padded width of
                // 230 and a right filler of 1080 - 230 - 130 = 720.
                focusedAreaWithMarginsWidth = screenWidth - focusedAreaWidth - (selectedNodeLeft + 30);
            }
            rightCompletingLayout.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize(focusedAreaWithMarginsWidth, focusedAreaHeightWithOffset));

            // Left side transparent grey space beside the selected view
            RelativeLayout leftCompletingLayout = mGuideLayout.findViewById(R.id.leftCompletingLayout);
            leftCompletingLayout.setVisibility(View.VISIBLE);
            int leftCompletingLayoutWidth;
            if (shouldMatchParentWidth) {
                leftCompletingLayoutWidth = 0;
            } else {
                leftCompletingLayoutWidth = selectedNodeLeft - 30;
            }
            leftCompletingLayout.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize(leftCompletingLayoutWidth, focusedAreaHeightWithOffset));

            // Set focus layout border color
            try {
                ImageView focusedAreaImageView = mGuideLayout.findViewById(R.id.focusedAreaImageView);
                focusedAreaImageView.getBackground().setTint(Color.parseColor(mSessionParams.getFocusedAreaBorderColor()));
            } catch (Exception e) {
                LogUtil.logError("[InternalAccessibilityService] (initTransparentView) failed to set focusedArea color " + e);
            }

            // Check if the selected view located in top of the screen
            mIsFocusedAreaInTop = GuideViewsUtils.isFocusedAreaInTop(this, selectedNodeHeight, locationForTopLayoutBottom);
            windowManager.addView(mGuideLayout, params);
            // With no cutout known, it is measured once after the first layout as screen height
            // minus overlay height; for example 2400 - 2320 = 80. The top band is then resized: a
            // node top of 400 becomes 400 - 80 - 10 = 310. The listener removes itself so this
            // runs once.
            if (mDisplayCutoutHeight == 0) {
                ViewTreeObserver viewTreeObserver = mGuideLayout.getViewTreeObserver();
                if (viewTreeObserver.isAlive()) {
                    FrameLayout finalMGuideLayout = mGuideLayout;
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            finalMGuideLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            mDisplayCutoutHeight = GuideViewsUtils.getScreenHeight(InternalAccessibilityService.this) - finalMGuideLayout.getHeight();
                            topLayout.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize(ViewGroup.LayoutParams.MATCH_PARENT, locationForTopLayoutBottom - mDisplayCutoutHeight - 10));
                        }
                    });
                }
            }
        }
        return mGuideLayout;
    }

    /**
     * Resizes an existing highlight for a new node. Height gets 25 px of padding except for
     * ListView, and Button adds a 20 px offset above. Width is scaled by 1.15, or 1.8 for the LG
     * entry types, and centred. Example: width 200 becomes 230 with offset 15, so for left 100 on
     * a 1080 screen the left filler is 85 and the right is 765.
     */
    private void configureTransparentView(FrameLayout guideLayout, Rect selectedNodeLocation, boolean shouldMatchParentWidth, Entry.EntryType currentType, boolean shouldIgnoreDisplayCutout) {
        if (guideLayout != null) {
            try {
                int screenWidth = GuideViewsUtils.getScreenWidth(this);
                int locationForTopLayoutBottom = selectedNodeLocation.top;
                int focusedAreaHeight;
                if (currentType.equals(Entry.EntryType.ListView)) {
                    focusedAreaHeight = selectedNodeLocation.height();
                } else {
                    focusedAreaHeight = selectedNodeLocation.height() + 25;
                }
                int selectedNodeLeft = selectedNodeLocation.left;
                int buttonOffset;
                if (currentType.equals(Entry.EntryType.Button)) {
                    buttonOffset = 20;
                } else {
                    buttonOffset = 0;
                }
                // LG switches get a wider focused area
                double widthFactor;
                if (!currentType.equals(Entry.EntryType.LGSwitch) && !currentType.equals(Entry.EntryType.LGSkippableSwitch)) {
                    widthFactor = 1.15;
                } else {
                    widthFactor = 1.8;
                }
                int focusedAreaWidth = (int) (selectedNodeLocation.width() * widthFactor);
                int horizontalOffset = (focusedAreaWidth - selectedNodeLocation.width()) / 2;

                // Transparent grey space above the selected view layout
                RelativeLayout topLayout = guideLayout.findViewById(R.id.topLayout);
                // With the flag set, the band height is the raw node top; otherwise cutout, 10 px
                // and the button offset are subtracted.
                topLayout.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize(ViewGroup.LayoutParams.MATCH_PARENT, shouldIgnoreDisplayCutout ? locationForTopLayoutBottom : locationForTopLayoutBottom - mDisplayCutoutHeight - 10 - buttonOffset));

                // Selected view layout itself
                RelativeLayout focusedAreaLayout = guideLayout.findViewById(R.id.focusedAreaLayout);
                focusedAreaLayout.setVisibility(View.VISIBLE);
                int focusedAreaHeightWithOffset = buttonOffset + focusedAreaHeight;
                focusedAreaLayout.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize(shouldMatchParentWidth ? ViewGroup.LayoutParams.MATCH_PARENT : focusedAreaWidth, focusedAreaHeightWithOffset));

                // Right side transparent grey space beside the selected view
                RelativeLayout rightCompletingLayout = guideLayout.findViewById(R.id.rightCompletingLayout);
                rightCompletingLayout.setVisibility(View.VISIBLE);
                rightCompletingLayout.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize(shouldMatchParentWidth ? 0 : screenWidth - focusedAreaWidth - selectedNodeLeft + horizontalOffset, focusedAreaHeightWithOffset));

                // Left side transparent grey space beside the selected view
                RelativeLayout leftCompletingLayout = guideLayout.findViewById(R.id.leftCompletingLayout);
                leftCompletingLayout.setVisibility(View.VISIBLE);
                leftCompletingLayout.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize(shouldMatchParentWidth ? 0 : selectedNodeLeft - horizontalOffset, focusedAreaHeightWithOffset));

                // Instructions always follow the current step, even when the floating views stay
                // where they are.
                GuideViewsUtils.updateMenuInstructions(mMenuGuideLayout, FlowQueueUtils.getCurrentInstructions(mGuideMeFlowQueue));
                int menuPos = FlowQueueUtils.getInstructionBoxPosition(mGuideMeFlowQueue);

                // Move the instructions box and next button when the focused area changes screen half
                if (GuideViewsUtils.isFocusedAreaInTop(this, focusedAreaHeight, locationForTopLayoutBottom) && !mIsFocusedAreaInTop) {
                    mIsFocusedAreaInTop = true;
                    GuideViewsUtils.reorderViewToFront(this, mMenuGuideLayout, GuideViewsUtils.getFloatingViewLayoutParams(this, 0, true, menuPos));
                } else if (!GuideViewsUtils.isFocusedAreaInTop(this, focusedAreaHeight, locationForTopLayoutBottom) && mIsFocusedAreaInTop) {
                    mIsFocusedAreaInTop = false;
                    GuideViewsUtils.reorderViewToFront(this, mMenuGuideLayout, GuideViewsUtils.getFloatingViewLayoutParams(this, 0, false, menuPos));
                } else {
                    // The highlight stayed in the same half, so the menu and next button keep
                    // their positions.
                    return;
                }
                if (mNextButtonLayout != null) {
                    GuideViewsUtils.reorderViewToFront(this, mNextButtonLayout, GuideViewsUtils.getFloatingViewLayoutParams(this, mNextButtonLayout.getHeight(), mIsFocusedAreaInTop, -1));
                }
            } catch (Exception e) {
                LogUtil.logError("[InternalAccessibilityService] (configureTransparentView) Exception: " + e);
            }
        }
    }

    /**
     * Show guide me menu
     * @param context Accessibility context
     * @param menuParams guide menu button params
     */
    private View addGuideMeMenu(Context context, GuideMenuParams menuParams) {
        int menuPos = FlowQueueUtils.getInstructionBoxPosition(mGuideMeFlowQueue);
        LayoutInflater li = LayoutInflater.from(context);
        int guideMenuLayout = R.layout.expandable_menu_guide_me;
        View mFloatingView = li.inflate(guideMenuLayout, null);
        final WindowManager.LayoutParams layoutParams = GuideViewsUtils.getFloatingViewLayoutParams(this, 0, mIsFocusedAreaInTop, menuPos);

        // Set menu in place
        WindowManager mWindowManager = null;
        try {
            mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if (mWindowManager != null) mWindowManager.addView(mFloatingView, layoutParams);
        } catch (Exception e) {
            LogUtil.logError("[InternalAccessibilityService] (addGuideMeMenu) failed to add floating view " + e);
        }
        final WindowManager finalMWindowManager = mWindowManager;

        // Divide menu to collapsed and expanded views
        View collapsedView = mFloatingView.findViewById(R.id.guideme_menu_collapse_view);
        View expandedView = mFloatingView.findViewById(R.id.guideme_menu_expanded_container);

        // Set menu buttons style and params
        Typeface font = null;
        try {
            font = Typeface.createFromAsset(getAssets(), mSessionParams.getFontPath());
        } catch (Exception e) {
            LogUtil.logError("[InternalAccessibilityService] (addGuideMeMenu) failed to get font " + e);
        }
        TextView exitGuideButton = mFloatingView.findViewById(R.id.guideme_menu_exit_guide_button);
        GuideViewsUtils.setViewParams(exitGuideButton, menuParams.getExitMenuButtonText(), menuParams.getExitMenuButtonTextSize(), menuParams.getExitMenuButtonColor(), null, font);
        TextView instructionsTextView = mFloatingView.findViewById(R.id.guideme_menu_collapsed_instructions);
        GuideViewsUtils.setViewParams(instructionsTextView, FlowQueueUtils.getCurrentInstructions(mGuideMeFlowQueue), menuParams.getInstructionsMenuTextSize(), menuParams.getInstructionsMenuColor(), null, font);
        exitGuideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                closeCurrentGuide(false, false, false, IPC.FinishGuideReason.MenuExitButton, IPC.FinishGuideViewType.None, null);
            }
        });
        RelativeLayout closeMenuButton = mFloatingView.findViewById(R.id.guideme_menu_close_btn_relative_layout);
        closeMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Once the session has ended, a tap removes the menu frame instead of collapsing
                // it.
                if (mGuideMeFlowQueue == null) {
                    View view = mFloatingView.findViewById(R.id.frame_layout_guideme);
                    GuideViewsUtils.eliminateView(getApplicationContext(), view);
                } else {
                    collapsedView.setVisibility(View.VISIBLE);
                    expandedView.setVisibility(View.GONE);
                }
            }
        });

        // Menu drag and expand listener
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            private int initialY;
            private float initialTouchY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Any touch after the session ended removes the menu frame and is not consumed.
                if (mGuideMeFlowQueue == null) {
                    View view2 = mFloatingView.findViewById(R.id.frame_layout_guideme);
                    GuideViewsUtils.eliminateView(getApplicationContext(), view2);
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        try {
                            initialY = ((WindowManager.LayoutParams) mFloatingView.getLayoutParams()).y;
                            initialTouchY = event.getRawY();
                        } catch (Exception e) {
                            LogUtil.logError("[InternalAccessibilityService] (onTouch) Exception: " + e);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // A release whose downward travel is under 10 px counts as a tap and
                        // expands a collapsed menu; for example 4 px expands it.
                        int swipeDistance = (int) (event.getRawY() - initialTouchY);
                        if (swipeDistance < 10) {
                            if (mFloatingView != null && collapsedView.getVisibility() == View.VISIBLE) {
                                collapsedView.setVisibility(View.GONE);
                                expandedView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (Math.abs(event.getRawY() - initialTouchY) < MIN_SWIPE_DISTANCE) {
                            return false;
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Dragging follows the finger: a start y of 600 and a 150 px drag down
                        // give y = 750.
                        layoutParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                        if (finalMWindowManager != null) {
                            finalMWindowManager.updateViewLayout(mFloatingView, layoutParams);
                        }
                        return true;
                }
                return false;
            }
        };

        collapsedView.setOnTouchListener(onTouchListener);
        expandedView.setOnTouchListener(onTouchListener);
        return mFloatingView;
    }

    /**
     * Show next step button
     * @param context Accessibility context
     */
    private View addNextButtonView(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        int buttonLayout = R.layout.guideme_next_button_layout;
        View mFloatingView = li.inflate(buttonLayout, null);
        // Show next button and handle its clicks
        try {
            Button nextButton = mFloatingView.findViewById(R.id.nextButton);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    handleNextButtonClick(context, nextButton, arg0);
                }
            });

            // Before its first layout the button reports height 0, so 200 px is used for
            // placement.
            int height = nextButton.getHeight() > 0 ? nextButton.getHeight() : 200;
            WindowManager.LayoutParams layoutParams = GuideViewsUtils.getFloatingViewLayoutParams(this, height, mIsFocusedAreaInTop, -1);
            WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if (mWindowManager != null) {

                // set next button location
                if (mMenuGuideLayout != null) {
                    WindowManager.LayoutParams menuParams = (WindowManager.LayoutParams) mMenuGuideLayout.getLayoutParams();
                    int screenHeight = GuideViewsUtils.getScreenHeight(context);
                    int menuPos = menuParams.y;
                    // Example on a 2000 px screen: a menu at y 300 (upper half) puts the button at
                    // 320; a menu at y 1500 and 250 px tall puts it at 1230.
                    if (menuPos < screenHeight / 2) {
                        layoutParams.y = menuPos + 20;
                    } else {
                        layoutParams.y = menuPos - mMenuGuideLayout.getHeight() - 20;
                    }
                }

                mWindowManager.addView(mFloatingView, layoutParams);
            }
            final WindowManager finalMWindowManager = mWindowManager;
            nextButton.setOnTouchListener(new View.OnTouchListener() {
                private int initialY;
                private float initialTouchY;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (mGuideMeFlowQueue != null) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                try {
                                    initialY = ((WindowManager.LayoutParams) mFloatingView.getLayoutParams()).y;
                                    initialTouchY = event.getRawY();
                                } catch (Exception e) {
                                    LogUtil.logError("[InternalAccessibilityService] (addNextButtonView) (onTouch) Exception: " + e);
                                }
                                return true;
                            case MotionEvent.ACTION_UP:
                                int swipeDistance = (int) (event.getRawY() - initialTouchY);
                                // if user want to click on next button instead move it
                                if (swipeDistance < 10 && swipeDistance > -10) {
                                    handleNextButtonClick(context, nextButton, view);
                                }
                                if (Math.abs(event.getRawY() - initialTouchY) < MIN_SWIPE_DISTANCE) {
                                    return false;
                                }
                                return true;

                            case MotionEvent.ACTION_MOVE:
                                layoutParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                                if (finalMWindowManager != null) {
                                    finalMWindowManager.updateViewLayout(mFloatingView, layoutParams);
                                }
                                return true;
                        }
                    } else {
                        // Touches after the session ended remove the button instead of moving it.
                        GuideViewsUtils.eliminateView(getApplicationContext(), view);
                        return false;
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            LogUtil.logError("[InternalAccessibilityService] (addNextButtonView) failed to add floating view " + e);
        }
        return mFloatingView;
    }

    /**
     * Searches depth-first for the first scrollable node and returns the result of scrolling it
     * forward; later scrollable nodes are not tried. A null node gives false.
     */
    private boolean scrollView(AccessibilityNodeInfo view) {
        if (view == null) {
            return false;
        }
        if (view.isScrollable()) {
            return view.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
        }
        for (int i = 0; i < view.getChildCount(); i++) {
            if (scrollView(view.getChild(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Total device memory in bytes, used to choose event throttling.
     */
    public long getDeviceTotalRAM() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    private boolean isNodeListContainSwitch(List<AccessibilityNodeInfo> nodes) {
        // A null list has no switch.
        if ((nodes == null)) {
            return false;
        }
        for (AccessibilityNodeInfo node : nodes) {
            if (node != null && ("Switch".equalsIgnoreCase(node.getClass().getSimpleName()))) {
                return true;
            }
        }
        return false;
    }

    private AccessibilityNodeInfo findAndGetSwitchNode(List<AccessibilityNodeInfo> nodes) {
        if ((nodes == null)) {
            return null;
        }
        for (AccessibilityNodeInfo node : nodes) {
            if (node != null && ("Switch".equalsIgnoreCase(node.getClass().getSimpleName()))) {
                return node;
            }
        }
        return null;
    }

    /**
     * Pre-order search for the first node whose class name is exactly the platform Switch class. A
     * null node gives null.
     */
    private AccessibilityNodeInfo findSwitchNodeRecursive(AccessibilityNodeInfo node, int depth) {
        if (node == null) {
            return null;
        }
        if (!(node.getClassName() == null) && (node.getClassName().equals(Switch.class.getName()))) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo result = findSwitchNodeRecursive(node.getChild(i), depth + 1);
            if (result != null && !(result.getClassName() == null) && (result.getClassName().equals(Switch.class.getName()))) {
                return result;
            }
        }
        return null;
    }

    private boolean isSeekBarNode(AccessibilityNodeInfo node) {
        if (node == null) {
            return false;
        }
        // Any class name containing SeekBar counts, for example android.widget.SeekBar.
        if (node.getClassName() != null) return node.getClassName().toString().contains("SeekBar");
        return false;
    }

    // Climbs up to three parents looking for a switch and returns its on/off state
    private String getSwitchState(AccessibilityNodeInfo switchParentNode) {
        AccessibilityNodeInfo node = null;
        ArrayList<String> queries = new ArrayList<>();
        for (int i = 0; i <3; i++) {
            try {
                switchParentNode = switchParentNode.getParent();
                node = findSwitchNodeRecursive(switchParentNode, 0);
                if (node != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            queries.add(node.getStateDescription().toString());
                        } catch (Exception e) {
                            LogUtil.logError("[InternalAccessibilityService] (getSwitchState) failed to getStateDescription: " + e);
                        }
                        try {
                            queries.add(node.getText().toString());
                        } catch (Exception e) {
                            LogUtil.logError("[InternalAccessibilityService] (getSwitchState) failed to getText: " + e);
                        }
                        for (String q : queries) {
                            if (q != null && q.equalsIgnoreCase("on") || q.equalsIgnoreCase("off")) {
                                return q;
                            }
                        }
                    } else if (node.getText() != null) {
                        return node.getText().toString();
                    }
                }
            } catch (Exception e) {
                LogUtil.logError("[InternalAccessibilityService] (getSwitchState) Exception: " + e);
                return null;
            }
        }
        return null;
    }

    // Climbs up to three parents looking for a switch next to the text node
    private boolean checkIfNodeIsTextAndSwitch(AccessibilityNodeInfo textViewNode) {
        AccessibilityNodeInfo node = null;
        for (int i = 0; i <3; i++) {
            try {
                textViewNode = textViewNode.getParent();
                node = findSwitchNodeRecursive(textViewNode, 0);
                if (node != null) {
                    return true;
                }
            } catch (Exception e) {
                LogUtil.logError("[InternalAccessibilityService] (checkIfNodeIsTextAndSwitch) Exception: " + e);
                return false;
            }
        }
        return false;
    }

    // Looks for the current step's node on screen and highlights it; returns true once the step is located
    private boolean isNodeExists(String currentStepName, Entry.EntryType currentType) throws NoSuchMethodException {
        List<AccessibilityNodeInfo> nodes = null;
        Rect selectedNodeLocation = new Rect();
        boolean isEntryTypeListView = false;
        boolean isSwitchStateText = false;
        boolean isEntryTypeSwitch = false;
        boolean isEntryTypeButton = false;
        boolean isEntryTypeFullScreen = false;
        boolean shouldFullWidth = false;
        String textOfNode = null;
        AccessibilityNodeInfo node = null;
        int currentDepth = 0;
        if (currentStepName != null) {
            AccessibilityNodeInfo mRootNode = getRootInActiveWindow();
            if (mRootNode != null) {
                nodes = mRootNode.findAccessibilityNodeInfosByText(currentStepName);

                if (!isNodeListContainSwitch(nodes)) {
                    // For Switch steps when mIsMotorolaDevice is set and no candidate is a switch,
                    // the text results are replaced by nodes with the two platform switch view
                    // ids.
                    if (mIsMotorolaDevice && Entry.EntryType.Switch.equals(currentType)) {
                        nodes = mRootNode.findAccessibilityNodeInfosByViewId("com.android.settings:id/switchWidget");
                        nodes.addAll(mRootNode.findAccessibilityNodeInfosByViewId("android:id/switch_widget"));
                    }
                }
                // Loop over list to parse the selected node from all findings
                for (int i = 0; nodes != null && i < nodes.size(); i++) {
                    // The step's parent count is passed to getBoundsOfNode; most types use one
                    // more, while Button, the skippable types and ImageButton use it as is.
                    currentDepth = FlowQueueUtils.getNumOfParents(mGuideMeFlowQueue);
                    node = nodes.get(i);
                    selectedNodeLocation = new Rect();
                    textOfNode = null;
                    if (Entry.EntryType.TextView.equals(currentType) && node.getText() != null) {
                        textOfNode = node.getText().toString();
                        selectedNodeLocation = GuideViewsUtils.getBoundsOfNode(node, currentDepth + 1);
                    } else if (Entry.EntryType.Switch.equals(currentType) && node.getContentDescription() != null) {
                        textOfNode = node.getContentDescription().toString();
                        selectedNodeLocation = GuideViewsUtils.getBoundsOfNode(node, currentDepth + 1);
                    } else if (Entry.EntryType.Switch.equals(currentType) && mIsMotorolaDevice) {
                        isEntryTypeSwitch = true;
                        selectedNodeLocation = GuideViewsUtils.getBoundsOfNode(node, currentDepth + 1);
                        textOfNode = "";
                    } else if (Entry.EntryType.Button.equals(currentType) && node.getText() != null) {
                        isEntryTypeButton = true;
                        textOfNode = node.getText().toString();
                        selectedNodeLocation = GuideViewsUtils.getBoundsOfNode(node, currentDepth);
                    } else if (Entry.EntryType.ListView.equals(currentType) && node.getText() != null) {
                        selectedNodeLocation = GuideViewsUtils.getBoundsOfNode(node, currentDepth + 1);
                        // List steps cover from 20 px above the item down to 95 % of the screen
                        // height; on a 2400 px screen the bottom is 2280.
                        selectedNodeLocation.bottom = (int) (GuideViewsUtils.getScreenHeight(this) * 0.95);
                        selectedNodeLocation.top = selectedNodeLocation.top - 20;
                        textOfNode = node.getText().toString();
                        isEntryTypeListView = true;
                    } else if (Entry.EntryType.TextViewAndSwitch.equals(currentType) && node.getText() != null && checkIfNodeIsTextAndSwitch(node)) {
                        textOfNode = node.getText().toString();
                        // A node reading on or off passes the match filter below even though its
                        // text differs from the step name.
                        isSwitchStateText = !textOfNode.isEmpty() && (textOfNode.equalsIgnoreCase("on") || textOfNode.equalsIgnoreCase("off"));
                        selectedNodeLocation = GuideViewsUtils.getBoundsOfNode(node, currentDepth + 1);
                        shouldFullWidth = true;
                    } else if (Entry.EntryType.SkippableSwitch.equals(currentType)) {
                        // Skippable switch: if the node text (or on API 30 and later its state
                        // description) equals a skippable text while the step is not FOUND, the
                        // step is polled into mSkippedEntry and false is returned. Once FOUND, the
                        // step stays in place.
                        if (FlowQueueUtils.isSkippableStep(mGuideMeFlowQueue)) {
                            ArrayList<String> skip = FlowQueueUtils.getSkippableTexts(mGuideMeFlowQueue);
                            if (skip == null) {
                                LogUtil.logError("[InternalAccessibilityService] SkippableSwitch found, but not provided any skippableText");
                                return false;
                            }
                            Object textFromSeekBar = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                Method method = node.getClass().getDeclaredMethod("getStateDescription");
                                try {
                                    textFromSeekBar = method.invoke(node);
                                } catch (Exception e) {
                                    LogUtil.logError("[InternalAccessibilityService] (isNodeExists) failed to invoke getStateDescription(): " + e);
                                }
                            }
                            String queryText;
                            if (node.getText() != null)  {
                                queryText = node.getText().toString();
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && textFromSeekBar != null) {
                                queryText = textFromSeekBar.toString();
                            } else {
                                queryText = null;
                            }

                            for (String skippableText : skip) {
                                if (skippableText.equalsIgnoreCase(queryText)) {
                                    if (Entry.EntryState.FOUND.equals(FlowQueueUtils.getCurrentEntryState(mGuideMeFlowQueue))) {
                                        continue;
                                    } else {
                                        mSkippedEntry = FlowQueueUtils.pollSkippedEntry(mGuideMeFlowQueue);
                                        return false;
                                    }
                                }
                            }
                            if (node.getContentDescription() != null) {
                                textOfNode = node.getContentDescription().toString();
                                selectedNodeLocation = GuideViewsUtils.getBoundsOfNode(node, currentDepth);
                            }
                        }
                    } else if (Entry.EntryType.SkippableTextViewAndSwitch.equals(currentType)) {
                        if (FlowQueueUtils.isSkippableStep(mGuideMeFlowQueue)) {
                            ArrayList<String> skip = FlowQueueUtils.getSkippableTexts(mGuideMeFlowQueue);
                            if (skip == null) {
                                LogUtil.logError("[InternalAccessibilityService] SkippableTextViewAndSwitch found, but not provided any skippableText");
                                return false;
                            }
                            // The switch state is read from a switch found near this text node,
                            // not from the text node itself.
                            String switchText = getSwitchState(node);
                            if (switchText != null) {
                                for (String skippableText : skip) {
                                    if (skippableText.equalsIgnoreCase(switchText) && !Entry.EntryState.FOUND.equals(FlowQueueUtils.getCurrentEntryState(mGuideMeFlowQueue))) {
                                        mSkippedEntry = FlowQueueUtils.pollSkippedEntry(mGuideMeFlowQueue);
                                        return false;
                                    }
                                }
                            }
                            if (node.getContentDescription() != null) {
                                textOfNode = node.getContentDescription().toString();
                                selectedNodeLocation = GuideViewsUtils.getBoundsOfNode(node, currentDepth);
                            } else if (node.getText() != null) {
                                textOfNode = node.getText().toString();
                                selectedNodeLocation = GuideViewsUtils.getBoundsOfNode(node, currentDepth);
                            }
                        }
                    } else if (Entry.EntryType.LGSwitch.equals(currentType) || Entry.EntryType.LGSkippableSwitch.equals(currentType)) {
                        // Each contents view whose parent holds the step text gets that parent's
                        // switch highlighted. The loop does not stop at a match, so the last
                        // qualifying parent sets the node and bounds.
                        try {
                            List<AccessibilityNodeInfo> switchesByViewResources = mRootNode.findAccessibilityNodeInfosByViewId("com.android.settings:id/contents");
                            if (switchesByViewResources.size() > 0) {
                                for (AccessibilityNodeInfo p: switchesByViewResources) {
                                    List<AccessibilityNodeInfo> nodesByText = p.getParent().findAccessibilityNodeInfosByText(currentStepName);
                                    if (nodesByText.size() > 0) {
                                        node = findSwitchNodeRecursive(p.getParent(), 0);
                                        if (node != null) {
                                            isEntryTypeSwitch = true;
                                            selectedNodeLocation = GuideViewsUtils.getBoundsOfNode(node, currentDepth + 1);
                                            if (Entry.EntryType.LGSkippableSwitch.equals(currentType)) {
                                                ArrayList<String> skip = FlowQueueUtils.getSkippableTexts(mGuideMeFlowQueue);
                                                if (skip == null) {
                                                    LogUtil.logError("[InternalAccessibilityService] LGSkippableStep found, but not provided any skippableText");
                                                    return false;
                                                }
                                                for (String skippableText : skip) {
                                                    if (node.getText() != null && skippableText.equalsIgnoreCase(node.getText().toString()) && !Entry.EntryState.FOUND.equals(FlowQueueUtils.getCurrentEntryState(mGuideMeFlowQueue))) {
                                                        mSkippedEntry = FlowQueueUtils.pollSkippedEntry(mGuideMeFlowQueue);
                                                        return false;
                                                    }
                                                }
                                                if (node.getText() != null) {
                                                    textOfNode = node.getText().toString();
                                                }
                                            }
                                            isEntryTypeSwitch = true;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.logError("[InternalAccessibilityService] (isNodeExists) Exception: " + e);
                        }
                    }  else if (Entry.EntryType.SeekBar.equals(currentType) && isSeekBarNode(node) && node.getContentDescription() != null) {
                        textOfNode = node.getContentDescription().toString();
                        selectedNodeLocation = GuideViewsUtils.getBoundsOfNode(node, currentDepth + 1);
                    } else if (Entry.EntryType.ImageButton.equals(currentType) && node.getContentDescription() != null) {
                        // Sets the flag used by later configureTransparentView calls. When the
                        // node top is positive the bounds are shifted: top 120, bottom 250 and
                        // cutout 80 become bottom 130 and top 40.
                        ignoreDisplayCutoutSubtraction = true;
                        textOfNode = node.getContentDescription().toString();
                        selectedNodeLocation = GuideViewsUtils.getBoundsOfNode(node, currentDepth);
                        int statusBarHeight = selectedNodeLocation.top;
                        if (statusBarHeight > 0) {
                            selectedNodeLocation.bottom = selectedNodeLocation.bottom - statusBarHeight;
                            selectedNodeLocation.top = statusBarHeight - mDisplayCutoutHeight;
                        }
                    } else if (Entry.EntryType.FullScreen.equals(currentType)) {
                        isEntryTypeFullScreen = true;
                        ignoreDisplayCutoutSubtraction = true;
                        // Full screen covers the root window minus the navigation bar and 20 px
                        // more.
                        mRootNode.getBoundsInScreen(selectedNodeLocation);
                        Point navigationBar = GuideViewsUtils.getNavigationBarSize(this);
                        selectedNodeLocation.bottom = selectedNodeLocation.bottom - navigationBar.y - 20;
                        shouldFullWidth = true;
                    } else if (Entry.EntryType.OrderedSwitch.equals(currentType) && FlowQueueUtils.isOrderedSwitch(mGuideMeFlowQueue)) {
                        try {
                            List<AccessibilityNodeInfo> switches = mRootNode.findAccessibilityNodeInfosByViewId("android:id/switch_widget");
                            // Order numbers index from 0, so order 2 needs at least three switch
                            // widgets on screen.
                            int n = FlowQueueUtils.getEntryOrderNumber(mGuideMeFlowQueue);
                            if (switches.size() > n) {
                                node = switches.get(n);
                                selectedNodeLocation = GuideViewsUtils.getBoundsOfNode(node, currentDepth + 1);
                                if (FlowQueueUtils.isSkippableStep(mGuideMeFlowQueue)) {
                                    ArrayList<String> skip = FlowQueueUtils.getSkippableTexts(mGuideMeFlowQueue);
                                    if (skip == null) {
                                        LogUtil.logError("[InternalAccessibilityService] Skippable OrderedSwitch, but not provided any skippableText");
                                        return false;
                                    }
                                    for (String skippableText : skip) {
                                        if (node.getText() != null && skippableText.equalsIgnoreCase(node.getText().toString()) && !Entry.EntryState.FOUND.equals(FlowQueueUtils.getCurrentEntryState(mGuideMeFlowQueue))) {
                                            mSkippedEntry = FlowQueueUtils.pollSkippedEntry(mGuideMeFlowQueue);
                                            return false;
                                        }
                                    }
                                    if (node.getText() != null) {
                                        textOfNode = node.getText().toString();
                                    }
                                }
                                isEntryTypeSwitch = true;
                            } else {
                                LogUtil.logError("[InternalAccessibilityService] (isNodeExists) the index of switch doesn't exists");
                            }

                        } catch (Exception e) {
                            LogUtil.logError("[InternalAccessibilityService] (isNodeExists) OrderedSwitch Exception: " + e);
                        }
                    }

                    // Only a node matching the current entry, a located switch or a full screen area is highlighted
                    if (!FlowQueueUtils.isTextMatchesCurrentEntry(mGuideMeFlowQueue, textOfNode) && !isSwitchStateText && !isEntryTypeSwitch && !isEntryTypeFullScreen) {
                        continue;
                    }

                    // Responsible to re-wire guideme views instructions box and selected area layout
                    int menuPos = FlowQueueUtils.getInstructionBoxPosition(mGuideMeFlowQueue);
                    // The menu is repositioned for the step before any highlight is drawn.
                    GuideViewsUtils.updateMenuPosition(this, mMenuGuideLayout, menuPos, mIsFocusedAreaInTop);
                    if (!FlowQueueUtils.getCurrentHasNextButton(mGuideMeFlowQueue)) {
                        // Candidates taller than 500 px are skipped, except list and full screen
                        // steps, and the next candidate is tried.
                        if (selectedNodeLocation.height() > 500 && !isEntryTypeListView && !isEntryTypeFullScreen) {
                            continue;
                        }
                        // A short node lying below the screen is brought into view if possible,
                        // otherwise its subtree is scrolled forward.
                        if (selectedNodeLocation.height() < 75 && (selectedNodeLocation.top + 10) > GuideViewsUtils.getScreenHeight(this)) {
                            // check for swipe view scenario
                            boolean isAccessible = GuideViewsUtils.bringNodeToScreen(node);
                            if (!isAccessible) {
                                scrollView(node);
                            }
                        }
                        boolean shouldMatchParentWidth = FlowQueueUtils.shouldForceMaxWidth(mGuideMeFlowQueue) || GuideViewsUtils.isWidthMatchParentRequired(GuideViewsUtils.isViewHoldsSwitch(getRootInActiveWindow(), currentStepName), isEntryTypeButton, isEntryTypeSwitch, shouldFullWidth, selectedNodeLocation.width(), GuideViewsUtils.getScreenWidth(getApplicationContext()));
                        // The first highlight of the session marks the step FOUND, creates the
                        // overlay and either adds or moves the menu.
                        if (mGuideLayout == null) {
                            // Set current step entry state to found
                            mGuideMeFlowQueue.element().setState(Entry.EntryState.FOUND);

                            // Show guide me transparent highlight frame layout
                            mGuideLayout = initTransparentView(selectedNodeLocation, shouldMatchParentWidth);

                            // Add guide me menu
                            if (mMenuGuideLayout == null) {
                                mMenuGuideLayout = addGuideMeMenu(this, mSessionParams.getGuideMenuParams());
                            } else {
                                GuideViewsUtils.reorderViewToFront(this, mMenuGuideLayout, GuideViewsUtils.getFloatingViewLayoutParams(this, 0, mIsFocusedAreaInTop, menuPos));
                            }
                            GuideViewsUtils.expandCollapseMenu(mMenuGuideLayout, false);
                        } else {
                            // Update guide me transparent highlight frame layout
                            configureTransparentView(mGuideLayout, selectedNodeLocation, shouldMatchParentWidth, currentType, ignoreDisplayCutoutSubtraction);
                        }
                    } else {
                        // A next-button step sets up its button only once, and normal event
                        // handling pauses. The highlight is removed while the step waits for next
                        // to be pressed.
                        if (mNextButtonLayout == null && !FlowQueueUtils.isNextButtonPerformed(mGuideMeFlowQueue)) {
                            FlowQueueUtils.setIsNextButtonPerformed(mGuideMeFlowQueue, true);
                            mShouldStopListenToEvents = true;
                            // Update instructions box text with user instructions
                            GuideViewsUtils.updateMenuInstructions(mMenuGuideLayout, FlowQueueUtils.getCurrentInstructions(mGuideMeFlowQueue));
                            mNextButtonLayout = addNextButtonView(this);
                            mGuideLayout = (FrameLayout) GuideViewsUtils.eliminateView(this, mGuideLayout);
                            GuideViewsUtils.expandCollapseMenu(mMenuGuideLayout, false);
                        }
                    }
                    // Reached for the first candidate that passes, even when a next-button step
                    // was already set up.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Detects home / recent apps button
     */
    public final BroadcastReceiver homeRecentAppsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equalsIgnoreCase(action)) {
                closeCurrentGuide(false, false, true, IPC.FinishGuideReason.HomeOrRecentAppsPressed, IPC.FinishGuideViewType.None, null);
            }
        }
    };
}
