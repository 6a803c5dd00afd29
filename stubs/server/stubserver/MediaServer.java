// Stands in for the SDK's RTC media server: publish/subscribe SDP exchange, mix_control and /area.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class MediaServer {
    private final String area;
    private final int port;
    private final SecureRandom random = new SecureRandom();
    /** "<appId>_<channel>/<user>" -> the publisher's offer (";;" lines). */
    final Map<String, String> streams = new ConcurrentHashMap<>();
    /** mix room -> peers (name -> peer). */
    final Map<String, Map<String, JSONObject>> mixRooms = new ConcurrentHashMap<>();

    MediaServer(String area, int port) {
        this.area = area;
        this.port = port;
    }

    void mount(HttpServer s, Set<String> failOnce) {
        Http.route(s, "/area", (ex, body) -> Http.json(Collections.singletonMap("area", area)), failOnce);
        Http.route(s, "/mix_control", (ex, body) -> mix(JSONObject.parseObject(body)), failOnce);
        Http.route(s, "/", (ex, body) -> {
            String stream = ex.getRequestURI().getPath().substring(1);
            String type = Http.query(ex).get("type");
            if (!stream.matches("[^/]+_[^/]+/[^/]+")) {
                return Http.text(404, "no stream " + stream);
            }
            JSONObject r = new JSONObject(true);
            if ("publish".equals(type) && "POST".equals(ex.getRequestMethod())) {
                String offer = JSONObject.parseObject(body).getString("sdp");
                streams.put(stream, offer);
                r.put("sdp", answer(offer));
                r.put("token", Long.toHexString(random.nextLong()));
            } else if ("subscribe".equals(type)) {
                String published = streams.get(stream);
                if (published == null) {
                    return Http.text(404, "nothing published at " + stream);
                }
                r.put("sdp", subscribeOffer(published));
            } else {
                return Http.text(400, "type?");
            }
            return Http.json(r);
        }, failOnce);
    }

    /** The answer to an offer: every m-line accepted with its codecs, directions mirrored. */
    String answer(String offer) {
        return build(offer, true);
    }

    /** An offer that sends what the publisher sends. */
    String subscribeOffer(String published) {
        return build(published, false);
    }

    private String build(String sdp, boolean answer) {
        String[] lines = sdp.split(";;");
        List<String> out = new ArrayList<>();
        String ufrag = Long.toHexString(random.nextLong()).substring(0, 8);
        String pwd = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        StringBuilder fp = new StringBuilder();
        // The fingerprint here is 32 random bytes, not derived from any certificate, whereas in
        // WebRTC each peer checks that the hash of the certificate presented in the DTLS handshake
        // matches the fingerprint given in the SDP.
        for (int i = 0; i < 32; i++) {
            fp.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
        }
        out.add("v=0");
        out.add("o=- " + (random.nextLong() & Long.MAX_VALUE) + " 2 IN IP4 127.0.0.1");
        out.add("s=-");
        out.add("t=0 0");
        for (String l : lines) {
            if (l.startsWith("a=group:") || l.startsWith("a=msid-semantic")) {
                out.add(l);
            }
        }
        boolean inMedia = false;
        for (String l : lines) {
            if (l.startsWith("m=")) {
                inMedia = true;
                out.add(l);
                out.add("c=IN IP4 127.0.0.1");
                out.add("a=ice-ufrag:" + ufrag);
                out.add("a=ice-pwd:" + pwd);
                out.add("a=fingerprint:sha-256 " + fp);
                out.add(answer ? "a=setup:passive" : "a=setup:actpass");
                out.add("a=candidate:1 1 udp 2130706431 127.0.0.1 " + port + " typ host");
            } else if (inMedia && (l.startsWith("a=mid:") || l.startsWith("a=rtpmap:") || l.startsWith("a=fmtp:")
                    || l.startsWith("a=rtcp-fb:") || l.startsWith("a=extmap:") || l.equals("a=rtcp-mux")
                    || l.equals("a=rtcp-rsize") || (!answer && (l.startsWith("a=ssrc") || l.startsWith("a=msid:")
                    || l.startsWith("a=framesize") || l.startsWith("a=framerate"))))) {
                out.add(l);
            } else if (inMedia && (l.equals("a=sendonly") || l.equals("a=recvonly") || l.equals("a=sendrecv") || l.equals("a=inactive"))) {
                out.add(answer ? mirror(l) : ("a=recvonly".equals(l) || "a=inactive".equals(l) ? "a=inactive" : "a=sendonly"));
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String l : out) {
            sb.append(l).append(";;");
        }
        return sb.toString();
    }

    private static String mirror(String dir) {
        return "a=sendonly".equals(dir) ? "a=recvonly" : "a=recvonly".equals(dir) ? "a=sendonly" : dir;
    }

    /** mix_control: create, join, quit, modify, destroy, status, query on rooms kept here; unknown rooms answer 404. */
    private Http.Reply mix(JSONObject req) {
        String action = req.getString("action");
        String room = req.getString("room");
        JSONArray peers = req.getJSONArray("peers");
        Map<String, JSONObject> mixRoom = mixRooms.get(room);
        if ("create".equals(action)) {
            mixRoom = new LinkedHashMap<>();
            mixRooms.put(room, mixRoom);
        } else if (mixRoom == null) {
            return Http.text(404, "no mix room " + room);
        }
        Map<String, Object> r = Dispatch.status(0, "ok");
        synchronized (mixRoom) {
            if ("create".equals(action) || "join".equals(action)) {
                for (int i = 0; peers != null && i < peers.size(); i++) {
                    mixRoom.put(peers.getJSONObject(i).getString("name"), peers.getJSONObject(i));
                }
            } else if ("quit".equals(action)) {
                for (int i = 0; peers != null && i < peers.size(); i++) {
                    mixRoom.remove(peers.getJSONObject(i).getString("name"));
                }
            } else if ("destroy".equals(action)) {
                mixRooms.remove(room);
            } else if ("status".equals(action)) {
                r.put("peers", new ArrayList<>(mixRoom.values()));
            } else if ("query".equals(action)) {
                r.put("streams", new ArrayList<>(mixRoom.values()));
            } else if (!"modify".equals(action)) {
                return Http.text(400, "action?");
            }
        }
        return Http.json(r);
    }
}
