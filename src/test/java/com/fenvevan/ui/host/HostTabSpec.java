package com.fenvevan.ui.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** The framework's own tab specs, which the real TabHost (HostTabHost) builds its tabs from. */
@Implements(TabHost.TabSpec.class)
public class HostTabSpec {
}
