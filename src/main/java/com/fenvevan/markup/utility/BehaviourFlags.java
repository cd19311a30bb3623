/*
 * Eight display and behaviour switches for a conversation. intValue packs them into one integer
 * whose bits match the flag constants in AppConfig; seven flags use those constants and
 * addCloseTabOption uses 128 directly.
 */
package com.fenvevan.markup.utility;

/**
 * Description of BehaviourFlags:
 * <p>
 * The intValue() method recalculates (for validation purposes) the sum of the set flags.
 */
public class BehaviourFlags {

    public boolean dontDisplayHeadingOrTabs;
    public boolean fullScreenMode;
    public boolean clearPreviousMessages;
    public boolean dontPlayAudibleAlerts;
    /**
     * Unlike the other flags, this one is private and is reached through the final getter and
     * setter below.
     */
    private boolean dontDisplaySenderAndTimestamp;
    public boolean notifyClientAreaSizeChange;
    public boolean showProgressIndicator;
    public boolean addCloseTabOption;

    public int intValue() {
        // Each flag is a distinct power of two, so adding them gives the same result as OR-ing
        // them. For example, fullScreenMode plus clearPreviousMessages gives 2 + 4 = 6, and all
        // eight set gives 255.
        int intValue = 0;
        if (dontDisplayHeadingOrTabs) {
            intValue += AppConfig.DONT_DISPLAY_HEADINGS_FLAG;
        }
        if (fullScreenMode) {
            intValue += AppConfig.FULL_SCREEN_MODE_FLAG;
        }
        if (clearPreviousMessages) {
            intValue += AppConfig.CLEAR_PREVIOUS_MESSAGES_FLAG;
        }
        if (dontPlayAudibleAlerts) {
            intValue += AppConfig.DONT_PLAY_ALERT_FLAG;
        }
        if (dontDisplaySenderAndTimestamp) {
            intValue += AppConfig.DONT_DISPLAY_SENDER_AND_TIMESTAMP_FLAG;
        }
        if (notifyClientAreaSizeChange) {
            intValue += AppConfig.NOTIFY_CLIENT_AREA_CHANGED_FLAG;
        }
        if (showProgressIndicator) {
            intValue += AppConfig.SHOW_PROGRESS_INDICATOR_FLAG;
        }
        if (addCloseTabOption) {
            // 128 is the next bit after SHOW_PROGRESS_INDICATOR_FLAG (64), so it never overlaps
            // another flag.
            intValue += 128;
        }
        return intValue;
    }

    public final boolean getDontDisplaySenderAndTimestamp() {
        return dontDisplaySenderAndTimestamp;
    }

    public final void setDontDisplaySenderAndTimestamp(boolean value) {
        dontDisplaySenderAndTimestamp = value;
    }

    public final boolean isFullScreenMode() {
        return fullScreenMode;
    }

    public final void setFullScreenMode(boolean value) {
        fullScreenMode = value;
    }

    @Override
    public String toString() {
        // Lists all eight flags as name=value pairs.
        return "dontDisplayHeadingOrTabs=" + dontDisplayHeadingOrTabs + " fullScreenMode=" + fullScreenMode
                + " clearPreviousMessages=" + clearPreviousMessages + " dontPlayAudibleAlerts=" + dontPlayAudibleAlerts
                + " dontDisplaySenderAndTimestamp=" + dontDisplaySenderAndTimestamp + " notifyClientAreaSizeChange="
                + notifyClientAreaSizeChange + " showProgressIndicator=" + showProgressIndicator + " addCloseTabOption="
                + addCloseTabOption;

    }
}
