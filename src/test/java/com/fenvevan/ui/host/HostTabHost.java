package com.fenvevan.ui.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's TabHost: the framework's own, as on a phone. Robolectric's legacy stand-in keeps the
 * tabs itself and finds no tab widget in a dialog, so the pickers' tabs run the real code.
 */
@Implements(TabHost.class)
public class HostTabHost extends ShadowViewGroup {
}
