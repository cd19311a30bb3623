package com.fenvevan.client.http.packet.activation;

import com.fenvevan.client.http.packet.GenericRestResponse;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

/**
 * The GetLocationResponse contains information about the users geographical location.
 */
public class GetLocationResponse extends GenericRestResponse {

    private String city;
    private String countryCode;
    private String countryName;
    private String dialingCode;
    private double latitude;
    private double longitude;
    /**
     * Absent from the response, this and latitude and longitude stay 0, the same as a real 0
     * value.
     */
    private int networkOperatorId;

    private String regionCode;
    private String internationalPrefix;
    private String nationalPrefix;

    /**
     * Uses 3, the same value GetLocationRequest passes.
     */
    public GetLocationResponse() {
        super(3);
    }

    /**
     * Returns the city that the user is currently residing in.
     *
     * @return Returns the city.
     */
    public String getCity() {
        return city;
    }

    /**
     * Returns the country code of the country which the user is residing in.
     *
     * @return Returns the country code.
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Returns the full name of the country that the user is residing in.
     *
     * @return Returns the country name.
     */
    public String getCountryName() {
        return countryName;
    }

    /**
     * Returns the dialing code for the country that the user resides in.
     *
     * @return Returns the dialing code.
     */
    public String getDialingCode() {
        return dialingCode;
    }

    /**
     * Null unless the response contains InternationalPrefix.
     */
    public String getInternationalPrefix() {
        return internationalPrefix;
    }

    /**
     * Returns the users GPS latitude.
     *
     * @return Returns the latitude.
     */
    public double getLatitude() {
        // Returns 0.0 both for a real latitude of 0 and when the response had no Latitude.
        return latitude;
    }

    /**
     * Returns the users GPS longitude.
     *
     * @return Returns the longitude.
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Returns the national prefix of the country that the user resides in, if any.
     *
     * @return Returns the national prefix.
     */
    public String getNationalPrefix() {
        return nationalPrefix;
    }

    /**
     * Returns the ID of the phone's network operator.
     *
     * @return Returns the network operator id.
     */
    public int getNetworkOperatorId() {
        // Returns 0 both for operator 0 and when the response had no NetworkOperatorId.
        return networkOperatorId;
    }

    /**
     * Returns the region code of the country or region that the user is residing in.
     *
     * @return Returns the region code.
     */
    public String getRegionCode() {
        return regionCode;
    }

    @Override
    public int getSubSystem() {
        return 0;
    }

    /**
     * Every field is optional. An absent key leaves strings null and numbers at 0. A key present
     * with an unreadable value sets error code -1, keeping fields read before it and leaving later
     * ones unset.
     */
    @Override
    public void parseResponse(String jsonString) {
        super.parseResponse(jsonString);

        if (!hasError()) {
            try {
                JSONObject json = new JSONObject(jsonString);

                if (json.has("City")) {
                    city = json.getString("City");
                }
                if (json.has("CountryCode")) {
                    countryCode = json.getString("CountryCode");
                }
                if (json.has("CountryName")) {
                    countryName = json.getString("CountryName");
                }
                if (json.has("Latitude")) {
                    latitude = json.getDouble("Latitude");
                }
                if (json.has("Longitude")) {
                    longitude = json.getDouble("Longitude");
                }
                if (json.has("NetworkOperatorId")) {
                    networkOperatorId = json.getInt("NetworkOperatorId");
                }
                if (json.has("RegionCode")) {
                    regionCode = json.getString("RegionCode");
                }

                // Additional
                if (json.has("DialingCode")) {
                    dialingCode = json.getString("DialingCode");
                }
                if (json.has("InternationalPrefix")) {
                    internationalPrefix = json.getString("InternationalPrefix");
                }
                if (json.has("NationalPrefix")) {
                    nationalPrefix = json.getString("NationalPrefix");
                }
            } catch (JSONException e) {
                setErrorCode(-1);
            }
        }
    }

}
