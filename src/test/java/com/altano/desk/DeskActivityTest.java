package com.altano.desk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DeskActivityTest {
    static final String HOME = "https://appassets.androidplatform.net/index.html";
    static final String FILE_ID = "0123abcd-0123-4567-89ab-0123456789ab";
    private ActivityController<DeskActivity> controller;
    private DeskActivity activity;
    private WebView view;
    private ShadowWebView web;
    private RoboWebMessagePort page;

    @Before public void start() {
        controller = Robolectric.buildActivity(DeskActivity.class).setup();
        activity = controller.get();
        view = DeskConsole.webView(activity);
        web = shadowOf(view);
    }

    private void send(String command) throws Exception {
        page.postMessage(new WebMessage(command));
        DeskConsole.settle(activity);
    }

    private String last() {
        return page.getReceivedMessages().get(page.getReceivedMessages().size() - 1);
    }

    @Test public void homePageOpensTheChannelForCommands() throws Exception {
        assertEquals(HOME, web.getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(view, "https://appassets.androidplatform.net/style.css");
        assertTrue(web.getCreatedPorts().isEmpty());
        page = DeskConsole.openChannel(view);
        send("{\"action\":\"file-store\",\"operation\":\"begin\",\"request\":1,\"fileId\":\"" + FILE_ID + "\",\"size\":3}");
        assertEquals("{\"event\":\"file-store\",\"request\":1,\"ok\":true,\"result\":true}", last());
        send("{\"action\":\"landscape\",\"enabled\":true}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    private WebResourceResponse fetch(String url, String method) {
        return web.getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    @Test public void servesOnlyTheListedAssets() throws Exception {
        String[][] assets = { { "index.html", "text/html" }, { "style.css", "text/css" }, { "logo.png", "image/png" },
                { "transfer.js", "text/javascript" }, { "viewer.js", "text/javascript" } };
        for (String[] asset : assets) {
            WebResourceResponse response = fetch("https://appassets.androidplatform.net/" + asset[0], "GET");
            assertEquals(asset[1], response.getMimeType());
            assertEquals(asset[0].endsWith(".png") ? null : "UTF-8", response.getEncoding());
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", asset[0])), response.getData().readAllBytes());
        }
        for (String[] request : new String[][] { { "https://appassets.androidplatform.net/secret.txt", "GET" },
                { "https://appassets.androidplatform.net/firebase.js", "GET" },
                { "https://appassets.androidplatform.net/index.html", "POST" },
                { "http://appassets.androidplatform.net/index.html", "GET" } }) {
            assertEquals(404, fetch(request[0], request[1]).getStatusCode());
        }
        assertNull(fetch("https://example.com/index.html", "GET"));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, (WebResourceRequest) null));
    }
}
