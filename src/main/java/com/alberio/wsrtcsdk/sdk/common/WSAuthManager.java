package com.alberio.wsrtcsdk.sdk.common;

import android.content.Context;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.utils.ALog;

/**
 * This class functions as the overall authentication module.
 */
public class WSAuthManager {
    private static final String TAG = "WSAuthManager";

    /**
     * WSAuthListener listening to the callback of authentication error.
     **/
    public interface WSAuthListener {

        /**
         * Called when an authentication error occurs.
         *
         * @param errorCode    Error code.
         * @param errorMessage Description of the error.
         */
        void onError(int errorCode, String errorMessage);
    }

    /**
     * This callback has been used for the user authentication method. Authentication information is returned within this callback.
     */
    public interface IWSUserAuthTask {

        WSUserAuthInfo onUserAuthInfo();
    }


    /**
     * private function.
     */
    private WSAuthManager() {

    }

    /**
     * Interface to create an {@link WSAuthManager}. After WSAuthManager is created, {@link SdkConfig} and {@link AuthManager} will be initialized.
     *
     * @param context
     * @param appId   Application Identifier.
     * @param host    Server address.
     * @param cb      Callback supplying the user authentication information; must not be null.
     */
    public static WSAuthManager create(Context context, String appId, String host, IWSUserAuthTask cb) {
        if (cb == null) {
            throw new IllegalArgumentException("IWSUserAuthTask can not be null");
        }

        WSAuthManager am = new WSAuthManager();
        am.init(context, appId, host, cb);
        return am;
    }

    /**
     * Interface to create an {@link WSAuthManager}. After WSAuthManager is created, {@link SdkConfig} and {@link AuthManager} will be initialized.
     *
     * @param context
     * @param appId   Application Identifier.
     * @param appKey  app key.
     * @param host    Server address.
     */
    public static WSAuthManager create(Context context, String appId, String appKey, String host) {
        WSAuthManager am = new WSAuthManager();
        am.init(context, appId, appKey, host);
        return am;
    }

    /**
     * Destructor. Releases the given manager if it is not null.
     */
    public static void destroy(WSAuthManager am) {
        if (am != null) {
            am.release();
        }
    }


    /**
     * user authentication method.
     */
    private void init(Context context, String appId, String host, IWSUserAuthTask cb) {
        // Only the application context is stored in the static config, so a short-lived Activity
        // passed in is not kept alive by it. A null context fails here with a
        // NullPointerException.
        SdkConfig.context = context.getApplicationContext();
        // These values live in static SdkConfig fields, so each create call overwrites whatever an
        // earlier manager set. The last created manager wins for every instance.
        SdkConfig.appId = appId;
        SdkConfig.host = host;
        // The task is registered before user auth is switched on, so once the flag reads true a
        // callback is already in place. create has already rejected a null cb.
        AuthManager.getInstance().setUserAuthTask(cb);
        AuthManager.getInstance().setUserAuthEnabled(true);
    }


    /**
     * Authentication method using appId and appKey.
     */
    private void init(Context context, String appId, String appKey, String host) {
        SdkConfig.context = context.getApplicationContext();
        SdkConfig.appId = appId;
        SdkConfig.appKey = appKey;
        SdkConfig.host = host;
        // This turns user auth off on the shared AuthManager but leaves any previously registered
        // user auth task in place. Only the enabled flag changes.
        AuthManager.getInstance().setUserAuthEnabled(false);
    }


    /**
     * Destructor to release static resources.
     */
    private void release() {
        ALog.i(TAG, "release ...");
        // This clears listeners on the process-wide AuthManager singleton, so destroying one
        // manager also drops listeners that were set through any other instance.
        AuthManager.getInstance().clearListeners();
    }


    /**
     * Returns true if user authentication is in use.
     *
     * @return boolean
     */
    public boolean isUserAuth() {
        // This reads singleton state rather than per-instance state, so the answer reflects
        // whichever create overload ran last.
        return AuthManager.getInstance().isUserAuthEnabled();
    }



    /**
     * Sets the listener for the callback of authentication error.
     *
     * @param listener Authentication listener.
     */
    public void setAuthListener(WSAuthListener listener) {
        // The listener is held by the singleton, not by this instance. It stays registered until
        // destroy clears it.
        AuthManager.getInstance().setAuthListener(listener);
    }


    /**
     * Sets the userId for authentication, which can be used for user-defined user identification.
     * This method is optional.
     *
     * @param userId
     */
    public void setUserId(String userId) {
        AuthManager.getInstance().setUserId(userId);
    }


}
