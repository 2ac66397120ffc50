/*
 * Robolectric tests that start MainActivity from the launcher intent and drive it through its
 * WebView. They call the page bridge's startScan by reflection, send UDP datagrams to loopback
 * port 1280, and check the scripts the activity evaluates in the page. They also check the Wi-Fi
 * lock count, window flags, key and back handling, and teardown. Each test must call launch first,
 * because the other helpers read the controller, activity and webView fields it sets. Within one
 * test, await keeps adding to scripts and lastScript, so later assertions can look back at scripts
 * seen by earlier calls.
 */
package com.cylabex.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * URL the activity must load; interception must answer it with
     * src/main/assets/motu828_monitor.html.
     */
    private static final String PAGE = "https://appassets.androidplatform.net/assets/motu828_monitor.html";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private final List<String> scripts = new ArrayList<>();
    /**
     * Last script await has seen; it is compared by reference to spot a new evaluation.
     */
    private String lastScript;

    /** Starts MainActivity as the launcher does. */
    private void launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage gives null when no launcher activity is declared, so the test
        // then fails here with a NullPointerException.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and makes it visible, as a real
        // launch would.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Assumes the WebView is the first child of the content view.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void startScan() throws Exception {
        // The bridge's class is not known here, so startScan is found and invoked by name.
        Object bridge = shadowOf(webView).getJavascriptInterface("NativeBridge");
        bridge.getClass().getMethod("startScan").invoke(bridge);
    }

    /**
     * Tests expect 1 lock while a scan runs and 0 once it has ended or been paused.
     */
    private int locksHeld() {
        return shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
            .getActiveLockCount();
    }

    /** Runs the main thread's tasks one by one, noting each script given to the page, until one starts with prefix. */
    private String await(String prefix) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ShadowWebView shadow = shadowOf(webView);
        // Real time, not looper time: tasks can arrive from other threads, so an idle looper is
        // polled every 20 ms until 10 s pass.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (looper.isIdle()) { Thread.sleep(20); continue; }
            looper.runOneTask();
            String s = shadow.getLastEvaluatedJavascript();
            // Also skips the null seen before any script runs, which would otherwise break
            // startsWith below.
            if (s == lastScript) continue;
            scripts.add(lastScript = s);
            if (s.startsWith(prefix)) return s;
        }
        // The message lists every script recorded so far, to show what arrived instead.
        throw new AssertionError("no " + prefix + " in " + scripts);
    }

    private static void send(String payload) throws Exception {
        byte[] b = payload.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 1280));
        }
    }

    @Test public void launchShowsThePageFromTheAssetsFullScreen() throws Exception {
        launch();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(PAGE));
        WebResourceResponse page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
        assertEquals("text/html", page.getMimeType());
        // The relative path assumes the tests run from the module directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/motu828_monitor.html")),
            page.getData().readAllBytes());

        int flags = activity.getWindow().getAttributes().flags;
        // The mask checks both flags are set, whatever other flags the window has.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        View decor = activity.getWindow().getDecorView();
        // Clearing the flags first proves that regaining focus sets immersive sticky mode again.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    }

    @Test public void scanReportsEachPacketAndEachDeviceThenEnds() throws Exception {
        launch();
        startScan();
        await("udpLog(\"Socket bound to UDP port 1280");
        assertEquals(1, locksHeld());
        send("{\"deviceName\":\"828\",\"ip\":\"<src_ip>:1281\",\"model\":\"828\",\"serial\":\"S1\"}");
        assertEquals("onNativeDeviceFound(\"828\",\"127.0.0.1\",\"ws://127.0.0.1:1281\",\"S1\",\"828\")",
            await("onNativeDeviceFound("));
        // The raw packet, with its quotes escaped, must be reported just before the device it
        // produced.
        assertTrue(scripts.get(scripts.size() - 2).startsWith("onNativeUdpPacket(\"127.0.0.1\",\"{\\\"deviceName"));
        // A payload that is not JSON is only reported as a packet.
        send("hello");
        assertEquals("onNativeUdpPacket(\"127.0.0.1\",\"hello\")", await("onNativeUdpPacket("));
        // Nothing stops this scan, so it must end on its own within await's 10 s.
        await("onNativeScanDone()");
        assertEquals(0, locksHeld());
    }

    @Test public void scanStartedAgainOutlivesTheWorkerItReplaced() throws Exception {
        launch();
        startScan();
        await("udpLog(\"Socket bound");
        startScan();
        await("onNativeScanDone()");
        // The replaced worker reports done, but the new scan still holds one lock and keeps
        // receiving.
        assertEquals(1, locksHeld());
        // An ip with no port still yields a device.
        send("{\"serial\":\"S2\",\"ip\":\"<src_ip>\"}");
        await("onNativeDeviceFound(");
    }

    @Test public void scanTellsThePageWhenTheSocketFails() throws Exception {
        launch();
        // Holding port 1280 makes the scan's bind fail, which must be logged in red as an ERROR
        // line.
        try (DatagramSocket taken = new DatagramSocket(1280)) {
            startScan();
            assertTrue(await("udpLog(").matches("udpLog\\(\"ERROR: .*\",'#cc3333'\\)"));
        }
        // Even after a failed bind, the scan must report done and release its lock.
        await("onNativeScanDone()");
        assertEquals(0, locksHeld());
    }

    @Test public void volumeKeysStepTheMonitorLevel() {
        launch();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Volume up steps the page level with S.vol-1; volume down uses S.vol+1.
        assertEquals("setVol(S.vol-1)", shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals("setVol(S.vol+1)", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test public void backGoesBackInThePageElseLeaves() {
        launch();
        shadowOf(webView).setCanGoBack(true);
        // With history available, back must go back in the page and must not finish the activity.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void pauseEndsTheScanAndCloseDestroysThePage() throws Exception {
        launch();
        startScan();
        await("udpLog(");
        controller.pause();
        // Checked before any queued task runs, so the pause itself must release the lock.
        assertEquals(0, locksHeld());
        await("onNativeScanDone()");
        controller.stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
