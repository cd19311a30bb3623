/*
 * Lets the user choose and send a chat card to one contact. The static start method either opens
 * this screen or sends the card at once through sendCardDirectly, which runs the card's command on
 * ChatCardService and passes the reply to sendCard. On screen, the card's header and a text field
 * are shown; search cards fetch preview results into a grid, and tapping a result builds a
 * ChatCardPayload for sendCard. sendCard binds a TransportConnection, sends once the service
 * connects, then unbinds and closes this screen. Search results are kept across recreation through
 * the saved instance state, and a profile loader sets the title to the contact's name.
 */
package com.fenvevan.ui.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.fenvevan.R;
import com.fenvevan.comms.TransportConnection;
import com.fenvevan.comms.http.ChatCardService;
import com.fenvevan.comms.json.ChatCardContainer;
import com.fenvevan.comms.json.ChatCardItem;
import com.fenvevan.comms.payload.ChatCardPayload;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.util.DisplayUtils;
import com.fenvevan.util.InflaterUtils;
import com.fenvevan.util.InputMethodUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.StringUtils;
import com.fenvevan.util.cache.UrlImageLoader;

import java.util.ArrayList;

public class SendChatCardActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Screen width at or below which grid thumbnails are requested through resizeUrl instead of at
     * their original URL.
     */
    private static final int MIN_RESIZE_WIDTH = 400;

    private static final int LOADER_PROFILE = 1;

    /**
     * Drawable levels set on the action button, picking the search icon or the send icon.
     */
    private static final int ACTION_SEARCH_IDX = 1, ACTION_SEND_IDX = 2;

    private static final String KEY_SEARCH_RESULT_ITEMS = "search_result_items",
            EXTRA_CARD_ITEM = "card_item", EXTRA_CARD_PARAMETERS = "card_parameters";

    private String mAddress;
    private ChatCardItem mCardTemplate;
    private PreviewGridAdapter mAdapter;
    private int mContactType = 0;

    private ImageView mCardIcon;
    private TextView mCardName, mCardDescription;
    private GridView mPreviewGrid;
    private EditText mSearchEdit;
    private View mProgress;

    private String mParameters;


    /**
     * Passes "" as parameters, so a card that expects parameters always opens the screen, because
     * TextUtils.isEmpty("") is true.
     */
    public static void start(Activity activity, ChatCardItem chatCard, String address, int contactType) {
        start(activity, chatCard, "", address, contactType);
    }

    /**
     * Static and overwritten by each sendCard call, so it holds only the most recently created
     * connection.
     */
    private static TransportConnection mConnection;
    public static void start(final Activity activity, ChatCardItem chatCard, String parameters, final String address, final int contactType) {

        // && binds tighter than ||, so this reads (expects params and none given) or search card.
        // A search card started with "cats" still opens the screen, and onCreate then previews
        // "cats" at once.
        if (chatCard.isExpectparams() && TextUtils.isEmpty(parameters) || chatCard.isSearch()) {
            Intent intent = new Intent(activity, SendChatCardActivity.class);
            // The card travels as JSON in the extras, and onCreate parses it back with Gson.
            intent.putExtra(EXTRA_CARD_ITEM, new Gson().toJson(chatCard));
            intent.putExtra(EXTRA_CARD_PARAMETERS, parameters);
            intent.putExtra("address", address);
            intent.putExtra("contact_type", contactType);
            activity.startActivity(intent);

        } else {
            sendCardDirectly(activity, chatCard, parameters, address, contactType);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView so that the layout inflated below uses this
        // factory; a LayoutInflater accepts only one factory.
        LayoutInflater.from(this).setFactory(InflaterUtils.getTextViewFactory());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_card_preview);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Intent intent = getIntent();
        mCardTemplate = new Gson().fromJson(intent.getStringExtra(EXTRA_CARD_ITEM), ChatCardItem.class);
        mParameters = intent.getStringExtra(EXTRA_CARD_PARAMETERS);
        mAddress = intent.getStringExtra("address");
        mContactType = intent.getIntExtra("contact_type", 0);

        mProgress = findViewById(R.id.card_preview_progress);
        mCardIcon = (ImageView) findViewById(R.id.card_icon);
        UrlImageLoader<ImageView> loader = new UrlImageLoader<ImageView>(this, mCardIcon);
        loader.setRoundRectTransformation(R.dimen.round_rect_radius);
        // The icon is loaded at the fixed size from its layout params, and the thumbnail URL is
        // rewritten by resizeUrl to request that size.
        int width = mCardIcon.getLayoutParams().width;
        int height = mCardIcon.getLayoutParams().height;
        loader.load(ChatCardService.with(this).resizeUrl(mCardTemplate.getThumbnail(), width, height), width, height);

        mCardName = (TextView) findViewById(R.id.card_name);
        mCardName.setText(mCardTemplate.getName());

        mCardDescription = (TextView) findViewById(R.id.card_description);
        mCardDescription.setText(mCardTemplate.getDescription());

        mSearchEdit = (EditText) findViewById(R.id.search_edit);
        mSearchEdit.setHint(mCardTemplate.getHint());

        mPreviewGrid = (GridView) findViewById(R.id.preview_grid);

        // Captured because inside the anonymous listeners below, this refers to the listener, not
        // the activity.
        final SendChatCardActivity activity = this;

        mPreviewGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The command comes from the template, while type, caption, url and thumbnail come
                // from the tapped result. The text is read from the field at tap time, so it may
                // differ from the text that produced the results.
                ChatCardItem item = (ChatCardItem) mAdapter.getItem(position);

                ChatCardPayload cardPayload = new ChatCardPayload();

                cardPayload.setCmd(mCardTemplate.getCmd());
                cardPayload.setType(item.getType());
                cardPayload.setText(getSearchText());
                cardPayload.setCaption(item.getCaption());
                cardPayload.setUrl(item.getUrl());
                cardPayload.setThumbnail(item.getThumbnail());

                sendCard(activity, mAddress, mContactType, cardPayload);
            }
        });

        mAdapter = new PreviewGridAdapter(this);
        mPreviewGrid.setAdapter(mAdapter);

        // 16:9 cards use a different cell size, which sets how many columns fit.
        final int itemSize = getResources().getDimensionPixelSize(useWideScreenPreviews() ?
                R.dimen.chat_card_preview_16_9_item_size : R.dimen.chat_card_preview_item_size);
        mPreviewGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Columns are worked out only while the count is still 0, so later layouts skip
                // this block. With a width of 1080 and itemSize 300, integer division gives 3
                // columns of 360 pixels each. A width below itemSize gives 0 columns, and the
                // check runs again on the next layout.
                if (mAdapter.getNumColumns() == 0) {
                    int numCols = (int)Math.floor(mPreviewGrid.getWidth() / itemSize);
                    if (numCols > 0) {
                        float avail = mPreviewGrid.getWidth();
                        int colWidth = (int)(avail / numCols);
                        mAdapter.setNumColumns(numCols);
                        mAdapter.setItemWidth(colWidth);
                        mPreviewGrid.setNumColumns(numCols);
                        if (LogUtils.isDebug()) {
                            LogUtils.d("grid width=" + mPreviewGrid.getWidth() + " numColumns set to " + numCols + " colWidth=" + colWidth);
                        }
                    }
                }

            }
        });
        // Restores the results saved in onSaveInstanceState. setItems is posted to the grid's
        // queue rather than called during onCreate.
        if(savedInstanceState != null && savedInstanceState.containsKey(KEY_SEARCH_RESULT_ITEMS)) {
            mPreviewGrid.post(new Runnable() {
                public void run() {
                    mAdapter.setItems((ArrayList<ChatCardItem>) savedInstanceState.getSerializable(KEY_SEARCH_RESULT_ITEMS));
                }
            });
        }

        ImageButton actionButton = (ImageButton) findViewById(R.id.card_action_button);
        actionButton.setImageLevel(mCardTemplate.isSearch() ? ACTION_SEARCH_IDX : ACTION_SEND_IDX);
        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Search cards fetch previews for the field text. Other cards send the command
                // right away with that text as parameters.
                if (mCardTemplate.isSearch()) {
                    preview(getSearchText());
                } else {
                    sendCardDirectly(activity, mCardTemplate, getSearchText(), mAddress, mContactType);
                }
            }
        });

        // start opens this screen with non-empty parameters only for search cards, so the text is
        // filled in and previewed without a tap.
        if (!TextUtils.isEmpty(mParameters)) {
            mSearchEdit.setText(mParameters);
            preview(mParameters);
        }

        // Must follow the mAddress assignment, because onCreateLoader builds the profile URI from
        // it.
        getSupportLoaderManager().initLoader(LOADER_PROFILE, null, this);
    }

    /**
     * The callback may arrive off the UI thread, so every view change is posted with
     * runOnUiThread. The spinner is hidden on both success and failure. An error leaves the
     * previous results in the grid, and a null result empties it.
     */
    private void preview(String parameters) {
        mProgress.setVisibility(View.VISIBLE);
        InputMethodUtils.hideKeyboard(SendChatCardActivity.this);
        final Activity activity = this;
        ChatCardService.with(SendChatCardActivity.this).preview(mCardTemplate.getCmd(), parameters, new ChatCardService.ItemsListCallback() {

            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, final ArrayList<ChatCardItem> result) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setVisibility(View.GONE);
                    }
                });
                if(e != null) {
                    ChatCardService.showError(activity, e);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            mAdapter.setItems(result != null ? result : new ArrayList<ChatCardItem>());
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An ArrayList is Serializable, so the current results can go straight into the bundle
        // under KEY_SEARCH_RESULT_ITEMS.
        if(mAdapter != null && mAdapter.getItems() != null) {
            outState.putSerializable(KEY_SEARCH_RESULT_ITEMS, mAdapter.getItems());
        }
    }

    private final String getSearchText() {
        return mSearchEdit.getText().toString();
    }

    /**
     * Builds the command from the card's command plus a space and the parameters. For example,
     * ".youtube" with "cats" becomes ".youtube cats", and empty parameters leave ".youtube" alone.
     * The long toast stays visible while the request runs; it is passed to showError on failure
     * and cancelled on success. The payload is filled from the returned container.
     */
    private static void sendCardDirectly(final Activity activity, final ChatCardItem template, String parameters, final String address, final int contactType) {
        final Toast toast = Toast.makeText(activity, activity.getString(R.string.sending_card, template.getName().toLowerCase()), Toast.LENGTH_LONG);
        toast.show();
        String command = template.getCmd() + (TextUtils.isEmpty(parameters) ? "" : " "  + parameters);
        ChatCardService.with(activity).command(command, new ChatCardService.CommandCallback() {

            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, ChatCardContainer card) {
                if(e != null) {
                    ChatCardService.showError(activity, e, toast);
                } else {
                    toast.cancel();

                    ChatCardPayload cardPayload = new ChatCardPayload();

                    cardPayload.setCmd(template.getCmd());
                    cardPayload.setText(card.getText());
                    cardPayload.setType(card.getType());
                    cardPayload.setCaption(card.getCaption());
                    cardPayload.setUrl(card.getUrl());

                    sendCard(activity, address, contactType, cardPayload);
                }
            }
        });
    }

    /**
     * Sending is asynchronous and happens only after the transport service connects. The
     * connection is then unbound, and the calling activity is finished only if it is this screen,
     * so a caller that sent directly stays open.
     */
    private static void sendCard(final Activity activity, final String address, final int contactType, final ChatCardPayload card) {
        mConnection = new TransportConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder iBinder) {
                super.onServiceConnected(className, iBinder);

                this.getTransport().sendChatCard(address, contactType, card);
                this.unbind(activity);
                if (activity instanceof SendChatCardActivity) {
                    activity.finish();
                }
            }
        };
        mConnection.bind(activity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case android.R.id.home:
            // Up behaves the same as Back.
            super.onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Feeds card results into the grid as image cells. Cell width and column count are set from
     * onGlobalLayout once the grid has been measured.
     */
    class PreviewGridAdapter extends BaseAdapter {

        /**
         * mItemWidth stays 0 until the first layout pass calls setItemWidth.
         */
        private int mItemWidth, mNumColumns;
        private LayoutInflater mInflater;
        private ArrayList<ChatCardItem> mItems;
        private Context mContext;

        public PreviewGridAdapter(Context context) {
            this(context, new ArrayList<ChatCardItem>());
        }

        public PreviewGridAdapter(Context context, ArrayList<ChatCardItem> items) {
            mContext = context;
            mItems = items;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setItems(ArrayList<ChatCardItem> items) {
            mItems = items;
            notifyDataSetChanged();
        }

        public ArrayList<ChatCardItem> getItems() {
            return mItems;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Resources res = mContext.getResources();

            int padding = res.getDimensionPixelSize(R.dimen.chat_card_preview_item_padding);

            // 4:3
            int itemHeight = Math.round((mItemWidth - padding * 2) * 0.75f) + padding * 2;
            if(useWideScreenPreviews()) {
                itemHeight = Math.round((mItemWidth - padding * 2) * 0.5625f + padding * 2); // 16:9
            }

            ImageView iv;

            // Padding and cell size are applied only when a view is first inflated; recycled views
            // keep the size they were created with.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.chat_card_preview_item, null);
                convertView.setPadding(padding, padding, padding, padding);
                convertView.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, itemHeight));
            }

            iv = (ImageView) convertView;

            int imageWidth = mItemWidth - padding * 2;
            int imageHeight = itemHeight - padding * 2;

            // A new loader is made for each bind, targeting the same ImageView.
            UrlImageLoader<ImageView> loader = new UrlImageLoader<ImageView>(mContext, iv);
            loader.setLoadingDrawable(new ColorDrawable(res.getColor(R.color.mxitLoadingLight)));

            String url = mItems.get(position).getThumbnail();

            // On narrow screens, a server-resized thumbnail is requested at the image width.
            if(DisplayUtils.getWidth(mContext) <= MIN_RESIZE_WIDTH) {
                url = ChatCardService.with(mContext).resizeUrl(mItems.get(position).getThumbnail(), imageWidth, imageWidth);
            }

            loader.load(url, imageWidth, imageHeight);

            return iv;
        }

        /**
         * Redraws only on a real change, so repeated calls with the same width cause no extra
         * rebinds.
         */
        public void setItemWidth(int width) {
            if (width != mItemWidth) {
                mItemWidth = width;
                notifyDataSetChanged();
            }
        }

        /**
         * A non-zero value here also tells onGlobalLayout that the columns have already been set.
         */
        public void setNumColumns(int numCols) {
            mNumColumns = numCols;
        }

        public int getNumColumns() {
            return mNumColumns;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;

        switch (id) {
        case LOADER_PROFILE:
            // Loads the profile row for the contact the card will be sent to.
            Uri uri = UserContract.Profiles.buildProfileUri(mAddress);
            cursorLoader = new CursorLoader(this, uri, Query.Profiles.getProjection(), null, null, null);
            break;
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        final int id = loader.getId();
        switch(id) {
        case LOADER_PROFILE:
            // An empty cursor keeps the default title. Otherwise "%s" in the template text is
            // replaced with the contact's name.
            if (cursor.moveToFirst()) {
                setTitle(StringUtils.replace(getText(R.string.send_a_chat_card), "%s", Query.Profiles.NAME.getString(cursor)));
            }
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {

    }

    /**
     * Only these two commands use 16:9 cells; every other command uses the 4:3 size.
     */
    protected boolean useWideScreenPreviews() {
        switch (mCardTemplate.getCmd()) {
        case ".youtube":
        case ".giphy":
            return true;
        default:
            return false;
        }
    }
}
