package com.fenvevan.markup.utility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class stores the application's configuration options.
 */
public class AppConfig {

    /**
     * The flags are distinct powers of two, so BehaviourFlags.intValue can add them as bits. The
     * value 128 is taken there for addCloseTabOption.
     */
    public static final int DONT_DISPLAY_HEADINGS_FLAG = 1;

    public static final int FULL_SCREEN_MODE_FLAG = 2;

    public static final int CLEAR_PREVIOUS_MESSAGES_FLAG = 4;

    public static final int DONT_PLAY_ALERT_FLAG = 8;

    public static final int DONT_DISPLAY_SENDER_AND_TIMESTAMP_FLAG = 16;

    public static final int NOTIFY_CLIENT_AREA_CHANGED_FLAG = 32;

    public static final int SHOW_PROGRESS_INDICATOR_FLAG = 64;

    /**
     * These colour ids are keys in colors. HashMap compares them by value, so callers may pass any
     * Integer with the same number.
     */
    public static final Integer COLOR_ID_BACKGROUND = new Integer(29);

    public static final Integer COLOR_ID_FOREGROUND = new Integer(0);
    public static final Integer COLOR_ID_PREFIX_YOU = new Integer(3);
    public static final Integer COLOR_ID_PREFIX_SERVICE = new Integer(4);
    public static final Integer COLOR_ID_INFORMATIONAL = new Integer(5);
    public static final Integer COLOR_ID_TIMESTAMP = new Integer(6);
    public static final Integer COLOR_ID_LINK = new Integer(9);
    public static final Integer COLOR_ID_SELECTED_LINK_BACKGROUND = new Integer(10);
    public static final Integer COLOR_ID_SELECTED_LINK_FOREGROUND = new Integer(11);
    // add other colour id's here as required

    /*
     * The following colour definitions are for use when the Base Installation has no explicit definitions.
     */
    public static final Integer COLOR_BACKGROUND_DEFAULT = new Integer(0xFFFFFFFF);
    public static final Integer COLOR_FOREGROUND_DEFAULT = new Integer(0xFF000000);
    public static final Integer COLOR_PREFIX_YOU_DEFAULT = new Integer(0xFF555555);
    public static final Integer COLOR_PREFIX_SERVICE_DEFAULT = new Integer(0xFF181818);
    public static final Integer COLOR_INFORMATIONAL_DEFAULT = new Integer(0xFF555555);
    public static final Integer COLOR_TIMESTAMP_DEFAULT = new Integer(0xFFFFFFFF);
    public static final Integer COLOR_LINK_DEFAULT = new Integer(0xFF3267D4);
    public static final Integer COLOR_SELECTED_LINK_FOREGROUND_DEFAULT = new Integer(0xFFFFFFFF);
    public static final Integer COLOR_SELECTED_LINK_BACKGROUND_DEFAULT = new Integer(0xFF4687FF);

    // add other colour defaults here as required

    private final HashMap<Integer, Integer> colors = new HashMap<Integer, Integer>();
    private BehaviourFlags behaviour = new BehaviourFlags();
    private ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
    /**
     * Set only by a non-empty importColors. Neither setDefaultColors nor reset clears it.
     */
    private boolean colorsImported = false;

    public boolean shouldScroll = false;

    public AppConfig() {
        setDefaultColors();
    }

    public boolean colorsHaveBeenImported() {
        return colorsImported;
    }

    @SuppressWarnings("synthetic-access")
    public int getBackgroundColor() {
        if (colorsImported) {
            // Forces full alpha, so 0x3267D4 becomes 0xFF3267D4. Before any import this returns 0
            // instead of the default background.
            return colors.get(COLOR_ID_BACKGROUND) | 0xFF000000;
        } else {
            return 0;
        }
    }

    public BehaviourFlags getBehaviour() {
        return behaviour;
    }

    @SuppressWarnings("synthetic-access")
    public int getColor(Integer colorID) {
        // The colorID must be in the map. A missing id unboxes null and throws
        // NullPointerException. Alpha is forced to 0xFF as in getBackgroundColor.
        return colors.get(colorID) | 0xFF000000;
    }

    public HashMap<Integer, Integer> getColors() {
        // Returns the live map, so changes made through it bypass setColor's priority rule.
        return colors;
    }

    public ArrayList<CustomMenuItem> getCustomMenu() {
        return menuItems;
    }

    public void importColors(ArrayList<CustomColorItem> colors) {
        // A null or empty list changes nothing and leaves colorsImported as it was.
        if (null != colors && false == colors.isEmpty()) // Import the new
        // colours
        {
            // mark the fact that colors have been imported
            colorsImported = true;

            // do it this way to keep any previously imported colors (which
            // have presumably not been overridden by these incremental
            // imports)
            for (CustomColorItem colorItem : colors) {
                // High priority: each entry overwrites the current value. Ids absent from the list
                // keep whatever value they had.
                setColor(colorItem.id, colorItem.color, false); // default to
                // the explicit
                // color
                // configuration
            }
        }
    }

    public void importMenus(ArrayList<CustomMenuItem> menuItems) {
        // Copies into the existing list. A null argument leaves the menu empty.
        this.menuItems.clear();
        if (menuItems != null) {
            this.menuItems.addAll(menuItems);
        }
    }

    public void reset() {
        setBehaviour(new BehaviourFlags());
        // Colours and colorsImported are left untouched.
        menuItems = new ArrayList<CustomMenuItem>();
    }

    public void setBehaviour(BehaviourFlags behaviour) {
        this.behaviour = behaviour;
    }

    /**
     * You can set a low priority color setting. This would be handy for the case when a skin also sets
     * some colors and a incoming COLOR lines should not override them but rather only default them
     * (if not yet defined) when they import their high priority settings.
     */
    public void setColor(Integer colorID, Integer colorValue, boolean lowPriority) {
        if (lowPriority) {
            // Low priority fills only ids not yet present. After setDefaultColors every standard
            // id is present, so this never changes them.
            if (!colors.containsKey(colorID)) {
                colors.put(colorID, colorValue);
            }
        } else {
            colors.put(colorID, colorValue);
        }
    }

    public void setCustomMenu(ArrayList<CustomMenuItem> menuItems) {
        // Keeps the caller's list itself, whereas importMenus copies it.
        this.menuItems = menuItems;
    }

    public void setDefaultColors() {
        // Drops all imported colours, including ids beyond the standard nine.
        colors.clear();

        // set the initial defaults
        colors.put(COLOR_ID_FOREGROUND, COLOR_FOREGROUND_DEFAULT);
        colors.put(COLOR_ID_PREFIX_YOU, COLOR_PREFIX_YOU_DEFAULT);
        colors.put(COLOR_ID_PREFIX_SERVICE, COLOR_PREFIX_SERVICE_DEFAULT);
        colors.put(COLOR_ID_INFORMATIONAL, COLOR_INFORMATIONAL_DEFAULT);
        colors.put(COLOR_ID_TIMESTAMP, COLOR_TIMESTAMP_DEFAULT);
        colors.put(COLOR_ID_LINK, COLOR_LINK_DEFAULT);
        colors.put(COLOR_ID_SELECTED_LINK_BACKGROUND, COLOR_SELECTED_LINK_BACKGROUND_DEFAULT);
        colors.put(COLOR_ID_SELECTED_LINK_FOREGROUND, COLOR_SELECTED_LINK_FOREGROUND_DEFAULT);
        colors.put(COLOR_ID_BACKGROUND, COLOR_BACKGROUND_DEFAULT);
    }
}
