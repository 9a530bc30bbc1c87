/*
 * Describes one step of a guided flow. It holds the name and instruction text to match, the kind
 * of UI element the step targets, scrolling and instruction-box settings, and whether the step can
 * be skipped. An entry starts in the SEARCHING state and is moved on by its users through
 * setState. Only the name, text, entry number and scroll attempt count are written to and read
 * from a Parcel.
 */
package com.dortatix.framework.services.guidance;

import android.os.Parcel;
import android.os.Parcelable;

import app.logging.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Entry implements Parcelable
{
    public enum EntryType {TextView, Switch, ListView, SeekBar, Button, TextViewAndSwitch, SkippableSwitch, LGSwitch, LGSkippableSwitch, ImageButton, FullScreen, OrderedSwitch, SkippableTextViewAndSwitch}
    public enum EntryState {SEARCHING, FOUND}

    public final String mName;
    public final String mText;
    public final int mEntryNumber;
    public EntryState mState;
    public EntryType mType;
    public boolean mHasNextButton;
    public boolean mElementContainEntryName;
    public boolean mIsFirstStep;
    /**
     * The default of 10 applies to entries built by the JSON-based constructor; the Parcel
     * constructor overwrites it with the stored count.
     */
    public int mScrollAttempts = 10;
    public int mEntryOrderNumber;
    public int mInstructionBoxPosition;
    public boolean mIsNextPerformed;
    public boolean mShouldForceMaxWidth;
    public ArrayList<String> mSkippableTexts;
    public int mNumOfParents;

    /**
     * Reads fields in exactly the order writeToParcel writes them; all other fields keep Java
     * defaults, so mState and mType are null after unparceling.
     */
    public Entry(Parcel in) {
        mName = in.readString();
        mText = in.readString();
        mEntryNumber = in.readInt();
        mScrollAttempts = in.readInt();
    }

    public Entry(String name, String text, int entryNumber, EntryType type, boolean hasNextButton,
                 JSONArray skippableTexts, boolean elementContainEntryName, boolean isFirstStep,
                 int entryOrderNumber, boolean shouldForceMaxWidth,
                 int numOfParents, int instructionBoxPosition) throws JSONException {

        mName = name;
        mState = EntryState.SEARCHING;
        mText = text;
        mEntryNumber = entryNumber;
        mType = type;
        mHasNextButton = hasNextButton;
        mElementContainEntryName = elementContainEntryName;
        mIsFirstStep = isFirstStep;
        mEntryOrderNumber = entryOrderNumber;
        mShouldForceMaxWidth = shouldForceMaxWidth;
        // A null array leaves mSkippableTexts null, and isSkippableStep then returns false.
        if (null != skippableTexts) {
            mSkippableTexts = new ArrayList<>();
            for (int i = 0; i < skippableTexts.length(); i++) {
                // getString may throw JSONException, which the constructor passes on to its
                // caller.
                mSkippableTexts.add(skippableTexts.getString(i));
            }
        }
        mNumOfParents = numOfParents;
        mInstructionBoxPosition = instructionBoxPosition;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public int getEntryNumber() {return mEntryNumber;}

    public int getEntryOrderNumber() {return this.mEntryOrderNumber;}

    public int getInstructionBoxPosition() {
        // The valid range is 0 to 100 inclusive; for example, 40 returns 40, while 150 or -5
        // returns -1.
        return (mInstructionBoxPosition <= 100 && mInstructionBoxPosition >= 0) ? mInstructionBoxPosition : -1;
    }

    public String getName() {return mName;}

    public int getNumOfParents() {
        return mNumOfParents;
    }

    public int getScrollAttempts() {return mScrollAttempts;}

    public ArrayList<String> getSkippableTexts() { return mSkippableTexts; }

    public EntryState getState() {
        return mState;
    }

    public String getText() {return mText;}
    
    public EntryType getType() {
        return mType;
    }
    
    public boolean hasNextButton() { return mHasNextButton; }

    public boolean isFirstStep() {return mIsFirstStep;}

    public boolean isNextButtonPerformed() { return mIsNextPerformed; }

    public boolean isOrderedSwitch() {
        // An order number of -1 is logged as unconfigured, but the result still depends on mType
        // alone.
        if (-1 == mEntryOrderNumber){ LogUtil.logError("[Entry] (isOrderedSwitch) called when mEntryOrderNumber is not configured!"); }
        return mType.equals(EntryType.OrderedSwitch);
    }

    public boolean isSkippableStep() {
        // True only when skippable texts were supplied and the type is one of the four skippable
        // kinds; for example, a SkippableSwitch built with a null array returns false.
        return null != mSkippableTexts &&
                (mType.equals(EntryType.LGSkippableSwitch)
                        || mType.equals(EntryType.SkippableSwitch)
                        || mType.equals(EntryType.SkippableTextViewAndSwitch)
                        || mType.equals(EntryType.OrderedSwitch));
    }

    public void setIsNextButtonPerformed(boolean value) {
        mIsNextPerformed = value;
    }

    public void setScrollAttempts(int scrollAttempts) {
        mScrollAttempts = scrollAttempts;
    }

    public void setState(EntryState state) {
        mState = state;
    }

    public boolean shouldForceMaxWidth() {
        return mShouldForceMaxWidth;
    }

    public boolean shouldUseContain() {
        return mElementContainEntryName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeString(mName);
        dest.writeString(mText);
        dest.writeInt(mEntryNumber);
        dest.writeInt(mScrollAttempts);
    }

    /**
     * Lets Android rebuild Entry objects from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<Entry> CREATOR =
            new Parcelable.Creator<Entry>() {
                @Override
                public Entry createFromParcel(Parcel in) {
                    return new Entry(in);
                }
                @Override
                public Entry[] newArray(int size) {
                    return new Entry[size];
                }
            };
}
