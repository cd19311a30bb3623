/*
 * A ListView that asks an OnLoadDataListener for more rows when scrolled to its last item. This
 * happens only if the DOWN bit is set in ScrollFlags, no load is running and more data is
 * expected. setLoadingView must come first, because it inflates the footer whose inner view
 * onScroll and newData show and hide. onScroll shows that indicator and marks a load as running.
 * The caller then reports back through newData, which hides the indicator, clears the flag and,
 * when told there is no more data, stops further loads. The UP flag is defined but onScroll tests
 * only DOWN.
 */
package com.fenvevan.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.fenvevan.R;
import com.fenvevan.util.LogUtils;

/*
 * A ListView that asks its listener for more data when scrolled to the bottom.
 */
public class EndlessListView  extends ListView implements AbsListView.OnScrollListener {
	
	private OnLoadDataListener listener;
	
	/**
	 * Bit flags combined into ScrollFlags; the default OFF means nothing loads until a caller sets
	 * the DOWN bit.
	 */
	public static final int FLAG_ENDLESS_SCROLL_OFF = 0;
	public static final int FLAG_ENDLESS_SCROLL_UP = 1;
	public static final int FLAG_ENDLESS_SCROLL_DOWN = 1<<1;
	public int ScrollFlags = FLAG_ENDLESS_SCROLL_OFF;
	
	private View loadingFooterView;
	private View loadingHeaderView;
	private View dummyView;
	
	private boolean isLoading;
	/**
	 * Cleared by newData(false) and set again only by newData(true).
	 */
	private boolean canLoad = true;
	private int mInnerViewResId;
	
	
	public View getLoadingFooterView() {
		return loadingFooterView;
	}

	public View getLoadingHeaderView() {
		return loadingHeaderView;
	}

	public EndlessListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initList();
	}
	
	public EndlessListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initList();
	}
	
	public boolean isLoading() {
		return isLoading;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	private void initList() {
		if(dummyView == null)
		dummyView = new View(this.getContext());
		setOnScrollListener(this);
	}
	
	public void setOnLoadDataListener(OnLoadDataListener listener) {
		this.listener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
    
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(getAdapter() == null)
			return;
		
		if(getAdapter().getCount() == 0)
			return;
		
		if(!canLoad)
			return;
		
        // The last item is visible when first + visible reaches the total. Example: 15 + 5 >= 20
        // triggers. isLoading stops repeat calls while onScroll keeps firing.
        if(((visibleItemCount + firstVisibleItem) >= totalItemCount) && !isLoading && (ScrollFlags & FLAG_ENDLESS_SCROLL_DOWN) == FLAG_ENDLESS_SCROLL_DOWN) {
        	
        	LogUtils.i("at the bottom and adding a footer view for scrolling down");
        	loadingFooterView.findViewById(mInnerViewResId).setVisibility(VISIBLE);
        	loadData(FLAG_ENDLESS_SCROLL_DOWN);
        }
	}
	
	private void loadData(int scrollDirection){
		// Set before the callback so scroll events during the load do not call it again; it stays
		// true until newData or setLoading(false).
		isLoading = true;
		
		if(listener != null){
			LogUtils.i("LoadData interface called");
			listener.loadData(scrollDirection);
		}
		
	}
	
	public void showLoadingView() {
		if (loadingFooterView != null) {
			loadingFooterView.findViewById(mInnerViewResId).setVisibility(VISIBLE);
		}
	}

	public void setLoadingView(int resId, int innerViewResId) {
		mInnerViewResId = innerViewResId;
		// Inflated with no parent and added as a footer, with the indicator hidden until a load
		// starts.
		loadingFooterView = ((LayoutInflater)super.getContext().getSystemService("layout_inflater")).inflate(resId, null, false);
		addFooterView(loadingFooterView);
		loadingFooterView.findViewById(mInnerViewResId).setVisibility(GONE);
	}
	
	public void newData(boolean hasMoreData){
		
		// Callers pass false when the source is exhausted, which turns off all further loading
		// calls.
		canLoad = hasMoreData;
		loadingFooterView.findViewById(mInnerViewResId).setVisibility(GONE);
		isLoading = false;
		LogUtils.d("removed loading view cause of new data");
        
	}

	/*
	 * allows to pass through the OnLoadDataListener interface to the endless list
	 */
	public static interface OnLoadDataListener {
		public void loadData(int ScrollDirection);
	}
}
