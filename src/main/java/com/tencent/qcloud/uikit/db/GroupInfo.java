package com.tencent.qcloud.uikit.db;

import com.lidroid.xutils.db.annotation.Id;

/**
 * A chat group, kept by ChatGroupDb with its peer as the key.
 */
public class GroupInfo {
    @Id
    private String peer;
    private String groupName;

    public String getPeer() {
        return peer;
    }

    public void setPeer(String peer) {
        this.peer = peer;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
