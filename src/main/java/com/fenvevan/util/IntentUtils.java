package com.fenvevan.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenvevan.R;
import com.fenvevan.api.MediaScanner;
import com.fenvevan.exception.ExternalStorageNeededException;
import com.fenvevan.ui.activities.ShowSavedMessagesActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and starts intents to pick, capture, crop and view media. Results come back to the
 * fragment with the request code given here.
 */
public class IntentUtils {

	/**
	 * Used to define if the user pressed the camera or the media chooser
	 */
	private enum ImageSource {
		CAMERA, // User pressed the camera option
		CHOOSER;
	}

    private static Intent buildCameraIntent(Uri output) {
        // Setup as a camera intent to store to the filename we generated
        final Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // getUriFromData treats a Bitmap under the "data" extra as a camera result.
        intentCamera.putExtra("return-data", true);
        return intentCamera;
    }

	/**
	 * Get all the camera intents that are supported by the camera. These can be
	 * sent when passing an image chooser intent to the media storage.
	 *
	 *
	 * @return camera intents or an empty list.
	 */
	public static List<Intent> getCameraIntents(Context c, Uri output) {

		// Stays empty when no activity handles the capture action.
		List<Intent> cameraIntents = new ArrayList<Intent>();
		Intent intent = buildCameraIntent(output);

		List<ResolveInfo> listCam = c.getPackageManager().queryIntentActivities(intent, 0);
		for(ResolveInfo res : listCam) {
		    final String packageName = res.activityInfo.packageName;
		    // Each camera gets its own copy with an explicit component. All copies share the same
		    // EXTRA_OUTPUT file.
		    final Intent intentCamera = new Intent(intent);
		        intentCamera.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
		        intentCamera.setPackage(packageName);
		        cameraIntents.add(intentCamera);
		}
		return cameraIntents;
	}

	/**
	 * Call the media chooser
	 * @param fragment The fragment to call from
	 * @param chooserIntentCode The call back code
	 * @return the target image for this data
	 */
	public static Uri getChooserImage(Fragment fragment, int chooserIntentCode){
		return getImage(fragment, ImageSource.CHOOSER, chooserIntentCode);
	}

	/**
	 * Call the camera for new photo
	 * @param fragment The fragment to call from
	 * @param cameraIntentCode The call back code
	 * @return the target image for this data
	 */
	public static Uri getCameraImage(Fragment fragment, int cameraIntentCode){
		return getImage(fragment, ImageSource.CAMERA, cameraIntentCode);
	}

	/**
	 * Creates the target file before starting, so a camera result has a place to be written.
	 * Returns that Uri for the chooser too, where the user may pick an existing image instead;
	 * getUriFromData decides which applies. Returns null with no activity or when the file cannot
	 * be created, after a toast.
	 */
	private static Uri getImage(Fragment fragment, ImageSource source, int requestCode){

		Uri output = null;
		Context c = fragment.getActivity();

		if(c != null){
			try {
					File f = FileUtils.createUniqueMediaFile(c);
					output = Uri.fromFile(f);

					Intent intent = null;
					switch(source){
						case CAMERA:{
							intent = buildCameraIntent(output);
							break;
						}
						// Reached for CHOOSER.
						default:{
							intent = createImageChooser(fragment, output);
						}
					}

				    // Callers must keep the returned Uri to match it with the result; the camera
				    // may not send it back.
				    fragment.startActivityForResult(intent, requestCode);

			} catch (ExternalStorageNeededException e) {
				Toast.makeText(c, R.string.file_sd_card_not_mounted, Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				Toast.makeText(c, R.string.file_could_not_access, Toast.LENGTH_SHORT).show();
			}
		}

		return output;
	}

	/**
	 * Get the file image
	 * @param fragment
	 * @param fileIntentCode
	 */
	public static void getFileImage(Fragment fragment, int fileIntentCode){
		// No output file is made here; the picked Uri arrives in the result data. Does nothing
		// when the fragment has no activity.
		Context c = fragment.getActivity();

		if(c != null){
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			Intent fileIntent = Intent.createChooser(intent,
					c.getString(R.string.mediaChooserIntentTitle));

		    fragment.startActivityForResult(fileIntent, fileIntentCode);
		}
	}

	/**
	 * Present a chooser for image sources, include the camera and gallery. Specify an output URI if you would like
	 * the true images source location to be saved in if the user chooses to take a photo.
	 *
	 *
	 * @param fragment
	 * @param output
	 * @return media chooser intent
	 */
	public static Intent createImageChooser(Fragment fragment, Uri output) {
		// Precondition: the fragment is attached, since its activity is used without a check. The
		// camera intents are added as extra choices next to the gallery picker, and all write to
		// output.
		List<Intent> cameraIntents = getCameraIntents(fragment.getActivity(), output);

		// Setup as a chooser intent to display persisted images as source
		final Intent gallIntent = new Intent();
		gallIntent.setType("image/*");
		gallIntent.setAction(Intent.ACTION_GET_CONTENT);

		Intent chooserIntent = Intent.createChooser(gallIntent, fragment.getActivity().getString(R.string.mediaChooserIntentTitle));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));

		return chooserIntent;
	}

	/**
	 * Get the media selected from the given intent. If this intent is from a camera, then the input output will
	 * be populated with the file from the camera, otherwise it will be the selected media which may not be stored
	 * locally.
	 *
	 * @param c
	 * @param data intent
	 * @param input
	 * @return output from the input
	 */
	public static Uri getUriFromData(Context c, Intent data, Uri input) {
		// Treats the result as a camera result when data is null, its action is IMAGE_CAPTURE, or
		// its "data" extra is a Bitmap. In that case input is kept and given to MediaScanner.
		// Non-null data with no action counts as a gallery pick.
		Uri output = input;
		// Figure out which Intent they chose
		boolean isCamera = data == null;

		if ( !isCamera ){
			String action = data.getAction();
			if (action != null) {
				isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
				if(!isCamera){
					Bundle extras = data.getExtras();
					isCamera = extras == null ? false : extras.get("data") instanceof Bitmap;
				}
			}
		}

		if (isCamera) {
			new MediaScanner(c, output);// just want to make sure it gets picked up by our media scanners
		} else {
			if (data != null) {
				Uri galleryUri = data.getData(); // from the photo gallery

				// Without a gallery Uri the input is returned unchanged.
				if (galleryUri != null) {
					output = galleryUri;
				}
			}
		}

		return output;
	}


	/**
	 * Crop the given intent. Specify an output URI if you would like
	 * the true images location to be saved in.
	 * @param fragment
	 * @param aspectX
	 * @param aspectY
	 * @param imageUri
	 * @param requestCode
	 * @return output was saved to
	 */

	public static Uri cropImage(Fragment fragment, int aspectX, int aspectY, Uri imageUri, int requestCode){

		// Returns null with no activity or no image. If no crop activity is found, nothing is
		// started and the returned Uri points at the newly created file.
		Uri cropOut = null;
		int size = 0;
		Context c = fragment.getActivity();

		if( c != null ){

			if(imageUri == null){
				return null;
			}

			// Falls back to the given image if no output file could be created
			cropOut = imageUri;

			try {
				File f = FileUtils.createUniqueMediaFile(c);

		    	cropOut = Uri.fromFile(f);
		    	List<Intent> cropIntents = new ArrayList<Intent>();
		    	Intent cropIntent = new Intent("com.android.camera.action.CROP");
		        cropIntent.setType("image/*");

		        // Get any apps that can handle the crop action, we will pick the first
		        List<ResolveInfo> listCrop = c.getPackageManager().queryIntentActivities(cropIntent, 0 );
		        // The crop action may have no handler on a device, so an empty list is expected.
		        size = listCrop.size();

		        if( size != 0 ){

			        cropIntent.setData(imageUri);
			        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropOut);

				    cropIntent.putExtra("aspectX", aspectX);
				    cropIntent.putExtra("aspectY", aspectY);
				    cropIntent.putExtra("scale", true);

			        // Toggle return data off for all targets: we want to place the image on disk ourselves
			        cropIntent.putExtra("return-data", false);

			        // Use a custom copy of the intent to start an activity that can handle the crop action
			        if(size != 0){

			        	final Intent i = new Intent(cropIntent);
			        	// The first match is started with an explicit component, so no chooser is
			        	// shown.
			        	ResolveInfo res = listCrop.get(0);
			        	i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			        	fragment.startActivityForResult(i, requestCode);
			        }
		        }
			} catch (IOException e) {
				LogUtils.e("Unable to crop image", e);
			}
		}
		return cropOut;
	}

	/**
	 * Convert a storage provider uri into a local file uri. Currently returns the given uri unchanged.
	 *
	 * @param c
	 * @param uri
	 * @return the given uri
	 */
	private static Uri fromStorageProviderToFile(Context c, Uri uri){
	    return uri;
	}

	/**
	 * View a particular set of contents given the uri and mime type. If the mime type is specified by custom the
	 * internal viewer is used instead.
	 *
	 * @param a
	 * @param src
	 * @param mimeType
	 * @return true if we were able to view content
	 */
	public static boolean viewUri(Activity a, Uri src, String mimeType){
		// True only when startActivity returned without throwing. A missing handler gives false
		// without logging; other exceptions are logged.
		boolean goodView = false;
		try {
			// This type opens the in-app viewer and passes the Uri as the "messages_uri" string
			// extra.
			if ("application/mxit-msgs".equals(mimeType)) {
				Intent i = new Intent(a, ShowSavedMessagesActivity.class);
				i.putExtra("messages_uri", src.toString());
				a.startActivity(i);
			} else {
				// Empty and octet-stream types are dropped, so the intent carries only the Uri and
				// the system resolves the type.
				boolean mimeTypeSpecified = !TextUtils.isEmpty(mimeType) && !MIME_TYPE_BINARY.equals(mimeType);
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				if (mimeTypeSpecified) {
					viewIntent.setDataAndType(src, mimeType);
				} else {
					viewIntent.setData(src);
				}
				a.startActivity(viewIntent);
			}
			goodView = true;
		}catch(ActivityNotFoundException anfe){}
		catch (Exception e) {
			LogUtils.e("Cannot view uri", e);
		}
		return goodView;
	}

	/**
	 * Show map for the given latitude and longitude
	 * @param c the context
     * @param latitude of map
     * @param longitude of map
     * @param label Name of the map marker
	 */
    public static void showMap(Context c, String latitude, String longitude, String label){
        // Arguments are inserted as given; ("1.5", "2.5", "Home") gives
        // "geo:0,0?q=1.5,2.5(Home)?z=17".
        String urlFormat = "geo:0,0?q=%s,%s(%s)?z=17";

        Uri geoLocation = Uri.parse(String.format(urlFormat, latitude, longitude, label));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(geoLocation);
        // Starts only if some app handles geo Uris; otherwise nothing happens and no error is
        // shown.
        if (intent.resolveActivity(c.getPackageManager()) != null) {
            c.startActivity(intent);
        }
    }

	private final static String MIME_TYPE_BINARY = "application/octet-stream";

}
