package com.fenvevan.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.fenvevan.client.socket.packet.addressbook.entities.AddressbookContact;
import com.fenvevan.client.socket.packet.addressbook.entities.AddressbookEntry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Every method swallows platform failures and returns a fallback value ("", "-1" or "Android"), so
 * callers never see an exception for a missing permission or feature.
 */
public class PhoneUtils {

	/**
	 * Derives an identifier for this device: the IMEI, otherwise the serial
	 * number, otherwise the Android ID, otherwise an empty String.
	 * <br/><br/>
	 * Requires the <code>android.permission.READ_PHONE_STATE</code> permission.
	 */
	public static String getUniqueDeviceId(Context context) {

		// Tries sources in a fixed order: IMEI, then the ro.serialno system property, then
		// ANDROID_ID. The first non-empty value wins.
		String deviceId = getImei(context);
		if (TextUtils.isEmpty(deviceId)) {
			try {
				// SystemProperties is reached by reflection, so any failure here just falls
				// through to ANDROID_ID.
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class, String.class);
				deviceId = (String) (get.invoke(c, "ro.serialno", ""));
				if (!TextUtils.isEmpty(deviceId)) {
					return deviceId;
				}
			} catch (Exception e) {
			}

			try {
				deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (!TextUtils.isEmpty(deviceId)) {
					return deviceId;
				}
			} catch (Exception e) {
			}
			// Every source was empty or failed.
			return "";
		}
		return deviceId;
	}

	/**
	 * Get the device brand
	 */
	public static String getDeviceBrand() {
		// Falls back to "Android" when the manufacturer encodes to an empty string.
		String deviceBrand = StringUtils.url_encode(Build.MANUFACTURER, 0);
		if (TextUtils.isEmpty(deviceBrand)) {
			deviceBrand = "Android";
		}
		return deviceBrand;
	}

	/**
	 * Get the device model
	 */
	public static String getDeviceModel() {
		String deviceModel = Build.MODEL;

		if (!TextUtils.isEmpty(deviceModel)) {
			// replace() removes every occurrence of the manufacturer, not only the prefix. For
			// example, manufacturer "Acme" and model "Acme X1" give "X1".
			if (deviceModel.startsWith(Build.MANUFACTURER)) {
				deviceModel = deviceModel.replace(Build.MANUFACTURER, "").trim();
			}
			deviceModel = StringUtils.url_encode(deviceModel, 0);
		} else {
			deviceModel = "Android";
		}
		return deviceModel;
	}

	/**
	 * Requires the <code>android.permission.READ_PHONE_STATE</code>
	 * and <code>android.permission.ACCESS_COARSE_LOCATION</code> permission.
	 */
	public static String getLAC(Context context) {
		String LAC = "";
		// A missing permission, a null cell location or a non-GSM location all end in the catch
		// and leave the empty string.
		try {
			PackageManager pm = context.getPackageManager();
			boolean hasPhone = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			boolean hasGSM = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM);

			if (hasPhone && hasGSM) {
				TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				GsmCellLocation location = (GsmCellLocation) tManager.getCellLocation();
				LAC = Integer.toString(location.getLac());
				return LAC;
			}
		} catch (Exception e) {
		}
		return LAC;
	}

	/**
	 * The default Locale country code.
	 */
	public static String getCountryCode() {
		// Debug builds always report "ZA"
		if ("release".equals("debug")) {
			return "ZA";
		}
		return Locale.getDefault().getCountry();
	}

	/**
	 * The default Locale language code.
	 */
	public static String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * The default Locale country and language code.
	 */
	public static String getLocale() {
		// Language first, then country, e.g. "en_US".
		String countryCode = getCountryCode();
		String languageCode = getLanguageCode();
		return languageCode + "_" + countryCode;
	}

	/**
	 * Get the phone number
	 * <p>
	 * Requires the <code>android.permission.READ_PHONE_STATE</code>
	 */
	public static String getPhoneNumber(Context context) {
		String phoneNumber = "";
		PackageManager pm = context.getPackageManager();
		boolean hasPhone = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		if (hasPhone) {
			try {
				TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// May return null. Only a thrown exception keeps the empty default.
				phoneNumber = tMgr.getLine1Number();
			} catch (Exception e) {

			}
		}
		return phoneNumber;
	}

	/**
	 * Get the first name (split on first whitespace)
	 */
	public static String getFirstName(Context context) {

		String firstName = "";
		String userName = getUserName(context);
		if (!TextUtils.isEmpty(userName)) {
			// Names that are Gmail addresses yield no first name.
			if (!userName.contains("@gmail.com")) {

				// Splits on single spaces only, so a leading space makes the first name empty.
				String[] split = userName.split(Pattern.quote(" "));
				firstName = split[0];

			}
		}
		return firstName;
	}

	/**
	 * Get the last name (all words after the first whitespace, joined together)
	 */
	public static String getLastName(Context context) {

		String lastName = "";
		String userName = getUserName(context);
		if (!TextUtils.isEmpty(userName)) {
			if (!userName.contains("@gmail.com")) {

				// Words are appended without separators: "A B C" gives "BC". Repeated spaces
				// produce empty pieces that add nothing.
				String[] split = userName.split(Pattern.quote(" "));
				for (int i = 1; i < split.length; i++) {
					lastName += split[i];
				}
			}
		}
		return lastName;
	}

	/**
	 * Determine whether the user's device supports GPS or other location based hardware. 
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static boolean hasLocation(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			return false;
		}
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
	}

	/**
	 * Get the user's (account) name. If this value cannot be retrieved then the
	 * base of the account email is used.
	 * <p>
	 * Requires the <code>android.permission.GET_ACCOUNTS</code> permission.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static String getUserName(Context context) {

		String userName = "";
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Index 1 in the cursor below is DISPLAY_NAME, so the order of this projection
				// matters.
				String[] projection = new String[] { Phone._ID, Phone.DISPLAY_NAME, };

				Cursor profile = null;
				try {
					profile = context.getContentResolver().query(android.provider.ContactsContract.Profile.CONTENT_URI, projection, null, null, null);
					if (profile != null && profile.moveToFirst()) {
						userName = profile.getString(1);
					}
				} finally {
					if (profile != null) {
						profile.close();
					}
				}
				if (userName != null && !TextUtils.isEmpty(userName)) {
					return userName;
				}
			}

			userName = getEmailAddress(context);
			if (!TextUtils.isEmpty(userName)) {
				String GMAIL = "@gmail.com";
				int length = userName.length() - GMAIL.length();
				userName = userName.substring(0, length);
			}
		} catch (Exception e) {
		}
		return userName;
	}

	/**
	 * Get the International Mobile Equipment Identity of this devices phone.
	 * <p>
	 * Requires the <code>android.permission.READ_PHONE_STATE</code>
	 */
	public static String getImei(Context context) {
		try {
			boolean hasTel = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			if (hasTel) {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// Can return null when the device has no IMEI available.
				return telephonyManager.getDeviceId();
			}
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Get the cell ID as a 16 bit value, or "-1" if it is not available.
	 * <p>
	 * Requires the <code>android.permission.ACCESS_COARSE_LOCATION</code>
	 * permission.
	 */
	public static String getCellId(Context context) {
		String cellId = "-1";
		PackageManager pm = context.getPackageManager();
		boolean hasPhone = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		boolean hasGSM = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM);

		if (hasPhone && hasGSM) {
			try {
				TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				GsmCellLocation cellLocation = (GsmCellLocation) tMgr.getCellLocation();
				// Values of zero or less leave "-1".
				int cid = cellLocation.getCid();
				if (cid > 0) {
					// Keeps only the low 16 bits: cid 0x1A2B3C gives 0x2B3C, i.e. "11068".
					cellId = String.valueOf(cid & 0xFFFF);
				}
			} catch (Exception e) {
			}
		}
		return cellId;
	}

	/**
	 * Get the mobile country code
	 */
	public static String getMCC(Context context) {
		String MCC = "";
		boolean hasPhone = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		if (hasPhone) {
			try {
				TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String networkOperator = tMgr.getNetworkOperator();
				if (!TextUtils.isEmpty(networkOperator)) {
					// The operator string starts with the three-digit country code: "12345" gives
					// "123".
					MCC = networkOperator.substring(0, 3);
				}
			} catch (Exception e) {
			}
		}
		return MCC;
	}

	/**
	 * Get the mobile network code
	 */
	public static String getMNC(Context context) {
		String MNC = "";
		boolean hasPhone = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		if (hasPhone) {
			try {
				TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String networkOperator = tMgr.getNetworkOperator();
				if (!TextUtils.isEmpty(networkOperator)) {
					// Everything after the first three characters: "12345" gives "45".
					MNC = networkOperator.substring(3);
				}
			} catch (Exception e) {
			}
		}
		return MNC;
	}

	/**
	 * Get the user's Google Mail account.
	 * <p>
	 * Requires the <code>android.permission.GET_ACCOUNTS</code> permission.
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public static String getEmailAddress(Context context) {
		try {
			AccountManager manager = AccountManager.get(context);
			Account[] accounts = manager.getAccounts();
			String GMAIL = "@gmail.com";

			for (Account account : accounts) {
				// The suffix match ignores case, but the account name is returned with its
				// original casing.
				if (account.name.toLowerCase().endsWith(GMAIL)) {
					return account.name;
				}
			}
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Get the output of {@link #getEmailAddress(android.content.Context)} and return the string before
	 * the "@" character otherwise an empty String is provided.
	 * 
	 * @return the string before the "@" character otherwise an empty String
	 */
	public static String getEmailStartString(Context context) {
		String email = getEmailAddress(context);

		if (!TextUtils.isEmpty(email)) {
			if (email.contains("@gmail.com")) {
				String[] emailStrings = email.split(Pattern.quote("@"));
				if (emailStrings.length >= 1) {
					return emailStrings[0];
				}
			}
		}
		return "";
	}

	/**
	 * Returns the result of {@link com.fenvevan.util.PhoneUtils#getUserName(Context)}, or the result
	 * of {@link com.fenvevan.util.PhoneUtils#getEmailStartString(Context)} if the user name contains a Gmail address.
	 * <br><br>
	 * Tries to provide an indication of the user.
	 */
	public static String getName(Context context) {
		String name = getUserName(context);

		if (!TextUtils.isEmpty(name)) {
			// Replaces an address-like name with only its local part.
			if (name.contains("@gmail.com")) {
				name = getEmailStartString(context);
			}
		}

		return name;
	}

	private static String getString(Cursor c, String column) {

		int index = c.getColumnIndex(column);
		// Returns "" when the column is not in the cursor.
		return (index >= 0) ? c.getString(index) : "";
	}

	private static int getInt(Cursor c, String column, int defaultValue) {

		int index = c.getColumnIndex(column);
		return (index >= 0) ? c.getInt(index) : defaultValue;
	}

	private static String sanitizePhoneNumber(String phone) {

		// Strips only these five characters: "+1 (234) 567-89" becomes "123456789". Any other
		// characters stay.
		phone = phone.replace("+", "");
		phone = phone.replace("(", "");
		phone = phone.replace(")", "");
		phone = phone.replace("-", "");
		phone = phone.replace(" ", "");

		return phone;
	}

	/**
	 * Requires the <code>android.permission.READ_CONTACTS</code> permission.
	 * 
	 * @param cr
	 *                   {@link android.content.ContentResolver}
	 */
	public static AddressbookContact[] getContacts(ContentResolver cr) {

		final String[] PROJECTION;

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			PROJECTION = new String[] { "display_name", "contact_id", "lookup", "data1" };
		} else {
			PROJECTION = new String[] { "display_name", "contact_id", "lookup", "data1" };
		}

		Hashtable<Long, AddressbookContactHelper> contacts = new Hashtable<Long, AddressbookContactHelper>();
		Cursor phones = null;
		try {
			// Cursor columns are read by position below (0 name, 1 contact id, 2 lookup, 3
			// number), so they must match this projection's order.
			phones = cr.query(Phone.CONTENT_URI, PROJECTION, null, null, null);

			// A null cursor throws here and is logged by the catch, giving an empty result.
			if (phones.moveToFirst()) {
				do {
					String displayName = phones.getString(0);
					if (displayName != null) {
						displayName = displayName.trim();
					}
					String surname = "";
					long id = phones.getInt(1);
					String lookup = phones.getString(2);
					String phoneNumber = sanitizePhoneNumber(phones.getString(3));

					// One phone row arrives per number, so rows are grouped by contact id and a
					// contact collects several entries.
					AddressbookContactHelper contact = contacts.get(id);
					if (contact == null) {
						contact = new AddressbookContactHelper(lookup, displayName, surname);
						contacts.put(id, contact);
					}

					AddressbookEntry entry = new AddressbookEntry(phoneNumber, 1);
					contact.addEntry(entry);

				} while (phones.moveToNext());
			}
		} catch (Exception e) {
			// Contacts gathered before the failure are still returned.
			LogUtils.e(e);
		} finally {
			if (phones != null) {
				phones.close();
			}
		}

		// Hashtable iteration order is unspecified, so the array order is arbitrary.
		return contacts.values().toArray(new AddressbookContact[contacts.size()]);
	}

	private static class AddressbookContactHelper extends AddressbookContact {

		private ArrayList<AddressbookEntry> entriesList;

		public AddressbookContactHelper(String lookup, String fullName, String surname) {

			super(null, lookup, fullName, surname);

			entriesList = new ArrayList<AddressbookEntry>();
		}

		public void addEntry(AddressbookEntry entry) {

			// A number already stored with the same type is ignored, so repeated rows do not
			// duplicate entries.
			for (AddressbookEntry e : entriesList) {
				if (e.getEntryType() == entry.getEntryType()) {
					if (TextUtils.equals(e.getValue(), entry.getValue())) {
						return;
					}
				}
			}

			entriesList.add(entry);
			// Pushes the whole array to the parent again after every addition.
			setAddressbookEntries(entriesList.toArray(new AddressbookEntry[entriesList.size()]));
		}
	}

	/**
	 * Generates some dummy contacts for use when testing
	 * @param numContacts
	 * 					An int specifying the number of contacts to generate
	 * @return An array of {@link AddressbookContact contact}s
	 */
	public static AddressbookContact[] getDummyContacts(int numContacts) {
		Hashtable<Long, AddressbookContactHelper> contacts = new Hashtable<Long, AddressbookContactHelper>();
		// Each id is distinct, so every dummy contact gets exactly one entry.
		for (int i = 0; i < numContacts; i++) {
			String displayName = "Contact no. " + i;
			String surname = "Contact surname";
			long id = i;
			String lookup = "lookup key for " + i;
			String phoneNumber = sanitizePhoneNumber("0000000000");

			AddressbookContactHelper contact = contacts.get(id);
			if (contact == null) {
				contact = new AddressbookContactHelper(lookup, displayName, surname);
				contacts.put(id, contact);
			}

			AddressbookEntry entry = new AddressbookEntry(phoneNumber, 1);
			contact.addEntry(entry);
		}

		return contacts.values().toArray(new AddressbookContact[contacts.size()]);
	}

	/**
	 * The International Mobile Subscriber Identity of this devices SIM card.
	 *  
	 * @param context
	 * 				The android {@link Context context}.
	 * @return An imsi as a String or an empty String if there is no IMSI
	 */
	public static String getImsi(Context context) {
		try {
			boolean hasTel = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			if (hasTel) {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				return telephonyManager.getSubscriberId();
			}
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Describes the OS release and the name of the matching SDK version code.
	 */
	public static String getFullOsName() {
		final StringBuilder builder = new StringBuilder();
		builder.append("android : ").append(Build.VERSION.RELEASE);

		final Field[] fields = Build.VERSION_CODES.class.getFields();
		for (final Field field : fields) {
			String fieldName = field.getName();
			int fieldValue = -1;

			try {
				// VERSION_CODES fields are static, so the receiver object is ignored.
				fieldValue = field.getInt(new Object());
			} catch (final IllegalArgumentException e) {
				e.printStackTrace();
			} catch (final IllegalAccessException e) {
				e.printStackTrace();
			} catch (final NullPointerException e) {
				e.printStackTrace();
			}

			// Appends the name of the code that matches this device, e.g. "android : 4.4 : KITKAT
			// : sdk=19".
			if (fieldValue == Build.VERSION.SDK_INT) {
				builder.append(" : ").append(fieldName).append(" : ");
				builder.append("sdk=").append(fieldValue);
			}
		}

		return builder.toString();
	}

	public static boolean isGSMCallInProgress(Context context) {
		TelephonyManager telephone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// True while ringing as well as off-hook.
		return !(telephone.getCallState() == TelephonyManager.CALL_STATE_IDLE);
	}
}
