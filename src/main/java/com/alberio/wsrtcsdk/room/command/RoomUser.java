package com.alberio.wsrtcsdk.room.command;

import java.util.List;

/**
 * A member of a room (or of a virtual room). Two members are the same member when their userId is
 * the same, which is what ListDiff and removeAll compare by.
 */
public class RoomUser {
    public String userId;
    public String appId;
    public String roomId;
    public String vRoomId;
    public String roomOwner;
    public String pushUrl;
    public String pullUrl;
    public String anchorId;
    public String url;
    public String streamUri;
    public String channelId;
    public int userRole;
    public int role;
    /**
     * Nested member lists, for messages that carry a room's or virtual room's members.
     */
    public List<RoomUser> users;
    public List<RoomUser> vRoomUsers;

    public RoomUser() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RoomUser)) return false;
        RoomUser other = (RoomUser) o;
        // Identity is userId alone; two members with a null userId are equal.
        return userId == null ? other.userId == null : userId.equals(other.userId);
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals, so hash-based collections match by userId. A null userId
        // hashes to 0.
        return userId == null ? 0 : userId.hashCode();
    }

    @Override
    public String toString() {
        return "RoomUser{userId=" + userId + ", roomId=" + roomId + ", vRoomId=" + vRoomId + ", role=" + role + ", streamUri=" + streamUri + "}";
    }
}
