/*
 * Shows a full-screen WebView page served from the app's bundled assets, and gives that page a
 * native UDP listener for finding devices on the local network. The page calls startScan through
 * the JavaScript bridge. startUdpListen then ends any earlier scan, takes a Wi-Fi multicast lock
 * and starts a daemon thread that listens on one port for a fixed window. That thread sends each
 * datagram to the page as raw text, and also reports any JSON payload with a serial key as a
 * device. Every call into the page is posted to the main-thread handler, and the activity's
 * monitor guards udpRunning, udpThread and the lock, so a newer scan, onPause or onDestroy can
 * stop an older thread.
 */
package com.cylabex.controller;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final String TAG = "MOTU828";
    /**
     * Local port the discovery socket binds to, on all interfaces.
     */
    private static final int    UDP_PORT = 1280;
    /**
     * Length of one listen window. The loop only rechecks the deadline between 1000 ms receive
     * timeouts, so a scan ends about 6 to 7 seconds after it starts.
     */
    private static final int    LISTEN_TIMEOUT_MS = 6000;

    private WebView              webView;
    private WebViewAssetLoader   assetLoader;
    private final Handler        mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written on other threads and read by the worker, so volatile makes a stop request visible to
     * the running loop.
     */
    private volatile boolean     udpRunning  = false;
    /**
     * The worker compares this field with itself, so a thread that a newer scan has replaced sees
     * the mismatch and exits.
     */
    private volatile Thread      udpThread;
    /**
     * Non-null only between acquire in startUdpListen and releaseMulticastLock.
     */
    private WifiManager.MulticastLock multicastLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Serve assets/ over https via WebViewAssetLoader
        assetLoader = new WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
            .build();

        webView = new WebView(this);
        setContentView(webView);
        hideSystemUI();

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(true);
        ws.setAllowFileAccessFromFileURLs(true);
        ws.setAllowUniversalAccessFromFileURLs(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Each request is offered to the asset loader first, and URLs it does not map fall back to
        // normal WebView loading.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                WebResourceResponse r = assetLoader.shouldInterceptRequest(req.getUrl());
                return r != null ? r : super.shouldInterceptRequest(view, req);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        webView.setBackgroundColor(0xFF111111);

        WebView.setWebContentsDebuggingEnabled(true);

        // Expose native UDP scan via JS interface
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void startScan() {
                Log.d(TAG, "startScan() called from JS");
                startUdpListen();
            }
        }, "NativeBridge");

        // This host is the asset loader's default domain, and its /assets/ path maps to the
        // AssetsPathHandler above, so the page comes from the APK's assets.
        webView.loadUrl("https://appassets.androidplatform.net/assets/motu828_monitor.html");
    }

    /** Start UDP listener in a background thread. Calls JS onNativeDeviceFound() per device. */
    private synchronized void startUdpListen() {
        // Stopping first leaves udpThread pointing only at the new thread. An old thread may still
        // hold its socket until its next timeout.
        stopUdpListen();

        // Acquire multicast lock so the device doesn't drop broadcast packets
        Log.d(TAG, "startUdpListen: acquiring multicast lock");
        WifiManager wm = (WifiManager) getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            multicastLock = wm.createMulticastLock("motu_discovery");
            // Without reference counting, one release frees the lock however many times acquire
            // ran.
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
            Log.d(TAG, "multicastLock acquired: " + multicastLock.isHeld());
        } else {
            Log.e(TAG, "WifiManager is null!");
        }

        udpRunning = true;
        udpThread = new Thread(new Runnable() {
            @Override public void run() {
                Log.d(TAG, "UDP thread started, binding to port " + UDP_PORT);
                DatagramSocket socket = null;
                try {
                    // A null address creates the socket unbound, so reuse and broadcast options
                    // can be set before bind. Reuse lets this bind succeed while a superseded
                    // socket is still open.
                    socket = new DatagramSocket(null);
                    socket.setReuseAddress(true);
                    socket.setBroadcast(true);
                    socket.bind(new InetSocketAddress(UDP_PORT));
                    // receive then wakes at least once a second, so the loop condition can end the
                    // scan without a packet arriving.
                    socket.setSoTimeout(1000);
                    Log.d(TAG, "UDP socket bound to port " + UDP_PORT);

                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            if (webView != null)
                                webView.evaluateJavascript(
                                    "udpLog(" + quote("Socket bound to UDP port " + UDP_PORT + " \u2014 waiting...") + ",'#ccaa00')", null);
                        }
                    });

                    long deadline = System.currentTimeMillis() + LISTEN_TIMEOUT_MS;
                    int pktCount = 0;
                    // The loop exits on any of three conditions: a stop request, replacement by a
                    // newer scan thread, or the end of the window.
                    while (udpRunning && udpThread == Thread.currentThread() && System.currentTimeMillis() < deadline) {
                        // A datagram longer than 2048 bytes is cut to the buffer length.
                        byte[] buf = new byte[2048];
                        DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                        try {
                            socket.receive(pkt);
                            pktCount++;
                        } catch (SocketTimeoutException te) {
                            // A timeout is normal here. It only returns to the loop condition.
                            continue;
                        }
                        final String srcIp   = pkt.getAddress().getHostAddress();
                        // trim also removes leading and trailing control characters such as NUL
                        // bytes, because it strips everything at or below U+0020.
                        final String payload = new String(pkt.getData(), 0, pkt.getLength(), "UTF-8").trim();
                        Log.d(TAG, "PKT #" + pktCount + " from " + srcIp + ": " + payload);

                        // Post every received packet to JS
                        mainHandler.post(new Runnable() {
                            @Override public void run() {
                                if (webView != null)
                                    webView.evaluateJavascript(
                                        "onNativeUdpPacket(" +
                                        quote(srcIp) + "," + quote(payload) + ")", null);
                            }
                        });

                        // Try to parse as MOTU JSON and report as device
                        try {
                            JSONObject j = new JSONObject(payload);
                            if (!j.has("serial")) continue;
                            // Missing keys fall back to defaults: "828" for the name, and an empty
                            // string for the others.
                            final String deviceName = j.optString("deviceName", "828");
                            final String ipField    = j.optString("ip", "");
                            final String model      = j.optString("model", "");
                            final String serial     = j.optString("serial", "");
                            final String ipOfDevice = ipField.replace("<src_ip>", srcIp);
                            final String wsUrl      = "ws://" + ipOfDevice;
                            Log.d(TAG, "MOTU device found: " + deviceName + " serial=" + serial + " ws=" + wsUrl);

                            mainHandler.post(new Runnable() {
                                @Override public void run() {
                                    if (webView == null) return;
                                    webView.evaluateJavascript(
                                        "onNativeDeviceFound(" +
                                        quote(deviceName)  + "," +
                                        quote(srcIp)       + "," +
                                        quote(wsUrl)       + "," +
                                        quote(serial)      + "," +
                                        quote(model)       + ")",
                                        null);
                                }
                            });
                        } catch (Exception ignored) {
                            // not a MOTU JSON packet; already posted as onNativeUdpPacket above
                        }
                    }

                    Log.d(TAG, "UDP listen window closed");

                } catch (Exception e) {
                    Log.e(TAG, "UDP socket error: " + e.getMessage(), e);
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            if (webView != null)
                                webView.evaluateJavascript(
                                    "udpLog(" + quote("ERROR: " + e.getMessage()) + ",'#cc3333')", null);
                        }
                    });
                } finally {
                    // Runs both when the window closes normally and after an error.
                    if (socket != null) try { socket.close(); } catch (Exception ig) {}
                    // Only the thread still registered as current clears the flag and releases the
                    // lock. A superseded thread must leave alone the lock that the newer scan
                    // acquired.
                    synchronized (MainActivity.this) {
                        if (udpThread == Thread.currentThread()) { udpRunning = false; releaseMulticastLock(); }
                    }
                    // Posted by every exiting thread, including a superseded one, so the page can
                    // receive this while a newer scan is still running.
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            if (webView != null)
                                webView.evaluateJavascript("onNativeScanDone()", null);
                        }
                    });
                }
            }
        });
        udpThread.setDaemon(true);
        udpThread.start();
    }

    /**
     * Interrupting only signals the thread. Clearing udpThread makes the worker's identity check
     * fail, so it stops within about a second.
     */
    private synchronized void stopUdpListen() {
        udpRunning = false;
        if (udpThread != null) { udpThread.interrupt(); udpThread = null; }
        releaseMulticastLock();
    }

    /**
     * Both callers hold the activity monitor. Setting the field to null makes a second call do
     * nothing.
     */
    private void releaseMulticastLock() {
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
            Log.d(TAG, "multicastLock released");
        }
        multicastLock = null;
    }

    /**
     * Builds a double-quoted JavaScript string literal for evaluateJavascript. Backslashes are
     * escaped first so the backslashes added for quotes are not doubled; for example a"b\ becomes
     * "a\"b\\".
     */
    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    /**
     * Sticky immersive mode lets the bars reappear briefly on a swipe, then hide again.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system can reset these flags while the window is unfocused, so they are applied
        // again when focus returns.
        if (hasFocus) hideSystemUI();
    }

    /**
     * Both volume keys are consumed by returning true, so the system volume stays unchanged. The
     * page's setVol receives S.vol moved by one step instead.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (webView != null) webView.evaluateJavascript("setVol(S.vol-1)", null);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (webView != null) webView.evaluateJavascript("setVol(S.vol+1)", null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public void onBackPressed() {
        // Back walks the page history before leaving the activity.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override protected void onPause() {
        super.onPause();
        // No scan or multicast lock is kept while the activity is in the background.
        stopUdpListen();
    }

    @Override protected void onDestroy() {
        stopUdpListen();
        // Nulling the field makes runnables still queued on mainHandler skip their page calls.
        if (webView != null) { webView.destroy(); webView = null; }
        super.onDestroy();
    }
}
