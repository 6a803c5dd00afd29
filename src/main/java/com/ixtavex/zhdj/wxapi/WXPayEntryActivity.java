/*
 * Payment callback activity; all of its handling is inherited from the base class.
 */
package com.ixtavex.zhdj.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
