/*
 * Shows the user's recently used chat cards in a grid, fed by a cursor loader over the chat cards
 * content URI that keeps only rows with a last-added-to-recents value, newest first. If that query
 * comes back empty and defaults were not fetched yet, it asks ChatCardService for the available
 * cards, keeps the first few and passes them to the service's update call, showing a progress bar
 * meanwhile. The fetched flag is saved in instance state, so the request is made at most once per
 * saved fragment state. Tapping a card starts SendChatCardActivity with the fragment's address and
 * contact type, and the more button opens MoreChatCardsDialog.
 */
package com.fenvevan.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.http.AsyncHttpResponse;
import com.fenvevan.R;
import com.fenvevan.comms.http.ChatCardService;
import com.fenvevan.comms.json.ChatCardItem;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.activities.SendChatCardActivity;
import com.fenvevan.ui.fragments.dialog.MoreChatCardsDialog;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.LooperUtils;
import com.fenvevan.util.cache.UrlImageLoader;

import java.util.ArrayList;

public class ChatCardFragment extends BaseChildFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
   private static final String FETCHED_DEFAULTS_KEY = "fetchedDefaults";
   private static final int    LOADER_RECENT        = 1;
   /**
    * Upper bound on how many available cards are taken as defaults when recents are empty.
    */
   private static final int    NUM_DEFAULT_CARDS = 3;
   
   private ChatCardAdapter             mAdapter;
   private ProgressBar                 mProgress;
   /**
    * Set to true before the request is sent, so later empty loads, such as a reload while the
    * request is pending, do not start a second fetch.
    */
   private boolean                     mFetchedDefaults;

   public static Builder<?, ?> builder()
   {
      return new Builder<>();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      super.onCreateView(inflater, container, savedInstanceState);
      // Restored before initLoader below, so the first onLoadFinished already sees the saved flag.
      if (savedInstanceState != null) {
         mFetchedDefaults = savedInstanceState.getBoolean(FETCHED_DEFAULTS_KEY);
      }
      View cardsView = inflater.inflate(R.layout.chat_card_fragment, null);
      GridView gridView = (GridView) cardsView.findViewById(R.id.chat_card_grid);
      
      mAdapter = new ChatCardAdapter(mActivity);
      mAdapter.setCallback(new OnCardSelected()
      {
         @Override
         public void onCardSelected(ChatCardItem item)
         {
            // Copied to a local so the null check and the call use the same value.
            Activity activity = mActivity;
            if (activity != null)
            {
               SendChatCardActivity.start(activity, item, mAddress, mContactType);
            }
         }
      });
      gridView.setAdapter(mAdapter);
      
      mProgress = (ProgressBar) cardsView.findViewById(R.id.card_defaults_progress);
      
      View moreCards = cardsView.findViewById(R.id.more_cards);
      moreCards.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            MoreChatCardsDialog dialog = MoreChatCardsDialog.newInstance(mAddress, mContactType);
            dialog.show(getFragmentManager(), "more_cards");
         }
      });
      
      // Results, both the first and any later reloads, arrive in onLoadFinished.
      getLoaderManager().initLoader(LOADER_RECENT, null, this);
      return cardsView;
   }

   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle arg)
   {
      String LAST_ADDED = Query.ChatCards.LAST_ADDED_TO_RECENTS.colName();
      CursorLoader loader = null;
      switch (id)
      {
         case LOADER_RECENT:
            // The selection is the column name followed by NOT NULL, so only cards that were added
            // to recents match, and the descending sort puts the latest addition first.
            loader = new CursorLoader(mActivity, UserContract.ChatCards.CONTENT_URI, Query.ChatCards.getProjection(), LAST_ADDED + " NOT NULL", null, LAST_ADDED + " DESC");
            break;
      }
      // Any id other than LOADER_RECENT yields null.
      return loader;
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor)
   {
      final Activity activity = mActivity;
      if (activity != null && cursor != null)
      {
         mAdapter.changeCursor(cursor);
         // Example: a first load with zero recents starts the fetch, but after a rotation the
         // restored true flag skips it even if recents are still empty.
         if (cursor.getCount() == 0 && !mFetchedDefaults)
         {
            mFetchedDefaults = true;
            mProgress.setVisibility(View.VISIBLE);
            
            final ChatCardService service = ChatCardService.with(activity);
            service.listAvailableCards(new ChatCardService.ItemsListCallback()
            {
               @Override
               public void onCompleted(final Exception e, AsyncHttpResponse source, final ArrayList<ChatCardItem> result)
               {
                  // All view changes and the update call are posted to the UI thread, whatever
                  // thread runs this callback.
                  LooperUtils.runOnUiThread(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        // The bar is hidden on both success and error; after an error the flag
                        // stays true, so no retry happens.
                        mProgress.setVisibility(View.GONE);
                        if (e != null)
                        {
                           LogUtils.e(e);
                        }
                        else
                        {
                           ArrayList<ChatCardItem> defaultItems = new ArrayList<ChatCardItem>();
                           // Bounded by both the cap and the list size: 5 available cards give the
                           // first 3, 2 give both, and a null result gives an empty list.
                           for (int i = 0; result != null && i < NUM_DEFAULT_CARDS && i < result.size(); i++)
                           {
                              defaultItems.add(result.get(i));
                           }
                           service.update(activity, defaultItems, true);
                        }
                     }
                  });
               }
            });
         }
      }
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader)
   {
      // Detaching the cursor here keeps the adapter from reading a cursor the loader is releasing.
      if (mAdapter != null)
         mAdapter.changeCursor(null);
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // Paired with the restore in onCreateView so the one-time fetch survives recreation.
      outState.putBoolean(FETCHED_DEFAULTS_KEY, mFetchedDefaults);
   }

   /**
    * The self-referencing type parameter lets chained calls from the base builder return this
    * builder type; getFragment returns a new ChatCardFragment.
    */
   public static class Builder<T extends ChatCardFragment, E extends Builder<T, E>> 
      extends BaseChildFragment.Builder<T, E>
   {
      @Override
      public ChatCardFragment getFragment()
      {
         return new ChatCardFragment();
      }
   }
   
   public interface OnCardSelected
   {
      public void onCardSelected(ChatCardItem item);
   }

   public class ChatCardAdapter extends CursorAdapter
   {
      private Context mContext;
      private LayoutInflater mLayoutInflater;
      private ChatCardFragment.OnCardSelected mOnItemSelected;
      
      public ChatCardAdapter(Context context)
      {
         // Starts with no cursor and no auto-requery; rows arrive only through changeCursor from
         // the loader callbacks.
         super(context, null, false);
         mContext = context;
         mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      }
      
      public void setCallback(ChatCardFragment.OnCardSelected callback)
      {
         this.mOnItemSelected = callback;
      }
      
      @Override
      public View newView(Context context, Cursor cursor, ViewGroup viewGroup)
      {
         return mLayoutInflater.inflate(R.layout.chat_card_item, null);
      }
      
      @Override
      public void bindView(View view, Context context, Cursor cursor)
      {
         TextView tv = (TextView) view.findViewById(R.id.chat_card_text);
         tv.setText(Query.ChatCards.NAME.getString(cursor));
         
         ImageView iv = (ImageView) view.findViewById(R.id.chat_card_image);
         // The image view's layout width and height serve both as the size requested from
         // resizeUrl and as the load target size.
         int width = iv.getLayoutParams().width;
         int height = iv.getLayoutParams().height;
         
         UrlImageLoader<ImageView> loader = new UrlImageLoader<ImageView>(mContext, iv);
         loader.setRoundRectTransformation(R.dimen.round_rect_radius);
         int loadingColor = context.getResources().getColor(R.color.mxitLoadingDark);
         loader.setLoadingDrawable(new ColorDrawable(loadingColor));
         loader.load(ChatCardService.with(view.getContext()).resizeUrl(Query.ChatCards.THUMBNAIL.getString(cursor), width, height), width, height);
         
         // The row is copied into an item now, because the cursor moves on to other rows, and the
         // click listener keeps this copy.
         final ChatCardItem item = new ChatCardItem();
         item.update(cursor);

         view.setClickable(true);
         view.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               // Clicks are ignored if no callback has been set.
               if (mOnItemSelected != null)
               {
                  mOnItemSelected.onCardSelected(item);
               }
            }
         });
      }
   }
}
