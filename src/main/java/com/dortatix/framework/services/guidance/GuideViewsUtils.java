/*
 * Static helpers for an accessibility-service guidance overlay: they measure the screen through
 * Screen, place floating overlay windows, toggle and reorder views inside those windows, and query
 * or scroll accessibility nodes to find where a target sits on screen. No state is kept between
 * calls, and each method works only on the Context, View or node passed in.
 * getFloatingViewLayoutParams builds the window parameters that updateMenuPosition applies through
 * the WindowManager. getBoundsOfNode, isFocusedAreaInTop and isRectPositionInRight turn a node's
 * bounds into placement decisions. Most methods that touch views catch exceptions and log them
 * instead of throwing.
 */
package com.dortatix.framework.services.guidance;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dortatix.diagnostics.libraries.Screen;

import java.util.List;

import app.sdk.events.ViewIds;
import app.logging.LogUtil;

public class GuideViewsUtils
{

    public static Point getAppUsableScreenSize(Context context)
    {
        return Screen.getScreenSize(context);
    }

    public static Point getRealScreenSize(Context context)
    {
        return Screen.getRealScreenSize(context);
    }

    /**
     * Derives the navigation bar size from the gap between the usable and real screen sizes. The
     * horizontal gap is checked first, so a side bar wins: usable 1920x1080 against real 2040x1080
     * gives (120, 1080). If neither dimension differs, an empty Point of (0, 0) is returned.
     */
    public static Point getNavigationBarSize(Context context)
    {
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

        if (appUsableSize.x < realScreenSize.x)
        {
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }

        if (appUsableSize.y < realScreenSize.y)
        {
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        return new Point();
    }

    /**
     * Decides whether the instruction box stretches to full width, with checks in priority order.
     * Creating the focused area always returns true, and a forceMaxWidth, match-text or
     * contains-entry-name request then returns false. Last, text shorter than three quarters of
     * the medium box capacity stays narrow: 30 of 50 characters gives 0.6, so false, while 40 of
     * 50 gives 0.8, so true. A mediumScreenBoxTextLength of zero or less skips the ratio and
     * returns true.
     */
    public static boolean isWidthMatchParentRequired(boolean isMatchTextRequired, boolean forceMaxWidth, boolean isContainEntryName, boolean isCreatingFocusedArea, int instructionTextLength, int mediumScreenBoxTextLength)
    {
        if (isCreatingFocusedArea)
        {
            return true;
        }

        if (forceMaxWidth && !isMatchTextRequired)
        {
            return false;
        }

        if (isMatchTextRequired)
        {
            return false;
        }

        if (isContainEntryName)
        {
            return false;
        }

        if (mediumScreenBoxTextLength > 0 && (float) instructionTextLength / mediumScreenBoxTextLength < 0.75)
        {
            return false;
        }

        return true;
    }

    public static LinearLayout.LayoutParams getLayoutParamsForSize(int width, int height)
    {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * Builds a non-focusable accessibility-overlay window that wraps its content and is anchored
     * to the top-end corner, so x = 0 puts it against the end edge.
     */
    public static WindowManager.LayoutParams getFloatingViewLayoutParams(Context context, int statusBarHeight, boolean isPositionedAboveFocused, int finishGuideViewPos)
    {
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                flags,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.END;
        params.x = 0;

        int screenHeight = getScreenHeight(context);

        // A value of -1 means no explicit position. With isPositionedAboveFocused the window goes
        // to 70% of screen height minus the status bar, otherwise to 20% plus it. On a 2000-pixel
        // screen with a 60-pixel bar, that gives 1340 or 460.
        if (finishGuideViewPos == -1)
        {
            if (isPositionedAboveFocused)
            {
                params.y = (int) (screenHeight * 0.7) - statusBarHeight;
            }
            else
            {
                params.y = (int) (screenHeight * 0.2) + statusBarHeight;
            }
        }
        else
        {
            // Any other value is a percentage of screen height: 25 on a 2000-pixel screen gives y
            // = 500. Multiplying before dividing keeps integer precision.
            params.y = (finishGuideViewPos * screenHeight) / 100;
        }

        return params;
    }

    /**
     * Shows exactly one of the collapsed and expanded menu views, both looked up inside the given
     * root. A lookup that finds nothing throws inside the try and is only logged.
     */
    public static void expandCollapseMenu(View context, boolean isCollapsed)
    {
        if (context == null)
        {
            return;
        }

        try
        {
            View collapsed = context.findViewById(ViewIds.guideme_menu_collapse_view);
            View expanded = context.findViewById(ViewIds.guideme_menu_expanded_container);

            collapsed.setVisibility(isCollapsed ? View.VISIBLE : View.GONE);
            expanded.setVisibility(isCollapsed ? View.GONE : View.VISIBLE);
        }
        catch (Exception e)
        {
            LogUtil.logError("[GuideViewsUtils] (expandCollapseMenu) Exception: " + e);
        }
    }


    /**
     * Searches the node's subtree for nodes matching the text. It returns true at the first match
     * whose class name equals the Switch class name, ignoring case.
     */
    public static boolean isViewHoldsSwitch(AccessibilityNodeInfo node, String text)
    {
        if(text != null && node != null)
        {
            List<AccessibilityNodeInfo> channelInfoList = node.findAccessibilityNodeInfosByText(text);

            for(AccessibilityNodeInfo info : channelInfoList)
            {
                if(Switch.class.getName().equalsIgnoreCase(info.getClassName().toString()))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public static int getScreenWidth(Context context)
    {
        return Screen.getScreenWidth(context);
    }

    public static int getScreenHeight(Context context)
    {
        return Screen.getScreenHeight(context);
    }


    /**
     * Hides the focused-area layout and both completing layouts, each found by id inside the given
     * frame. Each id is expected to resolve to a view.
     */
    public static void hideFocusedArea(FrameLayout context)
    {
        if (context == null)
        {
            return;
        }

        RelativeLayout outerRelativeLayout = (RelativeLayout) context.findViewById(ViewIds.focusedAreaLayout);
        outerRelativeLayout.setVisibility(View.GONE);

        RelativeLayout rightCompletingLayout = context.findViewById(ViewIds.rightCompletingLayout);
        rightCompletingLayout.setVisibility(View.GONE);

        RelativeLayout leftCompletingLayout = context.findViewById(ViewIds.leftCompletingLayout);
        leftCompletingLayout.setVisibility(View.GONE);
    }

    /**
     * Recomputes the menu window parameters with a status-bar height of zero and applies them to a
     * view already added to the window manager. updateViewLayout throws for a view that is not
     * attached; that exception is caught and logged.
     */
    public static void updateMenuPosition(Context context, View view, int finishGuideViewPos, boolean isPositionedAboveFocused)
    {
        if (view == null)
        {
            LogUtil.logWarn("[GuideViewsUtils] (updateMenuPosition) view is null, can't update menu position");
            return;
        }

        try
        {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams paramsMenu = getFloatingViewLayoutParams(context, 0, isPositionedAboveFocused, finishGuideViewPos);
            windowManager.updateViewLayout(view, paramsMenu);
        }
        catch (Exception e)
        {
            LogUtil.logError("[GuideViewsUtils] (updateMenuPosition) failed to update menu position " + e);
        }
    }

    /**
     * Climbs up to maxParents ancestors and returns the screen bounds of the highest node reached.
     * At the root the climb stops and logs, so maxParents 2 on a node with one parent gives the
     * parent's bounds. A null node or any exception yields an empty Rect, never null.
     */
    public static Rect getBoundsOfNode(AccessibilityNodeInfo node, int maxParents)
    {
        Rect boundsInScreen = new Rect();

        try
        {
            if (node != null)
            {
                if (maxParents != 0)
                {
                    for (int i = 0; i < maxParents; i++)
                    {
                        if (node != null && node.getParent() != null)
                        {
                            node = node.getParent();
                        }
                        else
                        {
                            LogUtil.logError("[GuideViewsUtils] (getBoundsOfNode) the max parents for this node is: " + maxParents + "!");
                            break;
                        }
                    }
                }

                node.getBoundsInScreen(boundsInScreen);
            }
            else
            {
                LogUtil.logError("[GuideViewsUtils] (getBoundsOfNode) the node is null!");
            }
        }
        catch (Exception e)
        {
            LogUtil.logError("[GuideViewsUtils] (getBoundsOfNode) Exception: " + e);
        }

        return boundsInScreen;
    }

    /**
     * On API 23 and later, a node offering ACTION_SHOW_ON_SCREEN returns that action's result
     * without looking at its children. Otherwise the search recurses depth-first and stops at the
     * first child that succeeds. A leaf without the action returns false.
     */
    public static boolean bringNodeToScreen(AccessibilityNodeInfo node)
    {
        if (node == null)
        {
            return false;
        }

        // Try to scroll the node to the screen - only available from API level 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && node.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN))
        {
            return node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN.getId());
        }

        // try to scroll one of the children
        for (int index = 0; index < node.getChildCount(); index++)
        {
            AccessibilityNodeInfo child = node.getChild(index);
            if (bringNodeToScreen(child))
            {
                // if we succeeded return true
                return true;
            }
        }

        return false;
    }

    /**
     * Counts the focused area as in the top part when its bottom edge lies above 60% of screen
     * height. For example, y 800 plus height 300 on a 2000-pixel screen gives 0.55, so true. The
     * float cast keeps the division from truncating.
     */
    public static boolean isFocusedAreaInTop(Context context, int focusedAreaYAxel, int focusedAreaHeight)
    {
        float focusPosition = (focusedAreaYAxel + focusedAreaHeight) / (float) GuideViewsUtils.getScreenHeight(context);

        return focusPosition < 0.6;
    }

    /**
     * Compares the rect's horizontal centre with half the screen width in integer math, so a
     * centre exactly on the midpoint counts as left.
     */
    public static boolean isRectPositionInRight(Context context, Rect rect)
    {
        int screenWidthPixels = GuideViewsUtils.getScreenWidth(context);
        int screenMidWidth = screenWidthPixels / 2;

        return rect.centerX() > screenMidWidth;
    }

    /**
     * A Button gets its background first; any TextView, Button included, then gets text, colour
     * and a size in sp. A null typeface leaves the current one. A colour string that
     * Color.parseColor cannot read throws, which is caught and logged, and every setting after it
     * is skipped.
     */
    public static void setViewParams(View view, String instructionsString, int fontSize, String fontColor, String background, Typeface typeface)
    {
        try
        {
            if (view instanceof Button)
            {
                view.setBackgroundColor(Color.parseColor(background));
            }

            if (view instanceof TextView)
            {
                ((TextView) view).setText(instructionsString);
                ((TextView) view).setTextColor(Color.parseColor(fontColor));
                ((TextView) view).setTextSize(fontSize);

                if (typeface != null)
                {
                    ((TextView) view).setTypeface(typeface);
                }
            }
        }
        catch (Exception e)
        {
            LogUtil.logError("[GuideViewsUtils] (setViewParams) failed to set view params: " + e);
        }
    }

    /**
     * Reverses the child order in two cases: the first child is tagged "focusedArea" and
     * isFocusedAreaTop is true, or it is tagged "right" and isFocusedAreaTop is false. Tags match
     * ignoring case. With children A, B, C the result is C, B, A. The first child must carry a
     * tag.
     */
    public static void setFocusedAreaPositionInLayout(LinearLayout view, boolean isFocusedAreaTop)
    {
        if (view == null)
        {
            return;
        }

        int viewSize = view.getChildCount();

        if (viewSize > 0)
        {
            View firstView = view.getChildAt(0);

            if ("focusedArea".equalsIgnoreCase(firstView.getTag().toString()))
            {
                if (isFocusedAreaTop)
                {
                    // Children are copied out first because removeAllViews detaches them before
                    // they are added back in reverse.
                    View[] tempArray = new View[viewSize];

                    for (int i = 0; i < viewSize; i++)
                    {
                        tempArray[i] = view.getChildAt(i);
                    }

                    view.removeAllViews();

                    for (int i = viewSize - 1; i >= 0; i--)
                    {
                        view.addView(tempArray[i]);
                    }
                }
            }
            else if ("right".equalsIgnoreCase(firstView.getTag().toString()))
            {
                if (!isFocusedAreaTop)
                {
                    View[] tempArray = new View[viewSize];

                    for (int i = 0; i < viewSize; i++)
                    {
                        tempArray[i] = view.getChildAt(i);
                    }

                    view.removeAllViews();

                    for (int i = viewSize - 1; i >= 0; i--)
                    {
                        view.addView(tempArray[i]);
                    }
                }
            }
        }
    }

    public static void setMenuPosition(View menuView, WindowManager.LayoutParams paramsMenu)
    {
        if (menuView == null || paramsMenu == null)
        {
            return;
        }

        menuView.setLayoutParams(paramsMenu);
    }

    /**
     * Replaces the collapsed-menu instruction text found by id under the given root. A missing
     * view is caught and logged.
     */
    public static void updateMenuInstructions(View context, String instructions)
    {
        if (context == null)
        {
            return;
        }

        try
        {
            TextView instructionView = context.findViewById(ViewIds.guideme_menu_collapsed_instructions);
            instructionView.setText(instructions);
        }
        catch (Exception ex)
        {
            LogUtil.logError("[GuideViewsUtils] (updateMenuInstructions) Exception: " + ex);
        }
    }

    /**
     * Compares laid-out heights, and a tie returns layoutSecond. Either argument being null throws
     * NullPointerException.
     */
    public static View getTheHighestView(View layoutFirst, View layoutSecond)
    {
        if (layoutFirst == null || layoutSecond == null)
        {
            throw new NullPointerException();
        }

        return layoutFirst.getHeight() > layoutSecond.getHeight() ? layoutFirst : layoutSecond;
    }

    /**
     * Removes the view only when it is attached; otherwise it logs the view's id or that it is
     * null. The method always returns null, which lets a caller clear its reference in the same
     * assignment.
     */
    public static View eliminateView(Context context, View viewToRemove)
    {
        try
        {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            if (windowManager != null && viewToRemove != null && viewToRemove.isAttachedToWindow())
            {
                windowManager.removeView(viewToRemove);
            }
            else
            {
                LogUtil.logError("Failed to eliminate view: " + (viewToRemove != null ? viewToRemove.getId() : "view is null"));
            }
        }
        catch (Exception ex)
        {
            LogUtil.logError("[GuideViewsUtils] (eliminateView) failed to remove view " + ex);
        }

        return null;
    }

    /**
     * @brief Reorders the window to the front where front is highest z-order level
     */
    public static void reorderViewToFront(Context context, View viewToFront, WindowManager.LayoutParams newLayoutParams)
    {
        try
        {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            // Removing the view and adding it back makes it the newest window, placing it above
            // earlier overlays. New params are applied only when given; otherwise the view's
            // current params are reused. A view that is not attached is left untouched.
            if (windowManager != null && viewToFront != null && viewToFront.isAttachedToWindow())
            {
                windowManager.removeView(viewToFront);

                if (newLayoutParams != null)
                {
                    viewToFront.setLayoutParams(newLayoutParams);
                }

                windowManager.addView(viewToFront, viewToFront.getLayoutParams());
            }
        }
        catch (Exception ex)
        {
            LogUtil.logError("[GuideViewsUtils] (reorderViewToFront) failed to handle view " + ex);
        }
    }
}
