/*
 * Collects optional profile fields through chained setters, turns them into an
 * MXitSetExtProfileRequest and sends it over a Transport. Every field starts null, and flags start
 * at -1, meaning the field is left out of the request. build() adds one typed attribute for each
 * field that was set, taking the type code from the types map by attribute name. sendRequest()
 * calls build() and only sends if something ended up in the request. Setters may be called in any
 * order, and the request reflects the values held when build() runs.
 */
package com.fenvevan.comms.builder;

import android.text.TextUtils;

import com.fenvevan.client.protocol.packet.MXitSetExtProfileRequest;
import com.fenvevan.comms.Transport;
import com.fenvevan.comms.future.RequestFuture;
import com.fenvevan.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class UpdateProfileBuilder {

	String mDate;
	String mMxitId;
	String mDisplayName;
	String mFirstName;
	String mLastName;
	String mStatus;
	String mWhereAmI;
	String mRelationShipStatus;
	String mGender;
	private String mAboutMe;
	String mMobileNumber;
	String mEmail;
	String mOtp;
	long mFlags;
	/**
	 * Maps each attribute name used in build() to the numeric type code passed alongside it to
	 * addAttribute.
	 */
	Map<String, Integer> types;
	/**
	 * This is the callback from setOnUpdateRunnable, and sendRequest runs it only when a request
	 * was actually handed to the transport.
	 */
	Runnable run;
	/**
	 * Each build() call replaces this with a fresh request.
	 */
	MXitSetExtProfileRequest request = null;
	String mPassword;
	String mVoipDid;
	String mVoipEnabled;

	public UpdateProfileBuilder() {
		mDate = null;
		mMxitId = null;
		mDisplayName = null;
		mFirstName = null;
		mLastName = null;
		mStatus = null;
		mWhereAmI = null;
		mRelationShipStatus = null;
		mGender = null;
		mMobileNumber = null;
		mEmail = null;
		mOtp = null;
		mPassword = null;
		mVoipDid = null;
		mVoipEnabled = null;
		// -1 means unset; 0 is a flag word like any other and is sent.
		mFlags = -1;
		run = null;
		request = null;
		types = new HashMap<String, Integer>();
		types.put("gender", 2);
		types.put("birthdate", 18);
		types.put("fullname", 10);
		types.put("title", 10);
		types.put("firstname", 10);
		types.put("lastname", 10);
		types.put("email", 10);
		types.put("statusmsg", 10);
		types.put("whereami", 10);
		types.put("aboutme", 10);
		types.put("flags", 6);
		types.put("relationship", 4);
		types.put("mobilenumber", 10);
		types.put("otp", 10);
		types.put("password", 10);
		types.put("voipdid", 10);
		types.put("voip", 2);
	}

	public UpdateProfileBuilder setBirthDate(String val) {
		mDate = val;
		return this;
	}

	public UpdateProfileBuilder setFirstName(String val) {
		mFirstName = val;
		return this;
	}

	public UpdateProfileBuilder setAboutMe(String val) {
		mAboutMe = val;
		return this;
	}

	public UpdateProfileBuilder setLastName(String val) {
		mLastName = val;
		return this;
	}

	public UpdateProfileBuilder setStatus(String val) {
		mStatus = val;
		return this;
	}

	public UpdateProfileBuilder setWhereAmI(String val) {
		mWhereAmI = val;
		return this;
	}

	public UpdateProfileBuilder setRelationShipStatus(int val) {
		// Negative values clear the field. For example, setRelationShipStatus(-1) leaves it out,
		// while setRelationShipStatus(3) stores "3".
		mRelationShipStatus = val < 0 ? null : String.valueOf(val);
		return this;
	}

	public UpdateProfileBuilder setFlags(long val) {
		mFlags = val;
		return this;
	}

	public UpdateProfileBuilder setGender(Boolean val) {
		// This is tri-state: null omits the field, true stores "1" and false stores "0".
		// setVoipEnabled uses the same mapping.
		mGender = val == null ? null : val ? "1" : "0";
		return this;
	}

	public UpdateProfileBuilder setVoipEnabled(Boolean val) {
		mVoipEnabled = val == null ? null : val ? "1" : "0";
		return this;
	}
	
	public UpdateProfileBuilder setDisplayName(String val) {
		mDisplayName = val;
		return this;
	}

	public UpdateProfileBuilder setMobileNumber(String val) {
		mMobileNumber = val;
		return this;
	}

	public UpdateProfileBuilder setOTP(String val) {
		mOtp = val;
		return this;
	}

	public UpdateProfileBuilder setMxitId(String val) {
		mMxitId = val;
		return this;
	}

	public UpdateProfileBuilder setEmail(String val) {
		mEmail = val;
		return this;
	}

	public UpdateProfileBuilder setVoipDid(String val) {
		mVoipDid = val;
		return this;
	}

	public UpdateProfileBuilder setPassword(String password) {
		this.mPassword = password;
		return this;
	}

	public MXitSetExtProfileRequest build() {

		// A new request is created on each call, so repeated build() calls do not pile up
		// attributes from earlier builds.
		request = new MXitSetExtProfileRequest(74, mMxitId);

		// Debug log of the fields that are set. otp and password are masked, and the two voip
		// fields are not logged.
		LogUtils.d("Building Request with :");
		if (mDate != null) {
			LogUtils.d("     mDate = " + mDate);
		}
		if (mDisplayName != null) {
			LogUtils.d("     mDisplayName = " + mDisplayName);
		}
		if (mFirstName != null) {
			LogUtils.d("     mFirstName = " + mFirstName);
		}
		if (mLastName != null) {
			LogUtils.d("     mLastName = " + mLastName);
		}
		if (mStatus != null) {
			LogUtils.d("     mStatus = " + mStatus);
		}
		if (mWhereAmI != null) {
			LogUtils.d("     mWhereAmI = " + mWhereAmI);
		}
		if (mRelationShipStatus != null) {
			LogUtils.d("     mRelationShipStatus = " + mRelationShipStatus);
		}
		if (mGender != null) {
			LogUtils.d("     mGender = " + mGender);
		}
		if (mAboutMe != null) {
			LogUtils.d("     mAboutMe = " + mAboutMe);
		}
		if (mMobileNumber != null) {
			LogUtils.d("     mMobileNumber = " + mMobileNumber);
		}
		if (mEmail != null) {
			LogUtils.d("     mEmail = " + mEmail);
		}
		if (mOtp != null) {
			LogUtils.d("     mOtp = ***");
		}
		if (mPassword != null) {
			LogUtils.d("     mPassword = ***");
		}
		if (mFlags >= 0) {
			LogUtils.d("     flags = " + mFlags);
		}

		// Each non-null field becomes one attribute, and an empty string is still sent, with otp
		// below as the only exception.
		if (mDate != null) {
			request.addAttribute("birthdate", types.get("birthdate"), mDate);
		}
		if (mDisplayName != null) {
			request.addAttribute("fullname", types.get("fullname"), mDisplayName);
		}
		if (mFirstName != null) {
			request.addAttribute("firstname", types.get("firstname"), mFirstName);
		}
		if (mLastName != null) {
			request.addAttribute("lastname", types.get("lastname"), mLastName);
		}
		if (mStatus != null) {
			request.addAttribute("statusmsg", types.get("statusmsg"), mStatus);
		}
		if (mWhereAmI != null) {
			request.addAttribute("whereami", types.get("whereami"), mWhereAmI);
		}
		if (mRelationShipStatus != null) {
			request.addAttribute("relationship", types.get("relationship"), mRelationShipStatus);
		}
		if (mGender != null) {
			request.addAttribute("gender", types.get("gender"), mGender);
		}
		if (mAboutMe != null) {
			request.addAttribute("aboutme", types.get("aboutme"), mAboutMe);
		}
		if (mMobileNumber != null) {
			request.addAttribute("mobilenumber", types.get("mobilenumber"), mMobileNumber);
		}
		if (mEmail != null) {
			request.addAttribute("email", types.get("email"), mEmail);
		}
		// Unlike the other fields, an empty otp is skipped as well as a null one.
		if (!TextUtils.isEmpty(mOtp)) {
			request.addAttribute("otp", types.get("otp"), mOtp);
		}
		if (mPassword != null) {
			// The password goes on the request through setMsPassword rather than as an attribute,
			// so it is not counted by getAttributes() in sendRequest.
			request.setMsPassword(mPassword);
		}
		// Any negative value is dropped, not only the -1 default. For example, setFlags(0) sends
		// "0" and setFlags(-2) sends nothing.
		if (mFlags >= 0) {
			request.addAttribute("flags", types.get("flags"), String.valueOf(mFlags));
		}
		if (mVoipDid != null) {
			request.addAttribute("voipdid", types.get("voipdid"), String.valueOf(mVoipDid));
		}

		if (mVoipEnabled != null) {
			request.addAttribute("voip", types.get("voip"), mVoipEnabled);
		}
		
		return request;
	}

	public UpdateProfileBuilder setOnUpdateRunnable(Runnable runMe) {
		this.run = runMe;
		return this;
	}

	public RequestFuture sendRequest(Transport transport) {
		build();
		RequestFuture response = null;
		// With no attributes and an empty getMsPin() value, the transport is never contacted and
		// the method returns null.
		if (request.getAttributes().size() > 0 || !TextUtils.isEmpty(request.getMsPin())) {
			response = transport.updateProfile(request);

			if (run != null) {
				// This runs synchronously right after updateProfile returns, not when the returned
				// future completes.
				run.run();
			}
		}
		return response;
	}
}
