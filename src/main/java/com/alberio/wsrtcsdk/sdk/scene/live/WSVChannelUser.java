/*
 * Holds one user's link between a small room, the room the user is in, a stream address and a live
 * role, and flattens it to and from an Android Parcel. writeToParcel writes the four strings and
 * then the role, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order.
 */
package com.alberio.wsrtcsdk.sdk.scene.live;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 表示小房间内音视频流与用户和房间的关系
 * <p>
 * vChannelId： 小房间id
 * <p>
 * channelId: 用户所在房间id
 * <p>
 * userId：小房间的用户 id
 * <p>
 * streamUri: 小房间的流地址
 * <p>
 * role: WSRTCLiveRole 枚举
 */
public class WSVChannelUser implements Parcelable {
    public String vChannelId;
    public String channelId;
    public String userId;
    public String streamUri;
    public WSRTCLiveRole role;

    public WSVChannelUser() {
    }

    public WSVChannelUser(String vChannelId, String channelId, String userId, String streamUri, WSRTCLiveRole role) {
        this.vChannelId = vChannelId;
        this.channelId = channelId;
        this.userId = userId;
        this.streamUri = streamUri;
        this.role = role;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; -1 restores a null role and any
     * other int indexes WSRTCLiveRole.values(), e.g. 2 gives WSRTC_LIVE_ROLE_ANCHOR.
     */
    protected WSVChannelUser(Parcel in) {
        vChannelId = in.readString();
        channelId = in.readString();
        userId = in.readString();
        streamUri = in.readString();
        int tmpRole = in.readInt();
        role = tmpRole == -1 ? null : WSRTCLiveRole.values()[tmpRole];
    }

    public static final Creator<WSVChannelUser> CREATOR = new Creator<WSVChannelUser>() {
        @Override
        public WSVChannelUser createFromParcel(Parcel in) {
            return new WSVChannelUser(in);
        }

        @Override
        public WSVChannelUser[] newArray(int size) {
            return new WSVChannelUser[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public String toString() {
        return "[" +
                "vChannelId:" + vChannelId +
                ",channelId:" + channelId +
                ",userId:" + userId +
                ",streamUri:" + streamUri +
                ",role:" + role
                + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(vChannelId);
        dest.writeString(channelId);
        dest.writeString(userId);
        dest.writeString(streamUri);
        // The role travels as its ordinal, or -1 for null, so both ends must share the same
        // declaration order of WSRTCLiveRole.
        dest.writeInt(role == null ? -1 : role.ordinal());
    }
}
