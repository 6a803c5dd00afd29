package com.tencent.qcloud.uikit.db;

/**
 * A member of a chat group, found by groupId and identifier.
 */
public class DbGroupMemberInfo {
    /**
     * id has no accessor in this class; only groupId and identifier are read and written.
     */
    private int id;
    private String groupId;
    private String identifier;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
