/*
 * Lists the chat cards available from ChatCardService and opens SendChatCardActivity for the card
 * the user taps. The recipient address and contact type come from the arguments and are passed on
 * to that activity. The card list is fetched asynchronously when the view is created, with a
 * progress bar shown until the callback arrives. The results are then wrapped in an adapter that
 * loads each card's thumbnail.
 */
package com.fenvevan.ui.fragments.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.http.AsyncHttpResponse;
import com.fenvevan.R;
import com.fenvevan.comms.http.ChatCardService;
import com.fenvevan.comms.json.ChatCardItem;
import com.fenvevan.ui.activities.SendChatCardActivity;
import com.fenvevan.util.cache.UrlImageLoader;

import java.util.ArrayList;

public class MoreChatCardsDialog extends DialogFragment {

	public static final String TAG = "more_cards";

	protected MoreChatCardsAdapter mAdapter;
	protected ListView mListView;
	protected ProgressBar mProgress;

	private String mAddress;
	private int mContactType;

	public static MoreChatCardsDialog newInstance(String address, int contactType) {
		MoreChatCardsDialog fragment = new MoreChatCardsDialog();
		Bundle args = new Bundle();
		args.putString("address", address);
		args.putInt("contact_type", contactType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments mAddress stays null and mContactType stays 0, and both are passed to
		// SendChatCardActivity unchanged.
		Bundle arguments = getArguments();
		if (arguments != null) {
			mAddress = arguments.getString("address");
			mContactType = arguments.getInt("contact_type");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View content = inflater.inflate(R.layout.more_chat_cards, null);

		getDialog().setTitle(R.string.more_cards);

		mListView = (ListView) content.findViewById(R.id.more_chat_cards_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Activity activity = getActivity();
				// getActivity() is null once the fragment is detached, in which case the tap is
				// ignored.
				if (activity != null) {
					// mAdapter is set only when loading finishes, and before that the list has no
					// rows to tap.
					ChatCardItem item = mAdapter.getItem(position);

					// The chosen card is passed to the service's update call before the send
					// screen opens, and the picker then closes itself.
					ChatCardService.with(activity).update(activity, item);

					SendChatCardActivity.start(activity, item, mAddress, mContactType);

					dismiss();
				}
			}
		});

		mProgress = (ProgressBar) content.findViewById(R.id.card_list_progress);

		loadAvailableCards();

		return content;
	}

	private void loadAvailableCards() {

		mProgress.setVisibility(View.VISIBLE);

		ChatCardService service = ChatCardService.with(getActivity());

		service.listAvailableCards(new ChatCardService.ItemsListCallback() {

			@Override
			public void onCompleted(Exception e, AsyncHttpResponse source, final ArrayList<ChatCardItem> result) {
				// The callback can arrive after the dialog is gone. A null activity means nothing
				// is touched, so the progress bar stays as it was.
				final Activity activity = getActivity();
				if (activity != null) {
					// View changes are posted to the UI thread because the HTTP callback is not
					// guaranteed to run on it.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mProgress.setVisibility(View.GONE);
						}
					});

					// On error the progress bar is hidden, the service reports the error, and no
					// adapter is set.
					if (e != null) {
						ChatCardService.showError(activity, e);
					} else {
						// Adapt data and display
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mProgress.setVisibility(View.GONE);
								// A null result becomes an empty list, so the adapter always
								// receives a list to show.
								mAdapter = new MoreChatCardsAdapter(activity, R.layout.more_chat_cards_item, R.id.chat_card_name, result != null ? result : new ArrayList<ChatCardItem>());
								mListView.setAdapter(mAdapter);
							}
						});
					}
				}
			}
		});

	}

	class MoreChatCardsAdapter extends ArrayAdapter<ChatCardItem> {

		public MoreChatCardsAdapter(Context context, int resource, int textViewResourceId, ArrayList<ChatCardItem> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatCardItem item = getItem(position);

			// The base adapter inflates or reuses the row and puts the item's toString() text into
			// chat_card_name. Only the image and description are set here.
			View view = super.getView(position, convertView, parent);

			ImageView iv = (ImageView) view.findViewById(R.id.chat_card_image);
			UrlImageLoader loader = new UrlImageLoader<>(getContext(), iv);

			int loadingColor = getContext().getResources().getColor(R.color.mxitLoadingLight);

			// The thumbnail size comes from the image view's layout parameters, not its measured
			// size. These values are used both to request a resized URL and to size the loaded
			// image.
			int width = iv.getLayoutParams().width;
			int height = iv.getLayoutParams().height;

			loader.setLoadingDrawable(new ColorDrawable(loadingColor));
			loader.setRoundRectTransformation(R.dimen.round_rect_radius);
			loader.load(ChatCardService.with(view.getContext()).resizeUrl(item.getThumbnail(), width, height), width, height);

			TextView tv = (TextView) view.findViewById(R.id.chat_card_description);
			tv.setText(item.getDescription());

			return view;
		}
	}
}
