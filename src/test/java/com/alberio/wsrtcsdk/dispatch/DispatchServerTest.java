package com.alberio.wsrtcsdk.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alberio.wsrtcsdk.LocalSdk;
import com.alberio.wsrtcsdk.auth.AuthManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.LocalServers;

@RunWith(RobolectricTestRunner.class)
public class DispatchServerTest {
    private LocalServers servers;

    @Before
    public void setUp() throws Exception {
        servers = LocalSdk.start();
        AuthManager.getInstance().setUserId("disp-u1");
    }

    @Test
    public void dispatchYieldsRoomHostRtcIpsAndSignalServers() {
        DispatchManager dm = DispatchManager.getInstance();
        assertEquals("127.0.0.1", dm.requestHostName(new DispatchCommand("disp-u1", 0)));
        // the body goes out and the reply comes back through StringCipher
        assertEquals(Collections.singletonList("127.0.0.1"),
                dm.dispatchRtcServers(new RtcServerCommand("disp-room", 0, "disp-u1"), false));
        assertEquals(Collections.singletonList("127.0.0.1:" + servers.mqttPort()),
                dm.requestSignalServers(new SignalServerCommand("wssig://" + LocalSdk.HOST + "/" + LocalSdk.APP_ID + "/disp-room", "disp-u1", 1)));
    }

    @Test
    public void aReplyThatIsNotJsonFailsTheRoomDispatchOnce() throws Exception {
        servers.failNext("/sls/room/dispatch");
        final AtomicInteger ok = new AtomicInteger(), failed = new AtomicInteger();
        // The latch counts down to two, so awaiting it can show that a second callback never
        // arrives.
        final CountDownLatch calls = new CountDownLatch(2);
        DispatchManager.getInstance().requestRoomServer(new DispatchCommand("disp-u1", 0), new DispatchManager.DispatchCallback() {
            @Override
            public void onSuccess(String appId, String msg, Object param) {
                ok.incrementAndGet();
                calls.countDown();
            }

            @Override
            public void onError(String appId, String msg, String error) {
                failed.incrementAndGet();
                calls.countDown();
            }
        });
        // A false await means the latch never reached zero in 3 s, so exactly one callback fired.
        // The asserts below show it was onError, with no success and no second report.
        assertFalse(calls.await(3, TimeUnit.SECONDS));
        assertEquals(1, failed.get());
        assertEquals(0, ok.get());
    }
}
