/*
 * Base class for fragments nested inside another fragment. It requires the host activity to
 * implement CoreControl, reads address and contact type from its arguments, and sends activity
 * requests through a parent that implements HandleChildFragmentOnActivityResult. Its Builder
 * writes the same argument keys that onCreate reads.
 */
package com.fenvevan.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.fenvevan.ui.activities.callbacks.CoreControl;

public class BaseChildFragment extends Fragment{

	protected Activity mActivity;
	protected CoreControl mCore;

	protected String mAddress;
	protected int mContactType;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		// A host without CoreControl fails at attach time, with a message naming the activity.
		try {
			mCore = (CoreControl)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement CoreControl");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		// Without arguments both fields keep their defaults; a missing key gives a null address or
		// a contact type of 0.
		if(b != null) {
			mAddress = b.getString("address");
			mContactType = b.getInt("contact_type");
		}
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		Fragment parentFragment = getParentFragment();
		// The parent is given the request code together with this fragment's hashCode, and then
		// starts the activity itself. Any other parent falls back to the default Fragment
		// behaviour.
		if( parentFragment instanceof HandleChildFragmentOnActivityResult){
			  ((HandleChildFragmentOnActivityResult) parentFragment)
			  .registerChildFragmentRequestCode(requestCode, hashCode());
			parentFragment.startActivityForResult(intent, requestCode);
		} else {
			super.startActivityForResult(intent, requestCode);

		} 
	}
	
	public static abstract class Builder<T extends BaseChildFragment, E extends Builder<T, E>> {
		Bundle args = new Bundle();

		@SuppressWarnings("rawtypes")
		protected Builder self() {
			return this;
		}
		@SuppressWarnings("unchecked")
		public E setAddress(String address) {
			args.putString("address", address);
			return (E)self();
		}
		
		public abstract BaseChildFragment getFragment();

		@SuppressWarnings("unchecked")
		public Builder setContactType(int contactType) {
			args.putInt("contact_type", contactType);
			return self(); 
		}
		
		@SuppressWarnings("unchecked")
		public BaseChildFragment build() {
			T fragment = (T)getFragment();
			fragment.setArguments(args);
			return fragment;
		}
	}
	

}
