/*
 * Carries a name, hidden-number flag, birth date and gender for command 26, and getRecords writes
 * them as four fields joined by '\1', with the booleans as 1 or 0. MXitGetExtProfileResponse
 * builds one through the error constructor plus setters to produce this older layout, so any field
 * it does not set keeps its default here.
 */
package com.fenvevan.client.protocol.packet;

/**
 * Get Profile Response
 */
public class MXitGetProfileResponse extends MXitResponse
{
    private String  rName         = "";
    private boolean rHiddenMsisdn = false;
    /**
     * Null means no date; getRecords writes it as an empty field.
     */
    private String  rDateOfBirth  = null;
    /**
     * Defaults to true, so a response whose gender is never set writes 1.
     */
    private boolean rMale         = true;

    public MXitGetProfileResponse(int sequence,
                                  int errorCode,
                                  String errorMsg)
    {
        // Version is fixed at 0 and the profile fields keep their defaults until setters change
        // them.
        super(0, sequence, 26, errorCode, errorMsg);
    }

    public MXitGetProfileResponse(int packetVersion,
                                  int sequence,
                                  String name,
                                  boolean hiddenMsisdn,
                                  String dateOfBirth,
                                  boolean isMale)
    {
        super(packetVersion, sequence, 26);
        this.rName = name;
        this.rHiddenMsisdn = hiddenMsisdn;
        this.rDateOfBirth = dateOfBirth;
        this.rMale = isMale;
    }

    @Override
    protected void getRecords(StringBuilder msBuf)
    {
        // Worked example: name "Ann", hidden true, no date, male false gives Ann, 1, empty, 0
        // joined by '\1', with no separator after the last field.
        msBuf.append(rName).append('\1');
        msBuf.append((rHiddenMsisdn ? 1 : 0)).append('\1');
        // The date is the only field with a null check; null becomes an empty field between the
        // separators.
        msBuf.append(rDateOfBirth == null ? "" : rDateOfBirth).append('\1');
        msBuf.append((rMale ? 1 : 0));
    }

    @Override
    public String toString()
    {
        return "MXitGetProfileResponse {"
                + super.toString()
                + " rName=["
                + rName
                + "] rHidden=["
                + rHiddenMsisdn
                + "] rDateOfBirth=["
                + rDateOfBirth
                + "] rMale=["
                + rMale
                + "]"
                + "}";
    }

    /**
     * @return the rName
     */
    public String getRName()
    {
        return rName;
    }

    /**
     * @param name the rName to set
     */
    public void setRName(String name)
    {
        this.rName = name;
    }

    /**
     * @return the rHiddenMsisdn
     */
    public boolean isRHiddenMsisdn()
    {
        return rHiddenMsisdn;
    }

    /**
     * @param hiddenMsisdn the rHiddenMsisdn to set
     */
    public void setRHiddenMsisdn(boolean hiddenMsisdn)
    {
        this.rHiddenMsisdn = hiddenMsisdn;
    }

    /**
     * @return the rDateOfBirth
     */
    public String getRDateOfBirth()
    {
        return rDateOfBirth;
    }

    /**
     * @param dateOfBirth the rDateOfBirth to set
     */
    public void setRDateOfBirth(String dateOfBirth)
    {
        this.rDateOfBirth = dateOfBirth;
    }

    /**
     * @return the rMale
     */
    public boolean isRMale()
    {
        return rMale;
    }

    /**
     * @param male the rMale to set
     */
    public void setRMale(boolean male)
    {
        this.rMale = male;
    }
}
