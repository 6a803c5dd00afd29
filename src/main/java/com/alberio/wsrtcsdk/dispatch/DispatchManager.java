/*
 * Singleton that asks dispatch services where to connect: a room host name, a list of RTC server
 * IPs, signal servers and an area. The synchronous methods send with sendDefault and return null
 * on failure, while requestRoomServer and the private requestRtcServer enqueue and report through
 * a DispatchCallback. requestAllServers runs those two together and waits for both. RTC requests
 * and replies pass through SecurityUtils encryption, while room, signal and area replies are plain
 * JSON. RTC IP lists are cached per appId and the area is cached once obtained; the RTC URL
 * carries the AuthManager token, so building it can trigger authentication.
 */
package com.alberio.wsrtcsdk.dispatch;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.ConfigLoader;
import com.alberio.wsrtcsdk.utils.SecurityUtils;
import com.alberio.wsrtcsdk.utils.report.EventReporter;
import com.alberio.wsrtcsdk.utils.network.HttpHeaderBuilder;
import com.alberio.wsrtcsdk.utils.network.HttpResponse;
import com.alberio.wsrtcsdk.utils.network.HttpSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatchManager {
    /**
     * Cached RTC IP list. It is written only together with cachedAppId by cacheIps and is used
     * only while cachedAppId equals SdkConfig.appId.
     */
    private ArrayList<String> ipList;
    private String cachedAppId;
    /**
     * Value parsed from the last 200 area reply, or null if that reply had no area; requestArea
     * returns it directly when useCache is set.
     */
    private String areaCache;
    private DispatchManager() {

    }

    private static class InstanceHolder {
        private static final DispatchManager INSTANCE = new DispatchManager();
    }

    public static DispatchManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The path holds the dispatch type, appId, origin IP and a fixed suffix, and the query holds
     * the current epoch seconds and the token, so the URL changes every second. The host comes
     * from the rtc_dispatch property or a built-in default. Each call also reports the URL as a
     * dispatch event.
     */
    private String buildDispatchUrl(String dispatchType, String appId, String originIp, String token) {
        String dispatchHost = ConfigLoader.getInstance().getProperty("rtc_dispatch");

        String ret = (dispatchHost != null ? dispatchHost : "https://rtc-dispatch.example") + "/"
                + dispatchType + "/"
                + appId + "/"
                + originIp + "/"
                + "1/cascadedDispatch/android"
                + "?r=" + System.currentTimeMillis() / 1000
                + "" + token;
        EventReporter.getInstance().builderEvent(EventReporter.EventCategory.DISPATCH)
                .addParam("rtc_dispatch", ret).send().send();
        return ret;
    }

    private void notifySuccess(DispatchCallback callback, String appId, String msg, Object param) {
        if (callback != null) {
            callback.onSuccess(appId, msg, param);
        }
    }

    private void notifyError(DispatchCallback callback, String appId, String msg, String error) {
        if (callback != null) {
            callback.onError(appId, msg, error);
        }
    }

    /**
     * Asynchronous counterpart of dispatchRtcServers, used by requestAllServers.
     */
    private void requestRtcServer(final RtcServerCommand command, final DispatchCallback callback) {
        HttpSender httpSender = new HttpSender(new HttpHeaderBuilder().setJsonHeaders());
        // The appId is captured now, so callbacks report the appId the request was made for, and
        // requestAllServers caches under it, even if SdkConfig.appId changes before the reply
        // arrives.
        final String appId = SdkConfig.appId;
        httpSender.setListener(new HttpSender.ResponseListener() {
            @Override
            public void onFailure(int failureCode, HttpResponse response) {
                // Transport failures report the response message, with the scope passed as msg.
                notifyError(callback, appId, command.scope, response.getMessage());
            }

            @Override
            public void onSuccess(int rspCode, HttpResponse response) {
                try {
                    // A decryption failure, an unparsable body or a missing ipList all throw into
                    // the catch below and become onError.
                    String bodyStr = SecurityUtils.decrypt(response.getBody());
                    JSONObject jsonObject = new JSONObject(bodyStr);

                    int status = jsonObject.optInt("status", -1);
                    String msg = jsonObject.optString("msg");

                    // Unlike dispatchRtcServers, an empty ipList still counts as a success here.
                    if (status == 0) {
                        JSONArray ipArray = jsonObject.getJSONArray("ipList");
                        List<String> ips = new ArrayList<>();
                        for (int i=0; i<ipArray.length(); i++) {
                            ips.add(ipArray.optString(i));
                        }
                        ALog.d("BaseDispatch", "" + ips);
                        notifySuccess(callback, appId, command.scope, ips);
                    } else {
                        notifyError(callback, appId, command.scope, msg);
                    }

                } catch (Exception e) {
                    notifyError(callback, appId, command.scope, e.getMessage());
                    ALog.e("BaseDispatch", e.getMessage());
                }
            }
        });

        // Fetching the token here may run authentication synchronously before the request is
        // enqueued.
        String requestUrl = buildDispatchUrl(command.scope, appId, "", AuthManager.getInstance().getToken());
        httpSender.setUrl(requestUrl);
        httpSender.enqueue(command);
    }

    private void cacheIps(String appId, ArrayList<String> ips) {
        cachedAppId = appId;
        ipList = ips;
    }

    /**
     * The host comes from the room_dispatch property or a built-in default; AuthManager reads the
     * same property for its auth URL.
     */
    private String buildRoomDispatchUrl() {
        String dispatchHost = ConfigLoader.getInstance().getProperty("room_dispatch");
        String ret = (dispatchHost != null ? dispatchHost : "https://room-dispatch.example") + "/sls/room/dispatch";
        EventReporter.getInstance().builderEvent(EventReporter.EventCategory.DISPATCH)
                .addParam("room_dispatch", ret)
                .send()
                .send();
        return ret;
    }

    /**
     * Unlike the other URL builders, this one has no built-in fallback host.
     */
    private String buildSignalDispatchUrl() {
        String signalUrl = ConfigLoader.getInstance().getProperty("signal_dispatch");
        if (signalUrl == null) {
            signalUrl = "";
        }
        EventReporter.getInstance().builderEvent(EventReporter.EventCategory.SIGNAL)
                .addParam("signal_dispatch", signalUrl) // 事件内容
                .send()
                .send();
        return signalUrl;
    }

    /**
     * Blocks until the reply arrives. It returns null on a non-200 reply, an unparsable body or a
     * non-zero status, and an empty string when the status is 0 but hostName is missing.
     */
    public String requestHostName(DispatchCommand command) {
        HttpSender httpSender = new HttpSender(new HttpHeaderBuilder().setJsonHeaders());
        httpSender.setUrl(buildRoomDispatchUrl());
        HttpResponse response = httpSender.sendDefault(command);
        String hostName = null;
        if (response.getStatusCode() == 200) {
            try {
                JSONObject jsonObject = new JSONObject(response.getBody());
                int status = jsonObject.optInt("status", -1);
                if (status == 0) {
                    hostName = jsonObject.optString("hostName");
                }

            } catch (JSONException e) {
                ALog.e("BaseDispatch", e.getMessage());
            }
        }
        return hostName;
    }

    public String requestArea(String dispatchUrl, boolean useCache) {
        // The cache check comes first, so a cached area is returned even when dispatchUrl is null.
        if (useCache && areaCache != null) {
            return areaCache;
        }

        if (dispatchUrl == null) {
            return null;
        }

        String domain = ConfigLoader.getInstance().getProperty("");
        String push_port = ConfigLoader.getInstance().getProperty("rtc_push_port");
        // A non-null result from the domain lookup replaces dispatchUrl, and the port is 10443
        // unless rtc_push_port is set.
        String url = "https://" + (domain != null ? domain : dispatchUrl) + ":"
                    + (push_port != null ? push_port : "10443") + "/area";
        ALog.i("BaseDispatch", "requestArea " + url);
        HttpHeaderBuilder headerBuilder = new HttpHeaderBuilder();
        headerBuilder.method = "GET";
        headerBuilder.setJsonHeaders();

        HttpSender httpSender = new HttpSender(headerBuilder);
        httpSender.setUrl(url);
        HttpResponse response = httpSender.sendDefault(null);
        if (response.getStatusCode() == 200) {
            try {
                JSONObject jsonObject = new JSONObject(response.getBody());
                // A 200 reply without an area sets the cache to null. A failed request leaves the
                // previous value in place, and that value is returned even with useCache false;
                // for example, an earlier "cn" survives a later 500.
                areaCache = jsonObject.optString("area", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ALog.d("BaseDispatch", "onHttpComplete response:\n " + response.getBody());
        } else {
            ALog.e("BaseDispatch", "onHttpError " + response.getBody());
        }

        return areaCache;
    }

    public ArrayList<String> dispatchRtcServers(RtcServerCommand command, boolean useCache) {
        // The cache check comes before the null-command check, so a cached list is returned even
        // for a null command.
        if (useCache && SdkConfig.appId.equals(cachedAppId) && ipList != null) {
            return ipList;
        }

        ArrayList<String> ips = null;
        if (command == null) {
            return null;
        }

        HttpSender httpSender = new HttpSender(new HttpHeaderBuilder().setJsonHeaders());
        String requestUrl = buildDispatchUrl(command.scope, SdkConfig.appId, "", AuthManager.getInstance().getToken());
        httpSender.setUrl(requestUrl);
        HttpResponse httpResponse = httpSender.sendDefault(command);
        if (httpResponse.getStatusCode() == 200) {
            try {
                String bodyStr = SecurityUtils.decrypt(httpResponse.getBody());
                JSONObject jsonObject = new JSONObject(bodyStr);
                int status = jsonObject.optInt("status", -1);
                jsonObject.optString("msg");
                if (status == 0) {
                    JSONArray ipArray = jsonObject.getJSONArray("ipList");
                    // Only non-empty lists are cached and returned. An empty list, a non-zero
                    // status, a non-200 reply or any exception all return null.
                    if (ipArray.length() > 0) {
                        ips = new ArrayList<>();
                        for (int i=0; i<ipArray.length(); i++) {
                            ips.add(ipArray.optString(i));
                        }
                        cacheIps(SdkConfig.appId, ips);
                    }
                }
            } catch (Exception e) {
                ALog.e("BaseDispatch", e.getMessage());
            }
            ALog.d("BaseDispatch", "dispatchRtcServer, ips: " + ips);
        }

        return ips;
    }

    /**
     * The reply is plain JSON and the IP array is read from its result object; any failure returns
     * null.
     */
    public List<String> requestSignalServers(SignalServerCommand command) {
        HttpSender httpSender = new HttpSender(new HttpHeaderBuilder().setJsonHeaders());
        httpSender.setUrl(buildSignalDispatchUrl());
        HttpResponse httpResponse = httpSender.sendDefault(command);
        if (httpResponse.getStatusCode() == 200) {
            try {
                JSONObject jsonObject = new JSONObject(httpResponse.getBody());
                int status = jsonObject.optInt("status", -1);
                jsonObject.optString("msg");
                if (status == 0) {
                    JSONObject ret = jsonObject.getJSONObject("result");
                    JSONArray ipArray = ret.getJSONArray("");
                    List<String> ips = new ArrayList<>();
                    for (int i=0; i<ipArray.length(); i++) {
                        ips.add(ipArray.optString(i));
                    }
                    return ips;
                }
            } catch (JSONException e) {
                ALog.e("BaseDispatch", e.getMessage());
            }
        }
        return null;
    }

    /**
     * The returned map holds "hostName" (a String) and "ipList" (a list) only for the requests
     * that succeeded.
     */
    public Map<String, Object> requestAllServers(DispatchCommand dispatchCommand,
                                       RtcServerCommand rtcServerCommand) {
        // 向服务器申请主机域名和RTC服务器
        final CountDownLatch dispatchLatch = new CountDownLatch(2);
        // The latch starts at 2, one count per request, and each callback below counts down once,
        // on success or on error. Slot 0 holds the room server error and slot 1 the RTC server
        // error.
        final String[] dispatchErrors = new String[2];

        final Map<String, Object> allResult = new HashMap<>();

        requestRoomServer(dispatchCommand, new DispatchCallback() {
            @Override
            public void onSuccess(String appId, String msg, Object param) {
                allResult.put("hostName", param);

                dispatchLatch.countDown();
            }

            @Override
            public void onError(String appId, String msg, String error) {
                dispatchErrors[0] = error;
                dispatchLatch.countDown();
            }
        });

        requestRtcServer(rtcServerCommand, new DispatchCallback() {
            @Override
            public void onSuccess(String appId, String msg, Object param) {
                allResult.put("ipList", param);
                // Caches under the appId captured when the request was sent. The cast holds
                // because requestRtcServer passes an ArrayList.
                cacheIps(appId, (ArrayList<String>) param);
                dispatchLatch.countDown();
            }

            @Override
            public void onError(String appId, String msg, String error) {
                dispatchErrors[1] = error;
                dispatchLatch.countDown();
            }
        });

        try {
            // Waits at most 30 s; on timeout or interrupt it carries on with whatever results have
            // arrived.
            dispatchLatch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Fewer than two entries means at least one request failed or did not answer within the
        // wait.
        if (allResult.size() < 2){
            EventReporter.getInstance().builderEvent(EventReporter.EventCategory.DISPATCH)
                    .setEventName("")
                    .addParam("RoomServerDispatchError", dispatchErrors[0] == null ? "" : dispatchErrors[0])
                    .addParam("RtcServerDispatchError", dispatchErrors[1] == null ? "" : dispatchErrors[1])
                    .build()
                    .send().send();
        } else {
            EventReporter.getInstance().builderEvent(EventReporter.EventCategory.DISPATCH)
                    .setEventName("获取调度结果成功")
                    .send()
                    .send();
        }

        return allResult;
    }

    /**
     * Asynchronous room host lookup. Its callbacks pass the command's userId as msg, and onSuccess
     * receives the hostName string, which is empty if the reply has none.
     */
    public void requestRoomServer(final DispatchCommand command, final DispatchCallback callback) {
        HttpSender httpSender = new HttpSender(new HttpHeaderBuilder().setJsonHeaders());
        final String appId = SdkConfig.appId;
        httpSender.setListener(new HttpSender.ResponseListener() {
            @Override
            public void onFailure(int failureCode, HttpResponse response) {
                notifyError(callback, appId, command.getUserId(), response.getMessage());
            }

            @Override
            public void onSuccess(int rspCode, HttpResponse response) {
                // This initial status is overwritten by the parse; a reply without a status yields
                // -1 and goes to onError.
                int status = 0;
                String msg = "";
                String hostName = "";
                try {
                    JSONObject jsonObject = new JSONObject(response.getBody());
                    status = jsonObject.optInt("status", -1);
                    msg = jsonObject.optString("msg");
                    hostName = jsonObject.optString("hostName");
                } catch (JSONException e) {
                    notifyError(callback, appId, command.getUserId(), e.getMessage());
                    ALog.e("BaseDispatch", e.getMessage());
                    // Returning here stops the callback from being called a second time for the
                    // same reply.
                    return;
                }

                if (status == 0) {
                    notifySuccess(callback, appId, command.getUserId(), hostName);
                } else {
                    notifyError(callback, appId, command.getUserId(), msg);
                }
            }
        });

        String requestUrl = buildRoomDispatchUrl();
        httpSender.setUrl(requestUrl);
        httpSender.enqueue(command);
    }

    /**
     * onSuccess's param is the hostName String from requestRoomServer or the IP list from
     * requestRtcServer.
     */
    public interface DispatchCallback {
        void onSuccess(String appId, String msg, Object param);
        void onError(String appId, String msg, String error);
    }
}
