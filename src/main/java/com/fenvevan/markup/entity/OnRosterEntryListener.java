/*
 * Interface that exposes an AppState, a ColorStack, and a request to set the background colour.
 */
package com.fenvevan.markup.entity;

import com.fenvevan.markup.utility.AppState;
import com.fenvevan.markup.utility.ColorStack;

public interface OnRosterEntryListener {
  void setBackgroundColor();
  AppState getRosterEntry();
  ColorStack getColorStack();
}
