// Stands in for every server the app and its RTC SDK talk to: one entry point that starts them all on 127.0.0.1.
package stubserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Ports: 18001 app backend and QoS log (https), 18443 auth, dispatch and room HTTP (https),
 * 18444 media, mix and area (https), 18672 room WebSocket (ws), 18883 MQTT broker.
 * Start it with {@link #startShared()}; {@code main} keeps it running for a manual start.
 */
public final class LocalServers {
    public static final int BACKEND_PORT = 18001, DISPATCH_PORT = 18443, MEDIA_PORT = 18444,
            ROOM_WS_PORT = 18672, MQTT_PORT = 18883;
    private static final String HOLDER = "stubserver.LocalServers.instance";
    private static LocalServers shared;

    private final Set<String> failOnce = Collections.synchronizedSet(new HashSet<String>());
    private final List<HttpServer> https = new ArrayList<>();
    private ExecutorService pool;
    private Backend backend;
    private Dispatch dispatch;
    private RoomServer rooms;
    private MediaServer media;
    private MqttBroker mqtt;

    private LocalServers() {
    }

    /**
     * Starts everything once per JVM. A copy started by another class loader (a test sandbox) is
     * stopped first, since the ports are fixed.
     */
    public static synchronized LocalServers startShared() {
        if (shared != null) {
            return shared;
        }
        Object other = System.getProperties().get(HOLDER);
        if (other != null) {
            try {
                other.getClass().getMethod("stop").invoke(other);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        LocalServers s = new LocalServers();
        // set before the start, so that a second start that finds the ports taken uses the first one's https backend
        System.setProperty("zhdj.backend", s.backendUrl());
        try {
            s.start();
        } catch (Exception e) {
            s.stop();
            throw new IllegalStateException("local servers did not start", e);
        }
        shared = s;
        System.getProperties().put(HOLDER, s);
        return s;
    }

    static File dir() {
        return new File(System.getProperty("stubserver.dir", "stubs/server"));
    }

    private void start() throws Exception {
        JSONObject data = JSONObject.parseObject(new String(Files.readAllBytes(
                new File(dir(), "stubserver/data.json").toPath()), StandardCharsets.UTF_8));
        File keyStore = new File(dir(), "localhost.jks");
        pool = Http.daemonPool("stubserver-http");
        backend = new Backend(data);
        dispatch = new Dispatch(backend, MQTT_PORT);
        rooms = new RoomServer(dispatch);
        media = new MediaServer(data.getString("area"), MEDIA_PORT);

        HttpServer b = Http.create(BACKEND_PORT, keyStore, pool);
        backend.mount(b, failOnce);
        HttpServer d = Http.create(DISPATCH_PORT, keyStore, pool);
        dispatch.mount(d, failOnce);
        rooms.mount(d, failOnce);
        HttpServer m = Http.create(MEDIA_PORT, keyStore, pool);
        media.mount(m, failOnce);
        for (HttpServer s : new HttpServer[]{b, d, m}) {
            https.add(s);
            s.start();
        }
        rooms.startWebSocket(ROOM_WS_PORT);
        mqtt = new MqttBroker();
        mqtt.start(MQTT_PORT, dispatch);
    }

    public synchronized void stop() {
        for (HttpServer s : https) {
            s.stop(0);
        }
        https.clear();
        try {
            if (rooms != null) {
                rooms.stop();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (mqtt != null) {
            mqtt.stop();
            mqtt = null;
        }
        if (pool != null) {
            pool.shutdownNow();
        }
        synchronized (LocalServers.class) {
            if (shared == this) {
                shared = null;
            }
            System.getProperties().remove(HOLDER, this);
        }
    }

    /** Writes the SDK's alberio_rtc.conf into dir so that every SDK address points here. */
    public void writeSdkConf(File dir) {
        dir.mkdirs();
        String https = "https://127.0.0.1:" + DISPATCH_PORT;
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, "alberio_rtc.conf")), StandardCharsets.UTF_8)) {
            w.write("room_dispatch=" + https + "\n"
                    + "rtc_dispatch=" + https + "\n"
                    + "signal_dispatch=" + https + "/signal/dispatch\n"
                    + "room_url=" + https + "\n"
                    + "room_websocket_url=ws://127.0.0.1:" + ROOM_WS_PORT + "\n"
                    + "rtc_push_ip=127.0.0.1\nrtc_push_port=" + MEDIA_PORT + "\n"
                    + "rtc_pull_ip=127.0.0.1\nrtc_pull_port=" + MEDIA_PORT + "\n"
                    + "signal_ip_port=127.0.0.1:" + MQTT_PORT + "\n"
                    + "signal_mode=mqtt\n"
                    + "qos_url=" + backendUrl() + "\n"
                    + "=127.0.0.1\n");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String backendUrl() {
        return "https://127.0.0.1:" + BACKEND_PORT;
    }

    public int mqttPort() {
        return MQTT_PORT;
    }

    /** The next request on this served path (e.g. "/sls/room/dispatch") gets a 200 reply that is not JSON. */
    public void failNext(String path) {
        failOnce.add(path);
    }

    /** userId -> last action (1 enter, 2 speak, 3 stop, 4 leave) posted for a meeting. */
    public Map<String, Integer> userActions(String recordId) {
        return backend.userActions(recordId);
    }

    public List<String> qosPosts() {
        return new ArrayList<>(backend.qosPosts);
    }

    /** {clientId, topic, payload} of each MQTT message the broker saw. */
    public List<String[]> mqttMessages() {
        return new ArrayList<>(mqtt.seen);
    }

    public boolean tokenGiven(String token) {
        return dispatch.tokens.containsKey(token);
    }

    /** userIds in a room (appId, roomId), in join order; empty when there is no such room. */
    public synchronized List<String> roomUsers(String appId, String roomId) {
        synchronized (rooms) {
            RoomServer.Room r = rooms.rooms.get(appId + "/" + roomId);
            return r == null ? Collections.<String>emptyList() : new ArrayList<>(r.users.keySet());
        }
    }

    /** The offer last published at "<appId>_<channel>/<user>", or null. */
    public String publishedOffer(String stream) {
        return media.streams.get(stream);
    }

    public static void main(String[] args) throws Exception {
        LocalServers s = startShared();
        if (args.length > 0) {
            s.writeSdkConf(new File(args[0]));
        }
        System.out.println("local servers: backend " + s.backendUrl() + ", dispatch/room https://127.0.0.1:" + DISPATCH_PORT
                + ", media https://127.0.0.1:" + MEDIA_PORT + ", room ws 127.0.0.1:" + ROOM_WS_PORT + ", mqtt " + MQTT_PORT);
        Thread.currentThread().join();
    }
}
