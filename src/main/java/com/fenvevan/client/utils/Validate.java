package com.fenvevan.client.utils;

import java.util.Calendar;
import java.util.Date;

public class Validate
{

	// Constants for Validate()
	public static final int      VALIDATE_OK              = 0;
	public static final int      ERR_PARAM_EMPTY          = 1;
	public static final int      ERR_PARAM_WRONG_LENGTH   = 2;
	public static final int      ERR_PARAM_INVALID_CHAR   = 3;
	public static final int      ERR_DOB_OUT_OF_RANGE     = 4;
	public static final int      ERR_DOB_BELOW_MIN_AGE    = 5;
	public static final int      ERR_WEAK_PIN             = 6;

	// Constants for validating different MXit param types
	public static final int      MIN_MXIT_ID_LENGTH       = 3;
	public static final int      MAX_MXIT_ID_LENGTH       = 64;
	public static final int      MIN_PASSWORD_LENGTH      = 5;
	public static final int      MAX_PASSWORD_LENGTH      = 20;
	public static final int      MIN_PIN_LENGTH           = 6;
	public static final int      MAX_PIN_LENGTH           = 10;
	public static final int      MIN_REGISTRATION_AGE_DEFAULT = 13;


    /**
     * A birth date after the returned moment counts as below the minimum age. For age 13 the
     * estimate is 13 * 365 + 13 / 4 = 4745 + 3 = 4748 days.
     */
    public static Calendar getMaxInvalidBirthdate( int registrationMinimumAge ) {
        // Assume all years are normal leap years - we need a quick and dirty estimate
        long registrationMinimumAgeEstimationInSeconds = (registrationMinimumAge * 365L * 24 * 60 * 60) +
                                                         (registrationMinimumAge / 4L * 24 * 60 * 60);

        // Get the minimum age date, padded slightly
        Date maxInvalidBirthdate = new Date();
        maxInvalidBirthdate.setTime( System.currentTimeMillis() -
                                     (registrationMinimumAgeEstimationInSeconds * 1000) -
                                     (2 * 24 * 60 * 60 * 1000L) );
        Calendar cal = Calendar.getInstance();
        cal.setTime( maxInvalidBirthdate );

        return cal;
    }
	
	public static final boolean isInvalidEmailAddress(String emailAddress)
	{
		if (StringUtil.isNullOrEmpty(emailAddress)) return true;
		
		int firstAtSign = emailAddress.indexOf('@');
		int secondAtSign = emailAddress.lastIndexOf('@');
				
		// The search starts at the '@', so a dot in the local part does not count.
		int firstDot = emailAddress.indexOf('.',firstAtSign);
		int lastDot = emailAddress.lastIndexOf('.');
				
		// email must be a valid length	
		// we want an @ which isn't on the first position and no second @ may exist
		// we want a dot after the @ but not on the position immediately after the @
		if (emailAddress.length() < 7 ||
			firstAtSign <= 0 ||
			firstAtSign != secondAtSign ||
			firstAtSign == emailAddress.length()-1 ||
			firstDot <= firstAtSign + 1 ||
			lastDot >= emailAddress.length() - 1 )
			return true;
		
		String topLevel = emailAddress.substring(lastDot + 1);
		
		if (!StringUtil.isAsciiAlpha(topLevel)) return true;

		return false;
	}
	
	/**
     * Check to see if PIN is weak.
     * @param pwd the password
     * @return true if password is weak
     */
	public static boolean pinIsWeak(String pwd)
    {
           // The sum adds up the squared differences between neighbouring chars; the two - 48
           // terms cancel out. A PIN is weak when the sum is at most its length. "111111" gives 0
           // and "123456" gives 5, both weak. "135790" gives 4 + 4 + 4 + 4 + 81 = 97, which is not
           // weak.
           int sum = 0;
           for(int i = 0; i < pwd.length()-1; i++)
           {
               int s = Math.abs(pwd.charAt(i) - 48 - (pwd.charAt(i+1) - 48));
                   sum = sum + s*s;
           }
          return sum <= pwd.length();
    }
	
	/**
	 * Checks run in order: empty, then range, then minimum age. A future date therefore reports
	 * ERR_DOB_OUT_OF_RANGE, not ERR_DOB_BELOW_MIN_AGE.
	 */
	public static int validateDateOfBirth(String dateOfBirth, int registrationMinimumAge) {
	    // Check to see if the full date of birth is entered
        if (dateOfBirth == null || dateOfBirth.length() == 0) {
            return ERR_PARAM_EMPTY;
        }
       
        Calendar now = Calendar.getInstance();

        // Get the maximum possible birthday
        Calendar maxInvalidBirthdate = getMaxInvalidBirthdate( registrationMinimumAge );

        Calendar enteredDOB = DateUtil.parseDateTime(dateOfBirth);
        
        // DOB is totally invalid - needs to be a year between 1920 and now
        if (    DateUtil.getYear(enteredDOB) < 1920
             || enteredDOB.after(now) ) {
            return Validate.ERR_DOB_OUT_OF_RANGE;
        }

        // Check to see if the date is after the maximum invalid birthdate
        if ( enteredDOB.after( maxInvalidBirthdate ) ) {
            return Validate.ERR_DOB_BELOW_MIN_AGE;
        }

        return Validate.VALIDATE_OK;
	}

    /**
     * Validate a MXit ID
     * 
     * @param mxitId
     *            The MXit ID
     * @return One of the VALIDATE_OK / ERR_* constants
     */
	public static int validateMxitId( String mxitId )
    {
        // The rules are: length 3 to 64; only 0-9, a-z, '.' and '_' (upper case is rejected); no
        // '.' or '_' at either end; and no two of them side by side, so "a._b" fails.
        if ( mxitId == null || mxitId.length() == 0 )
        {
            return ERR_PARAM_EMPTY;
        }

        // Check to see if the minimum required length is there
        if ( mxitId.length() < MIN_MXIT_ID_LENGTH || mxitId.length() > MAX_MXIT_ID_LENGTH )
        {
            return ERR_PARAM_WRONG_LENGTH;
        }
        
    	if (mxitId.startsWith(".") || mxitId.endsWith("."))
    		return Validate.ERR_PARAM_INVALID_CHAR;
    	
    	if (mxitId.startsWith("_") || mxitId.endsWith("_"))
    		return Validate.ERR_PARAM_INVALID_CHAR;
    	
        // Check to see if all the characters are within the valid ranges
        for ( int index = 0; index < mxitId.length(); index++ )
        {
            char currentChar = mxitId.charAt( index );

            if ((currentChar < '0' || currentChar > '9') && // 0-9
            	(currentChar < 'a' || currentChar > 'z') && // a-z
				(currentChar != '.' && // .
				currentChar != '_')) { // _ 

				// We found an invalid char so we fail.
				return Validate.ERR_PARAM_INVALID_CHAR; 
			} else {
				// since the above test passed we know we
				// have a unique valid char and can now
				// check the next char if there is one.
				if (index == mxitId.length() - 1) {
					// There is no next char so we are done.
					return 0; 
				} else {

					// This runs before the next char's own validity check, which happens on the
					// following pass.
					char nextChar = mxitId.charAt( index + 1 );

					if (((currentChar == '.') && 
						 ((nextChar == '.') || (nextChar == '_'))) || 
						((currentChar == '_') && 
						 ((nextChar == '_') || (nextChar == '.')))) {
						
						return ERR_PARAM_INVALID_CHAR;
					}
				}
			}
        }

        return VALIDATE_OK;
    } // Validate

    /**
     * Any characters are accepted. Only the length, 5 to 20 inclusive, is checked, and null is
     * invalid.
     */
    public static boolean validatePassword( String password ) {
        boolean valid = false;

        if ( password != null ) {
            int length = password.length();

            if ( password != null && length >= MIN_PASSWORD_LENGTH && length <= MAX_PASSWORD_LENGTH ) {
                valid = true;
            }
        }

        return valid;
    }

    /**
     * Validate the PIN
     * 
     * @param pin
     *            The PIN
     * @return One of the VALIDATE_OK / ERR_* constants
     */
	public static int validatePin( String pin )
    {
		// Check the PIN for presence, length, digits and strength
        if ( pin == null || pin.length() == 0 )
        {
            return ERR_PARAM_EMPTY;
        }
        else if (pin.length() < MIN_PIN_LENGTH ||
        		 pin.length() > MAX_PIN_LENGTH) {
            return ERR_PARAM_WRONG_LENGTH;
        }
        else if (!StringUtil.isDigits(pin)) {
            return ERR_PARAM_INVALID_CHAR;
        }
        else if (Validate.pinIsWeak(pin)) {
            // Strength is checked last, so ERR_WEAK_PIN is returned only for a PIN that is
            // otherwise well-formed.
            return ERR_WEAK_PIN;
        }
        else {
			return VALIDATE_OK;
        }
    } // Validate
}
