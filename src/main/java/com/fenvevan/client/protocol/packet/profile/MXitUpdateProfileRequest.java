package com.fenvevan.client.protocol.packet.profile;

import com.fenvevan.client.protocol.packet.MXitRequest;

public class MXitUpdateProfileRequest extends MXitRequest {

    private String msPin = null;
    private String msName = null;
    private boolean msHiddenMsisdn = false;
    private String msYearOfBirth = null;
    private boolean msMale = false;
    private String msLocation = null;

    public MXitUpdateProfileRequest(int version, String msisdn, int sequence, int sessionId, String msPin, String msName, boolean msHiddenMsisdn, String msYearOfBirth, boolean msMale, String msLocation) {
        super(version, sessionId, sequence, 12, msisdn);
        if (version < 50) {
            throw new IllegalArgumentException("Invalid version for this constructor. " + "Version=[" + version + "]");
        }
        this.msPin = msPin;
        this.msName = msName;
        this.msHiddenMsisdn = msHiddenMsisdn;
        this.msYearOfBirth = msYearOfBirth;
        this.msMale = msMale;
        this.msLocation = msLocation;
    }

    public MXitUpdateProfileRequest(int version, String msisdn, int sequence, int sessionId, String msPin, String msName, boolean msHiddenMsisdn, boolean msMale, String msLocation) {
        super(version, sessionId, sequence, 12, msisdn);
        this.msPin = msPin;
        this.msName = msName;
        this.msHiddenMsisdn = msHiddenMsisdn;
        this.msMale = msMale;
        this.msLocation = msLocation;
    }

    public MXitUpdateProfileRequest(int version, String msisdn, String msPin, String msName, boolean msHiddenMsisdn, String msYearOfBirth, boolean msMale, String msLocation) {
        super(version, 12, msisdn);
        if (version < 50) {
            throw new IllegalArgumentException("Invalid version for this constructor. " + "Version=[" + version + "]");
        }
        this.msPin = msPin;
        this.msName = msName;
        this.msHiddenMsisdn = msHiddenMsisdn;
        this.msYearOfBirth = msYearOfBirth;
        this.msMale = msMale;
        this.msLocation = msLocation;
    }

    public MXitUpdateProfileRequest(int version, String msisdn, String msPin, String msName, boolean msHiddenMsisdn, boolean msMale, String msLocation) {
        super(version, 12, msisdn);
        this.msPin = msPin;
        this.msName = msName;
        this.msHiddenMsisdn = msHiddenMsisdn;
        this.msMale = msMale;
        this.msLocation = msLocation;
    }

    @Override
    protected void getCr(StringBuilder stringBuilder) {
    }

    @Override
    protected void getMs(StringBuilder stringBuilder) {
        stringBuilder.append("ms=")
                .append((msPin == null ? "" : msPin)).append('\u0001')
                .append((msName == null ? "" : msName)).append('\u0001')
                .append((msHiddenMsisdn ? 0x1 : 0x0));
        if (version >= 50) {
            stringBuilder.append('\u0001')
                    .append((msYearOfBirth == null ? "" : msYearOfBirth));
        }
        if (version >= 50) {
            stringBuilder.append('\u0001')
                    .append((msMale ? 0x1 : 0x0)).append('\u0001')
                    .append((msLocation == null ? "" : msLocation));
        }
    }

    @Override
    public String toString() {
        return "MXitUpdateProfileRequest {" + super.toString() +
                " msPin=[" + msPin + "]" +
                " msName=[" + msName + "]" +
                " msHiddenMsisdn=[" + msHiddenMsisdn + "]" +
                " msYearOfBitrh=[" + msYearOfBirth + "]" +
                " msMale=[" + msMale + "]" +
                " msLocation=[" + msLocation + "]}";
    }

    public String getMsPin() {
        return msPin;
    }

    public String getMsName() {
        return msName;
    }

    public boolean isMsHiddenMsisdn() {
        return msHiddenMsisdn;
    }

    public String getMsYearOfBirth() {
        return msYearOfBirth;
    }

    public boolean isMsMale() {
        return msMale;
    }

    public String getMsLocation() {
        return msLocation;
    }

    public void setMsLocation(String msLocation) {
        this.msLocation = msLocation;
    }

    public void setMsPin(String msPin) {
        this.msPin = msPin;
    }

    public void setMsName(String msName) {
        this.msName = msName;
    }

    public void setMsHiddenMsisdn(boolean msHiddenMsisdn) {
        this.msHiddenMsisdn = msHiddenMsisdn;
    }

    public void setMsYearOfBirth(String msYearOfBirth) {
        this.msYearOfBirth = msYearOfBirth;
    }

    public void setMsMale(boolean msMale) {
        this.msMale = msMale;
    }
}
