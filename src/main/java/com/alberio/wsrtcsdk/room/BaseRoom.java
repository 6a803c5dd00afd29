/*
 * Keeps one client's view of a room and its virtual rooms in step with a room server: HTTP
 * commands create, join, quit or destroy rooms, and a WebSocket push channel delivers member
 * broadcasts that are diffed against local lists. Callers build an instance with create(), may
 * call setAreas(), then createRoom() or joinRoom(), which fill localUser, send the HTTP command
 * and open the socket. Incoming onMessage() calls update localUser.users and localUser.vRoomUsers
 * and raise numbered events through RoomEventListener, while onClose() and shouldRetry() handle
 * socket loss by asking the dispatch service for a new host. release() drops the requesters,
 * listener and comparator, after which most calls return early.
 */
package com.alberio.wsrtcsdk.room;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alberio.wsrtcsdk.config.RequestCommand;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.dispatch.DispatchCommand;
import com.alberio.wsrtcsdk.dispatch.DispatchManager;
import com.alberio.wsrtcsdk.mix.MixPeers;
import com.alberio.wsrtcsdk.room.command.BaseResponse;
import com.alberio.wsrtcsdk.room.command.CreateRoomRequest;
import com.alberio.wsrtcsdk.room.command.DestroyRoomNotice;
import com.alberio.wsrtcsdk.room.command.DestroyRoomRequest;
import com.alberio.wsrtcsdk.room.command.JoinRoomCommand;
import com.alberio.wsrtcsdk.room.command.ModifyChannelRequest;
import com.alberio.wsrtcsdk.room.command.QuitRoomCommand;
import com.alberio.wsrtcsdk.room.command.RoomUser;
import com.alberio.wsrtcsdk.room.command.UserListResponse;
import com.alberio.wsrtcsdk.room.command.VRoomListResponse;
import com.alberio.wsrtcsdk.room.command.VRoomQuitEvent;
import com.alberio.wsrtcsdk.room.command.VRoomRequestCommand;
import com.alberio.wsrtcsdk.room.command.VRoomUserListResponse;
import com.alberio.wsrtcsdk.sdk.scene.live.WSRTCLiveRole;
import com.alberio.wsrtcsdk.sdk.scene.live.WSVChannelUser;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.ListDiff;
import com.alberio.wsrtcsdk.utils.eventlog.ReportUtils;
import com.alberio.wsrtcsdk.utils.network.SlsResponseStatus;
import com.alberio.wsrtcsdk.utils.network.WebSocketSender;
import com.alberio.wsrtcsdk.utils.report.EventReporter;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Room client that serves as both the WebSocket message listener and the retry policy for the
 * sender that reconnects it.
 */
public class BaseRoom implements RoomWebSocketRequester.RoomWebSocketListener, WebSocketSender.RetryListener {

    private static final String TAG = "BaseRoom";

    /**
     * Identity and membership state: roomId, userId, role, anchorId and vRoomId, plus users for
     * members of the physical room and vRoomUsers for virtual-room members not already in users.
     * The local user itself is never stored in either list.
     */
    private RoomUser localUser;
    private RoomWebSocketRequester webSocketManager;
    private RoomHttpRequester requestClient;
    private RoomEventListener listener;
    private ListDiff<RoomUser> listComparator;
    /**
     * Optional supplier of mix peers and mix config JSON, sent with createRoom and
     * notifyMixConfigChanged; may be null.
     */
    private MixPeers extras;
    /**
     * Areas passed with room commands; the first one also picks the area hostname in buildUrl. It
     * only affects calls made after setAreas.
     */
    private String[] areas;

    /**
     * Private so instances are made through create(), which runs init() before use.
     */
    private BaseRoom() {
    }

    /**
     * Callback to the layer above: onRoomEvent carries a numeric event code, a status (always 0 in
     * this class) and an event-specific payload; onRoomEventLog receives the "[Room] "-prefixed
     * text from logEvent.
     */
    public interface  RoomEventListener{
        void onRoomEvent(int event, int status, Object object);
        void onRoomEventLog(String content);
    }

    /*****************************************
     **** methods implements from RoomWebSocketRequester.RoomWebSocketListener
     **********************************************/
    @Override
    public void onConnectionLost() {
        // Clears the physical-room member list only; vRoomUsers is left untouched.
        onServerDisconnected();
    }

    @Override
    public void onClose(boolean isRetrying, boolean isRetryOk){
        // isRetrying means a reconnect is starting, so only a log line is written; when it is
        // false, isRetryOk tells whether that reconnect ended well.
        if(isRetrying){
            logEvent("和服务器断开连接,尝试重连.");
        }else{
            if(isRetryOk){
                ALog.i(TAG, "websocket retry success !!");
                logEvent( "和服务器重新连接.");
            }else{
                // Retry has given up: the disconnect is reported, the member list cleared and
                // event 14 raised with the room id.
                ALog.i(TAG, "websocket retry fail !!");
                EventReporter.getInstance()
                        .track(EventReporter.EventCategory.ROOM)
                        .event("EVENT_SERVER_DISCONNECTED")
                        .message("")
                        .record()
                        .send();
                onServerDisconnected();
                if(listener != null)
                    listener.onRoomEvent(14, 0, localUser.roomId);
            }
        }
    }

    @Override
    public void onMessage(String command, String message) {
        // Commands are dispatched by name; unknown names are ignored.
        switch (command){
            case "broadcast":
                try {
                    UserListResponse userListBroadcast = new UserListResponse(message);
                    // listComparator is null after release(), so broadcasts arriving afterwards
                    // are dropped here.
                    if (null == listComparator) {
                        ALog.e(TAG, "ListComparator null");
                        return ;
                    }
                    // Takes this client's own entry out of the broadcast so the diff only sees
                    // other members; the removed entry is reused below as the head of the merged
                    // list. A broadcast that lacks the local user is ignored.
                    RoomUser remoteUser = removeUser(userListBroadcast.users, localUser.userId);
                    if(null == remoteUser) {
                        ALog.e(TAG, "removeUser null");
                        return ;
                    }
                    ALog.e(TAG, "userList:" + localUser.users.toString() + ",broadcatList:" + userListBroadcast.users.toString());
                    // Diffs the known list against the broadcast. The code reads bit 1 of the flag
                    // as "items added" and bit 2 as "items deleted", and both can be set at once;
                    // e.g. known [A,B] and broadcast [B,C] would give C as added and A as deleted.
                    int flag = listComparator.compareLists(localUser.users, userListBroadcast.users);
                    if( (flag & 1) != 0){
                        // Added items are appended to localUser.users before the events fire, so a
                        // listener calling getAllMembers already sees them.
                        localUser.users.addAll(listComparator.getAddedItems());
                        for(RoomUser user : listComparator.getAddedItems()){
                            String content = user.userId + "";
                            logEvent(content);
                            EventReporter.getInstance()
                                    .track(EventReporter.EventCategory.ROOM)
                                    .event("EVENT_MEMBER_ADDED")
                                    .message(content)
                                    .put("userId", user.userId)
                                    .record()
                                    .send();
                            if(listener != null)
                                listener.onRoomEvent(11, 0, user);
                        }
                    }
                    if( (flag & 2) != 0){
                        for(RoomUser user : listComparator.getDeletedItems()) {
                            // Deleted entries are removed by userId rather than by object
                            // identity.
                            removeUser(localUser.users, user.userId);
                            String content = user.userId + "";
                            logEvent(content);
                            EventReporter.getInstance()
                                    .track(EventReporter.EventCategory.ROOM)
                                    .event("EVENT_MEMBER_DELETED")
                                    .message(content)
                                    .put("userId", user.userId)
                                    .record()
                                    .send();
                            if (listener != null)
                                listener.onRoomEvent(12, 0, user);
                        }
                    }
                    // The merged physical-room list is only pushed while the client is in no
                    // virtual room; otherwise broadcastVRm delivers the combined list. The order
                    // is self first, then the known members.
                    if(listener!=null && localUser.vRoomUsers.size() == 0) {
                        userListBroadcast.users.clear();
                        userListBroadcast.users.add(remoteUser);
                        userListBroadcast.users.addAll(localUser.users); //合并给上层
                        List<WSVChannelUser> list = toChannelUsers(userListBroadcast.users);
                        listener.onRoomEvent(20, 0, list);
                    }
                }catch (JSONException e){
                    ALog.e(TAG, "JSONException ", e);
                }
                break;
            case "destroyRm":
                try{
                    DestroyRoomNotice destroyRoomNotice = new DestroyRoomNotice(message);
                    // Closing the socket and raising event 13 run on a new thread, so onMessage
                    // returns without waiting for them; the member list is cleared on the calling
                    // thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            stopWebSocket(0);
                            if(listener != null)
                                listener.onRoomEvent(13, 0, destroyRoomNotice);
                        }
                    }).start();
                    localUser.users.clear();

                    // Empty content, so logEvent writes nothing here.
                    logEvent("");
                    EventReporter.getInstance()
                            .track(EventReporter.EventCategory.ROOM)
                            .event("COMMAND_DESTROY_ROOM")
                            .message("")
                            .record()
                            .send();
                }catch (JSONException e){
                    ALog.e(TAG, e.getMessage());
                }
                break;
            // Messages with an empty command name are parsed as virtual-room quit notices;
            // parseVRoomQuit also removes the quitting users from vRoomUsers before event 18 is
            // raised.
            case "":
                VRoomQuitEvent quitEvent = parseVRoomQuit(message);
                if (null != quitEvent) {
                    String content = "退出虚拟房间 " + quitEvent.vRoomId;
                    logEvent(content);
                    EventReporter.getInstance()
                            .track(EventReporter.EventCategory.ROOM)
                            .event("EVENT_QUIT_VROOM")
                            .message(content)
                            .record()
                            .send();
                    if (listener != null)
                        listener.onRoomEvent(18, 0, quitEvent);
                }
                break;
            case "broadcastVRm":
                try {
                    VRoomUserListResponse vRoomUserListBroadcast = new VRoomUserListResponse(message);
                    if (null == listComparator) {
                        ALog.e(TAG, "ListComparator null");
                        return ;
                    }
                    // Same self-removal as in "broadcast"; the local entry also carries the
                    // virtual room id this client is now in, copied into localUser.vRoomId.
                    RoomUser remoteUser = removeUser(vRoomUserListBroadcast.users, localUser.userId);
                    if(null == remoteUser) {
                        ALog.e(TAG, "removeUser null");
                        return ;
                    }
                    localUser.vRoomId = remoteUser.vRoomId;
                    ALog.e(TAG, "vRoomUserList:" + localUser.vRoomUsers.toString() + ",vRoomBroadcatList:" + vRoomUserListBroadcast.users.toString());
                    // Drops members already known from the physical room, relying on RoomUser
                    // equality, so vRoomUsers keeps only members added through the virtual room
                    // and nobody is reported twice.
                    vRoomUserListBroadcast.users.removeAll(localUser.users);
                    // Reuses the single comparator; its added and deleted items are overwritten by
                    // each compareLists call, so they must be read before the next diff.
                    int flag = listComparator.compareLists(localUser.vRoomUsers, vRoomUserListBroadcast.users);
                    if( (flag & 1) != 0){
                        localUser.vRoomUsers.addAll(listComparator.getAddedItems());
                        for(RoomUser user : listComparator.getAddedItems()){
                            String content = user.userId + "";
                            logEvent(content);
                            EventReporter.getInstance()
                                    .track(EventReporter.EventCategory.ROOM)
                                    .event("EVENT_VROOM_MEMBER_ADDED")
                                    .message(content)
                                    .put("userId", user.userId)
                                    .record()
                                    .send();
                            if(listener != null)
                                listener.onRoomEvent(15, 0, user);
                        }
                    }
                    if( (flag & 2) != 0){
                        for(RoomUser user : listComparator.getDeletedItems()) {
                            String content = user.userId + "退出虚拟房间.";
                            logEvent(content);
                            EventReporter.getInstance()
                                    .track(EventReporter.EventCategory.ROOM)
                                    .event("EVENT_VROOM_MEMBER_DELETED")
                                    .message(content)
                                    .put("userId", user.userId)
                                    .record()
                                    .send();
                            removeUser(localUser.vRoomUsers, user.userId);
                            if (listener != null)
                                listener.onRoomEvent(16, 0, user);
                        }
                    }
                    // The merged list (self, physical-room members, then virtual-room members) is
                    // sent as both event 19 and event 20 with the same list object, so listeners
                    // should not modify it.
                    if(listener!=null) {
                        vRoomUserListBroadcast.users.clear();
                        vRoomUserListBroadcast.users.add(remoteUser);
                        vRoomUserListBroadcast.users.addAll(localUser.users); //合并给上层
                        vRoomUserListBroadcast.users.addAll(localUser.vRoomUsers);
                        List<WSVChannelUser> list = toChannelUsers(vRoomUserListBroadcast.users);
                        listener.onRoomEvent(19, 0, list);
                        listener.onRoomEvent(20, 0, list);
                    }
                }catch (JSONException e){
                    ALog.e(TAG, "JSONException ", e);
                }
                break;
            default:
                break;
        }
    }

    /*****************************************
     **** other public/package methods
     **********************************************/
    public static BaseRoom create(RoomEventListener roomEventListener, MixPeers callerPeersList){
        // Only way to get an instance; the listener and peers may be null, and a null listener
        // just suppresses events and log callbacks.
        BaseRoom room = new BaseRoom();
        room.init(roomEventListener, callerPeersList);
        return room;
    }
    /**
     * Resets all state: fresh empty member lists and new requesters and comparator. The socket
     * requester is given this object as its listener.
     */
    public void init(RoomEventListener roomEventListener, MixPeers callerPeersList) {
        localUser = new RoomUser();
        localUser.users = new LinkedList<>();
        localUser.vRoomUsers = new LinkedList<>();

        listener = roomEventListener;
        requestClient = new RoomHttpRequester();
        webSocketManager = new RoomWebSocketRequester(this);
        listComparator = new ListDiff<>();

        extras = callerPeersList;
    }



    /**
     * Synchronized with itself only; other methods are not synchronized. The socket is closed
     * after a 1000 ms delay, and after this the methods that check requestClient return null and
     * broadcasts are ignored.
     */
    public synchronized void release() {
        ALog.i(TAG, "release");
        if (null != requestClient) {
            requestClient = null;
        }
        if (null != webSocketManager) {
            webSocketManager.closeWithDelay(1000);
            webSocketManager = null;
        }
        listener = null;
        listComparator.clearItems();
        listComparator = null;
    }

    public void setAreas(String[] areas) {
        this.areas = areas;
    }

    public boolean notifyMixConfigChanged() {
        // Only allowed when SdkConfig.rtcCflCtrEnabled is set; otherwise an
        // UnsupportedOperationException is thrown instead of returning false.
        if(!SdkConfig.rtcCflCtrEnabled)
            throw new UnsupportedOperationException("enableRtcCflCtr is false, can't call this method");
        JSONArray mixPeers = null;
        JSONObject mixConfig = null;
        if(extras != null){
            // If either JSON build throws, both values fall back to null, so the command is sent
            // without any mix data rather than with half of it.
            try{
                mixPeers = extras.buildPeersJson();
                mixConfig = extras.buildMixConfigJson();
            }catch (JSONException e){
                e.printStackTrace();
                ALog.e(TAG, "" + e.getMessage());
                mixPeers = null;
                mixConfig = null;
            }
        }
        ModifyChannelRequest command = new ModifyChannelRequest(localUser.roomId, localUser.userId, areas, mixPeers, mixConfig);
        // Sent with the same request type (1) as createRoom, but as a ModifyChannelRequest for the
        // current roomId and userId.
        BaseResponse response = requestClient.request(1, command);
        if(response.result.statusCode == 0){
            logEvent("");
            return true;
        } else{
            String content = "";

            content += "" + describeError(response);

            logEvent(content);
            return false;
        }
    }

    /**
     * Asks for the full member list of the current room; the response is returned as is and is not
     * merged into localUser here. Returns null after release().
     */
    public BaseResponse getFullList(int role) {
        if(requestClient == null)
            return null;
        RequestCommand command = new RequestCommand(localUser.roomId, localUser.userId, role, "fullList");
        BaseResponse response = requestClient.request(5, command);

        String content = "";

        if (response.result.statusCode == 0) {
            content += "获取全量列表成功.";
        } else {
            content += "";
        }
        logEvent(content);

        return response;
    }
    public BaseResponse createRoom(String roomUri) {
        String[] ids = parseRoomUri(roomUri);
        if (ids.length != 2) {
            ALog.e(TAG, "roomUri: " + roomUri);
            throw new IllegalArgumentException("roomUri invalid");
        }
        ReportUtils.setIds(ids[0], ids[1]);
        localUser.roomId = ids[0];
        localUser.userId = ids[1];
        // The creator takes role 0 and becomes its own anchor, so getRole reports it as anchor.
        localUser.role = 0;
        localUser.anchorId = ids[1];
        // localUser is handed to the socket requester before the socket is opened, after roomId
        // and userId are set.
        webSocketManager.setRoomUser(localUser);

        // The same socket URL is passed twice in the request.
        final String wsUrl = buildUrl(ids[0], localUser.userId);
        JSONArray mixPeers = null;
        JSONObject mixConfig = null;
        if(extras != null){
            try{
                mixPeers = extras.buildPeersJson();
                mixConfig = extras.buildMixConfigJson();
            }catch (JSONException e){
                e.printStackTrace();
                ALog.e(TAG, "" + e.getMessage());
                mixPeers = null;
                mixConfig = null;
            }
        }

        CreateRoomRequest command = new CreateRoomRequest(ids[0], ids[1], wsUrl, wsUrl, areas, mixPeers, mixConfig);
        BaseResponse createRoomResponse = requestClient.request(1, command);

        String content = "";
        EventReporter.EventBuilder event =  EventReporter.getInstance()
                .track(EventReporter.EventCategory.ROOM)
                .event("createRoom")
                .put("roomUri", roomUri);
        // Status 0 means the room was created; the socket is then opened, and a failed connect
        // replaces the result with status -2 so the caller sees failure even though the server
        // succeeded.
        if(createRoomResponse.result.statusCode == 0){
            if(connectWebSocket()) {
                content += "主播创建房间成功.";
            }else{
                content += "";
                createRoomResponse.result = new SlsResponseStatus(-2, "");
                event.fail();
            }
        }else if(createRoomResponse.result.statusCode == 1101){
            if(connectWebSocket()) {
                getFullList(localUser.role);
                BaseResponse vRooms = getVRoomsOfRoom(localUser.userId);
                VRoomListResponse response = vRooms instanceof VRoomListResponse ? (VRoomListResponse) vRooms : null;
                if(response != null && response.roomIds != null && response.roomIds.size() > 0) {
                    getFullVRoomList(response.roomIds.get(0));
                    logEvent("" + response.roomIds.get(0) + "");
                    if(listener != null)
                        listener.onRoomEvent(17, 0, response.roomIds.get(0));
                }
            }else{
                content += "";
                createRoomResponse.result = new SlsResponseStatus(-2, "");
                event.fail();
            }
        }else{
            content += "" + describeError(createRoomResponse);
            event.fail();
        }

        // The event is reported with the text built above; an empty text still gets recorded here
        // but is skipped by logEvent.
        event.message(content)
                .record()
                .send();
        logEvent(content);

        return createRoomResponse;
    }
    public BaseResponse joinRoom(String roomUri){
        String[] ids = parseRoomUri(roomUri);
        if (ids.length != 2) {
            throw new IllegalArgumentException("roomUri invalid");
        }
        ReportUtils.setIds(ids[0], ids[1]);
        localUser.roomId = ids[0];
        localUser.userId = ids[1];
        // Joiners take role 1 and anchorId is not set here, so getRole decides by whatever
        // anchorId the RoomUser already holds.
        localUser.role = 1;
        webSocketManager.setRoomUser(localUser);
        final String wsUrl = buildUrl(ids[0], localUser.userId);

        // The same socket URL is passed twice; the null argument sits between the URLs and the
        // areas.
        JoinRoomCommand command = new JoinRoomCommand(ids[0], ids[1], wsUrl, wsUrl, null, this.areas);
        BaseResponse joinRoomResponse = requestClient.request(2, command);

        String content = "";
        EventReporter.EventBuilder event =  EventReporter.getInstance()
                .track(EventReporter.EventCategory.ROOM)
                .event("joinRoom")
                .put("roomUri", roomUri);
        if(joinRoomResponse.result.statusCode == 0){ //成功进入该房间
            if(connectWebSocket()){
                content += "进入房间成功.";
            }else{
                content += "";
                joinRoomResponse.result = new SlsResponseStatus(-2, "");
                event.fail();
            }
        }else if(joinRoomResponse.result.statusCode == 1104){ // 已在房间中
           // Same resync path as createRoom's 1101 branch: connect, full list, first virtual room
           // and event 17.
           if(connectWebSocket()) {
               getFullList(localUser.role);
               BaseResponse vRooms = getVRoomsOfRoom(localUser.userId);
               VRoomListResponse response = vRooms instanceof VRoomListResponse ? (VRoomListResponse) vRooms : null;
               if(response != null && response.roomIds != null && response.roomIds.size() > 0) {
                   getFullVRoomList(response.roomIds.get(0));
                   logEvent("" + response.roomIds.get(0) + "");
                   if(listener != null)
                       listener.onRoomEvent(17, 0, response.roomIds.get(0));
               }
               content += "已经加入过该房间";
           }else{
               content += "";
               joinRoomResponse.result = new SlsResponseStatus(-2, "");
               event.fail();
           }
        }else if(joinRoomResponse.result.statusCode == 1107){
            event.fail();
        }else {
            content += "" + describeError(joinRoomResponse);
            event.fail();
        }

        event.message(content)
                .record()
                .send();
        logEvent(content);

        return joinRoomResponse;
    }

    /**
     * Called by WebSocketSender when the socket drops. It blocks while dispatch is polled; with no
     * host found it ends retrying and returns false, otherwise it points both requesters at the
     * new host and returns the sender's own retry result.
     */
    @Override
    public boolean shouldRetry(WebSocketSender sender, long startTime){
        String areaHostName = queryAreaWithRetry(startTime);

        if(TextUtils.isEmpty(areaHostName)){
            sender.finishRetry();
            return false;
        }else{
            notifyRoomServerChanged(areaHostName);
        }

        return sender.retry();
    }

    /**
     * 查询调度
     */
    private String queryAreaWithRetry(long startTime){
        // Polls the dispatch service for a host every 5000 ms through recursion until one is found
        // or more than 85000 ms have passed since startTime. E.g. with startTime at 0 and no host,
        // attempts run at about 0, 5 s, 10 s and so on, and null is returned on the first check
        // past 85 s, giving roughly 18 stack frames.
        DispatchCommand command = new DispatchCommand(localUser.userId, localUser.role);
        String hostname = DispatchManager.getInstance().requestHostName(command);
        if(!TextUtils.isEmpty(hostname))
            return hostname;

        long curTime = System.currentTimeMillis();
        if(curTime - startTime > (80000 + 5000))
            return null;
        // An interrupt only cuts the current wait short; polling continues.
        try {
            Thread.sleep(5000);
        }catch (InterruptedException e){
            e.printStackTrace();
        }

        return queryAreaWithRetry(startTime);
    }

    /**
     * Creates a virtual room inside the channel for the local user. Status 0 and 1101 are both
     * reported as non-failures, with 1101 logged as the room already existing.
     */
    public BaseResponse createVRoom(String vRoomId, String channelId) {
        if(requestClient == null)
            return null;
        VRoomRequestCommand command = new VRoomRequestCommand(channelId, localUser.userId, vRoomId, "createVRm");
        BaseResponse response = requestClient.request(6, command);

        String content = "";
        EventReporter.EventBuilder event =  EventReporter.getInstance()
                .track(EventReporter.EventCategory.ROOM)
                .event("createVRoom")
                .put("", vRoomId)
                .put("channelId", channelId);
        if(response.result.statusCode == 0) {
            content += "创建虚拟房间成功.";
        }else if(response.result.statusCode == 1101){
            content += "虚拟房间已存在";
        }else{
            content += "" + describeError(response);
            event.fail();
        }
        logEvent(content);
        event.message(content)
                .record()
                .send();

        return response;
    }
    public BaseResponse destroyRoom(String roomUri) {
        if(requestClient == null)
            return null;
        String[] ids = parseRoomUri(roomUri);
        if (ids.length != 1) {
            throw new IllegalArgumentException("roomUri invalid");
        }

        DestroyRoomRequest command = new DestroyRoomRequest(ids[0], localUser.userId, areas);
        BaseResponse response = requestClient.request(4, command);

        String content = "";
        EventReporter.EventBuilder event =  EventReporter.getInstance()
                .track(EventReporter.EventCategory.ROOM)
                .event("destroyRoom")
                .put("roomUri", roomUri);
        // Status 0 and 1107 are not failures; both leave the text empty, so nothing is logged.
        if(response.result.statusCode == 0){
            content = "";
        }else if(response.result.statusCode == 1107){
            content = "";
        }else {
            content += "" + describeError(response);
            event.fail();
        }

        // The socket is closed after 1000 ms whatever the server answered.
        this.stopWebSocket(1000);

        event.message(content)
                .record()
                .send();
        logEvent(content);

        return response;
    }

    /**
     * Same one-segment URI format and outcome handling as destroyRoom, with a quit command
     * instead.
     */
    public BaseResponse quitRoom(String roomUri) {
        if(requestClient == null)
            return null;
        String[] ids = parseRoomUri(roomUri);
        if (ids.length != 1) {
            throw new IllegalArgumentException("roomUri invalid");
        }

        QuitRoomCommand command = new QuitRoomCommand(localUser.userId, ids[0], areas);
        BaseResponse response = requestClient.request(3, command);
        String content = "";
        EventReporter.EventBuilder event =  EventReporter.getInstance()
                .track(EventReporter.EventCategory.ROOM)
                .event("quitRoom")
                .put("roomUri", roomUri);
        if(response.result.statusCode == 0){
            content = "";
        }else if(response.result.statusCode == 1107){
            content = "";
        }else{
            content += "" + describeError(response);
            event.fail();
        }

        // The socket is closed after 1000 ms even if the quit command failed.
        this.stopWebSocket(1000);

        event.message(content)
                .record()
                .send();
        logEvent(content);

        return response;
    }

    /**
     * Joins the virtual room vRoomId within channelId. On 1104 the full virtual-room list is
     * fetched again to resync; 1107 is logged as a missing room but not marked as failed.
     */
    public BaseResponse joinVRoom(String vRoomId, String channelId) {
        if(requestClient == null)
            return null;
        VRoomRequestCommand command = new VRoomRequestCommand(channelId, localUser.userId, vRoomId, "");
        BaseResponse response = requestClient.request(7, command);

        String content = "";
        EventReporter.EventBuilder event =  EventReporter.getInstance()
                .track(EventReporter.EventCategory.ROOM)
                .event("joinVRoom")
                .put("", vRoomId)
                .put("channelId", channelId);
        if(response.result.statusCode == 0) {
            content = "加入虚拟房间成功.";
        }else if(response.result.statusCode == 1104){
            getFullVRoomList(vRoomId);
            content = "已经加入过该虚拟房间";
        }else if(response.result.statusCode == 1107) {
            content = "虚拟房间不存在";
        }else {
            content +=  "" + describeError(response);
            event.fail();
        }

        logEvent(content);

        event.message(content)
                .record()
                .send();

        return response;
    }

    /**
     * Leaves vRoomId in the current room; 0 and 1107 are both non-failures with empty text, so
     * only other errors are logged.
     */
    public BaseResponse quitVRoom(String vRoomId) {
        if(requestClient == null)
            return null;
        VRoomRequestCommand command = new VRoomRequestCommand(localUser.roomId, localUser.userId, vRoomId, "");
        BaseResponse response = requestClient.request(8, command);

        String content = "";
        EventReporter.EventBuilder event =  EventReporter.getInstance()
                .track(EventReporter.EventCategory.ROOM)
                .event("quitVRoom")
                .put("", vRoomId);
        if(response.result.statusCode == 0){
            content = "";
        }else if(response.result.statusCode == 1107) {
            content = "";
        }else {
            content += "" + describeError(response);
            event.fail();
        }
        logEvent(content);

        event.message(content)
                .record()
                .send();

        return response;
    }

    /**
     * Fetches the full member list of one virtual room; the response is returned but not merged
     * into localUser here.
     */
    public BaseResponse getFullVRoomList(String vRoomId) {
        if(requestClient == null)
            return null;
        VRoomRequestCommand command = new VRoomRequestCommand(localUser.roomId, localUser.userId, vRoomId, "fullVList");
        BaseResponse response = requestClient.request(10, command);

        String content = "";
        if(response.result.statusCode == 0){
            content = "";
        }else{
            content += "" + describeError(response);
        }
        logEvent(content);

        return response;
    }

    /**
     * Lists the virtual rooms of the current room for userId; callers cast the result to
     * VRoomListResponse and use roomIds.
     */
    public BaseResponse getVRoomsOfRoom(String userId) {
        if(requestClient == null)
            return null;

        VRoomRequestCommand command = new VRoomRequestCommand(localUser.roomId, userId, "");
        BaseResponse response = requestClient.request(11, command);
        String content = "";
        if(response.result.statusCode == 0){
            content = "获取实体房间存在的虚拟房间成功.";
        }else{
            content = "获取实体房间存在的虚拟房间失败." + describeError(response);
        }
        logEvent(content);

        return response;
    }

    /**
     * Returns null unless a room is active and roomId matches it. The local user always comes
     * first, built from localUser with a URL that has no scheme and no area suffix.
     */
    public List<WSVChannelUser> getAllMembers(String roomId) {
        if(TextUtils.isEmpty(localUser.roomId) || !localUser.roomId.equals(roomId))
            return null;
        List<WSVChannelUser> list = new LinkedList<>();
        String wsUrl = SdkConfig.host + "/" + SdkConfig.appId + "/" + localUser.roomId + "/" + localUser.userId;
        // A non-empty vRoomUsers marks the client as inside a virtual room: then only the
        // virtual-room members follow, otherwise the physical-room members.
        if(localUser.vRoomUsers.size() > 0) {
            list.add(new WSVChannelUser(localUser.vRoomId, localUser.roomId, localUser.userId, wsUrl, getRole(localUser)));
            list.addAll(toChannelUsers(localUser.vRoomUsers));
        }else{
            list.add(new WSVChannelUser(null, localUser.roomId, localUser.userId, wsUrl, getRole(localUser)));
            list.addAll(toChannelUsers(localUser.users));
        }
        ALog.i(TAG, "getAllMembers: " + list);
        return list;
    }

    /**
     * Points both the HTTP requester and the socket at hostName; either may already be null after
     * release().
     */
    public void notifyRoomServerChanged(String hostName){
        ALog.i(TAG, "notifyRoomServerChanged: " + hostName);
        if(requestClient != null)
            requestClient.updateRoomUrl(hostName);
        if(webSocketManager != null) {
            webSocketManager.updateWebsocketUrl(hostName);
        }
    }
    /*****************************************
     **** private package methods
     **********************************************/
    private void stopWebSocket(int delayMs){
        // A negative delay is not checked here; the value is passed straight to closeWithDelay.
        ALog.i(TAG, "stopWebSocket: " + delayMs);
        if(webSocketManager != null)
            webSocketManager.closeWithDelay(delayMs);
    }
    /**
     * Returns false when the requester has been released, and otherwise whatever connect reports.
     */
    private boolean connectWebSocket(){
        if(webSocketManager != null)
            return webSocketManager.connect(this);
        return false;
    }

    private void onServerDisconnected() {
        localUser.users.clear();
        logEvent("和服务器断开连接..");
    }

    private String[] parseRoomUri(String roomUri){
        if(!roomUri.startsWith("wsroom://")) {
            throw new IllegalArgumentException("roomUri should start with wsroom://");
        }
        String path = roomUri.substring(9);
        return path.split("/");
    }

    /**
     * Empty text is dropped, so many call sites that build an empty string produce no log and no
     * listener callback.
     */
    private void logEvent(String content){
        if(TextUtils.isEmpty(content))
            return ;
        if(listener != null){
            listener.onRoomEventLog("[Room] " + content);
        }
        ALog.e(TAG, content);
    }

    /**
     * Codes 2106, 2307 and 2302 give an empty string, so their failures are not logged; any other
     * code gives "error: <code>", e.g. 1200 gives "error: 1200".
     */
    private String describeError(BaseResponse response){
        String msg = "";
        switch (response.result.statusCode){
            case 2106:
                break;
            case 2307:
                break;
            case 2302:
                break;
            default:
                msg += "error: " + response.result.statusCode;
        }
        return msg;
    }

    /**
     * 获取虚拟房间退出事件对象
     * @param message  收到的广播消息
     * @return VRoomQuitEvent
     */
    @Nullable
    private VRoomQuitEvent parseVRoomQuit(String message) {
        // Returns null only on a JSON error; otherwise the event lists the local virtual-room
        // members whose vRoomId matches, possibly none.
        VRoomQuitEvent quitEvent;
        try {
            quitEvent = new VRoomQuitEvent(message);
        } catch (JSONException e) {
            ALog.e(TAG, "JSONException ", e);
            return null;
        }
        List<RoomUser> contacts = localUser.vRoomUsers;
        quitEvent.quitUsers = new LinkedList<>();
        for(RoomUser user : contacts) {
            if(user.vRoomId.equals(quitEvent.vRoomId)) {
                quitEvent.quitUsers.add(user);
            }
        }
        // The matched members are removed from vRoomUsers before the event is returned.
        localUser.vRoomUsers.removeAll(quitEvent.quitUsers);
        return quitEvent;
    }
    /**
     * Removes and returns only the first entry whose userId matches; later duplicates stay. An
     * empty userId or no match returns null and leaves the list unchanged.
     */
    private RoomUser removeUser(List<RoomUser> list, String userId) {
        if (TextUtils.isEmpty(userId)) {
            ALog.e(TAG, "userId is empty");
            return null;
        }
        if(list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                RoomUser user = list.get(i);
                if (userId.equals(user.userId)) {
                    list.remove(i);
                    return user;
                }
            }
        }
        return null;
    }
    /**
     * Maps each RoomUser in order to a WSVChannelUser with the role from getRole.
     */
    private List<WSVChannelUser> toChannelUsers(List<RoomUser> roomUsers) {
        List<WSVChannelUser> list = new LinkedList<>();
        for(int i = 0; i < roomUsers.size(); i ++) {
            RoomUser user = roomUsers.get(i);
            list.add(new WSVChannelUser(user.vRoomId, user.roomId, user.userId, user.url, getRole(user)));
        }
        return list;
    }
    @NonNull
    private WSRTCLiveRole getRole(RoomUser user) {
        // With an anchorId set, the role field is ignored and the user is anchor only when its
        // userId equals anchorId; without one, role 0 means anchor and any other value
        // interactive.
        WSRTCLiveRole role;
        if(TextUtils.isEmpty(user.anchorId)) {
            // role 0 is the anchor
            role = user.role == 0 ? WSRTCLiveRole.WSRTC_LIVE_ROLE_ANCHOR : WSRTCLiveRole.WSRTC_LIVE_ROLE_INTERACTIVE;
        }else{
            role = user.userId.equals(user.anchorId) ? WSRTCLiveRole.WSRTC_LIVE_ROLE_ANCHOR :  WSRTCLiveRole.WSRTC_LIVE_ROLE_INTERACTIVE;
        }
        return role;
    }
    private String buildUrl(String roomId, String userId){
        String areaHostname = null;
        if(areas != null && areas.length > 0)
            areaHostname = DispatchManager.getInstance().requestArea(areas[0], true);
        String wsUrl = "wsrtc://" + SdkConfig.host + "/" + SdkConfig.appId + "/" + roomId + "/" + userId;
        return areaHostname != null ? (wsUrl + "?area="+areaHostname) : wsUrl;
    }
}
