/*
 * Holds an auth token, ticket and permission index; the no-argument constructor leaves both
 * strings null and sets the index to -1.
 */
package com.alberio.wsrtcsdk.sdk.common;

public class WSUserAuthInfo {
    public String token; // 鉴权 token
    public String ticket; // 鉴权 ticket
    public int permissionIndex; // 表示媒体流的权限类型

    public WSUserAuthInfo() {
        this.permissionIndex = -1;
    }

    public WSUserAuthInfo(String token, String ticket, int permissionIndex) {
        this.token = token;
        this.ticket = ticket;
        this.permissionIndex = permissionIndex;
    }
}
