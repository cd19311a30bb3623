/*
 * Shows the device's location and, on confirmation, sends it as a location chat card to the
 * contact passed in the start intent. onCreate builds a status line with Send and Cancel buttons
 * in code and asks for location permission if neither fine nor coarse is granted. startLocating
 * shows the newest last known fix from the enabled providers at once and waits for one fresh fix.
 * Each fix goes through setLocation, which shows coordinates, enables Send and looks up a street
 * address in the background. sendLocation builds the card and binds a TransportConnection that
 * sends it, unbinds and finishes once the service is connected.
 */
package com.fenvevan.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvevan.R;
import com.fenvevan.comms.TransportConnection;
import com.fenvevan.comms.packet.ChatCardPacket;
import com.fenvevan.comms.payload.ChatCardPayload;
import com.fenvevan.util.LogUtils;

import java.util.List;
import java.util.Locale;

/**
 * Finds the device's location and, when the user confirms, sends it to a contact as a location
 * chat card.
 */
public class ShareLocationActivity extends Activity implements LocationListener {

	/**
	 * The two extra keys are written by start and read back in sendLocation; the request code is
	 * matched in onRequestPermissionsResult.
	 */
	private static final String EXTRA_ADDRESS = "address";
	private static final String EXTRA_CONTACT_TYPE = "contact_type";
	private static final int REQUEST_LOCATION_PERMISSION = 1;

	private TextView mStatus;
	private Button mSend;
	private LocationManager mLocationManager;
	/**
	 * The fix shown now; it stays null until the first fix, and sendLocation does nothing while it
	 * is null.
	 */
	private Location mLocation;
	/**
	 * The geocoded first address line for mLocation; setLocation resets it to null for every new
	 * fix.
	 */
	private String mFormattedAddress;
	/**
	 * Non-null only while a send waits for the service connection, so onDestroy knows whether to
	 * unbind.
	 */
	private TransportConnection mConnection;

	public static void start(Activity activity, String address, int contactType) {
		Intent intent = new Intent(activity, ShareLocationActivity.class);
		intent.putExtra(EXTRA_ADDRESS, address);
		intent.putExtra(EXTRA_CONTACT_TYPE, contactType);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Converts 16 dp to pixels; for example, a density of 2.0 gives 32 px of padding.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		mStatus = new TextView(this);
		mStatus.setText(R.string.finding_location);
		layout.addView(mStatus);
		mSend = new Button(this);
		mSend.setText(R.string.send_location);
		// Stays disabled until setLocation has a fix to send.
		mSend.setEnabled(false);
		mSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendLocation();
			}
		});
		layout.addView(mSend);
		Button cancel = new Button(this);
		cancel.setText(R.string.cancel_button);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(cancel);
		setContentView(layout);

		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Either permission is enough, because hasPermission joins the two checks with OR.
		if (hasPermission()) {
			startLocating();
		} else {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_LOCATION_PERMISSION);
		}
	}

	private boolean hasPermission() {
		// With only coarse granted this returns true; providers that need fine access then throw
		// SecurityException, which startLocating catches per provider.
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Re-checks the real permission state rather than grantResults, so a coarse-only grant
		// still starts locating.
		if (requestCode == REQUEST_LOCATION_PERMISSION) {
			if (hasPermission()) {
				startLocating();
			} else {
				mStatus.setText(R.string.location_not_permitted);
			}
		}
	}

	/**
	 * Uses the newest last known fix at once, and listens on every enabled provider for a fresh
	 * one.
	 */
	@SuppressWarnings("MissingPermission")
	private void startLocating() {
		// Only enabled providers are listed, so an empty list means location is switched off.
		List<String> providers = mLocationManager.getProviders(true);
		if (providers.isEmpty()) {
			mStatus.setText(R.string.location_turned_off);
			return;
		}
		Location newest = null;
		for (String provider : providers) {
			Location last = null;
			try {
				last = mLocationManager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				LogUtils.w("No permission for " + provider);
			}
			// Keeps the fix with the largest time; for example, a fix at time 1000 is replaced by
			// one at 1500.
			if (last != null && (newest == null || last.getTime() > newest.getTime())) {
				newest = last;
			}
			// The passive provider is still read for its last fix but gets no update request.
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				try {
					// Zero time and distance ask for updates as often as the provider gives them;
					// onLocationChanged stops them all after the first one.
					mLocationManager.requestLocationUpdates(provider, 0, 0, this);
				} catch (SecurityException e) {
					// Only the coarse location may be read: this provider gives the fine one.
					LogUtils.w("No permission for " + provider);
				}
			}
		}
		// Without any last fix the status stays at "finding" and Send stays disabled until
		// onLocationChanged.
		if (newest != null) {
			setLocation(newest);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Removes this listener from every provider, so only one fresh fix replaces the cached
		// one.
		mLocationManager.removeUpdates(this);
		setLocation(location);
	}

	private void setLocation(final Location location) {
		mLocation = location;
		// Cleared first so an address from an older fix is never sent with new coordinates.
		mFormattedAddress = null;
		// Locale.US keeps a dot as the decimal separator; for example, latitude -33.925 is shown
		// as "-33.92500".
		mStatus.setText(String.format(Locale.US, "%.5f, %.5f", location.getLatitude(), location.getLongitude()));
		mSend.setEnabled(true);
		if (Geocoder.isPresent()) {
			// getFromLocation waits on the lookup, so it runs on its own thread and posts the
			// result to the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						List<Address> found = new Geocoder(ShareLocationActivity.this).getFromLocation(location.getLatitude(),
								location.getLongitude(), 1);
						// An index of -1 means the address has no lines, so nothing is shown.
						if (found != null && !found.isEmpty() && found.get(0).getMaxAddressLineIndex() >= 0) {
							final String line = found.get(0).getAddressLine(0);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Compares identity: if a newer fix arrived during the lookup,
									// this older address is dropped.
									if (mLocation == location) {
										mFormattedAddress = line;
										mStatus.setText(line);
									}
								}
							});
						}
					} catch (Exception e) {
						// Any lookup failure is only logged; the coordinates stay on screen and
						// can still be sent.
						LogUtils.e("Unable to look up the address of the location", e);
					}
				}
			}).start();
		}
	}

	private void sendLocation() {
		if (mLocation == null) {
			return;
		}
		// Disabled at once so that repeated taps cannot bind and send a second card.
		mSend.setEnabled(false);
		final ChatCardPayload card = new ChatCardPayload();
		card.setType(ChatCardPacket.Type.LOCATION);
		card.setLatitude(String.valueOf(mLocation.getLatitude()));
		card.setLongitude(String.valueOf(mLocation.getLongitude()));
		card.setFormattedAddress(mFormattedAddress);
		// Without an address the card's text is the status line, which setLocation has set to the
		// coordinates.
		card.setText(mFormattedAddress != null ? mFormattedAddress : mStatus.getText().toString());
		final String address = getIntent().getStringExtra(EXTRA_ADDRESS);
		final int contactType = getIntent().getIntExtra(EXTRA_CONTACT_TYPE, 0);
		// Sending waits for onServiceConnected, which gives access to the transport.
		mConnection = new TransportConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder iBinder) {
				super.onServiceConnected(className, iBinder);
				getTransport().sendChatCard(address, contactType, card);
				unbind(ShareLocationActivity.this);
				// Cleared after unbinding so that onDestroy does not unbind the same connection
				// again.
				mConnection = null;
				finish();
			}
		};
		mConnection.bind(this);
	}

	@Override
	protected void onDestroy() {
		// Also stops updates when no fresh fix ever arrived, such as when Cancel is pressed while
		// searching.
		mLocationManager.removeUpdates(this);
		if (mConnection != null) {
			mConnection.unbind(this);
		}
		super.onDestroy();
	}

	/**
	 * These three callbacks are required by LocationListener and are left empty.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
