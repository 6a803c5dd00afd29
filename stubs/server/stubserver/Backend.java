// Stands in for the meeting app's backend (/meet/site, /meet/record) and the SDK's QoS log (report.php).
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the meeting backend's HTTP routes from one JSON object whose "sites" and "meetings"
 * arrays are only read, never changed. The site route hands back three account fields of a site,
 * and the meeting routes return a meeting's members, count its linked users or record per-user
 * actions. Reported actions, link counts and QoS bodies go into the three package-visible
 * collections, where other code can read them back. Every reply uses the same envelope of
 * StateCode, Message and optional Data. The routes exist only once mount has been called on a
 * server, and each one passes failOnce on to Http.route.
 */
final class Backend {
    private final JSONObject data;
    /** recordId -> (userId -> last action). */
    final Map<String, Map<String, Integer>> actions = new ConcurrentHashMap<>();
    /** recordId -> last linkNum reported. */
    final Map<String, Integer> linkNums = new ConcurrentHashMap<>();
    /**
     * The raw body of each post to /report.php, kept in the order it was added.
     */
    final List<String> qosPosts = Collections.synchronizedList(new ArrayList<String>());

    Backend(JSONObject data) {
        this.data = data;
    }

    void mount(HttpServer s, Set<String> failOnce) {
        Http.route(s, "/meet/site/getSiteConfig", (ex, body) -> {
            // A request with no siteId parameter finds no site, since site(null) matches nothing,
            // so it gets 404.
            JSONObject site = site(Http.query(ex).get("siteId"));
            if (site == null) {
                return state(404, "no such site");
            }
            // The true argument makes this fastjson object keep its keys in insertion order.
            JSONObject d = new JSONObject(true);
            for (String k : new String[]{"UserAccount", "Linkey", "LinkDomain"}) {
                d.put(k, site.getString(k));
            }
            return state(200, "ok", d);
        }, failOnce);
        Http.route(s, "/meet/record/getMeetUserList", (ex, body) -> {
            Map<String, String> q = Http.query(ex);
            JSONObject m = meeting(q.get("siteId"), q.get("recordId"));
            return m == null ? state(404, "no such meeting") : state(200, "ok", m.getJSONArray("members"));
        }, failOnce);
        Http.route(s, "/meet/record/getMeetUserNum", (ex, body) -> {
            Map<String, String> q = Http.query(ex);
            JSONObject m = meeting(q.get("siteId"), q.get("recordId"));
            if (m == null) {
                return state(404, "no such meeting");
            }
            // A count stored by setMeetUserNum takes priority; otherwise users whose last action
            // is 2 are counted, so {a:2, b:3, c:2} gives 2.
            Integer n = linkNums.get(m.getString("recordId"));
            if (n == null) {
                n = 0;
                for (Integer a : userActions(m.getString("recordId")).values()) {
                    n += a == 2 ? 1 : 0;
                }
            }
            JSONObject d = new JSONObject();
            d.put("LinkUserCount", n);
            return state(200, "ok", d);
        }, failOnce);
        Http.route(s, "/meet/record/setMeetUserNum", (ex, body) -> {
            Map<String, String> q = Http.query(ex);
            JSONObject m = meeting(q.get("siteId"), q.get("recordId"));
            if (m == null) {
                return state(404, "no such meeting");
            }
            // The count is keyed by the meeting's own recordId; a missing or non-numeric linkNum
            // makes parseInt throw.
            linkNums.put(m.getString("recordId"), Integer.parseInt(q.get("linkNum")));
            return state(200, "ok");
        }, failOnce);
        // This route restricts the meeting to the given site, while setUserMeetingStatus passes
        // null and so matches a meeting on any site.
        Http.route(s, "/meet/record/setMeetStatus", (ex, body) ->
                status(Http.query(ex).get("siteId"), JSONObject.parseObject(body)), failOnce);
        Http.route(s, "/meet/record/setUserMeetingStatus", (ex, body) ->
                status(null, JSONObject.parseObject(body)), failOnce);
        Http.route(s, "/report.php", (ex, body) -> {
            qosPosts.add(body);
            return Http.json(Collections.singletonMap("status", 0));
        }, failOnce);
    }

    /**
     * An unknown recordId gives an empty, read-only map rather than null.
     */
    Map<String, Integer> userActions(String recordId) {
        Map<String, Integer> m = actions.get(recordId);
        return m == null ? Collections.<String, Integer>emptyMap() : m;
    }

    /** Records one user's action (1 enter, 2 speak, 3 stop speaking, 4 leave) in a meeting. */
    private Http.Reply status(String siteId, JSONObject b) {
        String recordId = any(b, "RecordId");
        String userId = any(b, "UserId");
        String action = any(b, "Action");
        JSONObject m = meeting(siteId, recordId);
        // A missing user or action gets the same 404 as an unknown meeting.
        if (m == null || userId == null || action == null) {
            return state(404, "no such meeting");
        }
        // Each user keeps only the latest action, so a later 4 overwrites an earlier 2; the value
        // is trimmed before parsing, so " 2" gives 2.
        actions.computeIfAbsent(recordId, k -> new ConcurrentHashMap<>()).put(userId, Integer.parseInt(action.trim()));
        return state(200, "ok");
    }

    /** The key read without regard to case, as the app's JSON binding does. */
    private static String any(JSONObject o, String key) {
        // The first key that matches with a non-null value wins, and non-text values are turned
        // into text, so a number 42 gives "42".
        for (Map.Entry<String, Object> e : o.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key) && e.getValue() != null) {
                return String.valueOf(e.getValue());
            }
        }
        return null;
    }

    JSONObject site(String siteId) {
        for (Object o : data.getJSONArray("sites")) {
            JSONObject s = (JSONObject) o;
            // String.valueOf lets a numeric siteId in the data match the text of the query.
            if (String.valueOf(s.get("siteId")).equals(siteId)) {
                return s;
            }
        }
        return null;
    }

    JSONObject siteOfApp(String appId) {
        for (Object o : data.getJSONArray("sites")) {
            JSONObject s = (JSONObject) o;
            if (s.getString("UserAccount").equals(appId)) {
                return s;
            }
        }
        return null;
    }

    /** A meeting by site and record id; a null siteId matches any site. */
    JSONObject meeting(String siteId, String recordId) {
        // An unknown siteId returns null before any meeting is scanned.
        if (recordId == null || (siteId != null && site(siteId) == null)) {
            return null;
        }
        JSONArray ms = data.getJSONArray("meetings");
        for (Object o : ms) {
            JSONObject m = (JSONObject) o;
            // The first meeting with that recordId (and site, when one is given) is returned.
            if (recordId.equals(m.getString("recordId"))
                    && (siteId == null || String.valueOf(m.get("siteId")).equals(siteId))) {
                return m;
            }
        }
        return null;
    }

    private static Http.Reply state(int code, String msg) {
        return state(code, msg, null);
    }

    private static Http.Reply state(int code, String msg, Object d) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("StateCode", code);
        r.put("Message", msg);
        // With no data, the Data key is left out of the reply entirely.
        if (d != null) {
            r.put("Data", d);
        }
        return Http.json(r);
    }
}
