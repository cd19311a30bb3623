/*
 * Spinner adapter that pairs each label with an icon drawn left of its text and sized from the
 * text height. Items come either from parallel string and typed-array resources, loaded once in
 * the constructor, or from ready-made arrays. Both the closed view and the drop-down rows funnel
 * into getView(int, View, float), which sizes the icon by a scale factor: 1 in the closed spinner
 * and the adjustable iconScale in the drop-down list.
 */
package com.fenvevan.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvevan.R;

public class IconStringArrayAdapter extends BaseAdapter {

    private Context context;
    private String[] strings;
    private Drawable[] icons;
    private float iconScale = 1;

    public IconStringArrayAdapter(Context context, int iconArrayRsrcID, int stringArrayRsrcId) {
        this.context = context;

        Resources rsrc = context.getResources();
        strings = rsrc.getStringArray(stringArrayRsrcId);

        TypedArray images = rsrc.obtainTypedArray(iconArrayRsrcID);
        icons = new Drawable[images.length()];

        // Entries with no resource id fall back to the presence_online drawable.
        for (int i = 0; i < icons.length; i++)
            icons[i] = context.getResources().getDrawable(images.getResourceId(i, R.drawable.presence_online));
        images.recycle();

        // Checked after loading so that a mismatch fails at construction rather than as an index
        // error while binding.
        if (strings.length != icons.length)
            throw new RuntimeException("Text item count: " + strings.length + " is not the same as image item count: " + icons.length);

    }

    /**
     * No length check here: icons must have at least as many entries as strings, since getCount
     * follows strings.
     */
    public IconStringArrayAdapter(Context context, Drawable[] icons, String[] strings) {
        this.context = context;
        this.icons = icons;
        this.strings = strings;
    }

    @Override
    public int getCount() {
        return strings.length;
    }

    @Override
    public Object getItem(int i) {
        return strings[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Reuses a recycled row when one is given; otherwise inflates without attaching, as
     * AdapterView requires.
     */
    private View inflate(View view, int layout, ViewGroup group) {
        if (view != null)
            return view;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return layoutInflater.inflate(layout, group, false);
    }

    @Override
    public View getView(int i, View view, ViewGroup group) {
        view = inflate(view, android.R.layout.simple_spinner_item, group);
        return getView(i, view, 1f);
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup group) {
        view = inflate(view, android.R.layout.simple_spinner_dropdown_item, group);

        return getView(i, view, iconScale);
    }

    public View getView(int i, View view, float scale) {
        TextView textView = (TextView) view;
        int padding = context.getResources().getDimensionPixelSize(R.dimen.icon_text_spinner_padding);
        textView.setCompoundDrawablePadding(padding);

        // The icon is a square the text height times scale, e.g. 40px text at scale 1.5 gives a
        // 60x60 icon.
        int size = Math.round(textView.getTextSize() * scale);

        Drawable icon = icons[i];
        icon.setBounds(0, 0, size, size);
        textView.setCompoundDrawables(icon, null, null, null);
        textView.setText(strings[i]);
        return view;
    }

    public float getIconScale() {
        return iconScale;
    }

    public void setIconScale(float scale) {
        this.iconScale = scale;
    }
}
