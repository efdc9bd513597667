/*
 * Watches the device log while VideoEngine reports playback and reacts to streaming trouble. It
 * ticks every 100 ms, and about once a second it dumps logcat, looks for three phrases, then
 * clears the log. Finding "dropping frame" decides whether VideoEngine.notifyBitrateLevel sends
 * the down or the up message. Any of the three phrases counts as a hit. Every fourth hit spends
 * one of DeviceCommands.maxRetries, and when none are left the stream is replayed through
 * VideoEngine.replay.
 */
package com.tortetec.nvtkit;

import android.util.Log;

import com.tortetec.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

final class LogcatMonitor implements Runnable {

    @Override
    public final void run() {
        // Ten ticks of 100 ms, so one log check per second.
        final int checkLogcat = 1000 / 100;
        DeviceCommands.maxRetries = DeviceCommands.defaultRetries;
        int droppingCount = 0;
        int processLogCount = 0;
        int processLogFlag = 0;
        int logCount = 0;

        while (VideoEngine.isPlaying()) {
            try {

                Thread.sleep(100);
                logCount++;
                processLogCount++;

                // after about 60 s force one check regardless of the log content
                if (processLogCount >= 600) {
                    processLogFlag = 1;
                    processLogCount = 1;
                }



                if (logCount < checkLogcat) {
                    continue;
                }


                // Checked again after the sleep, so a stop during it returns before another logcat
                // process is started.
                if (VideoEngine.isPlaying()) {
                    java.lang.Process logcat = Runtime.getRuntime().exec("logcat -d *:V");

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            logcat.getInputStream()));
                    String line = null;
                    StringBuilder log = new StringBuilder();

                    while ((line = reader.readLine()) != null) {
                        // Lines are joined with no separator between them.
                        log.append(line);
                    }
                    reader.close();
                    logcat.destroy();

                    String finalLog = log.toString();
                    boolean isDropped;
                    boolean isDecodeLate;
                    boolean isBadNetwork;

                    isDropped = Util.isContainExactWord(finalLog, "dropping frame");
                    isDecodeLate = Util.isContainExactWord(finalLog, "PCR  is called too late");
                    isBadNetwork = Util.isContainExactWord(finalLog, "Failed to connect with");

                    if (isDropped) {
                        VideoEngine.notifyBitrateLevel(false); // for bitrate control
                    } else {
                        VideoEngine.notifyBitrateLevel(true); // for bitrate control
                    }

                    if (isDropped || isDecodeLate || processLogFlag == 1 || isBadNetwork ) {
                        // With no heartbeat the pass is skipped before counting; the log is not
                        // cleared and a pending forced flag stays set.
                        if (NVTKitModel.devHeartBeat() == null) {
                            logCount = 0;
                            continue;
                        }
                        // A forced pass only logs and clears the flag; it neither counts a hit nor
                        // clears the log.
                        if (processLogFlag == 1) {
                            logCount = 0;
                            Log.e("VLC", " dropping frame!!");
                            processLogFlag = 0;
                            continue;
                        }
                        droppingCount++;
                        // Example with maxRetries starting at 2: hits 4 and 8 lower it to 1 and
                        // then 0, and hit 12 resets it and replays.
                        if (droppingCount >= 4) {
                            logCount = 0;
                            if(DeviceCommands.maxRetries > 0) {
                                DeviceCommands.maxRetries--;
                            } else {
                                DeviceCommands.maxRetries = DeviceCommands.defaultRetries;

                                VideoEngine.replay();
                            }
                            droppingCount = 0;
                        }
                    }

                    // waitFor lets the clear finish, so the next dump only holds newer lines.
                    Runtime.getRuntime().exec("logcat -c").waitFor();
                    logCount = 0;
                } else {
                    return;
                }
            } catch (IOException ex) {
                // After an I/O error the next check waits a full second again.
                logCount = 0;
                ex.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
