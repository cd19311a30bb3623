/*
 * Shows one file, looked up by its id, as a large image in a dialog with no title and a
 * see-through window. The id travels in the fragment arguments so it survives re-creation. The
 * host activity must implement CoreControl, whose transport the image loader uses to fetch the
 * file.
 */
package com.fenvevan.ui.fragments.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.fenvevan.R;
import com.fenvevan.ui.activities.callbacks.CoreControl;
import com.fenvevan.util.cache.FileImageLoader;
import com.fenvevan.util.cache.ProgressFileImageLoader;

public class ImageDialog extends DialogFragment {

	protected CoreControl mCore;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast is checked once here so that a wrongly wired host fails on attach with a
			// clear message, not later in onCreateView.
			mCore = (CoreControl) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement CoreControl");
		}
	}

	private String mFileId;

	public static final String EXTRA_FILE_ID = "fileId";

	public static ImageDialog newInstance(String fileId) {
		ImageDialog f = new ImageDialog();

		// Theme 0 keeps the default dialog theme while removing the title bar.
		f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		Bundle args = new Bundle();

		args.putString(EXTRA_FILE_ID, fileId);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreate because arguments are restored by the framework after process death,
		// unlike fields set directly.
		mFileId = getArguments().getString(EXTRA_FILE_ID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.large_image, container, false);
		
		// An ARGB value of zero is fully transparent, so only the image layout's own content is
		// visible.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

		ViewAnimator iv = (ViewAnimator) v.findViewById(R.id.big_image);
		// mCore is set in onAttach, which the fragment lifecycle runs before onCreateView. The
		// loader shows progress in the ViewAnimator while it fetches the temporary file.
		FileImageLoader<ViewAnimator> imageLoader = new ProgressFileImageLoader(getActivity(), mCore.getTransport(), iv);
		imageLoader.loadTempFile(mFileId, true);

		return v;
	}

}
