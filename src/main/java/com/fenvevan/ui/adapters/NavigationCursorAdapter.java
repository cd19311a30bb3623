/*
 * Binds account rows for a navigation list: each row shows the account's MXIT_ID, a subtitle
 * shared by all rows, and an avatar loaded through the core transport. The subtitle and the icon
 * are written only when the row layout has text2 and icon views.
 */
package com.fenvevan.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvevan.datamodel.Query;
import com.fenvevan.ui.activities.callbacks.CoreControl;
import com.fenvevan.util.cache.ContactAvatarLoader;

public class NavigationCursorAdapter extends ResourceCursorAdapter {

    private ActionBarActivity mActivity;
    private CoreControl mCore;
    private String mSubText = "";

    public NavigationCursorAdapter(ActionBarActivity activity, CoreControl core, int layout, Cursor c) {
        // The true flag asks the base adapter to requery automatically when the cursor's content
        // changes.
        super(activity, layout, c, true);
        mActivity = activity;
        mCore = core;
    }

    public void setSubText(String subText) {
        // One subtitle applies to every row; notifyDataSetChanged rebinds the visible rows so they
        // pick it up.
        mSubText = subText;
        notifyDataSetChanged();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        tv.setText(Query.Accounts.MXIT_ID.getString(cursor));
        TextView stv = (TextView) view.findViewById(android.R.id.text2);
        if (stv != null) {
            stv.setText(mSubText);
        }
        ImageView im = (ImageView) view.findViewById(android.R.id.icon);
        if (im != null) {
            String address = Query.Accounts.ADDRESS.getString(cursor);
            String avatarId = Query.Accounts.AVATAR_ID.getString(cursor);
            int colidx = cursor.getColumnIndex("is_current");
            cursor.getInt(colidx);
            // A fresh loader is created on each bind, targeting the recycled ImageView with the
            // row's address and avatar id.
            ContactAvatarLoader avatarLoader = new ContactAvatarLoader(mActivity, mCore.getTransport(), im);
            avatarLoader.load(address, avatarId, 0);
        }
    }
}
