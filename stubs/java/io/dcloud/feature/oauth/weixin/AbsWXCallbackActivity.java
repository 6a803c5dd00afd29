// Stands in for the host app's WeChat login callback activity (io.dcloud, which no registry serves): a plain Activity.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class AbsWXCallbackActivity extends Activity {

    public void onResp(BaseResp resp) {
    }
}
