/*
 * Shows one category's emoticons as a grid of fixed-size image cells and reports each tap, with
 * the category name, to a callback. Each cursor row gives an emoticon code, which is looked up
 * through EmoticonManager. Rows whose code finds no emoticon are drawn blank and cannot be tapped.
 * The adapter starts with a null cursor and shows no cells until one is supplied through the
 * CursorAdapter methods.
 */
package com.fenvevan.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.fenvevan.R;
import com.fenvevan.datamodel.Query;
import com.fenvevan.markup.emoticon.Emoticon;
import com.fenvevan.ui.EmoticonManager;
import com.fenvevan.ui.fragments.dialog.EmoticonPickerDialog;
import com.fenvevan.util.cache.EmoticonImageLoader;

public class EmoCategoryAdapter extends CursorAdapter {

	private int mSize;
	private Context mContext;
	private EmoticonPickerDialog.OnEmoSelected mCallback;
	private String mCategory;
	private LayoutInflater mLayoutInflater;

	public EmoCategoryAdapter(Context context, String category) {
		// Starts with no cursor and with automatic requery turned off.
		super(context, null, false);
		mContext = context;
		mSize = mContext.getResources().getDimensionPixelSize(R.dimen.emo_picker_item_size);
		mCategory = category;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setCallback(EmoticonPickerDialog.OnEmoSelected callback) {
		mCallback = callback;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ImageView iv = new ImageView(context);
		int padding = context.getResources().getDimensionPixelOffset(R.dimen.emo_picker_item_padding);
		iv.setPadding(padding, padding, padding, padding);
		iv.setScaleType(ImageView.ScaleType.CENTER);
		iv.setBackgroundResource(R.drawable.send_selector);
		// Each cell is the icon size plus its padding; for example, an mSize of 48 with padding 8
		// on each side gives a 64 by 64 cell.
		int layoutWidth = mSize + iv.getPaddingLeft() + iv.getPaddingRight();
		int layoutHeight = mSize + iv.getPaddingTop() + iv.getPaddingBottom();
		iv.setLayoutParams(new AbsListView.LayoutParams(layoutWidth, layoutHeight));
		return iv;
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		String code = Query.Emoticons.CODE.getString(c);
		final Emoticon emo = EmoticonManager.INSTANCE.get(context, code);

		if (emo != null) {
			ImageView iv = (ImageView) view;

			EmoticonImageLoader loader = new EmoticonImageLoader(mContext, iv);
			// The emoticon is loaded at mSize, so it fits inside the padded cell.
			loader.load(emo, mSize);

			iv.setClickable(true);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Taps before setCallback is called do nothing.
					if (mCallback != null) {
						mCallback.onEmoSelected(emo, mCategory);
					}
				}
			});
		} else {
			ImageView iv = (ImageView) view;
			// The image and listener are cleared so a reused cell neither shows nor reports an
			// earlier emoticon.
			iv.setImageDrawable(null);
			iv.setOnClickListener(null);
			iv.setClickable(false);
		}
	}
}
