// Stands in for the host app's WeChat pay callback activity (io.dcloud, which no registry serves): a plain Activity.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class AbsWXPayCallbackActivity extends Activity {

    public void onResp(BaseResp resp) {
    }
}
