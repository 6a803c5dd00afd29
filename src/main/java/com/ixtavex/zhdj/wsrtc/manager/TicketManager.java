package com.ixtavex.zhdj.wsrtc.manager;

import android.content.Context;

import com.ixtavex.zhdj.wsrtc.object.UserInfo;
import com.alberio.wsrtcsdk.sdk.common.WSUserAuthInfo;

/**
 * Holds the media permission of the user when user auth is on; -1 is the initial status.
 */
public class TicketManager {
    private String mToken;
    private String mTicket;
    private int mPermissionIndex = -1;

    public void setPermissionIndex(int permissionIndex, UserInfo userInfo, Context context) {
        mPermissionIndex = permissionIndex;
    }

    /**
     * Builds a new WSUserAuthInfo on each call from the current token, ticket and permission
     * index.
     */
    public WSUserAuthInfo onUserAuthInfo() {
        return new WSUserAuthInfo(mToken, mTicket, mPermissionIndex);
    }

    /**
     * Returns to the initial state: index -1, with no token and no ticket.
     */
    public void release(UserInfo userInfo, Context context) {
        mToken = null;
        mTicket = null;
        mPermissionIndex = -1;
    }
}
