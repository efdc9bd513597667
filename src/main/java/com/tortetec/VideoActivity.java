/*
 * Shows a live video stream from a device reached over Wi-Fi and lets one button start or stop
 * recording on it, with every device call going through NVTKitModel. onResume opens a blocking
 * loading dialog, picks a route by the phone's hotspot state, switches the device mode and starts
 * live view into mTextureView inside videoLayout. Device commands run as tasks on the
 * single-thread executor single, so they run one after another in the order queued, and each task
 * hands view work back to the UI thread with runOnUiThread. setLoading is the only way the dialog
 * is shown or closed, and each worker task closes it when it finishes.
 */
package com.tortetec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mediaCut.view.CustomDialog;
import com.tortetec.canLiDe.R;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.util.ClientScanResult;
import com.tortetec.util.FinishScanListener;
import com.tortetec.util.Util;
import com.tortetec.util.WifiAPUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoActivity extends Activity implements View.OnLayoutChangeListener {

    public String TAG = "VideoFragment";
    private int mode = 1;
    private boolean hasSDCard;

    private ImageView ivCard;
    private String sdCard;
    private TextView resTextView, recordTime, maxRecordTimeTextView;
    private int stringLenthString;
    private Button ivRecordImageView, button_record;
    private Chronometer chronometer;
    private RelativeLayout movie_topPanel, layout_blank;
    private ProgressDialog psDialog;
    /**
     * Flipped only by the record task, and only after the device command succeeds; a failed or
     * throwing command leaves it as it was, so the next press retries the same action.
     */
    public boolean isRecording = false;
    public ImageView image_record;
    private SurfaceHolder holder;
    private View view;
    private Context context;
    private Map<String, String> deviceStatusMap;
    private String CyclicTime;
    private int cyclicRecord;
    private String time;
    private String timeString;
    private String max_rec_time;
    private boolean isProcessing = false;
    /**
     * Read and written only inside setLoading's UI-thread runnable, which keeps the dialog from
     * being shown twice when several callers ask for it at once.
     */
    private boolean isLoading = false;
    private ProgressDialog pausedialog;

    private WifiInfo wifiInfo;
    private WifiManager wManager;
    private WifiAPUtil mWifiAPUtil;
    private IntentFilter wifiIntentFilter;

    private boolean ifFULL = false;
    private View.OnLayoutChangeListener activity;
    private FrameLayout videoLayout;
    private TextureView mTextureView;
    private CustomDialog dialog;
    private boolean clickSurface = false;
    private boolean isPorat = true;
    private boolean showPorat = true;
    /**
     * One worker thread means a second button press waits until the first start or stop has
     * finished, so isRecording is always checked after the previous toggle has settled.
     */
    ExecutorService single = Executors.newSingleThreadExecutor();

    public onListener oListener;
    private ImageView imageView_battery;
    private ImageView wifiImageView;
    private String ack_battery;
    static int brc_interval = 6;
    static int brc_count;
    static int brc_down_count;
    private static boolean isBRC = false;
    Timer blinkTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run here, before onResume, because onResume uses button_record,
        // mTextureView, videoLayout and mWifiAPUtil straight away.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The dialog is opened before onResumeTask chooses a route; each route closes it again on
        // its own.
        setLoading(true);
        onResumeTask();
        // The click listener is attached again on every resume, replacing the earlier one, and the
        // button is shown again because onPause hides it.
        buttonRecordClick();
        button_record.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The activity is handed to videoPlayForLiveView as its last argument, so layout changes
        // on the views it registers land here and make NVTKitModel refresh its video surfaces.
        NVTKitModel.updateVideoSurfaces();
    }

    /**
     * 开始录像监听
     */
    private void buttonRecordClick(){
        button_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading(true);
                single.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Start counts as successful only when recordStart returns a non-empty
                        // string, while stop only needs recordStop to return non-null; on success
                        // the live stream is stopped before the flag flips.
                        if (!isRecording) { //开始录像
                            try {
                                String result = NVTKitModel.recordStart();
                                if (!TextUtils.isEmpty(result)) {
                                    NVTKitModel.videoStop();
                                    isRecording = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else { // 停止录像
                            try {
                                String result = NVTKitModel.recordStop();
                                if (result != null) {
                                    NVTKitModel.videoStop();
                                    isRecording = false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Live view is restarted after every toggle, whether or not
                                    // the command succeeded, with the texture view first shrunk to
                                    // 1 by 1 pixel before it is handed to videoPlayForLiveView.
                                    ViewGroup.LayoutParams temp = mTextureView.getLayoutParams();
                                    temp.height = 1;
                                    temp.width = 1;
                                    mTextureView.setLayoutParams(temp);
                                    NVTKitModel.videoPlayForLiveView(VideoActivity.this, videoLayout, videoHandler, mTextureView, VideoActivity.this);
                                    setLoading(false);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs even when a command threw; its dismiss is posted after the
                        // live-view runnable, so the dialog closes in either case.
                        setLoading(false);
                    }
                });
            }
        });
    }

    /**
     * 初始化布局&参数
     */
    private void initViews() {
        context = this;
        button_record = findViewById(R.id.button_record);
        dialog = new CustomDialog(this);
        mWifiAPUtil = new WifiAPUtil(VideoActivity.this);
        mTextureView = findViewById(R.id.mSurfaceView);
        videoLayout = findViewById(R.id.video_surface_frame);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * With the phone's hotspot off, the device is reached over its own Wi-Fi. With the hotspot on,
     * the device is found among hotspot clients by its stored MAC. In any other hotspot state,
     * nothing is started. Wherever live view does not start, the loading dialog is closed.
     */
    private void onResumeTask() {
        if (mWifiAPUtil.getWifiApState().equals(WifiAPUtil.WIFI_AP_STATE.WIFI_AP_STATE_DISABLED)) {
            Log.e("111111", "11111111");
            single.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // changeMode is called with 1, and a null result skips live view entirely;
                        // on a non-null result the task waits 500 ms on the worker thread before
                        // posting view work.
                        String result = NVTKitModel.changeMode(1);
                        if (result != null) {
                            Thread.sleep(500);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Unlike the record path, fresh 1 by 1 FrameLayout params
                                    // replace the texture view's params instead of changing the
                                    // existing ones.
                                    FrameLayout.LayoutParams temp = new FrameLayout.LayoutParams(1, 1);
                                    mTextureView.setLayoutParams(temp);
                                    NVTKitModel.videoPlayForLiveView(VideoActivity.this, videoLayout, videoHandler, mTextureView, VideoActivity.this);
                                    setLoading(false);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Closes the dialog on every outcome of this task, including a null result
                    // from changeMode or an exception.
                    setLoading(false);
                }
            });
        } else if (mWifiAPUtil.getWifiApState().equals(WifiAPUtil.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED)) {
            Log.e("111111", "222222222");
            // With no "device_mac" saved, live view is not started.
            final SharedPreferences profile = this.getSharedPreferences("device_info", MODE_PRIVATE);
            String mac = profile.getString("device_mac", null);

            if (mac == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                    }
                });
            } else {
                // The listener's onFinishScan does nothing; only onDeviceConnect is acted on, and
                // it may be given null.
                mWifiAPUtil.checkDeviceConnect(mac, true, new FinishScanListener() {
                    @Override
                    public void onFinishScan(ArrayList<ClientScanResult> clients) {
                    }

                    @Override
                    public void onDeviceConnect(final String device_ip) {
                        try {
                            Util.setDeciceIP(device_ip);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }

                        // A null IP is still passed to Util.setDeciceIP above before this check;
                        // here it only closes the dialog and no live view starts.
                        if (device_ip == null) {
                            Log.e(TAG, "device_ip == null");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setLoading(false);
                                }
                            });
                        } else {
                            try {
                                Util.setDeciceIP(device_ip);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The mode switch and live-view start are queued on the same executor
                            // as record commands, so they cannot overlap a toggle in progress.
                            single.execute(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        // Asking to open an already open dialog does nothing,
                                        // because setLoading checks isLoading first.
                                        setLoading(true);
                                        final String result = NVTKitModel.changeMode(1);
                                        // No 500 ms wait here, unlike the hotspot-off route; live
                                        // view starts as soon as changeMode returns non-null.
                                        if (result != null) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    NVTKitModel.videoPlayForLiveView(
                                                            VideoActivity.this, videoLayout,
                                                            videoHandler, mTextureView, VideoActivity.this);
                                                    setLoading(false);
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    setLoading(false);
                                }
                            });
                        }
                    }
                });
            }
        } else {
            setLoading(false);
        }
        Log.e("这里调用","7"+isRecording);
    }

    /**
     * Passed to videoPlayForLiveView; it ignores every message it receives, and onDestroy clears
     * its queue.
     */
    private Handler videoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Closes the loading dialog even if a worker task is still running; that task's own
        // setLoading(false) later just dismisses it again.
        setLoading(false);
        if (pausedialog != null) {
            pausedialog.dismiss();
        }
        if (psDialog != null) {
            psDialog.dismiss();
        }
        if (button_record != null) {
            // Hiding the button keeps a toggle from being queued while the stream is stopped;
            // onResume shows it again.
            button_record.setVisibility(View.GONE);
        }
        // The notify socket is closed and the stream stopped on each pause, so onResume always
        // starts live view from scratch.
        NVTKitModel.closeNotifySocket();
        NVTKitModel.videoStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (pausedialog != null) {
            pausedialog.dismiss();
        }
        if (psDialog != null) {
            psDialog.dismiss();
        }
        if (videoHandler != null) {
            // Passing null removes every pending callback and message on the handler.
            videoHandler.removeCallbacksAndMessages(null);
        }
        // shutdown lets tasks already queued finish but refuses new ones, so no button press or
        // resume can queue work after this.
        single.shutdown();
    }

    public void setB(onListener oListener) {
        this.oListener = oListener;
    }

    /**
     * Safe to call from the worker thread because all dialog work is posted to the UI thread.
     * Opening twice shows the dialog once; closing always dismisses and resets isLoading, even if
     * nothing was shown. An exception from show or dismiss is printed and dropped, leaving
     * isLoading as it was last set.
     */
    public void setLoading(final boolean isOpen) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isOpen) {
                        if (!isLoading) {
                            dialog.setCancelable(false);
                            dialog.show();
                            isLoading = true;
                        }
                    } else {
                        isLoading = false;
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Callback type stored by setB, with one method that takes a boolean.
     */
    public interface onListener {
        public void is(boolean isOpen);

    }
}
