/*
 * Drives the real DeskActivity under Robolectric and checks its side of the page channel, its
 * asset serving, keyboard and pen input, file chooser, permissions and exit handling. Each test
 * starts from an activity that has been set up but has no open channel. Tests that exchange
 * messages first call DeskConsole.openChannel, which finishes the home page load and returns the
 * page's end of the port. Commands then go through send, which waits until the main looper and the
 * file store's worker are both idle, so replies can be read at once with last.
 */
package com.altano.desk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeskActivityTest {
    /**
     * The URL the activity loads first; only a finished load of this page opens the channel.
     */
    static final String HOME = "https://appassets.androidplatform.net/index.html";
    /**
     * The message the activity posts to the page when an exit begins, whether from the back button
     * or an exit command.
     */
    private static final String APP_EXIT = "{\"id\":\"\",\"event\":\"app-exit\",\"value\":\"\"}";
    /**
     * Also used by DeskFileStoreTest; commands carrying an id of this shape get replies, while the
     * id "ABC" gets none.
     */
    static final String FILE_ID = "0123abcd-0123-4567-89ab-0123456789ab";
    private ActivityController<DeskActivity> controller;
    private DeskActivity activity;
    private WebView view;
    private ShadowWebView web;
    private RoboWebMessagePort page;

    /**
     * setup() runs create, start and resume, so the home page load has already been requested when
     * a test body starts.
     */
    @Before public void start() {
        controller = Robolectric.buildActivity(DeskActivity.class).setup();
        activity = controller.get();
        view = DeskConsole.webView(activity);
        web = shadowOf(view);
    }

    /**
     * Requires page to be set by openChannel first. Settling runs the main looper twice, around a
     * wait for the worker, so replies the worker posts back are also delivered.
     */
    private void send(String command) throws Exception {
        page.postMessage(new WebMessage(command));
        DeskConsole.settle(activity);
    }

    /**
     * Throws if the page has received nothing yet.
     */
    private String last() {
        return page.getReceivedMessages().get(page.getReceivedMessages().size() - 1);
    }

    @Test public void homePageOpensTheChannelForCommands() throws Exception {
        assertEquals(HOME, web.getLastLoadedUrl());
        // A finished load of any URL other than HOME must not create a message channel.
        web.getWebViewClient().onPageFinished(view, "https://appassets.androidplatform.net/style.css");
        assertTrue(web.getCreatedPorts().isEmpty());
        page = DeskConsole.openChannel(view);
        send("{\"action\":\"file-store\",\"operation\":\"begin\",\"request\":1,\"fileId\":\"" + FILE_ID + "\",\"size\":3}");
        assertEquals("{\"event\":\"file-store\",\"request\":1,\"ok\":true,\"result\":true}", last());
        send("{\"action\":\"landscape\",\"enabled\":true}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    /**
     * Builds a main-frame, non-redirect request with no headers; only the URL and method vary
     * between calls.
     */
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
            // PNG is served without a text encoding, and the text assets are served as UTF-8.
            assertEquals(asset[0].endsWith(".png") ? null : "UTF-8", response.getEncoding());
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", asset[0])), response.getData().readAllBytes());
        }
        // Unlisted names, a non-GET method and the http scheme on the asset host all receive a 404
        // response rather than null. Returning null would let the WebView go to the network for
        // the request.
        for (String[] request : new String[][] { { "https://appassets.androidplatform.net/secret.txt", "GET" },
                { "https://appassets.androidplatform.net/firebase.js", "GET" },
                { "https://appassets.androidplatform.net/index.html", "POST" },
                { "http://appassets.androidplatform.net/index.html", "GET" } }) {
            assertEquals(404, fetch(request[0], request[1]).getStatusCode());
        }
        // Null is returned for a different host, so the interceptor only answers for the asset
        // host.
        assertNull(fetch("https://example.com/index.html", "GET"));
        // Returning true for any request, even a null one, means the WebView never follows a
        // navigation by itself.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, (WebResourceRequest) null));
    }

    private boolean keyboardShown() {
        return shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible();
    }

    /**
     * For example, typing("typing-text", 4, "commit", "a") yields
     * {"event":"typing-text","token":4,"phase":"commit","value":"a"}.
     */
    private static String typing(String event, int token, String phase, String value) {
        return "{\"event\":\"" + event + "\",\"token\":" + token + ",\"phase\":\"" + phase + "\",\"value\":\"" + value + "\"}";
    }

    @Test public void landscapeFollowsEnabledUntilExit() throws Exception {
        page = DeskConsole.openChannel(view);
        send("{\"action\":\"landscape\",\"enabled\":true}");
        // Sending enabled:false returns the orientation to UNSPECIFIED rather than keeping the
        // last setting.
        send("{\"action\":\"landscape\",\"enabled\":false}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        send("{\"action\":\"exit\"}");
        // After an exit has begun, landscape commands are ignored.
        send("{\"action\":\"landscape\",\"enabled\":true}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test public void typingIsRelayedWithTheCurrentToken() throws Exception {
        page = DeskConsole.openChannel(view);
        send("{\"action\":\"keyboard\",\"enabled\":true,\"token\":4}");
        assertTrue(keyboardShown());
        EditorInfo info = new EditorInfo();
        info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        // Opening the connection announces itself to the page as typing-native, with an empty
        // phase and value.
        InputConnection connection = view.onCreateInputConnection(info);
        assertEquals(typing("typing-native", 4, "", ""), last());
        connection.commitText("a", 1);
        connection.setComposingText("bc", 1);
        connection.finishComposingText();
        // Deleting one character before the cursor reaches the page as a Backspace key, and the
        // Done action arrives as Enter.
        connection.deleteSurroundingText(1, 0);
        connection.performEditorAction(EditorInfo.IME_ACTION_DONE);
        List<String> received = page.getReceivedMessages();
        assertEquals(Arrays.asList(typing("typing-text", 4, "commit", "a"), typing("typing-text", 4, "update", "bc"),
                typing("typing-text", 4, "finish", ""), typing("typing-text", 4, "key", "Backspace"),
                typing("typing-text", 4, "key", "Enter")), received.subList(received.size() - 5, received.size()));
        // A new token makes the earlier connection stale. From then on it refuses text and sends
        // nothing.
        send("{\"action\":\"keyboard\",\"enabled\":true,\"token\":5}");
        int count = page.getReceivedMessages().size();
        assertFalse(connection.commitText("late", 1));
        assertEquals(count, page.getReceivedMessages().size());
        send("{\"action\":\"keyboard\",\"enabled\":false}");
        assertFalse(keyboardShown());
    }

    /** The device's part for the pen: an input method that offers stylus handwriting. */
    @Implements(InputMethodManager.class)
    public static class ShadowStylusInputMethodManager extends ShadowInputMethodManager {
        /**
         * Forced to true so the pen branch can show the pad, which it does only when stylus
         * handwriting is available.
         */
        @Implementation protected boolean isStylusHandwritingAvailable() { return true; }
    }

    /**
     * The point is given as fractions of the WebView's width and height.
     */
    private static final String PEN = "{\"action\":\"keyboard\",\"enabled\":true,\"pen\":true,\"token\":7,\"x\":0.5,\"y\":0.9}";

    @Config(qualifiers = "xhdpi", shadows = ShadowStylusInputMethodManager.class)
    @Test public void penShowsThePadNextToThePoint() throws Exception {
        page = DeskConsole.openChannel(view);
        // Robolectric's WebView has no provider to take a frame: the device's 1000x800 is set here.
        ReflectionHelpers.setField(view, "mRight", 1000);
        ReflectionHelpers.setField(view, "mBottom", 800);
        send(PEN);
        // The pad is the second child of the WebView's parent, next to the WebView.
        EditText pad = (EditText) ((ViewGroup) view.getParent()).getChildAt(1);
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) pad.getLayoutParams();
        // The pad is 520 pixels wide with its left edge at 240, and 240 + 520/2 = 500 = 0.5 ×
        // 1000, so it sits centred on the point. Its top at 572 lies 148 px above 0.9 × 800 = 720.
        assertEquals(Arrays.asList(View.VISIBLE, 520, 240, 572),
                Arrays.asList(pad.getVisibility(), place.width, place.leftMargin, place.topMargin));
        // When the pad is used, the soft keyboard is not shown.
        assertFalse(keyboardShown());
        pad.onCreateInputConnection(new EditorInfo()).commitText("pen", 1);
        // Text from the pad goes out as pen-text and carries the pen command's token, 7.
        assertEquals(typing("pen-text", 7, "commit", "pen"), last());
    }

    @Test public void penWithoutStylusFallsBackToTheKeyboard() throws Exception {
        page = DeskConsole.openChannel(view);
        send(PEN);
        // Without the stylus shadow the pad stays GONE and the ordinary keyboard opens instead.
        assertEquals(View.GONE, ((ViewGroup) view.getParent()).getChildAt(1).getVisibility());
        assertTrue(keyboardShown());
    }

    @Test public void keyboardVisibilityIsSentOncePerChange() throws Exception {
        page = DeskConsole.openChannel(view);
        View root = (View) view.getParent();
        WindowInsets shown = new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), true)
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build();
        int count = page.getReceivedMessages().size();
        // The same visible IME inset applied twice produces only one message, because only a
        // change of visibility is sent.
        root.dispatchApplyWindowInsets(shown);
        root.dispatchApplyWindowInsets(shown);
        // Empty insets count as a hidden keyboard.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        List<String> received = page.getReceivedMessages();
        assertEquals(Arrays.asList("{\"event\":\"keyboard-visibility\",\"value\":true}",
                "{\"event\":\"keyboard-visibility\",\"value\":false}"), received.subList(count, received.size()));
    }

    @Test public void chooserPicksOnlyContentFiles() {
        List<Uri[]> values = new ArrayList<>();
        WebChromeClient chrome = web.getWebChromeClient();
        Uri content = Uri.parse("content://documents/notes.txt");
        for (Object[] result : new Object[][] { { Activity.RESULT_OK, content }, { Activity.RESULT_OK, Uri.parse("file:///sdcard/notes.txt") },
                { Activity.RESULT_CANCELED, content } }) {
            // Only one chooser can be open at a time. A second request made while the first is
            // pending returns false and is not kept.
            assertTrue(chrome.onShowFileChooser(view, values::add, null));
            assertFalse(chrome.onShowFileChooser(view, values::add, null));
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
            // Each round answers the OPEN_DOCUMENT picker with one result. The rounds are a
            // content URI with OK, a file URI with OK, and a content URI with CANCELED.
            shadowOf(activity).receiveResult(started.intent, (int) result[0], new Intent().setData((Uri) result[1]));
        }
        assertArrayEquals(new Uri[] { content }, values.get(0));
        assertEquals(Arrays.asList(null, null), values.subList(1, 3));
        boolean[] denied = new boolean[1];
        // Camera access is denied even when the request comes from the home origin; grant fails
        // the test.
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(HOME); }
            public String[] getResources() { return new String[] { RESOURCE_VIDEO_CAPTURE }; }
            public void grant(String[] resources) { throw new AssertionError("granted"); }
            public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    @Test public void exitWaitsForThePageOrTheDeadline() throws Exception {
        page = DeskConsole.openChannel(view);
        activity.onBackPressed();
        assertEquals(APP_EXIT, last());
        // An exit waits for the page for up to 650 ms: at 649 ms the activity is still running,
        // and 1 ms later it finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(649));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(activity.isFinishing());
    }

    @Test public void exitReadyFinishesAtOnce() throws Exception {
        page = DeskConsole.openChannel(view);
        // An exit-ready sent before any exit has no effect, so the later exit still notifies the
        // page and waits.
        send("{\"action\":\"exit-ready\"}");
        send("{\"action\":\"exit\"}");
        assertFalse(activity.isFinishing());
        assertEquals(APP_EXIT, last());
        send("{\"action\":\"exit-ready\"}");
        // Once an exit is pending, exit-ready finishes the activity without waiting for the
        // deadline.
        assertTrue(activity.isFinishing());
    }

    @Test public void exitWithoutChannelFinishesAtOnce() {
        // With no channel open, there is no page to wait for, so back finishes immediately.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void destroyClosesPortFileAndChooser() throws Exception {
        page = DeskConsole.openChannel(view);
        // Starting a store creates one file in the cache directory, which destroy is expected to
        // remove.
        send("{\"action\":\"file-store\",\"operation\":\"begin\",\"request\":1,\"fileId\":\"" + FILE_ID + "\",\"size\":3}");
        assertEquals(1, activity.getCacheDir().list().length);
        List<Uri[]> values = new ArrayList<>();
        web.getWebChromeClient().onShowFileChooser(view, values::add, null);
        controller.pause().stop().destroy();
        DeskConsole.settle(activity);
        // Index 0 is the activity's end of the first channel, and index 1 is the page's end.
        assertTrue(web.getCreatedPorts().get(0)[0].isClosed());
        assertEquals(0, activity.getCacheDir().list().length);
        // The chooser still pending at destroy is completed once, with null.
        assertEquals(Collections.singletonList(null), values);
    }
}
