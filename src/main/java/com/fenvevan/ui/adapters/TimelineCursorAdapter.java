/*
 * Binds timeline rows from a cursor into one shared item layout and tracks how far down the list
 * has been shown. Each bindView first resets the parts of a recycled row, then fills name,
 * timestamp and avatar and marks an unread row as read. It then switches on the event type to turn
 * the JSON payload into status text, an avatar image or a tappable image. It ends by marking up
 * the status and wiring a chat button that opens a MessageFragment. getView records the deepest
 * position requested, which getFurthestDepth reports.
 */
package com.fenvevan.ui.adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenvevan.R;
import com.fenvevan.api.MxitFragmentTransaction;
import com.fenvevan.comms.payload.timeline.AvatarUpdatePayload;
import com.fenvevan.comms.payload.timeline.MediaMessagePayload;
import com.fenvevan.comms.payload.timeline.StatusMessagePayload;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.markup.builder.MarkupBuilder;
import com.fenvevan.ui.activities.callbacks.CoreControl;
import com.fenvevan.ui.fragments.MessageFragment;
import com.fenvevan.ui.fragments.dialog.ImageDialog;
import com.fenvevan.util.FileUtils;
import com.fenvevan.util.StringUtils;
import com.fenvevan.util.cache.CacheableImage;
import com.fenvevan.util.cache.ContactAvatarLoader;
import com.fenvevan.util.cache.FileImageLoader;
import com.fenvevan.util.cache.ImageCache;
import com.fenvevan.util.cache.ImageLoader;
import com.fenvevan.util.cache.TempFileImageLoader;

public class TimelineCursorAdapter extends SelectableCursorAdapter
{
    protected LayoutInflater mLayoutInflater;
    protected CoreControl mCore;
    protected ActionBarActivity mActivity;

    public TimelineCursorAdapter(Activity activity, CoreControl core)
    {
        super(activity, null, false);
        mLayoutInflater = activity.getLayoutInflater();
        this.mCore = core;
        mActivity = (ActionBarActivity) activity;
    }

    protected LayoutInflater getLayoutInflater()
    {
        return mLayoutInflater;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup)
    {
        // Every row gets the media layout whatever its event type; bindView hides the media and
        // status parts a row does not use.
        return getLayoutInflater().inflate(R.layout.timeline_item_media, viewGroup, false);
    }

    // This overrides to keep track of the furthest depth that was scrolled
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Keeps the maximum position ever requested, so scrolling back up never lowers it: showing
        // rows 0 to 7 and then returning to row 2 leaves it at 7. It reads 0 both before any row
        // is shown and after only row 0 is shown.
        if (position > furthestDepth)
            furthestDepth = position;
        return super.getView(position, convertView, parent);
    }

    // furthest list position shown so far
    private int furthestDepth;

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        super.bindView(view, context, cursor);

        TextView title = (TextView) view.findViewById(R.id.timeline_title);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.timeline_media_progress);
        // Row views are recycled, so the progress bar, media image, media visibility and click
        // listener are reset here; otherwise a reused row would keep the previous row's image or
        // tap action.
        progressBar.setVisibility(View.GONE);

        // get display name of user
        final String name = Query.Timeline.NAME.getString(cursor);
        title.setText(name);

        final int _id = Query.Timeline.ID.getInt(cursor);

        TextView timestamp = (TextView) view.findViewById(R.id.timeline_timestamp);
        long timeStamp = Query.Timeline.TIMESTAMP.getLong(cursor);
        timestamp.setText(StringUtils.formatTimelineDate(timeStamp));

        ImageView avatar = (ImageView) view.findViewById(R.id.timeline_avatar);
        final String address = Query.Timeline.ADDRESS.getString(cursor);
        final String avatarId = Query.Timeline.AVATAR_ID.getString(cursor);

        ContactAvatarLoader loader = new ContactAvatarLoader(mActivity, mCore.getTransport(), avatar);
        loader.load(address, avatarId, 0);

        final ImageView timelineMedia = (ImageView) view.findViewById(R.id.timeline_media);
        timelineMedia.setImageDrawable(null);
        timelineMedia.setVisibility(View.GONE);
        timelineMedia.setOnClickListener(null);

        String payload = Query.Timeline.PAYLOAD.getString(cursor);

        int unread = Query.Timeline.UNREAD.getInt(cursor);
        // Clears the unread flag in the provider as soon as the row is bound, matching the row by
        // its _id.
        if (unread == 1) {
            ContentValues values = new ContentValues();
            values.put("unread", "0");
            mActivity.getContentResolver().update(UserContract.Timeline.CONTENT_URI, values, "_id=?", new String[]{String.valueOf(_id)});
        }

        Gson gson = new GsonBuilder().create();
        String statusText = "";

        // Type 2 shows the new avatar in the media slot with fixed text. Types 1 and 3 share the
        // StatusMessagePayload parse. Type 4 always takes its status text but shows media only for
        // image MIME types. Any other type leaves statusText empty, so the status line is hidden.
        switch (Query.Timeline.EVENT_TYPE.getInt(cursor)) {
            case 2:
                AvatarUpdatePayload avatarPayload = gson.fromJson(payload, AvatarUpdatePayload.class);
                timelineMedia.setVisibility(View.VISIBLE);
                ContactAvatarLoader cloader = new ContactAvatarLoader(mActivity, mCore.getTransport(), timelineMedia);
                cloader.load(address, avatarPayload.getAvatarId(), 0);
                statusText = "Avatar updated.";
                break;
            case 1:
                // no break
            case 3:
                statusText = gson.fromJson(payload, StatusMessagePayload.class).getStatusMessage();
                break;
            case 4:
                final MediaMessagePayload mediaPayload = gson.fromJson(payload, MediaMessagePayload.class);
                statusText = mediaPayload.getStatusMessage();
                // A null MIME type or a non-image type skips the media branch, so the row shows
                // text only.
                if (mediaPayload.getMimeType() != null && mediaPayload.getMimeType().startsWith("image/")) {
                    progressBar.setVisibility(View.VISIBLE);
                    timelineMedia.setVisibility(View.VISIBLE);

                    // load image
                    final FileImageLoader<ImageView> imageLoader = new TempFileImageLoader(mActivity, mCore.getTransport(), timelineMedia);

                    // The loaded and failed listeners both just hide the spinner; a failure is
                    // reported only when the image is tapped.
                    imageLoader.setLoadedListener(new ImageLoader.OnLoadedListener() {
                        @Override
                        public void onLoaded(ImageLoader loader, CacheableImage image)
                        {
                            progressBar.setVisibility(View.GONE);
                        }
                    });

                    imageLoader.setOnFailedListener(new ImageLoader.OnFailedListener() {
                        @Override
                        public void onFailed(ImageLoader loader, CacheableImage image)
                        {
                            progressBar.setVisibility(View.GONE);
                        }
                    });

                    imageLoader.loadTempFile(mediaPayload.getFileId());
                    // The cache is read on each click, so a load that fails after binding is seen.
                    final Context cacheContext = context;

                    timelineMedia.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            final CacheableImage cacheableImage = ImageCache.with(cacheContext).get(imageLoader.getKey());
                            // If the cached entry is missing or not failed, the tap opens the
                            // image dialog for the file id. If it failed, a toast names the cause:
                            // download failed when external storage is present, or no SD card
                            // otherwise.
                            if (cacheableImage != null && cacheableImage.isFailed()) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        Toast.makeText(mActivity, FileUtils.hasExternalStorage(true) ? R.string.file_download_failed
                                                : R.string.file_downloading_no_sd, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                ImageDialog df = ImageDialog.newInstance(mediaPayload.getFileId());
                                df.show(mActivity.getSupportFragmentManager(), "imagedialog");
                            }
                        }
                    });

                }
                break;
        }

        TextView status = (TextView) view.findViewById(R.id.timeline_status);
        // TextUtils.isEmpty treats null as empty, so a payload without status text hides the line
        // instead of showing blank text.
        if (TextUtils.isEmpty(statusText)) {
            status.setVisibility(View.GONE);
        } else {
            //markup status text
            status.setVisibility(View.VISIBLE);
            // The markup builder is keyed by the row _id.
            MarkupBuilder StatusMarkUp = new MarkupBuilder(context).setKey(_id);
            CharSequence text = StatusMarkUp.build(statusText);
            status.setText(text);
        }

        ImageView chat = (ImageView) view.findViewById(R.id.timeline_chat);
        chat.setVisibility(View.VISIBLE);

        // A contact id of 0 means the participant is not in the contact list. INVISIBLE rather
        // than GONE keeps the icon's space, so the layout does not shift between rows.
        if (Query.Timeline.CONTACT_ID.getInt(cursor) == 0) {
            // if the participant isn't in your contact list, no chat icon
            chat.setVisibility(View.INVISIBLE);
        }

        final long contactFlags = Query.Timeline.CONTACT_FLAGS.getLong(cursor);
        final int subType = Query.Timeline.SUB_TYPE.getInt(cursor);

        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The fragment is built from values captured when the row was bound, not read from
                // the cursor at click time, since the cursor will have moved on by then.
                MessageFragment fragment = (MessageFragment) MessageFragment.with(mActivity)
                        .setAddress(address).setContactType(0)
                        .setContactFlags(contactFlags).setSubType(subType).build();
                // Replaces the main content frame and adds the change to the back stack, so
                // pressing back returns to the timeline.
                new MxitFragmentTransaction(mActivity.getSupportFragmentManager().beginTransaction(), mActivity)
                        .replace(R.id.content_frame, fragment, "messageFragment").addToBackStack("chat name").commit();
            }
        });
    }

    /**
     * Gives the highest list position requested through getView since this adapter was created.
     */
    public int getFurthestDepth()
    {
        return furthestDepth;
    }
}
