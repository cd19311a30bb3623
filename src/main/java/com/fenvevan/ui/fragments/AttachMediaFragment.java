/*
 * Shows a grid of attachment actions and sends a tap to the nearest MessageFragment found among
 * this fragment's ancestors. AttachGridAdapter builds its items from two resource arrays, dropping
 * the location entry when location is not offered. Each item's drawable resource id is used as its
 * item id. The click listener in onCreateView compares that id against known drawables, so the
 * drawable, not the grid position, decides the action.
 */
package com.fenvevan.ui.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvevan.R;
import com.fenvevan.util.PhoneUtils;

public class AttachMediaFragment extends BaseChildFragment {
	
	/**
	 * Returns a raw Builder; build() from the base builder attaches its arguments to a new
	 * AttachMediaFragment.
	 */
	public static Builder<?, ?> builder() {
		return new Builder();
	}
	public interface OnItemSelected {
		void onItemSelected(int index, long selectedId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.attach_media_fragment, null);

		GridView gridView = (GridView) view.findViewById(R.id.attach_media_grid);
		gridView.setAdapter(new AttachGridAdapter(getActivity(), new OnItemSelected() {
			public void onItemSelected(int itemIndex, long selectedId) {
				// Item ids are drawable resource ids. Camera and gallery both call attachImage,
				// with different arguments, and an id that matches none of the four drawables does
				// nothing.
				if (selectedId == R.drawable.ic_attach_camera)
					getMessageFragment().attachImage(2);
				else if (selectedId == R.drawable.ic_attach_gallery)
					getMessageFragment().attachImage(3);
				else if (selectedId == R.drawable.ic_attach_backpack)
					getMessageFragment().changeBackdrop();
				else if (selectedId == R.drawable.ic_attach_location)
					getMessageFragment().shareLocation();
			}
			
		}));
		
		return view;
	}
	
	/**
	 * Walks from this fragment up through its parents, searching each level's fragment manager for
	 * the tag "messageFragment". Returns the first match, or null once it passes the top without
	 * finding one.
	 */
	private MessageFragment getMessageFragment(){
		Fragment parentFragment = this;
		while(parentFragment!=null){
			MessageFragment messageFragment = (MessageFragment)parentFragment.getFragmentManager().findFragmentByTag("messageFragment");
			if(messageFragment !=null){
				return messageFragment;
			}
			parentFragment = parentFragment.getParentFragment();
		}
		return null;
	}
	
	class AttachGridAdapter extends BaseAdapter {
		private FragmentActivity mActivity;
		private OnItemSelected mOnItemSelected;
		private int[] imageIds;
		private String[] text;
		public AttachGridAdapter(FragmentActivity activity, OnItemSelected listener) {
			mActivity = activity;
			mOnItemSelected  = listener;
			Resources res = mActivity.getResources();
			boolean showLocation = PhoneUtils.hasLocation(activity)
					&& !mActivity.getResources().getString(R.string.clientid).equals("BBA")  ;
			text = res.getStringArray(R.array.attach_media_options);
			
			TypedArray images = res.obtainTypedArray(R.array.attach_media_images);

			// With location hidden, the id array is one shorter than the resource array; for
			// example, four images give imageIds a length of 3.
			imageIds = new int[showLocation ? images.length() : images.length() - 1];
			for (int i = 0; i < images.length(); ++i){
				// getResourceId falls back to R.id.attach_image for an entry that is not a
				// resource. The location drawable is written only when location is shown.
				int resId = images.getResourceId(i, R.id.attach_image);
				if (resId != R.drawable.ic_attach_location || showLocation)
					imageIds[i] = resId;
			}
			// A TypedArray must be recycled once its values have been copied out.
			images.recycle();
		}

		@Override
		public int getCount() {
			return imageIds.length;
		}
		
		@Override
		public long getItemId(int position) {
			return imageIds[position];
		}

		@Override
		public Object getItem(int position) {
			return text[position];
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the grid supplies one, then rebinds the text, image and
			// listener every time, so a reused row never keeps another position's data.
			View view = convertView;
			
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.attach_media_item, null);
			}

			TextView textView = (TextView) view.findViewById(R.id.attach_text);
			textView.setText(text[position]);
			
			ImageView imageView = (ImageView) view.findViewById(R.id.attach_image);
			imageView.setImageResource(imageIds[position]);

			view.setClickable(true);
			// The listener captures this call's position and reports getItemId(position), the
			// drawable id that onCreateView matches on.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnItemSelected != null)
						mOnItemSelected.onItemSelected(position, getItemId(position));
				}
			});
			
			return view;
		}
	}
	

	public static class Builder<T extends AttachMediaFragment, E extends Builder<T, E>> extends BaseChildFragment.Builder<T, E> {
		
		@Override
		public AttachMediaFragment getFragment() {
			return new AttachMediaFragment();
		}
	}
	
}
