/*
 * Holds one VoIP account: its name, id, version, DID holders, voicemail PIN and email, the
 * endpoint list and the endpoint in use. An instance is built in one of two ways. Built from the
 * current row of a database cursor, it gets exactly one DID holder and one endpoint. Built from
 * passed values, it stores them as they are. Setters replace whole fields, and the has-checks and
 * isAccountAbleToReceiveVoipCalls give yes/no answers from those fields.
 */
package com.fenvevan.voip;

import android.database.Cursor;

import com.fenvevan.client.http.packet.voip.entities.DidHolder;
import com.fenvevan.client.http.packet.voip.entities.VoipEndpoint;
import com.fenvevan.client.http.packet.voip.entities.VoipEndpointLocation;
import com.fenvevan.client.utils.StringUtil;
import com.fenvevan.datamodel.Query.VoipAccountsInfo;

import java.util.Vector;

/*
 * The class that is used to hold details about MXit Voip Accounts
 *
 */

public class VoipAccount {

    public static final int ACCOUNT_DETAILS_OUT_OF_SYNC = 409;

    private Vector<DidHolder> didHolderObjects;
    private String voiceMailPin;
    private String voiceMailEmail;
    private VoipEndpoint[] endpoints;
    private VoipEndpoint currentEndpoint;
    private String accountName;
    private String accountId;
    private String accountVersion;

    /**
     * Reads the account's columns from the cursor's current row, so the caller must have moved the
     * cursor onto a row first. The expiry timestamp is stored as text and parsed with
     * Long.parseLong, which throws NumberFormatException if that column is null or not a whole
     * number.
     */
    public VoipAccount(Cursor cursorInfo) {
        this.accountName = VoipAccountsInfo.USER_ID.getString(cursorInfo);
        this.didHolderObjects = new Vector<DidHolder>(1);
        DidHolder didHolder = new DidHolder(VoipAccountsInfo.DID.getString(cursorInfo), accountName);
        this.didHolderObjects.add(didHolder);
        this.voiceMailPin = VoipAccountsInfo.VOICE_MAIL_PIN.getString(cursorInfo);
        this.voiceMailEmail = VoipAccountsInfo.VOICE_MAIL_EMAIL.getString(cursorInfo);
        this.accountId = VoipAccountsInfo.VOIP_ACCOUNT_ID.getString(cursorInfo);
        this.accountVersion = VoipAccountsInfo.VOIP_ACCOUNT_VERSION.getString(cursorInfo);

        this.currentEndpoint = new VoipEndpoint(
                VoipAccountsInfo.DEVICE.getString(cursorInfo),
                VoipAccountsInfo.IMEI.getString(cursorInfo),
                VoipAccountsInfo.IMSI.getString(cursorInfo),
                new VoipEndpointLocation(
                        VoipAccountsInfo.CLIENT_IP.getString(cursorInfo),
                        VoipAccountsInfo.COUNTRY_CODE.getString(cursorInfo)
                ),
                accountName,
                VoipAccountsInfo.OS.getString(cursorInfo),
                VoipAccountsInfo.SIP_PASSWORD.getString(cursorInfo),
                VoipAccountsInfo.SIP_ADDRESS.getString(cursorInfo),
                VoipAccountsInfo.SIP_PORT.getString(cursorInfo),
                VoipAccountsInfo.TTL.getInt(cursorInfo),
                Long.parseLong(VoipAccountsInfo.EXPIRY_TIMESTAMP.getString(cursorInfo)),
                VoipAccountsInfo.TURN_PASSWORD.getString(cursorInfo),
                VoipAccountsInfo.TURN_ADDRESS.getString(cursorInfo),
                VoipAccountsInfo.TURN_PORT.getString(cursorInfo)
        );

        // The endpoint list holds just the current endpoint, so endpoints[0] and currentEndpoint
        // are the same object.
        this.endpoints = new VoipEndpoint[1];
        this.endpoints[0] = this.currentEndpoint;
    }

    /**
     * Stores each argument by reference with no copying or null checks, so later changes to the
     * passed vector or array show through this account.
     */
    public VoipAccount(final String _accountName,
                       final Vector<DidHolder> _didHolderObjects,
                       final String _voiceMailPin,
                       final String _voiceMailEmail,
                       final VoipEndpoint[] _endpoints,
                       final VoipEndpoint _currentEndpoint, String _accountId, String _accountVersion) {
        this.accountName = _accountName;
        this.didHolderObjects = _didHolderObjects;
        this.voiceMailPin = _voiceMailPin;
        this.voiceMailEmail = _voiceMailEmail;
        this.endpoints = _endpoints;
        this.currentEndpoint = _currentEndpoint;
        this.accountId = _accountId;
        this.accountVersion = _accountVersion;
    }

    /**
     * Returns the stored vector itself, so callers that modify it change this account's DID
     * holders.
     */
    public Vector<DidHolder> getDidHolders() {
        return this.didHolderObjects;
    }

    public void setDidHolders(final Vector<DidHolder> _didHolderObjects) {
        this.didHolderObjects = _didHolderObjects;
    }

    public void setEndpoints(final VoipEndpoint[] _endpoints) {
        this.endpoints = _endpoints;
    }

    public VoipEndpoint[] getEndpoints() {
        return this.endpoints;
    }

    public VoipEndpoint getCurrentEndpoint() {
        return this.currentEndpoint;
    }

    public void setCurrentEndpoint(final VoipEndpoint _currentEndpoint) {
        this.currentEndpoint = _currentEndpoint;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public String getAccountId() {
        return this.accountId;
    }

    public String getAccountVersion() {
        return this.accountVersion;
    }

    /**
     * False for both a null array and an empty one.
     */
    public boolean hasEndpoints() {
        return (getEndpoints() != null) && (getEndpoints().length > 0);
    }

    /**
     * Only the first holder's DID is tested through StringUtil.isNullOrEmpty, so later holders
     * never affect the result.
     */
    public boolean hasDid() {
        return (getDidHolders() != null) && !getDidHolders().isEmpty() && !StringUtil.isNullOrEmpty(getDidHolders().elementAt(0).getDid());
    }

    /**
     * Method to check if this MXit user account can receive voip calls.
     * The locally stored currentEndpoint must match with the accountName.
     * If this is not the case then do not allow voip call to this account
     */
    public boolean isAccountAbleToReceiveVoipCalls() {
        // A null current endpoint gives false before getName is called; otherwise the endpoint's
        // name must equal accountName exactly, case included.
        return currentEndpoint != null && currentEndpoint.getName().equals(accountName);
    }
}
