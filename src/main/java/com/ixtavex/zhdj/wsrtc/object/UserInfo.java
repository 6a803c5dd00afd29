/*
 * A plain holder with public mutable fields; enableUserAuth starts false.
 */
package com.ixtavex.zhdj.wsrtc.object;

public class UserInfo {
    public String channelId;
    public String userId;
    public boolean enableUserAuth = false;
}
