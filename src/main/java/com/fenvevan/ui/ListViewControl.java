package com.fenvevan.ui;

import android.widget.ListView;

/**
 * Lets a container say which list should get touch events.
 */
public interface ListViewControl
{
    /**
     * @return The <code>ListView</code> that should receive touch events. Usually, this is the base <code>ListView</code>.
     */
    ListView getBaseListView();
}
