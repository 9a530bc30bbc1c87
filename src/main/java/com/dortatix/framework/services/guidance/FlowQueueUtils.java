/*
 * Reads and updates the step at the head of a queue of Entry objects, guarding each call against a
 * null or empty queue. Every method except pollSkippedEntry looks at the head through peek or
 * element without removing it. When there is no head, each returns a fixed default (null, an empty
 * string, false, 0 or -1), and most also log an error. pollSkippedEntry removes the head, which
 * moves the flow on to the next step.
 */
package com.dortatix.framework.services.guidance;

import app.logging.LogUtil;

import app.util.text.concat.StringConcat;

import java.util.ArrayList;
import java.util.Queue;

public class FlowQueueUtils {

    public static Entry getCurrentEntry(Queue<Entry> flowQueue) {
        // peek returns null on an empty queue, while element() throws NoSuchElementException; this
        // check keeps element() from running on an empty queue.
        if(flowQueue == null || flowQueue.peek() == null){
            LogUtil.logError("[FlowQueueUtils] (getCurrentEntry) element not found returning null");
            return null;
        }
        return flowQueue.element();
    }

    public static String getCurrentEntryName(Queue<Entry> flowQueue) {
        if(flowQueue == null || flowQueue.size() <= 0){
            LogUtil.logError("[FlowQueueUtils] (getCurrentEntryName) element not found returning empty string");
            return "";
        }
        return flowQueue.element().getName();
    }

    public static Entry.EntryState getCurrentEntryState(Queue<Entry> flowQueue) {
        if(flowQueue == null || flowQueue.size() <= 0){
            LogUtil.logError("[FlowQueueUtils] (getCurrentEntryState) element not found returning null");
            return null;
        }
        return flowQueue.element().getState();
    }

    public static Entry.EntryType getCurrentEntryType(Queue<Entry> flowQueue) {
        if(flowQueue == null || flowQueue.size() <= 0){
            LogUtil.logError("[FlowQueueUtils] (getCurrentEntryType) element not found returning null");
            return null;
        }
        return flowQueue.element().getType();
    }

    public static boolean getCurrentHasNextButton(Queue<Entry> flowQueue) {
        if(flowQueue == null || flowQueue.size() <= 0){
            LogUtil.logError("[FlowQueueUtils] (getCurrentHasNextButton) element not found returning false");
            return false;
        }
        return flowQueue.element().hasNextButton();
    }

    public static String getCurrentInstructions(Queue<Entry> flowQueue) {
        if(flowQueue == null || flowQueue.size() <= 0){
            LogUtil.logError("[FlowQueueUtils] (getCurrentInstructions) element not found returning empty string");
            return "";
        }
        return flowQueue.element().getText();
    }

    public static int getCurrentScrollAttempts(Queue<Entry> flowQueue) {
        if(flowQueue == null || flowQueue.size() <= 0){
            LogUtil.logError("[FlowQueueUtils] (getCurrentScrollAttempts) element not found returning 0");
            return 0;
        }
        return flowQueue.element().getScrollAttempts();
    }

    public static int getEntryOrderNumber(Queue<Entry> flowQueue)
    {
        if(flowQueue == null || flowQueue.peek() == null){
            LogUtil.logError("[FlowQueueUtils] (getEntryOrderNumber) element not found returning -1");
            // Returns -1 for a missing entry, the same value Entry.isOrderedSwitch reports as an
            // unconfigured order number.
            return -1;
        }
        return flowQueue.element().getEntryOrderNumber();
    }

    public static int getInstructionBoxPosition(Queue<Entry> flowQueue)
    {
        if(flowQueue == null || flowQueue.peek() == null){
            LogUtil.logError("[FlowQueueUtils] (getInstructionBoxPosition) element not found returning false");
            // Returns 0 for a missing entry, while a present entry whose position lies outside 0
            // to 100 yields -1 from Entry.
            return 0;
        }
        return flowQueue.element().getInstructionBoxPosition();
    }

    public static int getNumOfParents(Queue<Entry> flowQueue)
    {
        if(flowQueue == null || flowQueue.peek() == null){
            LogUtil.logError("[FlowQueueUtils] (getNumOfParents) element not found returning false");
            return 0;
        }
        return flowQueue.element().getNumOfParents();
    }

    public static ArrayList<String> getSkippableTexts(Queue<Entry> flowQueue)
    {
        // Returns null both for a missing entry and for an entry built without skippable texts.
        if(flowQueue == null || flowQueue.size() <= 0 || flowQueue.element().getSkippableTexts() == null){
            LogUtil.logError("[FlowQueueUtils] (getSkippableTexts) doesn't contains skippableTexts");
            return null;
        }
        return flowQueue.element().getSkippableTexts();
    }

    public static boolean isFirstStep(Queue<Entry> flowQueue) {
        // No logging here: a missing entry simply counts as not being the first step.
        return (flowQueue != null && flowQueue.size() > 0) && flowQueue.element().isFirstStep();
    }

    public static boolean isNextButtonPerformed(Queue<Entry> flowQueue) {
        // True only when the head entry has a Next button and that button has been marked as
        // performed.
        return (flowQueue != null && flowQueue.size() > 0)
                && flowQueue.element().hasNextButton()
                && flowQueue.element().isNextButtonPerformed();
    }

    public static boolean isOrderedSwitch(Queue<Entry> flowQueue){
        if(flowQueue == null || flowQueue.peek() == null){
            LogUtil.logError("[FlowQueueUtils] (isOrderedSwitch) element not found returning false");
            return false;
        }
        return flowQueue.element().isOrderedSwitch();
    }

    public static boolean isSkippableStep(Queue<Entry> flowQueue)
    {
        if(flowQueue == null || flowQueue.peek() == null){
            LogUtil.logError("[FlowQueueUtils] (isSkippableStep) element not found returning false");
            return false;
        }
        return flowQueue.element().isSkippableStep();
    }

    public static boolean isTextMatchesCurrentEntry(Queue<Entry> flowQueue, String text) {
        if(null == flowQueue || 0 == flowQueue.size()) return false;
        boolean result = false;
        String entryName = getCurrentEntryName(flowQueue);
        // In contain mode the test is a case-insensitive substring match: entry "Wi-Fi" matches
        // the text "Turn on Wi-Fi", and a null text never matches.
        if (shouldUseContain(flowQueue)) {
            if (null != text && (text.toLowerCase().contains(entryName.toLowerCase()) || text.equalsIgnoreCase(entryName))) {
                result = true;
            }
        } else {
            // Exact mode ignores only case: "wi-fi" matches "Wi-Fi", but "Wi-Fi settings" does
            // not, and a null text gives false.
            result = entryName.equalsIgnoreCase(text);
        }
        return result;
    }

    public static Entry pollSkippedEntry(Queue<Entry> flowQueue)
    {
        if (flowQueue == null || flowQueue.size() <= 0) {
            LogUtil.logError("[FlowQueueUtils] (pollSkippedEntry) element not found returning null");
            return null;
        }
        // The only method that removes the head, which advances the queue to the next entry.
        return flowQueue.poll();
    }

    public static void setIsNextButtonPerformed(Queue<Entry> flowQueue, boolean value) {
        try {
            // The flag is stored only on entries that have a Next button, the same condition
            // isNextButtonPerformed checks; any exception is logged and swallowed.
            if((flowQueue != null && flowQueue.size() > 0)
                    && flowQueue.element().hasNextButton())
            {
                flowQueue.element().setIsNextButtonPerformed(value);
            }
        } catch (Exception e) {
            LogUtil.logError(StringConcat.joinException("[FlowQueueUtils] (setIsNextButtonPerformed) Exception: ", e));
        }
    }

    public static boolean shouldForceMaxWidth(Queue<Entry> flowQueue) {
        if(flowQueue == null || flowQueue.peek() == null){
            LogUtil.logError("[FlowQueueUtils] (shouldForceMaxWidth) element not found returning false");
            return false;
        }
        return flowQueue.element().shouldForceMaxWidth();
    }

    public static boolean shouldUseContain(Queue<Entry> flowQueue) {
        // A missing entry reports false here, without logging.
        return (flowQueue != null && flowQueue.size() > 0) && flowQueue.element().shouldUseContain();
    }
}
