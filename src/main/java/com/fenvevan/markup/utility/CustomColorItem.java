package com.fenvevan.markup.utility;

/**
 * A single colour setting, identified by its colour id, that can be pushed
 * to {@link AppConfig#importColors(java.util.ArrayList)}.
 */
public class CustomColorItem {
    /**
     * The colour is stored as given; AppConfig forces full alpha only when it is read back.
     */
    public int id;
    public int color;
}
