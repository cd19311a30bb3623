/*
 * Composes a timeline post from the user's text and an optional image, then publishes it and
 * writes the result into the local timeline. The gallery and camera buttons, onActivityResult, the
 * saved state and the send handler all share selectedImageUri, and a non-null value makes send
 * take the media path. On the media path the image is uploaded first, and its file id then feeds a
 * media post. On the text path a text post goes out directly. Either way, a successful post
 * updates the timeline row whose event_id matches the server's activity id and pops the fragment
 * off the back stack.
 */
package com.fenvevan.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvevan.R;
import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.client.socket.packet.timeline.PostTimelineEventRequest;
import com.fenvevan.client.socket.packet.timeline.PostTimelineEventResponse;
import com.fenvevan.client.socket.packet.timeline.PostTimelineMediaEventRequest;
import com.fenvevan.client.socket.packet.timeline.PostTimelineMediaEventResponse;
import com.fenvevan.client.utils.StringUtil;
import com.fenvevan.comms.UploadFileFuture;
import com.fenvevan.comms.future.GenericFuture;
import com.fenvevan.comms.future.TransferFileFuture;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.util.DisplayUtils;
import com.fenvevan.util.FileUtils;
import com.fenvevan.util.InputMethodUtils;
import com.fenvevan.util.IntentUtils;
import com.fenvevan.util.cache.ContactAvatarLoader;
import com.fenvevan.util.cache.UriImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TimelinePostFragment extends BaseFragment {

	/**
	 * The request codes are handed to IntentUtils when a picker or the camera is started, and
	 * onActivityResult uses them to tell the two results apart.
	 */
	private static final int REQUEST_IMAGE = 1;
	private static final int REQUEST_CAMERA = 2;
	private static final int REQUEST_CAMERA_RESPONSE = 3;

	/**
	 * The Bundle key under which the chosen image Uri survives recreation of the fragment, so an
	 * attachment made before a rotation is kept.
	 */
	private static final String IMAGE_URI_STATE = "selectedImageUri";

	/**
	 * Null means the post is text-only. The button handlers set it before any result arrives, and
	 * onActivityResult passes that value as the fallback when it reads the returned data.
	 */
	private Uri selectedImageUri = null;
	private ImageView media;

	/**
	 * Set by the progress dialog's cancel listener so the upload's completion handler drops its
	 * result. Each press of send resets it to false.
	 */
	private boolean canceled;

	/**
	 * The wildcard Builder lets callers chain the inherited BaseFragment.Builder setters before
	 * asking for the fragment or its title.
	 */
	public static TimelinePostFragment.Builder<?, ?> with(Context context) {
		return new TimelinePostFragment.Builder<>(context);
	}

	public static class Builder<T extends TimelinePostFragment, E extends TimelinePostFragment.Builder<T, E>> extends BaseFragment.Builder<T, E> {

		public Builder(Context context) {
			super(context);
		}

		@Override
		public T getFragment() {
			// The unchecked cast holds when T is TimelinePostFragment itself, which is the case
			// for the builder that with() returns.
			return (T) new TimelinePostFragment();
		}

		@Override
		public String getTitle() {
			return context.getString(R.string.timeline_post);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saving the Uri here lets onViewCreated restore and reload the preview after the fragment
		// is rebuilt.
		outState.putParcelable(IMAGE_URI_STATE, selectedImageUri);
	}

	@Override
	public void onResume()
	{
		// The title is set on every resume, not only at creation, so it is restored when the user
		// comes back to this fragment, and any subtitle is cleared.
		getActionBarActivity().getSupportActionBar().setTitle(mActivity.getString(R.string.timeline_post));
		getActionBarActivity().getSupportActionBar().setSubtitle(null);
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		return inflater.inflate(R.layout.timeline_post, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final PreferencesFragment prefs = PreferencesFragment.getInstance(mActivity);
		TextView name = (TextView) view.findViewById(R.id.timeline_post_name);
		final EditText status = (EditText) view.findViewById(R.id.timeline_post_status);

		status.requestFocus();

		name.setText(prefs.getDisplayName());

		ImageView avatar = (ImageView) view.findViewById(R.id.timeline_post_avatar);
		ContactAvatarLoader avl = new ContactAvatarLoader(mActivity, getTransport(), avatar);
		avl.load(prefs.getAddress(), prefs.getAvatarId(), 0);

		media = (ImageView) view.findViewById(R.id.timeline_post_media);

		// Only a rebuilt fragment has saved state. If it holds a Uri, the preview is loaded again
		// because the ImageView starts out empty.
		if (savedInstanceState != null) {
			selectedImageUri = savedInstanceState.getParcelable(IMAGE_URI_STATE);

			if (selectedImageUri != null) {
				Context context = mActivity;
				UriImageLoader loader = new UriImageLoader(context, media);
				// The preview height is the screen width divided by 1.618, truncated to an int.
				// For example, a width of 1080 gives 1080 / 1.618 = 667.49, so the height is 667.
				loader.load(selectedImageUri, DisplayUtils.getWidth(context), (int) (DisplayUtils.getWidth(context) / 1.618));
			}
		}

		ImageButton addpic = (ImageButton) view.findViewById(R.id.timeline_post_add_image);
		ImageButton addcam = (ImageButton) view.findViewById(R.id.timeline_post_add_camera);
		final ImageButton send = (ImageButton) view.findViewById(R.id.timeline_post_send);

		addpic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Uri returned here is stored right away. onActivityResult later passes it to
				// getUriFromData as the fallback when the chooser's result data gives none.
				selectedImageUri = IntentUtils.getChooserImage(TimelinePostFragment.this, REQUEST_IMAGE);
			}
		});

		addcam.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedImageUri = IntentUtils.getCameraImage(TimelinePostFragment.this, REQUEST_CAMERA);
			}
		});

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting the flag keeps a cancel from an earlier send from silently suppressing
				// this upload's result.
				canceled = false;
				// Disabled to block duplicate posts; turned back on when the post cannot go ahead.
				send.setEnabled(false);
				InputMethodUtils.hideKeyboard(v);
				final PreferencesFragment prefs = PreferencesFragment.getInstance(mActivity);

				if (selectedImageUri != null) {
					// The dialog is indeterminate because onProgress below ignores the progress
					// counts.
					final ProgressDialog dialog = getProgressDialog(true);

					//Used to stop receiving future updates from the client. Handled in the listener
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling only makes the completion handler skip its work and
							// re-enables send. Nothing here stops the upload future itself.
							canceled = true;
							send.setEnabled(true);
						}
					});

					// The upload starts before the dialog is shown. Its file id is required for
					// the media post that follows.
					final UploadFileFuture future = mCore.getTransport().uploadFile(1,
							"","",selectedImageUri);

					dialog.show();

					future.addListener(new TransferFileFuture.Listener(){

						@Override
						public void onProgress(ClientFuture clientFuture, int progressCount, int workSize) {
						}

						@Override
						public void operationComplete(ClientFuture clientFuture) {
							// After a cancel the dialog is already gone and the user may send
							// again, so a late success or failure is dropped without a message.
							if (!canceled) {
								dialog.dismiss();
								if (future.isSucceeded()) {
									Context context = mActivity;

									// The text is read when the upload completes, so edits made
									// during the upload are included in the post.
									final String statusMessage = String.valueOf(status.getText());
									final String fileId = future.getFileId();
									final String fileName = FileUtils.getDisplayNameFromUri(context, selectedImageUri);
									final long fileSize = FileUtils.getSizeFromUri(context, selectedImageUri);
									final String mimeType = FileUtils.detectMimeType(context, selectedImageUri);

									final GenericFuture<PostTimelineMediaEventRequest, PostTimelineMediaEventResponse, Integer> mFuture = mCore.getTransport().postMediaTimeline(statusMessage,
										fileId, fileName, fileSize, mimeType);

										mFuture.addListener(new ClientFutureListener() {
											@Override
											public void operationComplete(ClientFuture clientFuture) {
												if (mFuture.isSucceeded()) {
													// The JSON payload repeats the posted fields. A
													// JSONException is only logged, which leaves a
													// partial payload.
													JSONObject jobj = new JSONObject();
													try
													{
														jobj.put("StatusMessage", statusMessage);
														jobj.put("FileId", fileId);
														jobj.put("FileName", fileName);
														jobj.put("FileSize", fileSize);
														jobj.put("MimeType", mimeType);
													}
													catch (JSONException e)
													{
														e.printStackTrace();
													}

													ArrayList<ContentProviderOperation> ops =
															new ArrayList<ContentProviderOperation>();

													// Only this account's timeline row whose event_id
													// equals the server's activity id is updated. Event
													// type 4 marks a media post, and the timestamp is
													// the device clock.
													ops.add(ContentProviderOperation.newUpdate(UserContract.Timeline.uriByAddressAccount(prefs.getAddress()))
															.withValue("event_type", 4)
															.withValue("timestamp", System.currentTimeMillis())
															.withValue("payload", jobj.toString())
															.withSelection("event_id=?", new String[] {String.valueOf(mFuture.getResponse().getActivityId())})
															.build());
													try
													{
														// Failures of the batch are only logged, and the
														// composer is closed even if the local row was not
														// written.
														mActivity.getContentResolver().applyBatch("com.fenvevan.android.user", ops);
													}
													catch (RemoteException e)
													{
														e.printStackTrace();
													}
													catch (OperationApplicationException e)
													{
														e.printStackTrace();
													}
													mActivity.getSupportFragmentManager().popBackStack();
												} else {
													showFailure(send, "Error while posting to Newsfeed");
												}
											}

											@Override
											public void exceptionCaught(ClientFuture clientFuture, Throwable throwable) {
												showFailure(send, "Error while posting to Newsfeed");
											}
										});
								} else {
									// The upload finished without success. The send button is
									// re-enabled through showFailure so the user can retry.
									showFailure(send, "Error while uploading image");
								}
							}
						}

						@Override
						public void exceptionCaught(ClientFuture clientFuture, Throwable throwable) {
							// Unlike operationComplete, this handler does not check canceled, so
							// an error is shown even after the user cancelled.
							dialog.dismiss();
							showFailure(send, "Error while posting to Newsfeed");
						}
					});
				} else if (!StringUtil.isNullOrEmpty(String.valueOf(status.getText()))){
					final String statusMessage = String.valueOf(status.getText());
					final GenericFuture<PostTimelineEventRequest, PostTimelineEventResponse, Integer> tFuture =
							mCore.getTransport().postTextTimeline(String.valueOf(status.getText()));
					tFuture.addListener(new ClientFutureListener() {
						@Override
						public void operationComplete(ClientFuture clientFuture) {
							if (tFuture.isSucceeded()) {
								JSONObject jobj = new JSONObject();
								try
								{
									jobj.put("StatusMessage", statusMessage);
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}

								ArrayList<ContentProviderOperation> ops =
										new ArrayList<ContentProviderOperation>();

								// Event type 3 marks a text post. The row is matched on the
								// activity id from the text post's response.
								ops.add(ContentProviderOperation.newUpdate(UserContract.Timeline.uriByAddressAccount(prefs.getAddress()))
										.withValue("event_type", 3)
										.withValue("timestamp", System.currentTimeMillis())
										.withValue("payload", jobj.toString())
										.withSelection("event_id=?",
												new String[]{String.valueOf(tFuture.getResponse().getActivityId())})
										.build());
								try
								{
									mActivity.getContentResolver().applyBatch("com.fenvevan.android.user", ops);
								}
								catch (RemoteException e)
								{
									e.printStackTrace();
								}
								catch (OperationApplicationException e)
								{
									e.printStackTrace();
								}
								ContentProviderOperation.newUpdate(UserContract.Timeline.uriByAddressAccount(prefs.getAddress()))
										.withValue("event_type", 3)
										.withValue("timestamp", System.currentTimeMillis())
										.withValue("payload", jobj.toString())
										.withSelection("event_id=?",
												new String[] {String.valueOf(tFuture.getResponse().getActivityId())});
								mActivity.getSupportFragmentManager().popBackStack();
							} else {
								showFailure(send, "Error while posting to Newsfeed");
							}
						}

						@Override
						public void exceptionCaught(ClientFuture clientFuture, Throwable throwable) {
							showFailure(send, "Error while posting to Newsfeed");
						}
					});
				} else {
					// Neither an image nor any text is present, so nothing is sent and the button
					// is re-enabled at once.
					Toast.makeText(mActivity, "Cannot post empty feed", Toast.LENGTH_SHORT).show();
					send.setEnabled(true);
				}
			}
		});
	}

	/**
	 * The post's callbacks run on the connection's thread, so the error and the re-enabled send
	 * button go to the UI thread.
	 */
	private void showFailure(final ImageButton send, final String message) {
		// View.post queues the Runnable on the view's UI thread, so the toast and setEnabled do
		// not run on the callback's thread.
		send.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(send.getContext(), message, Toast.LENGTH_SHORT).show();
				send.setEnabled(true);
			}
		});
	}

	/**
	 * The dialog is returned unshown. The send handler attaches its cancel listener first and
	 * shows it only after the upload has started.
	 */
	private ProgressDialog getProgressDialog(boolean indeterminate) {
		ProgressDialog dialog = new ProgressDialog(mActivity);
		dialog.setMessage(getString(R.string.uploading_timeline_image));
		dialog.setIndeterminate(indeterminate);
		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Context context = mActivity;
		UriImageLoader loader = new UriImageLoader(context, media);

		// A result other than RESULT_OK leaves selectedImageUri as the button handler set it.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_IMAGE:
					// Both request codes share the same steps: the Uri is resolved from the result
					// data, falling back to the stored value, and the preview is loaded at the
					// same 1.618 aspect used on restore.
					selectedImageUri = IntentUtils.getUriFromData(context, data, selectedImageUri);
					loader.load(selectedImageUri, DisplayUtils.getWidth(context), (int) (DisplayUtils.getWidth(context) / 1.618));
					break;

				case REQUEST_CAMERA:
					selectedImageUri = IntentUtils.getUriFromData(context, data, selectedImageUri);
					loader.load(selectedImageUri, DisplayUtils.getWidth(context), (int) (DisplayUtils.getWidth(context) / 1.618));
					break;
			}
		}
	}


}
