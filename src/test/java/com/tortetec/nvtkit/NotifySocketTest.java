package com.tortetec.nvtkit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tortetec.Host;
import com.tortetec.util.Util;

import dashcam.CameraStandIn;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifySocketTest {
    private final Host.Messages handler = new Host.Messages();
    private CameraStandIn camera;

    @Before
    public void connect() throws Exception {
        camera = new CameraStandIn("127.0.0.5");
        Util.setDeciceIP("127.0.0.5");
        DeviceCommands.setHandler(handler);
        DeviceCommands.startHeartbeat();
        Host.await(() -> camera.notifyConnections() == 1);
    }

    @After
    public void tearDown() throws Exception {
        DeviceCommands.stopHeartbeat();
        camera.close();
        Thread.sleep(100);
    }

    /**
     * Messages reach the handler on another thread, hence the wait instead of an immediate check.
     */
    private void push(String xml, String expected) throws Exception {
        camera.push(xml);
        Host.await(() -> handler.sent.contains(expected));
    }

    @Test
    public void pushedRepliesReachTheHandler() throws Exception {
        // Status 9 arrives as "1:9" and leaves isRecAble true; Status 10 arrives as "1:10" and
        // clears it.
        push("<Function><Cmd>3020</Cmd><Status>9</Status></Function>", "1:9");
        assertTrue(NVTKitModel.isRecAble);
        push("<Function><Cmd>3020</Cmd><Status>10</Status></Function>", "1:10");
        assertFalse(NVTKitModel.isRecAble);
        // The two parameters are joined with "&", so Par1 3 and Par2 on give "1:3&on".
        push("<Function><Cmd>AutoTest</Cmd><Par1>3</Par1><Par2>on</Par2></Function>", "1:3&on");

        DeviceCommands.sendHeartbeat();
        Host.await(() -> camera.requests().contains("notify: send SockectHB"));
    }

    @Test
    public void replyWithoutStatusClosesAndLaterFailuresAreReported() throws Exception {
        camera.push("<Function><Cmd>3020</Cmd></Function>");
        Host.await(() -> camera.notifyConnections() == 0);
        assertTrue(DeviceCommands.heartbeatSocket.isClosed());
        assertFalse(DeviceCommands.running);

        AtomicBoolean told = new AtomicBoolean();
        // The assertion follows with no wait, so sendHeartbeat must call the model on this thread
        // once the socket is closed.
        DeviceCommands.setHeartbeatModel(() -> told.set(true));
        DeviceCommands.sendHeartbeat();
        assertTrue(told.get());

        camera.close();
        DeviceCommands.startHeartbeat();
        Host.await(() -> handler.sent.contains("1:qwer HB init fail"));
    }
}
