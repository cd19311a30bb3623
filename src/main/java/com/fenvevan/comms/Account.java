/*
 * Holds the signed-in account's state: credentials, profile fields, the servers to connect to and
 * offline error details. update copies a CurrentAccount query row into the fields and binds the
 * object to that row's ID, while the setters let the login flow change single values in memory.
 * Connection choice works through socketConnections, a semicolon-separated list, and
 * connectionAddressIdx: setNextConnectionAddress advances the index round-robin, and
 * getServerAddress resolves it unless an explicit server address was set. Several getters
 * substitute defaults for empty values, as with the country code, the dotbot URL and the decrypted
 * password.
 */
package com.fenvevan.comms;

import android.database.Cursor;
import android.text.TextUtils;

import com.fenvevan.client.protocol.util.Encryption;
import com.fenvevan.datamodel.Query;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.MxitDebugUtils;
import com.fenvevan.util.PhoneUtils;

public class Account {
	/**
	 * Sentinel meaning no row is bound yet; while accountId holds it, update accepts any row.
	 */
	public static final int NO_ID = -1;

	private static final String TAG = "Account";
	private static final String DEFAULT_DOTBOT_URL = "http://dotbot.example/";
	private static final String PROD_SA_31 = "prod-proxy31.internal.example:9119";
	private static final String DEV_SA_4 = "dev-proxy04.internal.example:9119";
	private static final String PROD_SA_32 = "prod-proxy32.internal.example:9119";
	private static final String IP_OVERRIDE_CONNECTION = DEV_SA_4;
	private static final String JACO_PC = "dev-ws1.internal.example:9119";
	private static final String MARC_PC = "203.0.113.34:9119";

	/**
	 * When true, getServerAddress returns a fixed development address ahead of every other source.
	 */
	private static final boolean IP_OVERRIDE = LogUtils.isDebug()
			&& false;

	private long accountId = NO_ID;

	private long profileId;

	private String mxitId;

	/**
	 * Starts empty rather than null, so hasUserId is false and the first update takes the row's
	 * address even if that address is empty.
	 */
	private String userId = "";
	private String distributionCode;
	private String password;
	private String clientKey;

	private String socketConnections; // semicolon delimited
	/**
	 * Once non-empty, this explicit address takes precedence over the socketConnections list in
	 * getServerAddress.
	 */
	private String serverAddress;
	private String displayName;

	private String firstName;
	private String lastName;
	private String dateOfBirth;
	private String[] splashes;

	private boolean male;

	private String dialCode = "27";
	private String locale = "en";
	/**
	 * Overwritten by update; if the row leaves it empty, getCountryCode falls back to the phone's
	 * country.
	 */
	private String countryCode = "ZA";

	private long lastRosterUpdate;
	private long lastProfileUpdate;

	private String mobileNumber;
	private String OTP;

	private boolean isGenerated;
	private boolean isPasswordGenerated;
	/**
	 * Index into socketConnections split on ";". It is not reset when the list changes, so an
	 * index past the end of a shorter list makes getServerAddress return an empty string.
	 */
	private int connectionAddressIdx;
	private String resUrl;
	/**
	 * This default applies only before a row is read; update may store an empty value, which
	 * getDotbotUrl replaces with the default again.
	 */
	private String dotbotUrl = DEFAULT_DOTBOT_URL;
	
	/**
	 * Raised by setLastRosterUpdate whenever the stored timestamp changes; nothing in this class
	 * clears it.
	 */
	private boolean expectCompleteRoster;
	
	private String offlineErrState;
	private String offlineErrMessage;
	
	private int presence;

	/**
	 * Once an ID is bound, a row with a different ID is refused. The method then returns false and
	 * changes no field. Otherwise it copies every column (an empty address leaves a known user id as
	 * it is), binds the row's ID, and returns true.
	 */
	public boolean update(Cursor cursor) {
		boolean result = true;
		// Example: when the object is bound to 5, a row with ID 7 is rejected; a row with ID 5, or
		// any row while accountId is NO_ID, is accepted.
		if (accountId != cursor.getLong(Query.CurrentAccount.ID.ordinal())
				&& accountId != NO_ID) {
			LogUtils.d("Tried to update account " + accountId + " with "
					+ cursor.getLong(Query.CurrentAccount.ID.ordinal())
					+ " account's details");
			result = false;
		} else {
			// Binding here is what makes later calls refuse rows with other IDs.
			this.accountId = cursor.getLong(Query.CurrentAccount.ID.ordinal());
			profileId = cursor.getLong(Query.CurrentAccount.PROFILE_ID.ordinal());

			mxitId = Query.CurrentAccount.MXIT_ID.getString(cursor);
			// A row read before the login reply's address is written to the profile has none: the
			// address that the login already set (updateAccountAddress) stays, so a reload racing
			// the login does not clear it.
			String address = Query.CurrentAccount.ADDRESS.getString(cursor);
			if (!TextUtils.isEmpty(address) || TextUtils.isEmpty(userId)) {
				userId = address;
			}
			displayName = Query.CurrentAccount.DISPLAY_NAME.getString(cursor);
			firstName = Query.CurrentAccount.FIRST_NAME.getString(cursor);
			lastName = Query.CurrentAccount.LAST_NAME.getString(cursor);
			password = Query.CurrentAccount.PASSWORD.getString(cursor);
			presence = Query.CurrentAccount.PRESENCE.getInt(cursor);

			distributionCode = Query.CurrentAccount.DISTRIBUTION_CODE
					.getString(cursor);
			clientKey = Query.CurrentAccount.CLIENT_KEY.getString(cursor);
			socketConnections = Query.CurrentAccount.SOCKET_CONNECTIONS
					.getString(cursor);

			// A stored gender of 0 means male; any other value sets male to false.
			male = cursor.getInt(Query.CurrentAccount.GENDER.ordinal()) == 0;
			dateOfBirth = Query.CurrentAccount.BIRTHDATE.getString(cursor);

			lastRosterUpdate = Query.CurrentAccount.LAST_ROSTER_UPDATE
					.getLong(cursor);
			lastProfileUpdate = Query.CurrentAccount.LAST_PROFILE_UPDATE
					.getLong(cursor);
			countryCode = Query.CurrentAccount.COUNTRY.getString(cursor);
			OTP = Query.CurrentAccount.OTP.getString(cursor);
			mobileNumber = Query.CurrentAccount.MOBILE_NUMBER.getString(cursor);
			// Only the value 1 counts as true; 0 or any other number reads as false.
			isGenerated = Query.CurrentAccount.IS_GENERATED.getInt(cursor) == 1;
			isPasswordGenerated = Query.CurrentAccount.IS_PASSWORD_GENERATED
					.getInt(cursor) == 1;
			resUrl = Query.CurrentAccount.RES_URL.getString(cursor);
			dotbotUrl = Query.CurrentAccount.DOTBOT_URL.getString(cursor);
			
			
			offlineErrState = Query.CurrentAccount.OFFLINE_ERR_STATE.getString(cursor);
			offlineErrMessage = Query.CurrentAccount.OFFLINE_ERR_MESSAGE.getString(cursor);
			LogUtils.d("from MxitService id: " + accountId + " servers: " + getServerAddress());
		}
		return result;
	}

	public long getAccountId() {
		return accountId;
	}

	public long getProfileId() {
		return profileId;
	}

	public void setProfileId(long profileId) {
		this.profileId = profileId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public String getMxitId() {
		return mxitId;
	}

	/**
	 * Falls back to PhoneUtils' country code when the stored one is null or empty, for example
	 * after a row left the column blank.
	 */
	public String getCountryCode() {
		String country;
		if (TextUtils.isEmpty(countryCode)) { // true for null or ""
			country = PhoneUtils.getCountryCode();
		} else {
			country = countryCode;
		}
		return country;
	}

	public void setMxitId(String mxitId) {
		this.mxitId = mxitId;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * True only for a non-null, non-empty user id, so the initial value counts as no id.
	 */
	public final boolean hasUserId() {
		return TextUtils.isEmpty(getUserId()) ? false : true;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Decrypts the stored password with the client key. Any failure is logged and yields an empty
	 * string instead of an exception.
	 */
	public String getClearTextPassword() {
		String password = getPassword();
		String clearPassword = "";
		try {
			clearPassword = Encryption.decrypt(getClientKey(), password);
		} catch (Exception e) {
			LogUtils.e("Unable to decrypt password", e);
		}
		return clearPassword;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDistributionCode() {
		return distributionCode;
	}

	public void setDistributionCode(String distributionCode) {
		this.distributionCode = distributionCode;
	}

	public String getClientKey() {
		return clientKey;
	}

	public void setClientKey(String clientId) {
		this.clientKey = clientId;
	}

	public String getSocketConnections() {
		return socketConnections;
	}

	// note: delimiter is ";"
	public void setSocketConnections(String socketConnections) {
		this.socketConnections = socketConnections;
	}

	/**
	 * Advances round-robin through the list: with "a;b;c" and index 2, the next index is (2+1)%3 =
	 * 0. A null list throws inside the try, which is logged and leaves the index unchanged.
	 */
	public void setNextConnectionAddress() {
		try {
			int numAddresses = socketConnections.split(";").length;
			connectionAddressIdx = (connectionAddressIdx + 1) % numAddresses;
		} catch (Exception e) {
			LogUtils.e("Unable to select next connection address", e);
		}

	}

	/**
	 * Sources are tried in order: the override, then an explicit serverAddress, then the
	 * socketConnections entry at connectionAddressIdx. A null list, an out-of-range index or any
	 * exception yields an empty string, never null.
	 */
	public String getServerAddress() {
		String serverAddress = "";
		try {
			if (IP_OVERRIDE) {
				serverAddress = "dev-proxy04.internal.example:9119";
			} else if (!TextUtils.isEmpty(this.serverAddress)) {
				serverAddress = this.serverAddress;
			} else if (socketConnections == null) {
				serverAddress = "";
			} else {
				String[] addresses = socketConnections.split(";");
				serverAddress = addresses[connectionAddressIdx];
			}
		} catch (Exception e) {
			serverAddress = "";
		}
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		if (serverAddress == null) {
			serverAddress = "";
		}
		serverAddress = serverAddress.replace("socket://", "");
		this.serverAddress = serverAddress;
	}

	public String getLocale() {
		return locale;
	}

	public boolean isMale() {
		return male;
	}

	public void setMale(boolean male) {
		this.male = male;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public boolean isGenerated() {
		return isGenerated;
	}

	public boolean isPasswordGenerated() {
		return isPasswordGenerated;
	}

	public void setBirthDate(String birthDate) {
		this.dateOfBirth = birthDate;
	}

	public String getDialCode() {
		return dialCode;
	}

	public long getLastRosterUpdate() {
		return lastRosterUpdate;
	}

	/**
	 * Only a changed timestamp raises expectCompleteRoster; setting the same value again leaves
	 * the flag as it was.
	 */
	public void setLastRosterUpdate(long lastRosterUpdate) {
		
		if (this.lastRosterUpdate != lastRosterUpdate) {
			this.lastRosterUpdate = lastRosterUpdate;
			
			expectCompleteRoster = true;
		}
	}

	public long getLastProfileUpdate() {
		return lastProfileUpdate;
	}

	public void setLastProfileUpdate(long lastProfileUpdate) {
		this.lastProfileUpdate = lastProfileUpdate;
	}

	public String[] getSplashes() {
		return splashes;
	}

	/**
	 * Login needs only a non-empty distribution code; the getServerAddress call in the log line
	 * does not affect the result.
	 */
	public boolean canLogin() {
		LogUtils.d("test can login id:" + getAccountId() + " dc: "
				+ distributionCode + " serverAddress: " + getServerAddress());
		return (!TextUtils.isEmpty(distributionCode));
	}

	/**
	 * Builds a one-line dump of most fields, prefixed with the short class name from
	 * MxitDebugUtils; password, presence and the offline error fields do not appear.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(MxitDebugUtils.getClassName(getClass().getName()))
				.append(" {");
		sb.append("accountId=[").append(accountId).append("]");
		sb.append(" profileId=[").append(profileId).append("]");
		sb.append(" mxitId=[").append(mxitId).append("]");
		sb.append(" userId=[").append(userId).append("]");
		sb.append(" distributionCode=[").append(distributionCode).append("]");
		sb.append(" clientKey=[").append(clientKey).append("]");
		sb.append(" socketConnections=[").append(socketConnections).append("]");
		sb.append(" serverAddress=[").append(serverAddress).append("]");
		sb.append(" displayName=[").append(displayName).append("]");
		sb.append(" firstName=[").append(firstName).append("]");
		sb.append(" lastName=[").append(lastName).append("]");
		sb.append(" male=[").append(male).append("]");
		sb.append(" dialCode=[").append(dialCode).append("]");
		sb.append(" locale=[").append(locale).append("]");
		sb.append(" lastRosterUpdate=[").append(lastRosterUpdate).append("]");
		sb.append(" lastProfileUpdate=[").append(lastProfileUpdate).append("]");
		sb.append(" country=[").append(countryCode).append("]");
		sb.append(" OTP=[").append(OTP).append("]");
		sb.append(" mobileNumber=[").append(mobileNumber).append("]");
		sb.append(" isGenerated=[").append(isGenerated).append("]");
		sb.append(" isPasswordGenerated=[").append(isPasswordGenerated)
				.append("]");
		sb.append(" resUrl=[").append(resUrl).append("]");
		sb.append(" dotbotUrl=[").append(dotbotUrl).append("]");
		sb.append(" }");
		return sb.toString();
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public String getOTP() {
		return OTP;
	}

	public int getPresence() {
		return presence;
	}

	public String getResUrl() {
		return resUrl;
	}

	/**
	 * An empty stored URL falls back to the default, and a slash is appended when missing, so a
	 * stored "base" is returned as "base/".
	 */
	public String getDotbotUrl() {
		String url = dotbotUrl;
		if (TextUtils.isEmpty(url)) {
			url = DEFAULT_DOTBOT_URL;
		}
		if (!url.endsWith("/")) {
			url += "/";
		}

		return url;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getOfflineErrState() {
		return offlineErrState;
	}

	public String getOfflineErrMessage() {
		return offlineErrMessage;
	}

	public void setOfflineErrState(String state) {
		this.offlineErrState = state;

	}

	public void setOfflineErrMessage(String message) {
		this.offlineErrMessage = message;
	}

}
