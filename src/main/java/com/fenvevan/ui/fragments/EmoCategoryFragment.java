/*
 * Shows one emoticon category as a grid whose adapter is fed by a cursor. Ordinary categories are
 * loaded through a CursorLoader keyed by the category name. The "recent" category instead runs its
 * own background query for emoticons with a last-used value, sorted by recency, and runs it again
 * each time the page becomes visible to the user.
 */
package com.fenvevan.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.fenvevan.R;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.adapters.EmoCategoryAdapter;
import com.fenvevan.ui.fragments.dialog.EmoticonPickerDialog;

public class EmoCategoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private EmoCategoryAdapter mAdapter;
    private EmoticonPickerDialog.OnEmoSelected mCallback;

    private static final int LOADER_RECENT = 1;
    private static final int LOADER_CATEGORY = 2;
    /**
     * Defaults to empty so that isRecent works before the arguments have been read.
     */
    private String mCategory = "";
    private static final String CATEGORY_KEY = "category";

    public static EmoCategoryFragment newInstance(String category){
        EmoCategoryFragment fragment = new EmoCategoryFragment();
        Bundle args = new Bundle();
        args.putString(CATEGORY_KEY, category);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mCategory = args.getString(CATEGORY_KEY);
        }
    }

    /**
     * The callback reaches the adapter only in onCreateView, so it must be set before the view is
     * created.
     */
    public void setCallback (EmoticonPickerDialog.OnEmoSelected callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.emoticon_category_fragment, container, false);
        GridView emoticon_category = (GridView) view.findViewById(R.id.emo_category);
        // The adapter is kept across view recreation, so its cursor survives when only the view is
        // rebuilt.
        if (mAdapter == null) {
            mAdapter = new EmoCategoryAdapter(getActivity(), mCategory);
        }

        mAdapter.setCallback(mCallback);
        emoticon_category.setAdapter(mAdapter);

        // "recent" is never handed to the loader manager; its cursor comes only from
        // loadRecentEmoticons.
        if (isRecent()) {
            loadRecentEmoticons();
        }
        else {
            getLoaderManager().initLoader(LOADER_CATEGORY, null, this);
        }

        return view;
    }

    private boolean isRecent() {
        return mCategory.equals("recent");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        CursorLoader loader = null;

        switch(id) {
            case LOADER_CATEGORY:
                Uri categoryUri = UserContract.Emoticons.uriByCategory(mCategory);
                loader = new CursorLoader(getActivity(), categoryUri,
                        Query.Emoticons.getProjection(), null, null, UserContract.Emoticons.SORT);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // When the activity is gone, the cursor is left to the loader that owns it.
        if(getActivity() != null && cursor != null) {
            mAdapter.changeCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(mAdapter != null) {
            mAdapter.changeCursor(null);
        }
    }

    private void loadRecentEmoticons() {
        if (isRecent()) {
            final Context context = getActivity();

            if (context != null) {
                // Query runs off the main thread; the "last_used NOT NULL" selection keeps only
                // emoticons that have been used.
                AsyncTask<Void, Void, Cursor> recentQuery = new AsyncTask<Void, Void, Cursor>() {
                    @Override
                    protected Cursor doInBackground(Void... params) {
                        return context.getContentResolver().query(UserContract.Emoticons.CONTENT_URI,
                                Query.Emoticons.getProjection(), "last_used NOT NULL", null, UserContract.Emoticons.SORT_RECENT);
                    }

                    @Override
                    protected void onPostExecute(Cursor cursor) {
                        // If the adapter or activity is gone by the time the query finishes, the
                        // cursor is closed here so it is not leaked.
                        if (mAdapter != null && getActivity() != null) {
                            mAdapter.changeCursor(cursor);
                        } else if (cursor != null) {
                            cursor.close();
                        }
                    }
                };
                recentQuery.execute();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The recent cursor has no loader to release it, so it is dropped from the adapter here;
        // category cursors are cleared in onLoaderReset.
        if (isRecent() && mAdapter != null) {
            mAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes the recent list whenever the page is shown, so newly used emoticons appear;
        // loadRecentEmoticons does nothing for other categories.
        if (isVisibleToUser) {
            loadRecentEmoticons();
        }
    }
}
