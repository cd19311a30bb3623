/*
 * Declares the contract for a mobile-number verification step. It covers the selected Country, the
 * mobile number and the OTP, saving a RegisterClientResponse for registration or login with a long
 * result, three URL getters, and a country list. It also builds BaseFragment screens for first,
 * next and back navigation from a Context.
 */
package com.fenvevan.datamodel.types;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.fenvevan.client.http.Country;
import com.fenvevan.client.http.packet.activation.RegisterClientResponse;
import com.fenvevan.ui.fragments.BaseFragment;

import java.util.ArrayList;

public interface MobileNumberVerification
{
  public void setMobileNumberRequestOTP(String mobileNumber);
  public void requestOtp();
  
  public boolean isOtpVerified();
  /**
   * The abstract modifier has no effect on an interface method; this is declared like the others.
   */
  public abstract boolean isVerifyStrict();
  
  public void setCountry(Country country);
  public Country getCountry();

  public void setMobileNumber(String mobile);
  public String getMobileNumber();

  public void setOtp(String otp);
  public String getOtp();

  public abstract long saveRegisterToDB(RegisterClientResponse regResponse);

  /**
   * The login save takes credentials, an auto-login flag and a dbId along with the response.
   */
  public abstract long saveLoginToDB(RegisterClientResponse regResponse, String accountName, String password,
      boolean autoLogin, long dbId);

  public String getDotBotUrl();

  public String getResUrl();

  public String getVoipUrl();  

  public ArrayList<Country> getCountries();

  public BaseFragment getFirstFragment(Context ctx);

  public void storeVerifiedMobileNumber(FragmentActivity activity);

  /**
   * Returns nothing, so callers must obtain any resulting countries through another member.
   */
  public void getLocationCountries(String mccMnc);

  /**
   * Navigation methods take a Context and return a BaseFragment, so callers move between screens
   * without naming concrete fragments.
   */
  public BaseFragment getNextFragment(Context ctx);
  public BaseFragment getBackFragment(Context ctx);
  
}
