/*
 * Trampoline that launches a WeChat mini program from intent extras. The appId extra selects the
 * registered app, userName names the mini program and type picks its edition, defaulting to 2. It
 * sends the request through the OpenSDK and then finishes right away without waiting for a result.
 */
package com.ixtavex.zhdj.wxapi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class StartMiniProgramActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String passAppId = getIntent().getStringExtra("appId");
        String appId;
        // An absent or empty appId extra falls back to the built-in value.
        if (TextUtils.isEmpty(passAppId)) {
            appId = "YOUR_WX_APP_ID";
        } else {
            appId = passAppId;
        }
        String userName = getIntent().getStringExtra("userName");
        // 0 正式
        // 1 测试
        // 2 体验
        int type = getIntent().getIntExtra("type", 2);
        IWXAPI api = WXAPIFactory.createWXAPI(this, appId);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName; // 填小程序原始id
        req.miniprogramType = type;// 可选打开 开发版，体验版和正式版
        api.sendReq(req);
        // The response does not arrive here, so the activity closes as soon as the request is
        // sent.
        finish();
    }
}
