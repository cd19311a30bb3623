/*
 * Inflates a single layout whose resource id is passed in its arguments, with a small builder that
 * sets that id.
 */
package com.fenvevan.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CarouselFragment extends Fragment{

	public static String RES_KEY = "redId";
	
	public static Builder<?, ?> builder() {
		return new Builder();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments must be set, because getArguments() is used without a null check; a missing
		// RES_KEY yields 0.
		return inflater.inflate(getArguments().getInt(RES_KEY), null, false);
	}
	
	public static class Builder<T extends CarouselFragment, E extends Builder<T, E>>  {
		Bundle args= new Bundle();
		
		@SuppressWarnings("rawtypes")
		protected Builder self() {
			return this; 
		}
		
		public CarouselFragment getFragment() {
			return new CarouselFragment();
		}
		
		@SuppressWarnings("unchecked")
		public CarouselFragment build() {
			T fragment = (T)getFragment();
			fragment.setArguments(args);
			return fragment;
		}
		
		/**
		 * Stores the layout id under RES_KEY, the key that onCreateView reads back.
		 */
		public Builder setResId(int resId){
			args.putInt(CarouselFragment.RES_KEY, resId);
			return self();
		}
	} 
}
