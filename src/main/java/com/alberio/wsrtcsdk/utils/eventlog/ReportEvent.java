/*
 * Base class for report events. Subclasses fill json in build, and getBody turns it into one log
 * line behind a type header. The static roomId, sessionId and eventSeq are shared by all events,
 * while the device and SDK fields are filled per instance in the constructor.
 */
package com.alberio.wsrtcsdk.utils.eventlog;

import android.os.Build;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.utils.VersionFlags;
import com.alberio.wsrtcsdk.utils.network.AbstractWorker;

public abstract class ReportEvent extends AbstractWorker{

    protected static String roomId;
    public static String sessionId;

    /**
     * Read in build and advanced in send after reporting, so each build-then-send pair gets the
     * next number, starting at 1.
     */
    protected static AtomicInteger eventSeq = new AtomicInteger(1);
    protected String sysInfo;
    protected String deviceModel;
    protected String sdkType;
    protected String sdkInfo;

    private SimpleDateFormat timeFormat ;

    public ReportEvent() {
        sysInfo = "Android_" + Build.VERSION.RELEASE;
        deviceModel = Build.MODEL;

        sdkType = VersionFlags.isScRtcBuild ? "sc_android" : "rtc_android";
        sdkInfo = "2.4.5" + ".00";
    }

    protected JSONObject json;
    protected int regType;

    @Override
    public String getBody() {
        // 后面字段有一个url，url中有“\/”需要被替换掉
        String prefix = regType != 0 ? "#Type webrtc-reg\r\n#Lineheader {\"local_time\":\"[$local_time]\",\"remote_ip\":\"[$remove_ip]\",\r\n"
                : "#Type webrtc\r\n#Lineheader {\"local_time\":\"[$local_time]\",\"remote_ip\":\"[$remove_ip]\",\r\n";
        // Dropping the first character removes the JSON's opening brace, so the fields continue
        // the object opened in the Lineheader. build must have run first, or json is null.
        String content = json.toString().substring(1);
        // org.json writes slashes as a backslash followed by a slash, and this turns URLs such as
        // mic_url back into plain form.
        content = content.replace("\\/", "/");
        return prefix + content;
    }

    public abstract ReportEvent build();

    protected abstract String eventName();

    public void send() {
        QosReporter.getInstance().report(this);
        eventSeq.incrementAndGet();
    }

    protected String traceId() {
        return (VersionFlags.isScRtcBuild ? "android_sc_" : "Android_" + SdkConfig.appId + "_" + (TextUtils.isEmpty(sessionId) ? -1 : sessionId) + "_" ) + System.currentTimeMillis() / 1000L;
    }

    protected String netInfo() {
        return NetworkInfoUtils.getNetInfo(SdkConfig.context);
    }

    public String netOprt() {
        return NetworkInfoUtils.getOperator(SdkConfig.context);
    }

    protected String eventTime() {
        if (timeFormat == null) {
            // Created per instance on first use. The pattern gives 17 digits down to milliseconds
            // in the device's local time zone.
            timeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        }
        return timeFormat.format(new Date());
    }

}
