package com.altano.desk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.webkit.WebMessage;
import android.webkit.WebView;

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
}
