/*
 * Keeps a heartbeat connection to the device on port 3333 and turns what the device sends into
 * handler messages. The socket lives in DeviceCommands.heartbeatSocket, and while
 * DeviceCommands.running is true each chunk read goes to DeviceCommands.handler as a what-1
 * message. A chunk containing "AutoTest" goes through buildParamString; any other chunk sends the
 * status from parseResponse, which may also set NVTKitModel.isRecAble. A failed connect posts
 * "qwer HB init fail" and returns. Otherwise the loop ends on a cleared flag, a missing status or
 * an I/O error, and the socket is then shut down and closed.
 */
package com.tortetec.nvtkit;

import android.os.Message;
import android.util.Log;

import com.tortetec.util.ParseResult;
import com.tortetec.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

final class HeartbeatSocketTask implements Runnable {

    @Override
    public final void run() {
        // A single read takes at most 1024 bytes, so a longer message is handled as several
        // separate responses.
        byte buf[] = new byte[1024];

        try {
            DeviceCommands.heartbeatSocket = new Socket("" + Util.getDeciceIP(), 3333);
        } catch (IOException e) {
            if(DeviceCommands.handler != null) {
                Message msgInitFail = DeviceCommands.handler.obtainMessage(1, "qwer HB init fail");
                DeviceCommands.handler.sendMessage(msgInitFail);
            }

            e.printStackTrace();
            DeviceCommands.forceStopHeartBeatSocket();
            return;
        }

        try {
            DeviceCommands.heartbeatSocket.setSendBufferSize(20);
        } catch (SocketException e) {
            e.printStackTrace();
            // A failure here is only logged and forceStopHeartBeatSocket is called; the read loop
            // below still runs.
            DeviceCommands.forceStopHeartBeatSocket();
        }

        try {
            InputStream inputStream = DeviceCommands.heartbeatSocket.getInputStream();

            while (DeviceCommands.running) {

                // read is entered only when bytes are waiting, so a cleared running flag is seen
                // on the next pass.
                if (inputStream.available() > 0) {
                    int len = inputStream.read(buf);
                    String response = new String(buf, 0, len);

                    if (DeviceCommands.handler != null) {
                        if (Util.isContainExactWord(response, "AutoTest")) {
                            Message msgAutoTest = DeviceCommands.handler.obtainMessage(1, DeviceCommands.buildParamString(response));
                            DeviceCommands.handler.sendMessage(msgAutoTest);
                        } else {
                            ParseResult parsedResult = DeviceCommands.parseResponse(response);
                            if(null != parsedResult && null != parsedResult.getStatus()) {
                                Message msgStatus = DeviceCommands.handler.obtainMessage(1, parsedResult.getStatus());
                                DeviceCommands.handler.sendMessage(msgStatus);
                                // Status "9" sets isRecAble, "10" clears it, and any other status
                                // leaves it as it was.
                                if(parsedResult.getStatus().equals("9")) {
                                    NVTKitModel.isRecAble = true;
                                }
                                else {
                                    if(parsedResult.getStatus().equals("10")) {
                                        NVTKitModel.isRecAble = false;
                                    }
                                }



                            } else {
                                // A response with no parsed status ends the loop, and the socket
                                // is then closed below.
                                break;
                            }

                        }
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            DeviceCommands.forceStopHeartBeatSocket();
        }

        try {
            // The streams are taken first, as a shut down direction no longer gives its stream. Both
            // directions are shut down before the streams and the socket are closed.
            InputStream in = DeviceCommands.heartbeatSocket.getInputStream();
            OutputStream out = DeviceCommands.heartbeatSocket.getOutputStream();
            DeviceCommands.heartbeatSocket.shutdownInput();
            DeviceCommands.heartbeatSocket.shutdownOutput();

            in.close();
            out.close();
            DeviceCommands.heartbeatSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
            DeviceCommands.forceStopHeartBeatSocket();
        }
        Log.e("NotifySocket", " NotifySocket closed: " + DeviceCommands.heartbeatSocket.isClosed());

        DeviceCommands.forceStopHeartBeatSocket();
    }
}
