package com.tortetec.nvtkit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tortetec.gps.NVTKitGPS;
import com.tortetec.gps.NVTKitGPSFile;
import com.tortetec.util.FileItem;
import com.tortetec.util.ParseResult;
import com.tortetec.util.SocketHBModel;
import com.tortetec.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Static helpers which format HTTP requests to the device, send them,
 * parse the XML responses, and return the result.
 */
public final class DeviceCommands {

    // Whether the heartbeat thread is running
    static boolean running = false;
    /**
     * Socket that sendHeartbeat writes to and forceStopHeartBeatSocket closes. Nothing in this
     * class assigns it, so it must be set before sendHeartbeat runs; a null socket there throws
     * NullPointerException, which the IOException catch does not handle.
     */
    static Socket heartbeatSocket;
    /**
     * Gets timeout notices from httpGetBody and httpGetBodyNoCheck as a Message with what 1 and
     * obj -1001 for a read timeout or -1002 for a connect timeout. While it is null, timeouts are
     * only printed.
     */
    static Handler handler;
    static int maxRetries = 12;
    // The stream monitor's retry budget.
    static int defaultRetries = 2;
    /**
     * The command helpers return this same string when Status is "0". A null return instead means
     * no reply, a parse failure or a non-zero Status, so callers can only tell success from
     * failure, not one failure from another.
     */
    private static String successText = "success";
    /**
     * Read timeout in milliseconds for httpGetBody and httpGetBodyNoCheck; their connect timeout
     * is half of it, so the default 30000 gives 15000 ms to connect. httpGetWithTimeout,
     * fetchThumbnail and getDeviceStream do not use it.
     */
    private static int socketTimeout = 30000;
    /**
     * Value stored by setHotSpotMode; it stays 0 until that method is called with a mode from 1 to
     * 5.
     */
    static int hotSpotMode = 0;
    private static boolean connected;
    /**
     * Its onHBReturn is called when a heartbeat write throws IOException. It must be set through
     * setHeartbeatModel before such a failure, or the catch block itself throws
     * NullPointerException.
     */
    private static SocketHBModel heartbeatModel;

    // ------------------------------------------------------------------ //
    //  Handler management
    // ------------------------------------------------------------------ //

    protected static void setHandler(Handler handler) {
        // Replaces any earlier handler. The HTTP helpers read this field at the moment they catch
        // a timeout, so changing it while a request is in flight sends that request's notice to
        // the new handler.
        DeviceCommands.handler = handler;
    }

    protected static void clearHandler() {
        // After this call, timeouts in the HTTP helpers are only printed and no Message is posted.
        handler = null;
    }

    public static void setSocketTimeout(int milliseconds) {
        // Only affects requests built after the call, since each request reads the field when it
        // creates its params. Halving rounds down, so 5001 gives a connect timeout of 2500 ms.
        socketTimeout = milliseconds;
    }

    public static void setHeartbeatModel(SocketHBModel model) {
        // The model is kept until replaced; sendHeartbeat reports write failures to whichever
        // model is set at that moment.
        heartbeatModel = model;
    }

    // ------------------------------------------------------------------ //
    //  HTTP helpers
    // ------------------------------------------------------------------ //

    protected static String httpGetBody(String url) {
        // Returns the UTF-8 body of a GET, or null when the fetch fails, the reply has no entity,
        // or NVTKitState is not initialized. In the last case only an error is logged and no
        // request is sent. Each call builds a new DefaultHttpClient, so no connection or cookie
        // state carries over between commands.
        String entity = null;
        if (NVTKitState.isInitialized()) {
            try {
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, socketTimeout / 2);
                HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
                // Socket buffer of 1024 * 1024 * 10 = 10485760 bytes.
                HttpConnectionParams.setSocketBufferSize(httpParameters, 1024 * 1024 * 10);
                HttpGet httpget = new HttpGet(url);
                // A non-2xx status does not throw here, so an error page still comes back as a
                // body; only transport and parse errors end in null.
                HttpResponse response = new DefaultHttpClient(httpParameters).execute(httpget);
                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null)
                    entity = EntityUtils.toString(httpEntity, "UTF-8");
            } catch (ClientProtocolException exc) {
                // Every failure is printed and then swallowed, so callers see nothing but the null
                // return.
                exc.printStackTrace();
            } catch (ParseException exc) {
                exc.printStackTrace();
            } catch (SocketTimeoutException exc) {
                // SocketTimeoutException and ConnectTimeoutException are both subclasses of
                // IOException, so these clauses must come before the IOException clause or the
                // compiler rejects them as unreachable.
                if (handler != null) {
                    // obtainMessage(1, -1001) sets what to 1 and obj to the boxed Integer -1001,
                    // the code used for a read timeout.
                    Message msg = handler.obtainMessage(1, -1001);
                    handler.sendMessage(msg);
                }
                exc.printStackTrace();
            } catch (ConnectTimeoutException exc) {
                if (handler != null) {
                    // -1002 marks a connect timeout, so the handler can tell it from -1001.
                    Message msg = handler.obtainMessage(1, -1002);
                    handler.sendMessage(msg);
                }
                exc.printStackTrace();
            } catch (IOException exc) {
                exc.printStackTrace();
            }
        } else {
            // The message includes the URL, so the log shows which command was dropped.
            Log.e("NVTKiTModel", "NVTKIT init fail : " + url);
        }
        return entity;
    }

    protected static String httpGetBodyNoCheck(String url) {
        // Same request, timeouts and error reporting as httpGetBody, but with no NVTKitState
        // check. It can therefore reach the device before initialization; sendCommand3035,
        // sendPairCommand, getValue3022, setBoolFlag3033 and applyHotSpotMode use it.
        String entity = null;
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, socketTimeout / 2);
            HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
            HttpConnectionParams.setSocketBufferSize(httpParameters, 1024 * 1024 * 10);
            HttpGet httpget = new HttpGet(url);
            HttpResponse response = new DefaultHttpClient(httpParameters).execute(httpget);
            HttpEntity httpEntity = response.getEntity();
            if (httpEntity != null)
                entity = EntityUtils.toString(httpEntity, "UTF-8");
        } catch (ClientProtocolException exc) {
            exc.printStackTrace();
        } catch (ParseException exc) {
            exc.printStackTrace();
        } catch (SocketTimeoutException exc) {
            if (handler != null) {
                Message msg = handler.obtainMessage(1, -1001);
                handler.sendMessage(msg);
            }
            exc.printStackTrace();
        } catch (ConnectTimeoutException exc) {
            if (handler != null) {
                Message msg = handler.obtainMessage(1, -1002);
                handler.sendMessage(msg);
            }
            exc.printStackTrace();
        } catch (IOException exc) {
            exc.printStackTrace();
        }
        return entity;
    }

    private static String httpGetWithTimeout(String url) {
        // Uses fixed 5000 ms connect and read timeouts whatever socketTimeout holds. It has no
        // init check and sends no handler notice; any exception just yields null. getStatusCode
        // uses it so that a status poll ends quickly.
        String entity = null;
        try {
            HttpGet httpget = new HttpGet(url);
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            HttpConnectionParams.setSoTimeout(httpParameters, 5000);
            HttpResponse response = new DefaultHttpClient(httpParameters).execute(httpget);
            HttpEntity httpEntity = response.getEntity();
            if (httpEntity != null)
                entity = EntityUtils.toString(httpEntity, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    private static void postFile(String filePath, String url) {
        HttpResponse response;
        String entity;
        HttpClient client;
        File photo = new File(filePath);
        try {
            client = new DefaultHttpClient();
            client.getParams().setParameter(HttpProtocolParams.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpPost post = new HttpPost(url);
            post.setEntity(new FileEntity(photo, "application/octet-stream"));
            response = client.execute(post);
            HttpEntity httpEntity = response.getEntity();
            if (httpEntity != null) {
                entity = EntityUtils.toString(httpEntity, "UTF-8");
                Log.e("HttpPost", entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeDeviceList(String fileName, String content) {
        try {
            File updateFile = new File(Util.device_list_path, fileName);
            FileOutputStream fileOutputStream = new FileOutputStream(updateFile);
            fileOutputStream.write(content.getBytes());
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected static String getDeviceString() {
        // Returns the reply's String element when Status is "0", and null when there is no reply,
        // the parse fails or the status is anything else.
        String devString = null;
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3026");
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = parseResult.getString();
            }
        }
        return devString;
    }

    protected static String getValue3024() {
        // Same flow as getDeviceString but returns the Value element instead of String.
        String devString = null;
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3024");
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = parseResult.getValue();
            }
        }
        return devString;
    }

    protected static String sendSecondCommand(String par1, String par2, String par3) {
        // The three parts are joined with hyphens and not escaped, so ("a","b","c") sends
        // str=a-b-c; the caller must pass text that is already safe in a URL.
        String devString = null;
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3006&str=" + par1 + "-" + par2 + "-" + par3);
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    protected static String sendCommand3035() {
        String devString = null;
        // Uses the unchecked fetch, so it works before NVTKitState is initialized.
        String html = httpGetBodyNoCheck("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3035");
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            // The explicit null test on Status behaves the same as the "0".equals form the other
            // helpers use.
            if (parseResult != null && parseResult.getStatus() != null && parseResult.getStatus().equals("0")) {
                devString = successText;
            }
        }
        return devString;
    }

    // ------------------------------------------------------------------ //
    //  Generic command helpers
    // ------------------------------------------------------------------ //

    protected static String sendIndexCommand2025(int par) {
        String devString = null;
        // par is appended as a decimal int, so for example 3 sends par=3.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2025&par=" + par);
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    protected static String sendCommand2005(String par) {
        String devString = null;
        // Integer.valueOf normalises par, so "007" is sent as 7. Text such as " 7" or "abc" throws
        // NumberFormatException, which nothing here catches.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2005&par=" + Integer.valueOf(par));
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    protected static String sendCommand3007(String par) {
        String devString = null;
        // Sends three requests in order: lock state 0, the command, then lock state 1. The lock
        // replies are ignored, and the closing request goes out whether or not the command
        // succeeded.
        setLockState(false);
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3007&par=" + Integer.valueOf(par));
        // Runs before the reply is parsed, so the device is returned to lock state 1 even when the
        // command's Status is not "0".
        setLockState(true);
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null) {
                if ("0".equals(parseResult.getStatus())) {
                    devString = successText;
                }
            }
        }
        return devString;
    }

    protected static String sendCommand3001(int par) {
        String devString = null;
        // par goes into the URL as given, with no range check.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3001&par=" + par);
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    protected static String sendCommand3011() {
        String devString = null;
        // Uses the same lock bracket as sendCommand3007, so one call makes three GETs.
        setLockState(false);
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3011");
        setLockState(true);
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null) {
                if ("0".equals(parseResult.getStatus())) {
                    devString = successText;
                }
            }
        }
        return devString;
    }

    protected static String sendCommand2011(String par) {
        String devString = null;
        setLockState(false);
        // par must parse as an int; the request is wrapped in lock requests like sendCommand3007.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2011&par=" + Integer.valueOf(par));
        setLockState(true);
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    protected static String sendCommand3003(String par) {
        String devString = null;
        // Uri.encode escapes par, so spaces and reserved characters reach the device intact; for
        // example "a b" is sent as a%20b.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3003&str=" + Uri.encode(par));
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                // Runs only after a "0" Status: it sends cmd 3021 and then applyHotSpotMode,
                // ignores both results, and reports success from the first reply alone.
                sendCommand3021();
                applyHotSpotMode();
                devString = successText;
            }
        }
        return devString;
    }

    protected static String sendCommand3004(String par) {
        String devString = null;
        // Works like sendCommand3003 but sends no cmd 3021 before applyHotSpotMode.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3004&str=" + Uri.encode(par));
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                applyHotSpotMode();
                devString = successText;
            }
        }
        return devString;
    }

    protected static String sendCommand4004() {
        String devString = null;
        // Takes no parameter; returns successText on Status "0", else null.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=4004");
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    protected static String getStringAt3028(int par) {
        String devString = null;
        // par selects which string is fetched; the String element is returned on Status "0".
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3028&par=" + par);
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = parseResult.getString();
            }
        }
        return devString;
    }

    protected static String sendCommand3008(String par) {
        String devString = null;
        setLockState(false);
        // par must parse as an int; the request is wrapped in lock requests like the other
        // setters.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3008&par=" + Integer.valueOf(par));
        setLockState(true);
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null) {
                if ("0".equals(parseResult.getStatus())) {
                    devString = successText;
                }
            }
        }
        return devString;
    }

    protected static String getString3012() {
        String devString = null;
        // Returns the String element on Status "0".
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3012");
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = parseResult.getString();
            }
        }
        return devString;
    }

    protected static String sendCommand3009(String par) {
        String devString = null;
        setLockState(false);
        // Three GETs per call: lock 0, the command, lock 1.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3009&par=" + Integer.valueOf(par));
        setLockState(true);
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    protected static String sendCommand3013() {
        String devString = null;
        // Takes no parameter; the reply only counts as success when Status is "0".
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3013");
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    protected static String sendCommand3010(String par) {
        String devString = null;
        // par is appended as it is, without Integer.valueOf, so non-numeric text reaches the
        // device and no NumberFormatException can occur here.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3010&par=" + par);
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    protected static String getString3039(String par) {
        String devString = null;
        // str is appended without escaping, so par must already be URL-safe.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3039&str=" + par);
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = parseResult.getString();
            }
        }
        return devString;
    }

    protected static Map getDeviceStatusMap() {
        Map ret = null;
        // Does not check Status. parseResponse fills the map only when a Function element holds
        // two or more Cmd children, and null is returned when there is no reply or the parse
        // fails.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3014");
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null)
                ret = parseResult.getDeviceStatusMap();
        }
        return ret;
    }

    protected static Map getFileInfo() {
        Map fileInfo = null;
        // Parses with parseFunctionMap instead of parseResponse. The map is returned only when it
        // has a NAME entry, so a reply without NAME, or a parse failure, gives null.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=1001");
        if (html != null) {
            Map fileHashMap = parseFunctionMap(html);
            if (fileHashMap != null && fileHashMap.get("NAME") != null)
                fileInfo = fileHashMap;
        }
        return fileInfo;
    }

    protected static Bitmap fetchThumbnail(String ip) {
        Bitmap bitmap = null;
        HttpGet get = new HttpGet(ip + "?custom=1&cmd=4001");
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(get);
            InputStream stream = response.getEntity().getContent();
            if (stream != null) {
                // The status code is not checked; a body that is not an image makes decodeStream
                // return null.
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs after success and after both caught exceptions, releasing the one-off client's
        // connections.
        client.getConnectionManager().shutdown();
        return bitmap;
    }

    protected static Bitmap downloadThumbnail(String url) {
        HttpURLConnection connection = null;
        try {
            // The URL is used exactly as given, with no cmd appended, unlike fetchThumbnail.
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Only HTTP 200 is decoded; any other code falls through to return null.
            if (connection.getResponseCode() == 200) {
                InputStream inputStream = connection.getInputStream();
                if (inputStream != null) {
                    // decodeStream reads the whole stream before the return takes effect, so the
                    // disconnect in finally does not cut the image short.
                    return BitmapFactory.decodeStream(inputStream);
                }
            }
        } catch (Exception e) {
            if (connection != null) {
                connection.disconnect();
                Log.e("getThumbnailImageFromURL", "Error downloading image from " + url);
            }
        } finally {
            // Runs on every path, including the early return and the catch block.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    protected static String getDeviceValue() {
        String value = null;
        // Returns the Value element on Status "0".
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=1003");
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                value = parseResult.getValue();
            }
        }
        return value;
    }

    protected static ParseResult getFileListResult() {
        ParseResult parseResult = null;
        // File lists go through the pull parser in parseFileItems rather than parseResponse, and
        // their Status is not examined.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3015");
        if (html != null) {
            parseResult = parseFileItems(html);
        }
        return parseResult;
    }

    protected static String getStatusCode() {
        String value = null;
        // Uses the 5-second fetch. Returns successText for Status "0", the raw status text for any
        // other code (for example "-1" is returned as "-1"), and null when there is no reply or no
        // Status element.
        String html = httpGetWithTimeout("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3016");
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && parseResult.getStatus() != null) {
                if (parseResult.getStatus().equals("0"))
                    value = successText;
                else
                    value = parseResult.getStatus();
            }
        }
        return value;
    }

    protected static String sendPairCommand(String par1, String par2) {
        String devString = null;
        // Each part is escaped on its own and joined by an unescaped ':', so ("a b","c") sends
        // str=a%20b:c. Uses the unchecked fetch.
        String html = httpGetBodyNoCheck("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3032&str=" + Uri.encode(par1, "UTF-8") + ":" + Uri.encode(par2, "UTF-8"));
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    protected static String getValue3022() {
        String value = null;
        // Returns Value without checking Status, through the unchecked fetch, so it also reads
        // replies whose Status is non-zero.
        String html = httpGetBodyNoCheck("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3022");
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null)
                value = parseResult.getValue();
        }
        return value;
    }

    protected static String getValue3037() {
        String devString = null;
        // Returns the Value element on Status "0".
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3037");
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = parseResult.getValue();
            }
        }
        return devString;
    }

    protected static String getString4005(String ip) {
        String value = null;
        // ip is a full base URL, as in fetchThumbnail; only the query is appended.
        String html = httpGetBody(ip + "?custom=1&cmd=4005");
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                value = parseResult.getString();
            }
        }
        return value;
    }

    protected static String sendCommand4003(String par) {
        String devString = null;
        // str is appended without escaping.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=4003&str=" + par);
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    protected static String sendCommand1002(String par) {
        String devString = null;
        // par must parse as an int; there is no lock bracket.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=1002&par=" + Integer.valueOf(par));
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    protected static String getValue2016() {
        String devString = null;
        // Returns the Value element on Status "0".
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2016");
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = parseResult.getValue();
            }
        }
        return devString;
    }

    protected static String setStringParam(String par) {
        String devString = null;
        setLockState(false);
        // par must parse as an int; the request is wrapped in lock requests like sendCommand3007.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2002&par=" + Integer.valueOf(par));
        setLockState(true);
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    protected static String setRecording(String par) {
        String devString = null;
        // No lock bracket, unlike the setters around it; par must parse as an int.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2001&par=" + Integer.valueOf(par));
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    protected static String getIndexedString2026(int par) {
        String devString = null;
        // par is sent as a decimal int; the String element is returned on Status "0".
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2026&par=" + par);
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = parseResult.getString();
            }
        }
        return devString;
    }

    protected static String setIntParam(String par) {
        String devString = null;
        setLockState(false);
        // par must parse as an int; the call makes three GETs: lock 0, the command, lock 1.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2003&par=" + Integer.valueOf(par));
        setLockState(true);
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    protected static void applyHotSpotMode() {
        // Sends par=0 when NVTKitModel.isMacHotSpotAble is true and par=1 otherwise. The reply is
        // discarded, so a failure here does not change what sendCommand3003 or sendCommand3004
        // return.
        if (NVTKitModel.isMacHotSpotAble) {
            DeviceCommands.httpGetBodyNoCheck("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3018&par=0");
        } else {
            DeviceCommands.httpGetBodyNoCheck("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3018&par=1");
        }
    }

    protected static InputStream getDeviceStream() {
        try {
            // Returns the live content stream of the response, not a copy; the caller owns it and
            // must close it.
            HttpGet httpget = new HttpGet("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2018");
            // Default client timeouts apply here, not socketTimeout.
            HttpResponse response = new DefaultHttpClient().execute(httpget);
            HttpEntity httpEntity = response.getEntity();
            // null is returned when there is no entity or an exception is thrown.
            if (httpEntity != null)
                return httpEntity.getContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected static String sendAck() {
        String devString = null;
        // Takes no parameter; returns successText on Status "0".
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2017");
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    protected static String getRecordingState() {
        String devString = null;
        // Returns the raw reply body unparsed, so callers must read the XML themselves; null only
        // when the fetch failed.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3002");
        if (html != null) {
            devString = html;
        }
        return devString;
    }

    protected static String getValue3017() {
        String devString = null;
        // Returns the Value element on Status "0".
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3017");
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = parseResult.getValue();
            }
        }
        return devString;
    }

    protected static TreeMap getMenuOptions() {
        TreeMap moduleItems = null;
        // Builds a TreeMap from each Cmd text to a TreeMap of option index to Id. It returns null
        // when there is no reply or the parse fails, and an empty map when the reply has no Item
        // elements.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3031&str=11223344");
        if (html != null) {
            moduleItems = new TreeMap();
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder;
                builder = factory.newDocumentBuilder();
                StringReader sReader = new StringReader(html);
                Document doc = builder.parse(new InputSource(sReader));
                NodeList list = doc.getElementsByTagName("Item");
                if (list.getLength() > 0) {
                    for (int cnt = 0; cnt < list.getLength(); cnt++) {
                        TreeMap childModuleItem = new TreeMap();
                        Element element = (Element) list.item(cnt);
                        NodeList menuList = element.getElementsByTagName("MenuList");
                        if (menuList.getLength() > 0) {
                            for (int cnt2 = 0; cnt2 < menuList.getLength(); cnt2++) {
                                Element childElement = (Element) menuList.item(cnt2);
                                NodeList optionList = childElement.getElementsByTagName("Option");
                                if (optionList.getLength() > 0) {
                                    for (int cnt3 = 0; cnt3 < optionList.getLength(); cnt3++) {
                                        // Index and Id are read at the same position as the
                                        // Option, so the k-th Option in a MenuList pairs with its
                                        // k-th Index and Id. A non-numeric Index throws
                                        // NumberFormatException, which is not caught.
                                        int index = Integer.valueOf(childElement.getElementsByTagName("Index").item(cnt3).getTextContent());
                                        // Indices below 10 are zero-padded so the TreeMap sorts them in order
                                        if (index >= 10)
                                            childModuleItem.put(childElement.getElementsByTagName("Index").item(cnt3).getTextContent(), childElement.getElementsByTagName("Id").item(cnt3).getTextContent());
                                        else
                                            childModuleItem.put("0" + childElement.getElementsByTagName("Index").item(cnt3).getTextContent(), childElement.getElementsByTagName("Id").item(cnt3).getTextContent());
                                    }
                                }
                            }
                        }
                        // For the cnt-th Item, the key is the cnt-th Cmd in the whole document,
                        // not one found inside that Item, so Cmd elements must appear once per
                        // Item in the same order.
                        moduleItems.put(doc.getElementsByTagName("Cmd").item(cnt).getTextContent(), childModuleItem);
                    }
                }
                // A complete parse returns here; leaving the try means one of the caught
                // exceptions was thrown.
                return moduleItems;
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Drops any partly filled map, so callers get null rather than an incomplete menu.
            moduleItems = null;
        }
        return moduleItems;
    }

    protected static String buildParamString(String sXml) {
        // Joins, over all Function elements, the first Par1 text and then '&' plus the first Par2
        // text. Two Functions (Par1 a, Par2 b) and (Par1 c) give "a&bc". Returns "" when there is
        // no Function and null for null input or a parse error.
        String devString = null;
        if (sXml == null)
            devString = null;
        else {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                StringReader sReader = new StringReader(sXml);
                Document doc = builder.parse(new InputSource(sReader));
                NodeList list = doc.getElementsByTagName("Function");
                devString = "";
                for (int cnt = 0; cnt < list.getLength(); cnt++) {

                    Node node = list.item(cnt);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        if (element.getElementsByTagName("Par1").item(0) != null)
                            devString = devString + (element.getElementsByTagName("Par1").item(0).getTextContent());
                        if (element.getElementsByTagName("Par2").item(0) != null)
                            devString = devString + ("&" + element.getElementsByTagName("Par2").item(0).getTextContent());
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                devString = null;
            } catch (SAXException e) {
                e.printStackTrace();
                devString = null;
            } catch (IOException e) {
                e.printStackTrace();
                devString = null;
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                devString = null;
            }
        }
        return devString;
    }

    protected static String setRecordFlag(boolean b) {
        String rResult = null;
        if (b == false) {
            setLockState(false);
            String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2007&par=0");
            setLockState(true);
            if (html != null) {
                ParseResult parseResult = parseResponse(html);
                if (parseResult != null && "0".equals(parseResult.getStatus())) {
                    rResult = successText;
                }
            }
        } else {
            setLockState(false);
            String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2007&par=1");
            setLockState(true);
            if (html != null) {
                ParseResult parseResult = parseResponse(html);
                if (parseResult != null && "0".equals(parseResult.getStatus())) {
                    setLockState(true);
                    rResult = successText;
                }
            }
        }
        return rResult;
    }

    protected static String setAudioFlag(boolean b) {
        String rResult = null;
        if (b == false) {
            setLockState(false);
            String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2008&par=0");
            setLockState(true);
            if (html != null) {
                ParseResult parseResult = parseResponse(html);
                if (parseResult != null && "0".equals(parseResult.getStatus())) {
                    rResult = successText;
                }
            }
        } else {
            setLockState(false);
            String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2008&par=1");
            setLockState(true);
            if (html != null) {
                ParseResult parseResult = parseResponse(html);
                if (parseResult != null && "0".equals(parseResult.getStatus())) {
                    setLockState(true);
                    rResult = successText;
                }
            }
        }
        return rResult;
    }

    protected static String setDisplayFlag(boolean b) {
        String rResult = null;
        if (b == false) {
            setLockState(false);
            String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2012&par=0");
            setLockState(true);
            if (html != null) {
                ParseResult parseResult = parseResponse(html);
                if (parseResult != null && "0".equals(parseResult.getStatus())) {
                    rResult = successText;
                }
            }
        } else {
            setLockState(false);
            String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2012&par=1");
            setLockState(true);
            if (html != null) {
                ParseResult parseResult = parseResponse(html);
                if (parseResult != null && "0".equals(parseResult.getStatus())) {
                    setLockState(true);
                    rResult = successText;
                }
            }
        }
        return rResult;
    }

    protected static String setPowerFlag(boolean b) {
        String rResult = null;
        if (b == false) {
            setLockState(false);
            String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2006&par=0");
            setLockState(true);
            if (html != null) {
                ParseResult parseResult = parseResponse(html);
                if (parseResult != null && "0".equals(parseResult.getStatus())) {
                    rResult = successText;
                }
            }
        } else {
            setLockState(false);
            String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2006&par=1");
            setLockState(true);
            if (html != null) {
                ParseResult parseResult = parseResponse(html);
                if (parseResult != null && "0".equals(parseResult.getStatus())) {
                    setLockState(true);
                    rResult = successText;
                }
            }
        }
        return rResult;
    }

    protected static String setModeFlag(boolean b) {
        String rResult = null;
        if (b == false) {
            setLockState(false);
            String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2004&par=0");
            setLockState(true);
            if (html != null) {
                ParseResult parseResult = parseResponse(html);
                if (parseResult != null && "0".equals(parseResult.getStatus())) {
                    rResult = successText;
                }
            }
        } else {
            setLockState(false);
            String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2004&par=1");
            setLockState(true);
            if (html != null) {
                ParseResult parseResult = parseResponse(html);
                if (parseResult != null && "0".equals(parseResult.getStatus())) {
                    setLockState(true);
                    rResult = successText;
                }
            }
        }
        return rResult;
    }

    protected static Map getLiveViewLinks() {
        // Sends cmd 2019 and returns a map of live-view links, or null when the reply contains the
        // exact word -256.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2019");
        if (Util.isContainExactWord(html, "-256") || html == null)
            return null;
        Map fileHashMap;
        // Whether each link tag appears is found by a text search before parsing;
        // parseLiveViewLinks uses these flags to decide which map entries to fill.
        boolean containMovie = Util.isContainExactWord(html, "MovieLiveViewLink");
        boolean containPhoto = Util.isContainExactWord(html, "PhotoLiveViewLink");
        fileHashMap = parseLiveViewLinks(html, containMovie, containPhoto);
        return fileHashMap;
    }

    protected static String sendCommand3036() {
        String devString = null;
        // Takes no parameter; returns successText on Status "0".
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3036");
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    protected static String sendTripleCommand(String par1, String par2, String par3) {
        String devString = null;
        // Works like sendSecondCommand but with cmd 3005: the parts are joined with hyphens and
        // not escaped.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3005&str=" + par1 + "-" + par2 + "-" + par3);
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    protected static String setBoolFlag3033(boolean flag) {
        String devString = null;
        String html;
        if (flag == true) {
            // Uses the unchecked fetch, so it works before NVTKitState is initialized; true sends
            // par=1 and false sends par=0.
            html = httpGetBodyNoCheck("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3033&par=1");
        } else {
            html = httpGetBodyNoCheck("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3033&par=0");
        }
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    protected static String getValue3019() {
        String devString = null;
        // Returns the Value element on Status "0".
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3019");
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = parseResult.getValue();
            }
        }
        return devString;
    }

    protected static Map getWifiConfig() {
        Map wifiConfig = null;
        // Returns a map with keys "ssid" and "passphrase". Their values come from the first SSID
        // and PASSPHRASE found under LIST elements by parseResponse.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3029");
        if (html == null)
            wifiConfig = null;
        else {
            ParseResult parseResult = parseResponse(html);
            // Status is not checked, so the map is built whenever parsing succeeds, even when the
            // reply has no SSID or PASSPHRASE.
            if (parseResult != null) {
                wifiConfig = new HashMap();
                wifiConfig.put("ssid", parseResult.getSSID());
                wifiConfig.put("passphrase", parseResult.getPASSPHRASE());
            }
        }
        return wifiConfig;
    }

    protected static ParseResult getStatusResult() {
        ParseResult tResult = null;
        // Returns the whole ParseResult for the caller to inspect; null only for no reply or a
        // parse failure.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3030");
        if (html == null)
            tResult = null;
        else
            tResult = parseResponse(html);
        return tResult;
    }

    protected static NVTKitGPSFile getGpsFile(String ip) {
        NVTKitGPSFile nvtGpsFile = new NVTKitGPSFile();
        // ip is a full base URL, as in fetchThumbnail. When there is no reply, the returned object
        // holds "-1000" under the key "status".
        String html = httpGetBody(ip + "?custom=1&cmd=4007&par=0");
        if (html == null)
            nvtGpsFile.put("status", "-1000");
        else {
            Log.e("4007", html);
            // Replaces the default object; if pull parsing fails, parseGpsFile returns null and so
            // does this method.
            nvtGpsFile = parseGpsFile(html);
        }
        return nvtGpsFile;
    }

    protected static String sendCommand3023() {
        String devString = null;
        // Takes no parameter; returns successText on Status "0".
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3023");
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    protected static String sendCommand3021() {
        String devString = null;
        // Also called by sendCommand3003 after a successful 3003, which ignores what it returns.
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3021");
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    private static String setLockState(boolean isLock) {
        // false sends par=0 and true sends par=1, through httpGetBody. Every caller in this class
        // ignores the returned text, so a failed lock request never stops the command it wraps.
        String devString = null;
        String html;
        if (isLock == false) {
            html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2015&par=0");
        } else {
            html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2015&par=1");
        }
        if (html != null) {
            ParseResult pResult = parseResponse(html);
            if (pResult != null && "0".equals(pResult.getStatus())) {
                devString = successText;
            }
        }
        return devString;
    }

    protected static String getStatusValue() {
        String value = null;
        // Returns the Value element on Status "0".
        String html = httpGetBody("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2009");
        if (html != null) {
            ParseResult parseResult = parseResponse(html);
            if (parseResult != null && "0".equals(parseResult.getStatus())) {
                value = parseResult.getValue();
            }
        }
        return value;
    }

    public static void sendHeartbeat() {
        // Writes the fixed text "send SockectHB" with no terminator to heartbeatSocket and flushes
        // it. On IOException it calls heartbeatModel.onHBReturn before printing the trace; the
        // exception is not rethrown.
        try {
            OutputStream os = heartbeatSocket.getOutputStream();
            String request = "send SockectHB";
            os.write(request.getBytes());
            os.flush();
        } catch (IOException e) {
            heartbeatModel.onHBReturn();
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------ //
    //  XML parsing
    // ------------------------------------------------------------------ //

    public static ParseResult parseResponse(String sXml) {
        // Parses a reply with DOM in one of two ways. If any LIST element exists, Function
        // elements are ignored and each LIST adds its data to the result. Otherwise each Function
        // fills either a Cmd-to-Status map or the single Cmd, Status, Value and String fields.
        // Returns null for null input or a parse error.
        ParseResult parseResult = new ParseResult();
        ParseResult result = null;
        if (sXml == null)
            return null;
        else {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                StringReader sReader = new StringReader(sXml);
                InputSource iSource = new InputSource(sReader);
                Document doc = builder.parse(iSource);
                NodeList elementList = doc.getElementsByTagName("Function");
                NodeList sElements = doc.getElementsByTagName("LIST");
                if (sElements.getLength() > 0) {
                    for (int cnt = 0; cnt < sElements.getLength(); cnt++) {
                        Node node = sElements.item(cnt);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element sElement = (Element) node;
                            NodeList nameList = sElement.getElementsByTagName("Name");
                            if (nameList.getLength() > 0) {
                                ArrayList<String> recIndexList = new ArrayList<String>();
                                ArrayList<String> recInfoList = new ArrayList<String>();
                                for (int cnt2 = 0; cnt2 < nameList.getLength(); cnt2++) {
                                    // Type, Name and Index are matched by position within the
                                    // LIST, so every Name needs a Type and an Index at the same
                                    // position.
                                    String displayMode = sElement.getElementsByTagName("Type").item(cnt2).getTextContent();
                                    // Only entries with Type "4" are kept: Names with Types 4, 2
                                    // and 4 keep the first and third.
                                    if (displayMode.equals("4")) {
                                        String info = sElement.getElementsByTagName("Name").item(cnt2).getTextContent();
                                        recInfoList.add(info);
                                        String index = sElement.getElementsByTagName("Index").item(cnt2).getTextContent();
                                        recIndexList.add(index);
                                    }
                                }
                                // Each LIST that has Name elements builds new lists and hands them
                                // over here.
                                parseResult.setRecIndexList(recIndexList);
                                parseResult.setRecInfoList(recInfoList);
                            }
                            NodeList allFiles = sElement.getElementsByTagName("ALLFile");
                            if (allFiles.getLength() > 0) {
                                ArrayList<FileItem> itemList = new ArrayList<FileItem>();
                                // The loop counts NAME elements and reads FPATH, SIZE, TIMECODE,
                                // TIME and ATTR at the same position, so every file must carry all
                                // six tags.
                                NodeList fItems = sElement.getElementsByTagName("NAME");
                                for (int cnt2 = 0; cnt2 < fItems.getLength(); cnt2++) {
                                    String name = sElement.getElementsByTagName("NAME").item(cnt2).getTextContent();
                                    String fPath = sElement.getElementsByTagName("FPATH").item(cnt2).getTextContent();
                                    String size = sElement.getElementsByTagName("SIZE").item(cnt2).getTextContent();
                                    String timeCode = sElement.getElementsByTagName("TIMECODE").item(cnt2).getTextContent();
                                    String time = sElement.getElementsByTagName("TIME").item(cnt2).getTextContent();
                                    String attr = sElement.getElementsByTagName("ATTR").item(cnt2).getTextContent();
                                    FileItem fileItem = new FileItem(name, fPath, size, timeCode, time, attr);
                                    itemList.add(fileItem);
                                }
                                parseResult.setFileItemList(itemList);
                            }
                            NodeList getPASSPHRASE = sElement.getElementsByTagName("PASSPHRASE");
                            NodeList getSSID = sElement.getElementsByTagName("SSID");
                            // Only the first SSID and PASSPHRASE inside each LIST are used.
                            if (getSSID.item(0) != null)
                                parseResult.setSSID(getSSID.item(0).getTextContent());
                            if (getPASSPHRASE.item(0) != null)
                                parseResult.setPASSPHRASE(getPASSPHRASE.item(0).getTextContent());
                        }
                    }
                    result = parseResult;
                } else {
                    Map cmdStatusMap = null;
                    for (int cnt = 0; cnt < elementList.getLength(); cnt++) {

                        Node node = elementList.item(cnt);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element element = (Element) node;
                            NodeList cmdList = element.getElementsByTagName("Cmd");
                            // Two or more Cmd children in one Function are read as a status table;
                            // a single Cmd is read as an ordinary reply.
                            if (cmdList.getLength() > 1) {
                                cmdStatusMap = new HashMap();
                                for (int cnt2 = 0; cnt2 < cmdList.getLength(); cnt2++) {
                                    String sCmdTag = element.getElementsByTagName("Cmd").item(cnt2).getTextContent();
                                    String sStatusTag = element.getElementsByTagName("Status").item(cnt2).getTextContent();
                                    // If a Cmd text repeats, the later Status overwrites the
                                    // earlier one.
                                    cmdStatusMap.put(sCmdTag, sStatusTag);
                                }
                                parseResult.setDeviceStatusMap(cmdStatusMap);
                            } else {
                                // Each field is set only when its tag is present; with several
                                // Functions, the last one holding a tag sets that field.
                                if (element.getElementsByTagName("Cmd").item(0) != null)
                                    parseResult.setCmd(element.getElementsByTagName("Cmd").item(0).getTextContent());
                                if (element.getElementsByTagName("Status").item(0) != null)
                                    parseResult.setStatus(element.getElementsByTagName("Status").item(0).getTextContent());
                                if (element.getElementsByTagName("Value").item(0) != null)
                                    parseResult.setValue(element.getElementsByTagName("Value").item(0).getTextContent());
                                if (element.getElementsByTagName("String").item(0) != null)
                                    parseResult.setString(element.getElementsByTagName("String").item(0).getTextContent());
                            }
                        }
                    }
                    result = parseResult;
                }
            } catch (UnsupportedEncodingException e) {
                // This exception is a subclass of IOException, so it must be listed before that
                // clause; every caught failure returns null.
                e.printStackTrace();
                result = null;
            } catch (SAXException e) {
                e.printStackTrace();
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    private static ParseResult parseFunctionResult(String sXml) {
        ParseResult parseResult = new ParseResult();
        if (sXml == null)
            return null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            StringReader sReader = new StringReader(sXml);
            NodeList elementList = builder.parse(new InputSource(sReader)).getElementsByTagName("Function");
            for (int cnt = 0; cnt < elementList.getLength(); cnt++) {
                Node node = elementList.item(cnt);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    if (element.getElementsByTagName("Cmd").item(0) != null)
                        parseResult.setCmd(element.getElementsByTagName("Cmd").item(0).getTextContent());
                    if (element.getElementsByTagName("Status").item(0) != null)
                        parseResult.setStatus(element.getElementsByTagName("Status").item(0).getTextContent());
                    if (element.getElementsByTagName("Value").item(0) != null)
                        parseResult.setValue(element.getElementsByTagName("Value").item(0).getTextContent());
                    if (element.getElementsByTagName("String").item(0) != null)
                        parseResult.setString(element.getElementsByTagName("String").item(0).getTextContent());
                }
            }
            return parseResult;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static ParseResult parseFileItems(String sXml) {
        // Runs parseFileList over the reply with a pull parser that ignores namespaces; on success
        // the result holds only the file item list. Returns null for null input or a pull-parse
        // error.
        ParseResult result = null;
        ParseResult parseResult = new ParseResult();
        ArrayList<FileItem> fileItems = null;
        InputStream iStream = null;
        if (sXml == null)
            result = null;
        else {
            try {
                iStream = new ByteArrayInputStream(sXml.getBytes("UTF_8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                XmlPullParserFactory pullParserFactory;
                pullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = pullParserFactory.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take the encoding from the bytes or the XML
                // declaration.
                parser.setInput(iStream, null);
                fileItems = parseFileList(parser);
                parseResult.setFileItemList(fileItems);
                result = parseResult;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static TreeMap parseListItems(String xml) {
        TreeMap treemap = new TreeMap();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            StringReader sReader = new StringReader(xml);
            InputSource iSource = new InputSource(sReader);
            Document doc = builder.parse(iSource);
            NodeList sElements = doc.getElementsByTagName("LIST");
            if (sElements.getLength() > 0) {
                for (int cnt = 0; cnt < sElements.getLength(); cnt++) {
                    Node node = sElements.item(cnt);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element sElement = (Element) node;
                        NodeList items = sElement.getElementsByTagName("Item");
                        if (items.getLength() > 1) {
                            for (int cnt2 = 0; cnt2 < items.getLength(); cnt2++) {
                                String displayMode = sElement.getElementsByTagName("Type").item(cnt2).getTextContent();
                                if (displayMode.equals("4")) {
                                    treemap.put(sElement.getElementsByTagName("Index").item(cnt2).getTextContent(), sElement.getElementsByTagName("Name").item(cnt2).getTextContent());
                                }
                            }
                        }
                    }
                }
            }
            return treemap;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static ArrayList<FileItem> parseFileList(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Walks the pull events. START_DOCUMENT creates the list, a File start tag begins a new
        // FileItem, known child tags fill its fields, and a File end tag appends it. A parser just
        // given its input reports START_DOCUMENT first, so callers must not advance it before this
        // call.
        ArrayList<FileItem> fileItems = null;
        int eventType = parser.getEventType();
        FileItem currentFileItem = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = null;
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    fileItems = new ArrayList<FileItem>();
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (name.equals("File")) {
                        // Each File start begins a new item. Tags before the first File are
                        // skipped because currentFileItem is still null, and unknown tags inside a
                        // File are ignored.
                        currentFileItem = new FileItem();
                    } else if (currentFileItem != null) {
                        if (name.equals("NAME")) {
                            // nextText moves the parser onto the closing tag, so the END_TAG case
                            // never sees NAME, FPATH or the other child tags.
                            currentFileItem.NAME = parser.nextText();
                        } else if (name.equals("FPATH")) {
                            currentFileItem.FPATH = parser.nextText();
                        } else if (name.equals("SIZE")) {
                            currentFileItem.SIZE = parser.nextText();
                        } else if (name.equals("TIMECODE")) {
                            currentFileItem.TIMECODE = parser.nextText();
                        } else if (name.equals("TIME")) {
                            currentFileItem.TIME = parser.nextText();
                        } else if (name.equals("ATTR")) {
                            currentFileItem.ATTR = parser.nextText();
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    // Closing tags are compared ignoring case, while opening tags must be exactly
                    // "File".
                    if (name.equalsIgnoreCase("File") && currentFileItem != null) {
                        fileItems.add(currentFileItem);
                    }
            }
            // Advancing here after nextText moves past that child's end tag to the next event.
            eventType = parser.next();
        }
        return fileItems;
    }

    private static Map parseFunctionMap(String sXml) {
        // Reads only the first Function. If it holds a NAME, the map gets the first NAME, FPATH
        // and FREEPICNUM texts, so a reply with NAME must also carry the other two. With no
        // Function or no NAME the map is empty; a parse error gives null.
        Map nameList = new HashMap();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            StringReader sReader = new StringReader(sXml);
            InputSource iSource = new InputSource(sReader);
            Document doc = builder.parse(iSource);
            NodeList sElements = doc.getElementsByTagName("Function");

            Element element = (Element) sElements.item(0);
            if (element == null)
                return nameList;
            NodeList mName = element.getElementsByTagName("NAME");
            if (mName.getLength() > 0) {
                nameList.put("NAME", element.getElementsByTagName("NAME").item(0).getTextContent());
                nameList.put("FPATH", element.getElementsByTagName("FPATH").item(0).getTextContent());
                nameList.put("FREEPICNUM", element.getElementsByTagName("FREEPICNUM").item(0).getTextContent());
            }
            return nameList;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Map parseLiveViewLinks(String sXml, boolean containMovie, boolean containPhoto) {
        // Reads only the first LIST. Entries are written when that LIST has a MovieLiveViewLink
        // element or containPhoto is true, and found links store their text. Example: containMovie
        // true and containPhoto false gives MovieLiveViewLink set to its text and
        // PhotoLiveViewLink set to "no link".
        Map fileInfo = new HashMap();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            StringReader sReader = new StringReader(sXml);
            InputSource iSource = new InputSource(sReader);
            Document doc = builder.parse(iSource);
            NodeList sElements = doc.getElementsByTagName("LIST");
            Element element = (Element) sElements.item(0);
            if (element == null)
                return fileInfo;
            NodeList mLink = element.getElementsByTagName("MovieLiveViewLink");
            if (mLink.getLength() > 0 || containPhoto) {
                if (containMovie)
                    fileInfo.put("MovieLiveViewLink", element.getElementsByTagName("MovieLiveViewLink").item(0).getTextContent());
                if (containPhoto)
                    fileInfo.put("PhotoLiveViewLink", element.getElementsByTagName("PhotoLiveViewLink").item(0).getTextContent());
                // A missing movie link is filled with "no link" first; the photo placeholder is
                // only written when the movie link is present.
                if (!containMovie)
                    fileInfo.put("MovieLiveViewLink", "no link");
                else if (!containPhoto)
                    fileInfo.put("PhotoLiveViewLink", "no link");

            }
            // With no link elements and both flags false, the returned map is empty.
            return fileInfo;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static NVTKitGPSFile parseGpsFile(String xml) {
        // Returns null when xml is null or the pull parse fails; getGpsFile passes that null on to
        // its caller.
        NVTKitGPSFile gpsFile = null;
        if (xml != null) {
            InputStream iStream = null;
            try {
                iStream = new ByteArrayInputStream(xml.getBytes("UTF_8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = pullParserFactory.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(iStream, null);
                gpsFile = parseGpsList(parser);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return gpsFile;
    }

    private static NVTKitGPSFile parseGpsList(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Builds a GPS file from pull events. The list starts with one placeholder entry (false,
        // 0.0, 0.0), so the k-th SECOND element ends up at index k. Status and GPSFMT texts are
        // stored under their tag names, and the list is stored under "gps_list".
        int eventType = parser.getEventType();
        NVTKitGPSFile nvtGpsFile = new NVTKitGPSFile();
        ArrayList<NVTKitGPS> gpsItems = new ArrayList<NVTKitGPS>();
        gpsItems.add(new NVTKitGPS(false, 0.0, 0.0));
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name;
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (name.equals("SECOND")) {
                        String text = parser.nextText();
                        String[] longT;
                        NVTKitGPS gpsItem = null;
                        // The literal "invalid" gives an entry with false and zero coordinates, so
                        // each SECOND still takes one position in the list.
                        if (text.equals("invalid")) {
                            gpsItem = new NVTKitGPS(false, 0.0, 0.0);
                        } else {
                            // Splits on ',' and then takes the part after the first ':' of each
                            // half. For example, "A:24.1,B:120.5" passes 24.1 and 120.5 in that
                            // order. Text without a comma or ':' throws an array index exception,
                            // and a non-numeric part throws NumberFormatException.
                            longT = text.split("\\,");
                            String[] latT = longT[0].split(":");
                            longT = longT[1].split(":");
                            gpsItem = new NVTKitGPS(true, Double.parseDouble(latT[1]), Double.parseDouble(longT[1]));
                        }
                        gpsItems.add(gpsItem);
                    } else if (name.equals("Status")) {
                        String text = parser.nextText();
                        // If Status appears more than once, the later text replaces the earlier
                        // one under the same key.
                        nvtGpsFile.put("Status", text);
                    } else if (name.equals("GPSFMT")) {
                        String text = parser.nextText();
                        nvtGpsFile.put("GPSFMT", text);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    break;
                default:
                    break;
            }
            eventType = parser.next();
            // Stores the same list object on every step, so the key is present once the first
            // event has been handled and its contents grow as parsing goes on.
            nvtGpsFile.put("gps_list", gpsItems);
        }
        return nvtGpsFile;
    }

    public static void startHeartbeat() {
        // A second call while running is true does nothing, so calling it repeatedly starts only
        // one HeartbeatSocketTask thread.
        if (running == false) {
            running = true;
            Thread hbThread = new Thread(new HeartbeatSocketTask());
            hbThread.start();
        }
    }

    public static void stopHeartbeat() {
        // Only clears the flag; unlike forceStopHeartBeatSocket, it leaves heartbeatSocket open.
        running = false;
    }

    // Keeps the field: HeartbeatSocketTask reads it after this.
    static void forceStopHeartBeatSocket() {
        // The flag is cleared before the socket is closed, so anything that checks it after the
        // close sees false.
        running = false;
        if (heartbeatSocket != null) {
            try {
                // A failure to close is printed and otherwise ignored, and the field still points
                // at the socket afterwards.
                heartbeatSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void startLogcatMonitor() {
        // Util.checkLocalFolder runs before the thread starts. Each call starts a new
        // LogcatMonitor thread, because nothing checks whether one is already running.
        Util.checkLocalFolder();
        Thread monitorThread = new Thread(new LogcatMonitor());
        monitorThread.start();
    }

    public static void setHotSpotMode(int mode) {
        // Maps modes 0 to 5 to 0x00, 0x04, 0x08, 0x0c, 0x10 and 0x2d (decimal 0, 4, 8, 12, 16 and
        // 45). Any other mode leaves hotSpotMode unchanged, since the switch has no default.
        switch (mode) {
            case 0:
                hotSpotMode = 0;
                break;
            case 1:
                hotSpotMode = 0x04;
                break;
            case 2:
                hotSpotMode = 0x08;
                break;
            case 3:
                hotSpotMode = 0x0c;
                break;
            case 4:
                hotSpotMode = 0x10;
                break;
            case 5:
                hotSpotMode = 0x2d;
                break;
        }
    }

}
