/*
 * Builds a static map URL from a latitude/longitude pair and a size, stores it with the dimensions
 * in inherited fields, then runs the inherited load, which caches the result under this loader's
 * key.
 */
package com.fenvevan.util.cache;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fenvevan.util.LogUtils;

/**
 * Loads a map image based on a Lat/Lon
 */
public class LocationImageLoader<T extends ImageView> extends UrlImageLoader<T> {

	String mLat = "";
	String mLong = "";

	public LocationImageLoader(Context context, T target, ProgressBar progressBar) {
		super(context, target, progressBar);
	}

	/**
	 * An empty latitude or longitude only logs a warning, so no load starts and the target keeps
	 * what it shows. The fields are set before super.load() so the load sees the new URL.
	 */
	public void load(String lat, String lon, int width, int height) {
		if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lon)) {
			LogUtils.w("Cannot image for empty location");
		} else {
			mLat = lat;
			mLong = lon;
			mWidth = width;
			mHeight = height;

			mUrl = makeLocationUrl(mLat, mLong, mWidth, mHeight);
			super.load();
		}
	}

	private String makeLocationUrl(String lat, String lon, int w, int h) {
		StringBuilder sb = new StringBuilder();
		sb.append("http://maps.googleapis.com/maps/api/staticmap?");
		sb.append("center=").append(lat).append(",").append(lon);
		sb.append("&zoom=15&size=").append(w).append("x").append(h);
		sb.append("&sensor=false");
		// For lat "1.5", lon "2", 100x50:
		// center=1.5,2&zoom=15&size=100x50&sensor=false&markers=color:red%7C1.5,2, where %7C is an
		// encoded pipe.
		sb.append("&markers=color:red%7C").append(lat).append(",").append(lon);

		return sb.toString();
	}

	public String getUrl() {
		return mUrl;
	}
}
