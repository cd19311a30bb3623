package com.fenvevan.client.http.packet;

import com.fenvevan.client.http.ActivationApiErrorCode;
import com.fenvevan.client.http.HttpStatusCode;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

/**
 * Generic http response to exposing based restful api.
 *
 */
public abstract class GenericRestResponse extends GenericResponse {

    private String errorDescription;

    public GenericRestResponse(int commandType) {
        super(commandType);
    }

    /**
     * the error description from the response. Set on errors only.
     *
     * @return the error description of the response.
     */
    public String getErrorDescription() {
        return errorDescription;
    }

    /**
     * The body is read as an error only when the status is neither a success (200, 201, 202) nor 404. A body that is not
     * JSON, or lacks error_code or reason, ends with error code 99 and no description.
     */
    public void parseResponse(String response) {
        if (!isSuccessStatus() && getHttpStatusCode() != HttpStatusCode.FILE_NOT_FOUND) {
            try {
                JSONObject json = new JSONObject(response);
                setErrorCode(json.getInt("error_code"));
                errorDescription = json.getString("reason");
            } catch (JSONException e) {
                setErrorCode(ActivationApiErrorCode.InternalServerError);
            }
        }
    }
}
