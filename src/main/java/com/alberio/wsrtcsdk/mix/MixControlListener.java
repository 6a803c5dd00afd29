/*
 * Callback that receives MixControl's prefixed log messages, together with a Bundle holding a
 * MIX_STATUS code and, for peer mismatches, the raw server reply.
 */
package com.alberio.wsrtcsdk.mix;

import android.os.Bundle;

public interface MixControlListener {
    void onMixControlEventLog(String msg, Bundle log);
}
