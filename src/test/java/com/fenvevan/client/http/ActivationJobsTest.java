/*
 * Drives the activation and verification request and response classes over real HTTP, against an
 * HttpStandIns server started once for the class on a free port. send builds the URL or POST body
 * from a request, copies its headers, and gives the status and decoded text to the response. Tests
 * chain results: the configuration supplies the verification URL, requesting a code captures that
 * code from console output, and the verify requests then use it.
 */
package com.fenvevan.client.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvevan.client.http.packet.GenericRequest;
import com.fenvevan.client.http.packet.GenericResponse;
import com.fenvevan.client.http.packet.activation.GetConfigRequest;
import com.fenvevan.client.http.packet.activation.GetConfigResponse;
import com.fenvevan.client.http.packet.activation.GetCountriesRequest;
import com.fenvevan.client.http.packet.activation.GetCountriesResponse;
import com.fenvevan.client.http.packet.activation.GetLocationRequest;
import com.fenvevan.client.http.packet.activation.GetLocationResponse;
import com.fenvevan.client.http.packet.activation.RegisterClientRequest;
import com.fenvevan.client.http.packet.activation.RegisterClientResponse;
import com.fenvevan.client.http.packet.verification.RequestOtpRequest;
import com.fenvevan.client.http.packet.verification.RequestOtpResponse;
import com.fenvevan.client.http.packet.verification.VerifyOtpRequest;
import com.fenvevan.client.http.packet.verification.VerifyOtpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.http.HttpStandIns;

/**
 * The registration jobs (configuration, country, one-time code, register client) through the
 * client's own activation and verification classes, against the HTTP stand-ins on a free port.
 */
public class ActivationJobsTest {

    /**
     * Shared by every test in the class; created in start and shut down in stop.
     */
    private static HttpStandIns standIns;
    /**
     * Base URL of that server, used as the prefix for every request.
     */
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 picks a free port. The address string is what a registration reply later lists as
        // its socket connection.
        standIns = HttpStandIns.start(0, "127.0.0.1:9119");
        base = standIns.baseUrl();
    }

    @AfterClass
    public static void stop() {
        standIns.stop();
    }

    /** Sends a request the way comms/http/HttpConnection does and hands the reply to the response. */
    private static <T extends GenericResponse> T send(GenericRequest request, T response) throws Exception {
        // For a GET, this text is appended to the base URL; for a POST, it is the body. A null is
        // treated as empty.
        String text = request.getHttpRequest();
        text = text == null ? "" : text;
        URL url = new URL(request.getIsPostRequest() ? request.getBaseUrl() : request.getBaseUrl() + text);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // The headers come back untyped, so each one is cast to HttpHeader.
        for (Object header : request.getHeaders()) {
            connection.setRequestProperty(((HttpHeader) header).name, ((HttpHeader) header).value);
        }
        if (request.getIsPostRequest()) {
            connection.setDoOutput(true);
            // Closing the stream finishes the body before getResponseCode is called.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for statuses of 400 and above, so error
        // bodies are read from getErrorStream. That stream can be null when there is no body,
        // which gives an empty array.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] data = in == null ? new byte[0] : in.readAllBytes();
        // Parameters such as "; charset=..." are removed so the bare media type can be matched. A
        // missing Content-Type becomes "" and is decoded as UTF-8.
        String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0];
        // Image, audio, video and any application type, including application/json, are decoded
        // one byte per char as ISO-8859-1.
        boolean binary = type.matches("(image|audio|video|application)/.*");
        response.setResponse(new String(data, binary ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8), status);
        return response;
    }

    /**
     * Fetches a single key and fails the test on any error.
     */
    private static String config(String key) throws Exception {
        GetConfigResponse config = send(new GetConfigRequest(base, key), new GetConfigResponse());
        assertFalse(config.hasError());
        return config.getConfigurationValue(key);
    }

    /** Requests a code and reads it from the stand-in's log, as the user reads the SMS. */
    private static String[] requestCode(String verifyUrl, String number) throws Exception {
        // System.out is swapped so that text printed while the request runs is captured. It is
        // restored in finally even if send throws.
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true, "UTF-8"));
        RequestOtpResponse sent;
        try {
            sent = send(new RequestOtpRequest(verifyUrl, number, "ZA", false, false), new RequestOtpResponse());
        } finally {
            System.setOut(console);
        }
        assertFalse(sent.hasError());
        // Matches "+", the returned number, ": ", then text up to "code is " and six digits. The
        // first group is the code.
        Matcher sms = Pattern.compile("\\+" + sent.getMsisdn() + ": .*code is (\\d{6})").matcher(log.toString("UTF-8"));
        assertTrue(log.toString("UTF-8"), sms.find());
        return new String[] {sent.getMsisdn(), sms.group(1)};
    }

    @Test
    public void configurationNamesTheServicesAndRejectsAnUnknownKey() throws Exception {
        // A null key asks for the whole configuration.
        GetConfigResponse all = send(new GetConfigRequest(base, null), new GetConfigResponse());
        assertFalse(all.hasError());
        assertEquals(base + "verification/address/", all.getConfigurationValue(ConfigurationKey.VerificationUrl));
        assertTrue(all.getConfigurationValue(ConfigurationKey.DotBotUrl).startsWith(base));
        // Asking for one key returns a configuration holding just that one entry.
        assertEquals(1, send(new GetConfigRequest(base, "minage"), new GetConfigResponse()).getConfiguration().size());

        GetConfigResponse unknown = send(new GetConfigRequest(base, "no such key"), new GetConfigResponse());
        assertTrue(unknown.hasError());
        assertEquals(ActivationApiErrorCode.InvalidConfigurationKey, unknown.getErrorCode());
        // The error description must name the rejected key.
        assertTrue(unknown.getErrorDescription(), unknown.getErrorDescription().contains("no such key"));
    }

    @Test
    public void countryIsDetectedFromTheNetworkAndListed() throws Exception {
        GetLocationResponse location = send(new GetLocationRequest(base, "4711", "01", "655", "17"), new GetLocationResponse());
        assertFalse(location.hasError());
        assertEquals("ZA", location.getCountryCode());
        assertEquals("27", location.getDialingCode());
        assertEquals(65501, location.getNetworkOperatorId());

        GetCountriesResponse countries = send(new GetCountriesRequest(base), new GetCountriesResponse());
        assertFalse(countries.hasError());
        // The country list is expected to start with ZA.
        assertEquals("ZA", ((Country) countries.getCountries().get(0)).getCountryCode());
    }

    @Test
    public void aCodeSentToTheNumberVerifiesIt() throws Exception {
        String verifyUrl = config(ConfigurationKey.VerificationUrl);
        // A local number with spaces comes back in international form, so "082 123 4567" becomes
        // "27821234567".
        String[] sent = requestCode(verifyUrl, "082 123 4567");
        assertEquals("27821234567", sent[0]);

        // Picks a code that is guaranteed to differ from the real one.
        String wrong = sent[1].equals("000000") ? "111111" : "000000";
        VerifyOtpResponse rejected = send(new VerifyOtpRequest(verifyUrl, sent[0], wrong), new VerifyOtpResponse());
        // A wrong code is not an error; the reply just says the number is not verified.
        assertFalse(rejected.hasError());
        assertFalse(rejected.isVerified());

        VerifyOtpResponse verified = send(new VerifyOtpRequest(verifyUrl, sent[0], sent[1]), new VerifyOtpResponse());
        assertFalse(verified.hasError());
        assertTrue(verified.isVerified());
    }

    @Test
    public void verificationErrorsCarryTheCodesTheAppShows() throws Exception {
        String verifyUrl = config(ConfigurationKey.VerificationUrl);
        // Each failure carries its own code: an unknown country gives HTTP 400 with code 2, an
        // unknown number gives 1, and a malformed code gives 3.
        RequestOtpResponse country = send(new RequestOtpRequest(verifyUrl, "0821234567", "XX", false, false), new RequestOtpResponse());
        assertEquals(400, country.getHttpStatusCode());
        assertEquals(2, country.getErrorCode());

        VerifyOtpResponse unknownNumber = send(new VerifyOtpRequest(verifyUrl, "27831110000", "123456"), new VerifyOtpResponse());
        assertEquals(1, unknownNumber.getErrorCode());

        // The "+" form with spaces is also accepted.
        String[] sent = requestCode(verifyUrl, "+27 84 555 0101");
        VerifyOtpResponse badCode = send(new VerifyOtpRequest(verifyUrl, sent[0], "12"), new VerifyOtpResponse());
        assertEquals(3, badCode.getErrorCode());
        assertFalse(badCode.isVerified());
    }

    @Test
    public void aRegisteredClientGetsItsKeyAndTheMessagingServer() throws Exception {
        RegisterClientResponse registered = send(new RegisterClientRequest(base, "Acme", "Phone 1", true, "ZA", "7.3.0", "en",
                "6", "device-1"), new RegisterClientResponse());
        assertFalse(registered.hasError());
        // The client key must be exactly 16 characters long.
        assertEquals(16, registered.getClientKey().length());
        assertFalse(registered.getDistributionCode().isEmpty());
        // The socket address is the second argument given to HttpStandIns.start.
        assertEquals("127.0.0.1:9119", registered.getSocketConnections().get(0));
        assertTrue(registered.getHttpConnections().isEmpty());

        RegisterClientResponse refused = send(new RegisterClientRequest(base, "Acme", "Phone 1", true, "XX", "7.3.0", "en",
                "6", "device-1"), new RegisterClientResponse());
        assertTrue(refused.hasError());
        assertEquals(ActivationApiErrorCode.InvalidCountryCode, refused.getErrorCode());
        // A refused registration carries no client key.
        assertEquals(null, refused.getClientKey());
    }
}
