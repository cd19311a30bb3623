/*
 * Adds registration inputs to MobileNumberVerification: birthday, display name, female flag, a
 * minimum age in years, and a registerNewUser call.
 */
package com.fenvevan.datamodel.types;

public interface RegistrationControl extends MobileNumberVerification
{
  public int getMinRegAgeYears();
  public void setBirthday(String birthday);
  public void registerNewUser();
  public void setDisplayName(String displayName);
  public void setFemale(boolean female);
}
