/*
 * Process-wide holder of the SDK's authentication state, which request commands use to get a
 * token, a ticket and a role. There are two modes. With user auth enabled, a host-supplied
 * IWSUserAuthTask provides the token, ticket and permission index. Otherwise authenticate posts an
 * AuthCommand and caches the AuthResponse for five hours per appId, userId and appKey. getToken
 * calls ensureAuthenticated, which picks the mode, so getTicket and getPermissionIndex only
 * reflect what the latest getToken or ensureAuthenticated call copied in. Failures go to the
 * registered WSAuthListener and, for code 1, also to the event reporter.
 */
package com.alberio.wsrtcsdk.auth;

import android.text.TextUtils;

import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.sdk.common.WSAuthManager;
import com.alberio.wsrtcsdk.sdk.common.WSUserAuthInfo;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.ConfigLoader;
import com.alberio.wsrtcsdk.utils.report.EventReporter;
import com.alberio.wsrtcsdk.utils.network.HttpHeaderBuilder;
import com.alberio.wsrtcsdk.utils.network.HttpResponse;
import com.alberio.wsrtcsdk.utils.network.HttpSender;

import org.json.JSONException;

public class AuthManager {
    /**
     * Holds the last server result. It is replaced by a fresh instance on every real request, so a
     * failed attempt is what later cache checks see.
     */
    private AuthResponse authResult = new AuthResponse();
    /**
     * Epoch seconds at which the last real request started; it is set before the request is sent,
     * not when the reply arrives.
     */
    private long lastAuthTime;
    private WSAuthManager.WSAuthListener authListener;
    /**
     * This instance is never replaced; setUserAuthInfo overwrites its fields in place.
     */
    private WSUserAuthInfo userAuthInfo = new WSUserAuthInfo();
    private boolean userAuthEnabled;
    private String userId;
    private WSAuthManager.IWSUserAuthTask userAuthTask;
    private static class InstanceHolder {
        private static final AuthManager INSTANCE = new AuthManager();
    }

    private AuthManager() {
    }

    /**
     * Only type 1 produces an auth event, while every type reaches the listener when one is set.
     */
    private void reportError(int type, String error) {
        ALog.e("BaseAuth", "code: " + type + ", msg: " + error);
        if (type == 1) {
            EventReporter.getInstance().builderEvent(EventReporter.EventCategory.AUTH)
                    .setEventName("")     // 事件名称
                    .addParam("isUserAuth", userAuthEnabled + "")                 // 鉴权类型
                    .addParam("error", error)                  // 错误内容
                    .build().send()
                    .send();
        }

        if (authListener != null) {
            authListener.onError(type, error);
        }
    }

    private void setUserAuthInfo(WSUserAuthInfo info) {
        ALog.i("BaseAuth", "setUserAuthInfo. " + (info == null ? null : "permissionIndex:" + info.permissionIndex));
        // A null result, meaning the task returned nothing or threw, resets permissionIndex to -1
        // and clears token and ticket, so earlier credentials are not sent again.
        if (info == null) {
            userAuthInfo.permissionIndex = -1;
            userAuthInfo.token = null;
            userAuthInfo.ticket = null;
        } else {
            userAuthInfo.permissionIndex = info.permissionIndex;
            userAuthInfo.token = info.token;
            userAuthInfo.ticket = info.ticket;
        }
    }

    public static AuthManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private String getAuthUrl() {
        String dispatchHost = ConfigLoader.getInstance().getProperty("room_dispatch");

        String ret = (dispatchHost != null ? dispatchHost : "https://room-dispatch.example") + "/sls/room/auth";
        EventReporter.getInstance().builderEvent(EventReporter.EventCategory.AUTH)
                .addParam("room_dispatch", ret)
                .send()
                .send();
        return ret;
    }

    /**
     * Synchronized, so a second caller waits for the first and then usually gets the cached
     * result. The HTTP call is synchronous and blocks the calling thread.
     */
    public synchronized AuthResponse authenticate(final AuthCommand command) {
        if (command == null) {
            throw new IllegalArgumentException("command is null");
        }

        if (TextUtils.isEmpty(command.getUserId())) {
            throw new IllegalArgumentException("param invalid : userId is empty," +
                    " please call WSAuthManager.setUserId first or WSRTCManager.createChannel with userId param.");
        }

        if (TextUtils.isEmpty(SdkConfig.appId)) {
            throw new IllegalArgumentException("param invalid : appId is empty," +
                    " please provide appId when call init method.");
        }

        // A cache hit needs the same appId and userId, a non-empty appKey matching the cached one,
        // a non-empty token, and less than 5*3600 = 18000 seconds since lastAuthTime. For example,
        // a request started at t=1000 s is reused until t=18999 s.
        if (SdkConfig.appId.equals(authResult.appId)
                && command.getUserId().equals(authResult.userId)
                && !TextUtils.isEmpty(SdkConfig.appKey) && SdkConfig.appKey.equals(authResult.appKey)
                && !TextUtils.isEmpty(authResult.token)
                && System.currentTimeMillis() / 1000 - lastAuthTime < 5 * 3600) {
            return authResult;
        }
        ALog.i("BaseAuth", "sdkAuth, " + command.getUserId());
        authResult = new AuthResponse(SdkConfig.appId, command.getUserId(), SdkConfig.appKey);
        lastAuthTime = System.currentTimeMillis() / 1000;
        HttpSender httpSender = new HttpSender(new HttpHeaderBuilder().setJsonHeaders());
        httpSender.setUrl(getAuthUrl());
        HttpResponse response = httpSender.sendRequest(command, 0, command.getUserId());
        // On a non-200 reply the HTTP status itself becomes the status, so a 500 is stored as
        // status 500 and triggers reportError below.
        if (response.getStatusCode() == 200) {
            try {
                authResult.parseResponse(response.getBody());
            } catch (JSONException e) {
                ALog.e("BaseAuth", e.getMessage());
                authResult.status = -1;
                authResult.msg = e.getMessage();
            }
        } else {
            authResult.status = response.getStatusCode();
            authResult.msg = response.getMessage();
        }
        if (authResult.status != 0) {
            // error
            reportError(1, authResult.msg);
        }
        return authResult;
    }

    public String getTicket() {
        return userAuthInfo.ticket;
    }

    public void setUserAuthTask(WSAuthManager.IWSUserAuthTask authTask) {
        userAuthTask = authTask;
    }

    public void setAuthListener(WSAuthManager.WSAuthListener listener) {
        authListener = listener;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserAuthEnabled(boolean enabled) {
        userAuthEnabled = enabled;
    }

    public boolean isUserAuthEnabled() {
        return userAuthEnabled;
    }

    public String getToken() {
        // Called only to refresh credentials; its boolean result is ignored, so after a failed
        // refresh the returned token may be empty or null.
        ensureAuthenticated();

        return userAuthEnabled ? userAuthInfo.token : authResult.token;
    }

    public int getPermissionIndex() {
        return userAuthInfo.permissionIndex;
    }

    public boolean ensureAuthenticated() {
        if (userAuthEnabled) {
            // Without a task the user-auth mode has no way to get credentials; this is also the
            // state after clearListeners.
            if (userAuthTask == null) {
                return false;
            }

            WSUserAuthInfo userAuthInfo = null;
            // Exceptions thrown by host code are printed and then handled the same as a null
            // result.
            try {
                userAuthInfo = userAuthTask.onUserAuthInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setUserAuthInfo(userAuthInfo);

            // The local variable shadows the field, so getInstance().userAuthInfo reads the copy
            // that setUserAuthInfo just made. Credentials are valid when the token is non-empty
            // and either a ticket is present or the permission index is -1. For example, token "t"
            // with no ticket and index 2 fails and reports "params invalid".
            boolean result = userAuthInfo != null && !TextUtils.isEmpty(userAuthInfo.token)
                    && (!TextUtils.isEmpty(userAuthInfo.ticket) ||
                    getInstance().userAuthInfo.permissionIndex == -1);

            if (!result) {
                reportError(1, "params invalid");
            }
            return result;
        } else {
            // Uses the id given to setUserId; authenticate throws IllegalArgumentException if it
            // was never set or is empty.
            AuthCommand command = new AuthCommand(userId);
            AuthResponse authResponse = authenticate(command);
            return authResponse.status == 0;
        }
    }

    public String getUserId() {
        return userId;
    }

    /**
     * After this call, the user-auth path of ensureAuthenticated returns false until a new task is
     * set.
     */
    public void clearListeners() {
        authListener = null;
        userAuthTask = null;
    }
}
