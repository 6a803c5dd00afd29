// Stands in for the SDK's auth server and its room, RTC and signal dispatch servers.
package stubserver;

import com.alberio.wsrtcsdk.utils.StringCipher;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Dispatch {
    /** The key literal of the SDK's SecurityUtils. */
    static final String CIPHER_KEY = "CIPHER_KEY_PLACEHOLDER";
    /** The Debian rabbitmq-server that .ci/run starts. */
    static final int AMQP_PORT = 5672;

    private final Backend backend;
    private final int mqttPort;
    private final SecureRandom random = new SecureRandom();
    /** token -> appId + "+" + userId it was given to. */
    final Map<String, String> tokens = new ConcurrentHashMap<>();

    Dispatch(Backend backend, int mqttPort) {
        this.backend = backend;
        this.mqttPort = mqttPort;
    }

    void mount(HttpServer s, Set<String> failOnce) {
        Http.route(s, "/sls/room/auth", (ex, body) -> auth(JSONObject.parseObject(body)), failOnce);
        Http.route(s, "/sls/room/dispatch", (ex, body) -> {
            JSONObject req = JSONObject.parseObject(body);
            if (!"dispatch".equals(req.getString("command")) || !tokens.containsKey(String.valueOf(req.get("token")))) {
                return Http.json(status(1003, "invalid token"));
            }
            Map<String, Object> r = status(0, "ok");
            r.put("hostName", "127.0.0.1");
            return Http.json(r);
        }, failOnce);
        Http.route(s, "/signal/dispatch", (ex, body) -> {
            JSONObject req = JSONObject.parseObject(body);
            if (!"dispatch".equals(req.getString("command")) || !tokens.containsKey(String.valueOf(req.get("token")))) {
                return Http.json(status(1003, "invalid token"));
            }
            Map<String, Object> r = status(0, "ok");
            // mode 1 (signal_mode=amqp) asks for protocol amqp_tcp: the local RabbitMQ
            int port = "amqp_tcp".equals(req.getString("protocol")) ? AMQP_PORT : mqttPort;
            r.put("result", Collections.singletonMap("", Collections.singletonList("127.0.0.1:" + port)));
            return Http.json(r);
        }, failOnce);
        // <rtc_dispatch>/<scope>/<appId>/<originIp>/1/cascadedDispatch/android?r=<unixSec><token>
        Http.route(s, "/", (ex, body) -> {
            if (!ex.getRequestURI().getPath().endsWith("/1/cascadedDispatch/android")) {
                return Http.text(404, "not found");
            }
            StringCipher cipher = new StringCipher(CIPHER_KEY);
            String r = Http.query(ex).get("r");
            // r is the time in seconds followed by the token, with no separator
            String token = "";
            for (int i = 0; r != null && i < r.length() && Character.isDigit(r.charAt(i)) && token.isEmpty(); i++) {
                token = tokens.containsKey(r.substring(i + 1)) ? r.substring(i + 1) : "";
            }
            Map<String, Object> reply;
            String plain = cipher.decrypt(body);
            JSONObject req = plain == null ? new JSONObject() : JSONObject.parseObject(plain);
            if (!"cascadedDispatch".equals(req.getString("command"))) {
                reply = status(1001, "bad command");
            } else if (!tokens.containsKey(token)) {
                reply = status(1003, "invalid token");
            } else {
                reply = status(0, "ok");
                reply.put("ipList", Collections.singletonList("127.0.0.1"));
            }
            return Http.text(200, cipher.encrypt(JSONObject.toJSONString(reply)));
        }, failOnce);
    }

    /** A token when the request's sha1 is that of appId + userId + the site's Linkey. */
    private Http.Reply auth(JSONObject req) throws Exception {
        String appId = req.getString("appId");
        String userId = req.getString("userId");
        JSONObject site = appId == null ? null : backend.siteOfApp(appId);
        if (!"auth".equals(req.getString("command")) || site == null || userId == null) {
            return Http.json(status(1001, "unknown app"));
        }
        String want = sha1(appId + userId + site.getString("Linkey"));
        if (!want.equals(req.getString("token"))) {
            return Http.json(status(1002, "auth failed"));
        }
        String token = new BigInteger(128, random).toString(16);
        tokens.put(token, appId + "+" + userId);
        Map<String, Object> r = status(0, "ok");
        r.put("token", token);
        return Http.json(r);
    }

    static String sha1(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static Map<String, Object> status(int status, String msg) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", status);
        r.put("msg", msg);
        return r;
    }
}
