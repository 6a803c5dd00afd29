package com.tencent.qcloud.uikit.db;

/**
 * The configuration of the signed-in user; ChatGroupDb keeps one row.
 */
public class UserConfig {
    /**
     * id has no accessor; only identifier is read and written here.
     */
    private int id;
    private String identifier;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
