/*
 * Two Robolectric checks of the event log. The first starts the local servers, logs a FUNC_PROC
 * event with a function name and parameter, and waits until the QoS server's posts contain both.
 * The second checks that a FileEventLogWriter still keeps what is written after its remaining logs
 * were collected.
 */
package com.alberio.wsrtcsdk.utils.eventlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alberio.wsrtcsdk.LocalSdk;
import com.alberio.wsrtcsdk.client.ClientConfig;
import com.alberio.wsrtcsdk.sdk.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.LocalServers;

/** Events as the QoS log receives them, and the file that keeps unsent ones. */
@RunWith(RobolectricTestRunner.class)
public class EventLogWrapperTest {

    @Test
    public void functionCallReportsItsNameAndParameter() throws Exception {
        LocalServers servers = LocalSdk.start();
        EventLogWrapper event = new EventLogWrapper("func_proc",
                new ClientConfig(true, true, 1, 640, 480, 15, 500, 800, null, 48000, false, false, true, 5000));
        // The channel in this path, log-ch, is the text used below to find the post.
        event.setStreamPath("wsrtc://" + LocalSdk.HOST + "/" + LocalSdk.APP_ID + "/log-ch/log-u1");
        event.setFuncName("CAMERA");
        event.setFuncPara("1");
        event.logEvent();
        Recorder.until("func_proc reported", () -> servers.qosPosts().stream()
                .anyMatch(p -> p.contains("\"evt_name\":\"FUNC_PROC\"") && p.contains("log-ch")));
        // get is safe to call because the wait above already saw a post containing log-ch.
        String post = servers.qosPosts().stream().filter(p -> p.contains("log-ch")).findFirst().get();
        assertTrue(post, post.contains("\"func_name\":\"CAMERA\"") && post.contains("\"func_para\":\"1\""));
    }

    @Test
    public void collectingLeftLogsKeepsTheNewFile() {
        FileEventLogWriter writer = new FileEventLogWriter(RuntimeEnvironment.getApplication());
        writer.close(); // starts a new, empty file
        // Collecting the remaining logs must leave the file that later writes go to in place.
        writer.getRemainingLogs();
        writer.write("event");
        // Each write is stored as one line, so one write reads back as "event\n".
        assertEquals("event\n", writer.readAndClear());
    }
}
