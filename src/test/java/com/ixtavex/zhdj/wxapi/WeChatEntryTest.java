/*
 * Tests the WeChat entry activities with no WeChat app present: StartMiniProgramActivity with and
 * without intent extras, and the onResp callbacks of WXEntryActivity and WXPayEntryActivity.
 * Results are read from ShadowLog entries the WeChat SDK writes under its own tags.
 */
package com.ixtavex.zhdj.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WeChatEntryTest {

    /**
     * True when any log line under the tag contains the text.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void miniProgramStartSendsTheRequestAndFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartMiniProgramActivity.class)
                .putExtra("appId", "wx-local-1").putExtra("userName", "gh_local").putExtra("type", 0);
        StartMiniProgramActivity activity = Robolectric.buildActivity(StartMiniProgramActivity.class, intent).create().get();
        // The activity must finish within create itself, before it is resumed.
        assertTrue(activity.isFinishing());
        // The SDK factory must receive the appId from the intent's "appId" extra.
        assertTrue(logged("MicroMsg.PaySdk.WXFactory", "appId = wx-local-1"));
        // no WeChat on this phone: the SDK refuses the request and the activity still closes
        assertTrue(logged("MicroMsg.SDK.WXApiImplV10", "signature check failed"));

        // Clears the logs so the next check sees only the second launch.
        ShadowLog.clear();
        // Without extras the activity uses a built-in appId instead of one from the intent.
        Robolectric.buildActivity(StartMiniProgramActivity.class).create();
        assertTrue(logged("MicroMsg.PaySdk.WXFactory", "appId = YOUR_WX_APP_ID"));
    }

    /** WeChat answers a launch with its reply type; any other reply must not reach the launch cast. */
    @Test
    public void entryCallbacksTakeLaunchAndOtherReplies() {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        Bundle bundle = new Bundle();
        bundle.putString("_launch_wxminiprogram_ext_msg", "from-mini");
        // A Resp built from a bundle holding the launch extra message must report the
        // launch-mini-program type.
        WXLaunchMiniProgram.Resp launch = new WXLaunchMiniProgram.Resp(bundle);
        assertEquals(ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM, launch.getType());
        entry.onResp(launch);
        // The calls after the type check have no assertion; the test fails only if an onResp call
        // throws.
        entry.onResp(new SendAuth.Resp());
        Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(new SendAuth.Resp());
    }
}
