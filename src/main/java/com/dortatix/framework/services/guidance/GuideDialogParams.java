/*
 * Immutable styling and text for one end-of-guide dialog, read from an optional JSON object with a
 * default for every key. The id, compared with the GuideCompleted ordinal, picks between
 * completion and "Oops" default texts. GuideSessionParams creates one for each dialog kind.
 */
package com.dortatix.framework.services.guidance;

import org.json.JSONObject;

public class GuideDialogParams {
    public final int mId;
    public final String mBackgroundColor;
    public final String mHeaderText;
    public final String mHeaderTextColor;
    public final int mHeaderTextSize;
    public final String mInstructionsText;
    public final String mInstructionsTextColor;
    public final int mInstructionsTextSize;
    public final String mButton1Text;
    public final String mButton1TextColor;
    public final String mButton1BackgroundColor;
    public final int mButton1TextSize;
    public final String mButton2Text;
    public final String mButton2TextColor;
    public final String mButton2BackgroundColor;
    public final int mButton2TextSize;

 /**
  * A null json counts as empty, so every field takes its default. For example, an Oops id with an
  * empty object gives header "Oops!" and buttons "Return to guide" and "Exit". A GuideCompleted id
  * gives "Guide completed" with empty instructions.
  */
 public GuideDialogParams(int id, JSONObject json) {
  if (json == null) { json = new JSONObject(); }
  mId = id;
  boolean isEndGuideSuccess = (id == IPC.FinishGuideViewType.GuideCompleted.ordinal());
  mBackgroundColor =  json.optString("backgroundColor", "#FEFEFE");
  mHeaderText = json.optString("headerText", (isEndGuideSuccess) ? "Guide completed" : "Oops!");
  mHeaderTextColor = json.optString("headerTextColor", "#000000");
  mHeaderTextSize = json.optInt("headerTextSize", 20);
  mInstructionsText = json.optString("instructionsText", (isEndGuideSuccess) ? "" : "Looks like you took a wrong turn.\nLet's get you back on track.");
  mInstructionsTextColor = json.optString("instructionsTextColor", "#000000");
  // The size is read from the key "alertInstructionsTextSize", not "instructionsTextSize".
  mInstructionsTextSize = json.optInt("alertInstructionsTextSize", 16);
  mButton1Text = json.optString("button1Text", (isEndGuideSuccess) ? "Return to Device Help" : "Return to guide");
  mButton1TextColor = json.optString("button1TextColor", "#FFFFFF");
  mButton1BackgroundColor= json.optString("button1BackgroundColor", "#0057B8");
  mButton1TextSize = json.optInt("button1TextSize", 16);
  mButton2Text = json.optString("button2Text", (isEndGuideSuccess) ? "Exit here on this screen" : "Exit");
  mButton2TextColor = json.optString("button2TextColor", "#0057B8");
  mButton2BackgroundColor = json.optString("button2BackgroundColor", "#FFFFFF");
  mButton2TextSize = json.optInt("button2TextSize", 16);
 }

    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    public String getButton1BackgroundColor() {
        return mButton1BackgroundColor;
    }

    public String getButton1Text() {
        return mButton1Text;
    }

    public String getButton1TextColor() {
        return mButton1TextColor;
    }

    public int getButton1TextSize() {
        return mButton1TextSize;
    }

    public String getButton2BackgroundColor() {
        return mButton2BackgroundColor;
    }

    public String getButton2Text() {
        return mButton2Text;
    }

    public String getButton2TextColor() {
        return mButton2TextColor;
    }

    public int getButton2TextSize() {
        return mButton2TextSize;
    }

    public String getHeaderText() {
        return mHeaderText;
    }

    public String getHeaderTextColor() {
        return mHeaderTextColor;
    }

    public int getHeaderTextSize() {
        return mHeaderTextSize;
    }

    public int getId() {
        return mId;
    }

    public String getInstructionsText() {
        return mInstructionsText;
    }

    public String getInstructionsTextColor() {
        return mInstructionsTextColor;
    }

    public int getInstructionsTextSize() {
        return mInstructionsTextSize;
    }
}
