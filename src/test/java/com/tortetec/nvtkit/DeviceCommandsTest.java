/*
 * Tests DeviceCommands' XML parsing, the word matching in Util, and its HTTP calls against local
 * servers on port 80 of loopback addresses: a socket that never answers, a server returning a
 * fixed body, and CameraStandIn. Util's device IP is static, so each test sets it before calling;
 * a failed or unparsable reply is expected as null, and a timeout also as a message to the
 * handler.
 */
package com.tortetec.nvtkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tortetec.Host;
import com.tortetec.util.FileItem;
import com.tortetec.util.ParseResult;
import com.tortetec.util.Util;

import dashcam.CameraStandIn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {
    @Test
    public void oneCmdReplyGivesItsFields() {
        // A single Cmd/Status pair fills the plain fields.
        ParseResult result = DeviceCommands.parseResponse("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                + "<Function><Cmd>3012</Cmd><Status>0</Status><Value>7</Value><String>v1.2</String></Function>");
        assertEquals("3012", result.getCmd());
        assertEquals("0", result.getStatus());
        assertEquals("7", result.getValue());
        assertEquals("v1.2", result.getString());
    }

    @Test
    public void severalCmdsGiveTheStatusMap() {
        // Two Cmd/Status pairs go into the map keyed by Cmd, and status stays null.
        ParseResult result = DeviceCommands.parseResponse(
                "<Function><Cmd>2002</Cmd><Status>1</Status><Cmd>2003</Cmd><Status>4</Status></Function>");
        assertEquals("1", result.getDeviceStatusMap().get("2002"));
        assertEquals("4", result.getDeviceStatusMap().get("2003"));
        assertNull(result.getStatus());
    }

    @Test
    public void listGivesFileItemsAndWifi() {
        // Two File elements become two items in document order, with backslashes in FPATH kept as
        // they are.
        ParseResult result = DeviceCommands.parseResponse("<LIST><ALLFile><File><NAME>a.MOV</NAME>"
                + "<FPATH>A:\\CARDV\\a.MOV</FPATH><SIZE>1024</SIZE><TIMECODE>1</TIMECODE><TIME>2026/12/16</TIME>"
                + "<ATTR>32</ATTR></File><File><NAME>b.JPG</NAME><FPATH>A:\\b.JPG</FPATH><SIZE>2</SIZE>"
                + "<TIMECODE>2</TIMECODE><TIME>t</TIME><ATTR>33</ATTR></File></ALLFile>"
                + "<SSID>cam</SSID><PASSPHRASE>12345678</PASSPHRASE></LIST>");
        assertEquals(2, result.getFileItemList().size());
        FileItem second = result.getFileItemList().get(1);
        assertEquals("b.JPG", second.NAME);
        assertEquals("A:\\b.JPG", second.FPATH);
        assertEquals("33", second.ATTR);
        assertEquals("cam", result.getSSID());
        assertEquals("12345678", result.getPASSPHRASE());
    }

    @Test
    public void malformedXmlGivesNull() {
        // The unclosed Cmd makes the XML ill-formed, so the result is null, not a partial one.
        assertNull(DeviceCommands.parseResponse("<Function><Cmd>1</Function>"));
    }

    /** The word matching that the stream, heartbeat and link checks rest on. */
    @Test
    public void exactWordMatching() {
        // "rtsp" starts and ends with letters, so it is bounded on both sides: ":" after it
        // passes, the "s" in "rtsps" fails.
        assertTrue(Util.isContainExactWord("rtsp://127.0.0.1/xxx.mov", "rtsp"));
        // "://" has no word character at either end, so it matches as a plain substring.
        assertTrue(Util.isContainExactWord("rtsp://127.0.0.1/xxx.mov", "://"));
        // "-256" starts with "-", so only its end is bounded: "<" after "6" passes, "0" in "-2560"
        // fails.
        assertTrue(Util.isContainExactWord("<Status>-256</Status>", "-256"));
        assertTrue(Util.isContainExactWord("V/VLC: dropping frame (late)", "dropping frame"));
        assertFalse(Util.isContainExactWord("rtsps://127.0.0.1/xxx.mov", "rtsp"));
        assertFalse(Util.isContainExactWord("<Status>-2560</Status>", "-256"));
        assertFalse(Util.isContainExactWord(null, "-256"));
    }

    @Test
    public void cameraThatNeverAnswersTimesOut() throws Exception {
        // Records each message as "what:obj" instead of delivering it.
        Host.Messages handler = new Host.Messages();
        DeviceCommands.setHandler(handler);
        // A short timeout keeps the test quick; finally restores 30000 because the setting is
        // static and outlives the test.
        DeviceCommands.setSocketTimeout(300);
        // The socket is bound but never accepts, so the connection completes yet no reply comes
        // and the read times out.
        try (ServerSocket silent = new ServerSocket()) {
            silent.bind(new InetSocketAddress("127.0.0.8", 80));
            Util.setDeciceIP("127.0.0.8");
            assertNull(NVTKitModel.changeMode(1));
            // A timeout posts what 1 with obj -1001 and changeMode returns null.
            assertTrue(handler.sent.contains("1:-1001"));
        } finally {
            DeviceCommands.setSocketTimeout(30000);
        }
    }

    /** A camera on 127.0.0.6 that answers every command with the body that reply holds. */
    private static ServerSocket answering(AtomicReference<String> reply) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.6", 80));
        Util.setDeciceIP("127.0.0.6");
        new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads the request up to its blank line before answering.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    }
                    byte[] body = reply.get().getBytes(StandardCharsets.UTF_8);
                    // Content-Length and Connection: close mark where the body ends.
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    s.getOutputStream().write(body);
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        return server;
    }

    @Test
    public void repliesThatDoNotParseOrLackTheirElementGiveNull() throws Exception {
        // A reply with a Cmd but no Status makes recordStart return null.
        AtomicReference<String> reply = new AtomicReference<>("<Function><Cmd>2001</Cmd></Function>");
        try (ServerSocket camera = answering(reply)) {
            assertNull(NVTKitModel.recordStart()); // no Status
            // From here the reply is ill-formed, so every getter returns null.
            reply.set("<Function><Cmd>2001</Function>");
            assertNull(NVTKitModel.recordStart());
            assertNull(DeviceCommands.getDeviceStatusMap());
            assertNull(DeviceCommands.getWifiConfig());
            assertNull(DeviceCommands.getValue3022());
            assertNull(DeviceCommands.getFileInfo());
            // Well-formed, yet without a Function element getFileInfo still returns null.
            reply.set("<LIST></LIST>"); // no Function
            assertNull(DeviceCommands.getFileInfo());
        }
    }

    @Test
    public void photoOnlyLiveViewLinkIsKept() throws Exception {
        // Only the photo link is present: it is kept and the movie entry reads "no link".
        AtomicReference<String> reply = new AtomicReference<>(
                "<LIST><PhotoLiveViewLink>http://127.0.0.6:8192</PhotoLiveViewLink></LIST>");
        try (ServerSocket camera = answering(reply)) {
            Map links = DeviceCommands.getLiveViewLinks();
            assertEquals("http://127.0.0.6:8192", links.get("PhotoLiveViewLink"));
            assertEquals("no link", links.get("MovieLiveViewLink"));
        }
    }

    @Test
    public void wifiNameAndPassphraseAreSentEncoded() throws Exception {
        try (CameraStandIn camera = new CameraStandIn("127.0.0.10")) {
            Util.setDeciceIP("127.0.0.10");
            // Space, "&" and "#" are percent-encoded (%20, %26, %23) so they neither split nor cut
            // the query.
            DeviceCommands.sendCommand3003("my cam&1");
            DeviceCommands.sendCommand3004("pass #2");
            assertTrue(camera.requests().contains("/?custom=1&cmd=3003&str=my%20cam%261"));
            assertTrue(camera.requests().contains("/?custom=1&cmd=3004&str=pass%20%232"));
        }
    }

    @Test
    public void noCameraAddressSendsNothing() throws Exception {
        try (CameraStandIn camera = new CameraStandIn("127.0.0.8")) {
            Util.setDeciceIP(null);
            assertNull(DeviceCommands.httpGetBody("http://127.0.0.8/?custom=1&cmd=3016"));
            assertTrue(camera.requests().isEmpty());
        }
    }
}
