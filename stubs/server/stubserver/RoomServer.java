// Stands in for the SDK's room server: HTTP /sls/room commands and the room WebSocket that pushes user lists.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class RoomServer {
    static final int OK = 0, EXISTS = 1101, ALREADY_IN = 1104, NO_ROOM = 1107;

    static final class Room {
        final String appId, roomId, owner, parent;
        final long startTimeUs = System.currentTimeMillis() * 1000;
        /** userId -> the user as the broadcasts list it. */
        final Map<String, JSONObject> users = new LinkedHashMap<>();
        Object peers, mixConfig;

        Room(String appId, String roomId, String owner, String parent) {
            this.appId = appId;
            this.roomId = roomId;
            this.owner = owner;
            this.parent = parent;
        }
    }

    private final Dispatch dispatch;
    /** appId/roomId -> room; appId/vRoomId -> virtual room. */
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final Map<String, Room> vRooms = new LinkedHashMap<>();
    /** appId/userId -> the user's open room socket. */
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    /** appId/userId -> msgSeqs the client answered. */
    final Map<String, List<Integer>> answered = new ConcurrentHashMap<>();
    private final AtomicInteger msgSeq = new AtomicInteger();
    private WebSocketServer ws;

    RoomServer(Dispatch dispatch) {
        this.dispatch = dispatch;
    }

    void mount(HttpServer s, Set<String> failOnce) {
        Http.route(s, "/sls/room", (ex, body) -> Http.json(command(JSONObject.parseObject(body))), failOnce);
    }

    void startWebSocket(int port) throws InterruptedException {
        final CountDownLatch started = new CountDownLatch(1);
        ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                // /sls/room/<scene>/<appId>/<host>/<userId>/<token>/ws
                String[] p = handshake.getResourceDescriptor().split("\\?")[0].split("/");
                if (p.length != 9 || !"ws".equals(p[8]) || !(p[4] + "+" + p[6]).equals(dispatch.tokens.get(p[7]))) {
                    conn.close(4001, "invalid token");
                    return;
                }
                String key = p[4] + "/" + p[6];
                conn.setAttachment(key);
                sockets.put(key, conn);
                synchronized (RoomServer.this) {
                    for (Room r : rooms.values()) {
                        if (r.appId.equals(p[4]) && r.users.containsKey(p[6])) {
                            push(conn, "broadcast", userList(r));
                        }
                    }
                }
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                String key = conn.getAttachment();
                if (key != null) {
                    sockets.remove(key, conn);
                }
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                JSONObject m = JSONObject.parseObject(message);
                String key = conn.getAttachment();
                if ("ping".equals(m.getString("command"))) {
                    Room r;
                    synchronized (RoomServer.this) {
                        r = rooms.get(m.getString("appId") + "/" + m.getString("roomId"));
                    }
                    JSONObject pong = new JSONObject(true);
                    pong.put("command", "pong");
                    pong.put("status", r != null && r.users.containsKey(m.getString("userId")) ? OK : 3303);
                    conn.send(pong.toJSONString());
                } else if ("msgAnswer".equals(m.getString("command"))) {
                    answered.computeIfAbsent(key, k -> new ArrayList<>()).add(m.getIntValue("msgSeq"));
                }
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        ws.setReuseAddr(true);
        ws.start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("room websocket did not start on " + port);
        }
    }

    void stop() throws InterruptedException {
        if (ws != null) {
            ws.stop(1000);
        }
    }

    /** One /sls/room request: the envelope's command with its param. */
    synchronized Map<String, Object> command(JSONObject req) {
        String cmd = req.getString("command");
        String appId = req.getString("appId");
        String userId = req.getString("userId");
        JSONObject param = req.getJSONObject("param");
        if (param == null) {
            param = new JSONObject();
        }
        String roomId = first(param.getString("joinRoomId"), param.getString("quitRoomId"), req.getString("roomId"));
        Room room = rooms.get(appId + "/" + roomId);
        Map<String, Object> result = new LinkedHashMap<>();
        int status = OK;
        switch (cmd) {
            case "createRm":
                if (room != null) {
                    status = EXISTS;
                    break;
                }
                room = new Room(appId, roomId, userId, null);
                room.peers = param.get("peers");
                room.mixConfig = param.get("mix_config");
                rooms.put(appId + "/" + roomId, room);
                room.users.put(userId, user(req, param, room));
                result.put("startTimeUs", room.startTimeUs);
                broadcast(room);
                break;
            case "userInRm":
                if (room == null) {
                    status = NO_ROOM;
                } else if (room.users.containsKey(userId)) {
                    status = ALREADY_IN;
                } else {
                    room.users.put(userId, user(req, param, room));
                    broadcast(room);
                }
                break;
            case "quitRm":
                if (room == null) {
                    status = NO_ROOM;
                } else if (room.users.remove(userId) != null) {
                    for (Room v : new ArrayList<>(vRooms.values())) {
                        if (v.parent.equals(roomId) && v.appId.equals(appId) && v.users.containsKey(userId)) {
                            leaveVRoom(v, userId);
                        }
                    }
                    if (room.users.isEmpty()) {
                        rooms.remove(appId + "/" + roomId);
                    } else {
                        broadcast(room);
                    }
                }
                break;
            case "destroyRm":
                if (room == null) {
                    status = NO_ROOM;
                    break;
                }
                rooms.remove(appId + "/" + roomId);
                vRooms.values().removeIf(v -> v.appId.equals(appId) && v.parent.equals(roomId));
                JSONObject notice = new JSONObject(true);
                notice.put("roomId", roomId);
                notice.put("userId", userId);
                for (String u : room.users.keySet()) {
                    if (!u.equals(userId)) {
                        push(sockets.get(appId + "/" + u), "destroyRm", notice);
                    }
                }
                result.put("startTimeUs", room.startTimeUs);
                result.put("endTimeUs", System.currentTimeMillis() * 1000);
                break;
            case "fullList":
                if (room == null) {
                    status = NO_ROOM;
                    break;
                }
                result.put("users", userList(room).get("users"));
                push(sockets.get(appId + "/" + userId), "broadcast", userList(room));
                break;
            case "chOptModify":
                if (room == null) {
                    status = NO_ROOM;
                    break;
                }
                room.peers = param.get("peers");
                room.mixConfig = param.get("mix_config");
                break;
            default:
                return vRoomCommand(cmd, appId, userId, roomId, param.getString("vRoomId"));
        }
        Map<String, Object> r = Dispatch.status(status, status == OK ? "ok" : "status " + status);
        if (!result.isEmpty()) {
            r.put("result", result);
        }
        return r;
    }

    private Map<String, Object> vRoomCommand(String cmd, String appId, String userId, String roomId, String vRoomId) {
        String key = appId + "/" + vRoomId;
        Room v = vRooms.get(key);
        Room room = rooms.get(appId + "/" + roomId);
        Map<String, Object> result = new LinkedHashMap<>();
        int status = OK;
        if ("createVRm".equals(cmd)) {
            if (v != null) {
                status = EXISTS;
            } else if (room == null) {
                status = NO_ROOM;
            } else {
                v = new Room(appId, vRoomId, userId, roomId);
                vRooms.put(key, v);
                joinVRoom(v, room, userId);
            }
        } else if ("fullVList".equals(cmd)) {
            if (v == null) {
                status = NO_ROOM;
            } else {
                result.put("users", vUserList(v).get("users"));
                push(sockets.get(appId + "/" + userId), "broadcastVRm", vUserList(v));
            }
        } else if ("".equals(cmd) && vRoomId == null) {
            // the vrooms of the room that the user is in
            List<String> ids = new ArrayList<>();
            for (Room r : vRooms.values()) {
                if (r.appId.equals(appId) && r.parent.equals(roomId) && r.users.containsKey(userId)) {
                    ids.add(r.roomId);
                }
            }
            result.put("vRoomId", ids);
        } else if ("".equals(cmd)) {
            // join and quit share a blank name: the vroom's state tells them apart
            if (v == null) {
                status = NO_ROOM;
            } else if (v.users.containsKey(userId)) {
                leaveVRoom(v, userId);
            } else {
                joinVRoom(v, rooms.get(appId + "/" + v.parent), userId);
            }
        } else {
            status = -1;
        }
        Map<String, Object> r = Dispatch.status(status, status == OK ? "ok" : "status " + status);
        if (!result.isEmpty()) {
            r.put("result", result);
        }
        return r;
    }

    private void joinVRoom(Room v, Room room, String userId) {
        JSONObject u = room != null && room.users.containsKey(userId) ? (JSONObject) room.users.get(userId).clone() : new JSONObject(true);
        u.put("userId", userId);
        u.put("appId", v.appId);
        u.put("vRoomId", v.roomId);
        v.users.put(userId, u);
        for (String id : v.users.keySet()) {
            push(sockets.get(v.appId + "/" + id), "broadcastVRm", vUserList(v));
        }
    }

    private void leaveVRoom(Room v, String userId) {
        v.users.remove(userId);
        JSONObject notice = new JSONObject(true);
        notice.put("vRoomId", v.roomId);
        notice.put("userId", userId);
        push(sockets.get(v.appId + "/" + userId), "", notice);
        if (v.users.isEmpty()) {
            vRooms.remove(v.appId + "/" + v.roomId);
        }
        for (String id : v.users.keySet()) {
            push(sockets.get(v.appId + "/" + id), "broadcastVRm", vUserList(v));
        }
    }

    private static JSONObject user(JSONObject req, JSONObject param, Room room) {
        JSONObject u = new JSONObject(true);
        u.put("userId", req.getString("userId"));
        u.put("appId", room.appId);
        u.put("roomId", room.roomId);
        u.put("roomOwner", room.owner);
        u.put("pushUrl", param.getString("pushUrl"));
        u.put("pullUrl", param.getString("pullUrl"));
        u.put("userRole", req.getIntValue("userRole"));
        return u;
    }

    private static JSONObject userList(Room r) {
        JSONObject p = new JSONObject(true);
        p.put("roomId", r.roomId);
        p.put("users", new JSONArray(new ArrayList<Object>(r.users.values())));
        return p;
    }

    private static JSONObject vUserList(Room v) {
        JSONObject p = userList(v);
        p.put("vRoomId", v.roomId);
        return p;
    }

    /** The full list to every member with an open socket, the receiver included. */
    private void broadcast(Room r) {
        for (String u : r.users.keySet()) {
            push(sockets.get(r.appId + "/" + u), "broadcast", userList(r));
        }
    }

    private void push(WebSocket conn, String command, JSONObject param) {
        if (conn == null || !conn.isOpen()) {
            return;
        }
        JSONObject m = new JSONObject(true);
        m.put("command", command);
        m.put("msgSeq", msgSeq.incrementAndGet());
        m.put("param", param);
        try {
            conn.send(m.toJSONString());
        } catch (RuntimeException e) {
            // the socket closed meanwhile
        }
    }

    private static String first(String... s) {
        for (String x : s) {
            if (x != null && !x.isEmpty()) {
                return x;
            }
        }
        return null;
    }
}
