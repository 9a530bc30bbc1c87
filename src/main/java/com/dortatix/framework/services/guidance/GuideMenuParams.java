/*
 * Holds the guide menu's exit-button text, colour and size and the instructions text colour and
 * size, each read from JSON with a default.
 */
package com.dortatix.framework.services.guidance;

import org.json.JSONObject;

public class GuideMenuParams {
  public final String mExitMenuButtonText;
  public final String mExitMenuButtonColor;
  public final int mExitMenuButtonTextSize;
  public final String mInstructionsMenuColor;
  public final int mInstructionsMenuTextSize;

  /**
   * json must not be null because optString is called on it directly; GuideSessionParams
   * substitutes an empty object, so all defaults apply.
   */
  public GuideMenuParams(JSONObject json) {
    this.mExitMenuButtonText = json.optString("exitMenuButtonText", "EXIT GUIDE MODE");
    this.mExitMenuButtonColor = json.optString("exitMenuButtonColor", "#0057B8");
    this.mExitMenuButtonTextSize = json.optInt("exitMenuButtonTextSize", 14);
    this.mInstructionsMenuColor = json.optString("instructionsMenuColor", "#5A5A5A");
    this.mInstructionsMenuTextSize = json.optInt("instructionsMenuTextSize", 14);
  }

    public String getExitMenuButtonColor() {
        return mExitMenuButtonColor;
    }

    public String getExitMenuButtonText() {
        return mExitMenuButtonText;
    }

    public int getExitMenuButtonTextSize() {
        return mExitMenuButtonTextSize;
    }

    public String getInstructionsMenuColor() {
        return mInstructionsMenuColor;
    }

    public int getInstructionsMenuTextSize() {
        return mInstructionsMenuTextSize;
    }
}
