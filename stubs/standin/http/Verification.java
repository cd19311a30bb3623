/*
 * Stand-in for the verification API (config "verifyurl"): one-time codes for phone numbers
 * (client.http.packet.verification). The code goes to this process's log, the way an SMS would reach
 * the user. Errors are the 400 replies RegistrationFragment shows: 1 number, 2 country, 3 code.
 */
package standin.http;

import com.fenvevan.client.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Verification extends Service {

    private final SecureRandom random = new SecureRandom();
    /** Pending code by number, in international form without '+'. */
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private final Set<String> verified = ConcurrentHashMap.newKeySet();
    /** Missed-call verifications: uid to number. */
    private final Map<String, String> calls = new ConcurrentHashMap<String, String>();

    Verification() {
        super("/verification/address/");
    }

    /** A number as dialled in a country, in international form without '+', or null if it is none. */
    static String international(String number, String[] country) {
        String n = number.replaceAll("[\\s().-]", "");
        if (n.startsWith("+")) {
            n = n.substring(1);
        } else if (n.startsWith(country[2])) {
            n = n.substring(country[2].length());
        } else if (n.startsWith(country[4]) && !n.startsWith(country[1])) {
            n = country[1] + n.substring(country[4].length());
        } else if (!n.startsWith(country[1])) {
            n = country[1] + n;
        }
        return n.matches("[1-9]\\d{7,14}") ? n : null;
    }

    @Override
    Reply serve(Request r) throws Exception {
        if (r.is("POST", "msisdn")) {
            JSONObject in = r.json();
            String[] country = Activation.country(in.optString("CountryCode"));
            if (country == null) {
                return Reply.error(400, 2, "Unknown country code " + in.optString("CountryCode"));
            }
            String msisdn = international(in.optString("Msisdn"), country);
            if (msisdn == null) {
                return Reply.error(400, 1, "Not a mobile number: " + in.optString("Msisdn"));
            }
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(msisdn, code);
            log("SMS to +" + msisdn + ": your verification code is " + code);
            return Reply.json(200, new JSONObject().put("Msisdn", msisdn));
        }
        if (r.method.equals("GET") && r.path.startsWith("msisdn/")) {
            String msisdn = r.segment(1).replaceFirst("^\\+", "");
            String otp = r.query.get("otp");
            String code = codes.get(msisdn);
            if (code == null && !verified.contains(msisdn)) {
                return Reply.error(400, 1, "No code was sent to " + msisdn);
            }
            if (otp == null || !otp.matches("\\d{6}")) {
                return Reply.error(400, 3, "A code has six digits");
            }
            boolean ok = otp.equals(code);
            if (ok) {
                codes.remove(msisdn);
                verified.add(msisdn);
            }
            return Reply.json(200, new JSONObject().put("IsVerified", ok));
        }
        if (r.method.equals("GET") && r.path.startsWith("address/mc/request/")) {
            String msisdn = r.segment(3).replaceFirst("^\\+", "");
            if (!msisdn.matches("[1-9]\\d{7,14}")) {
                return Reply.error(400, 1, "Not a mobile number: " + msisdn);
            }
            String uid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            calls.put(uid, msisdn);
            return Reply.json(200, new JSONObject().put("NumberToDial", "+27800" + msisdn.substring(msisdn.length() - 6))
                    .put("Uid", uid));
        }
        if (r.method.equals("GET") && r.path.startsWith("address/mc/status/")) {
            String msisdn = calls.get(r.segment(3));
            if (msisdn == null) {
                return Reply.notFound(r.path);
            }
            return Reply.json(200, new JSONObject().put("Msisdn", msisdn).put("Status", verified.contains(msisdn) ? 1 : 0));
        }
        return Reply.notFound(r.path);
    }
}
