/*
 * Stand-in for the report-abuse service (activation config "reportabuseUrl"), which the app
 * reaches through the messaging server's HTTP gateway (200035): POST incident/ with the incident as
 * ReportAbuseIncidentRequest writes it. Incidents are kept in memory. The reply is the new incident's id,
 * as ReportAbuseIncidentResponse reads it; a request without a type, a reporter, an offender or a
 * reason, or one that repeats an incident already kept, gets an error status instead.
 */
package standin.http;

import com.fenvevan.client.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ReportAbuse extends Service {

    private final List<JSONObject> incidents = new ArrayList<JSONObject>();

    ReportAbuse() {
        super("/reportabuse/");
    }

    @Override
    Reply serve(Request r) throws Exception {
        if (!r.is("POST", "incident/")) {
            return Reply.notFound(r.path);
        }
        JSONObject in = r.json();
        for (String field : new String[] {"type", "reportingUserId", "offendingUserId"}) {
            if (in.optString(field).trim().isEmpty()) {
                return Reply.error(400, 1, "No " + field);
            }
        }
        JSONObject data = in.optJSONObject("incidentData");
        String reason = data == null ? "" : data.optString("reason").trim();
        if (reason.isEmpty()) {
            return Reply.error(400, 2, "No reason");
        }
        synchronized (incidents) {
            for (JSONObject kept : incidents) {
                if (kept.getString("reportingUserId").equals(in.getString("reportingUserId"))
                        && kept.getString("offendingUserId").equals(in.getString("offendingUserId"))
                        && kept.getString("type").equals(in.getString("type"))) {
                    return Reply.error(409, 3, "Already reported");
                }
            }
            incidents.add(in);
            String id = String.valueOf(incidents.size());
            log("incident " + id + ": " + in.getString("reportingUserId") + " reports " + in.getString("type") + " of "
                    + in.getString("offendingUserId") + ": " + reason);
            return Reply.json(201, new JSONObject().put("incidentId", id));
        }
    }
}
