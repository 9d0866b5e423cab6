/*
 * Checks the file-store protocol of the page channel: begin, write, finish, save and discard, each
 * tied to one file id and a request number. Each command is posted from the page's end of the port
 * and settled until the worker is idle. The reply is then read as the newest message. A save does
 * not reply until the create-document picker it starts is answered.
 */
package com.altano.desk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebMessage;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DeskFileStoreTest {
    private DeskActivity activity;
    private RoboWebMessagePort page;

    @Before public void start() {
        activity = Robolectric.buildActivity(DeskActivity.class).setup().get();
        page = DeskConsole.openChannel(DeskConsole.webView(activity));
    }

    /** Sends a file-store command for the test file; returns its reply, or null when none came. */
    private String store(int request, String operation, String fields) throws Exception {
        int count = page.getReceivedMessages().size();
        page.postMessage(new WebMessage("{\"action\":\"file-store\",\"operation\":\"" + operation + "\",\"request\":" + request
                + ",\"fileId\":\"" + DeskActivityTest.FILE_ID + "\"" + fields + "}"));
        DeskConsole.settle(activity);
        return page.getReceivedMessages().size() == count ? null : last();
    }

    private String last() {
        return page.getReceivedMessages().get(page.getReceivedMessages().size() - 1);
    }

    private static String reply(int request, boolean ok, boolean result) {
        return "{\"event\":\"file-store\",\"request\":" + request + ",\"ok\":" + ok + ",\"result\":" + result + "}";
    }

    /** Answers the create-document picker the save started, as the user would. */
    private ShadowActivity.IntentForResult answerPicker(int result, Uri uri) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, result, new Intent().setData(uri));
        return started;
    }

    @Test public void savedFileReachesThePickedDocument() throws Exception {
        assertEquals(reply(1, true, true), store(1, "begin", ",\"size\":5"));
        assertEquals(reply(2, true, true), store(2, "write", ",\"data\":\"aGVs\""));
        assertEquals(reply(3, true, true), store(3, "write", ",\"data\":\"bG8=\""));
        assertEquals(reply(4, true, true), store(4, "finish", ""));
        // A save replies only after the picker returns, so nothing arrives yet.
        assertNull(store(5, "save", ",\"name\":\"hello.txt\""));
        Uri uri = Uri.parse("content://documents/hello.txt");
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, document);
        ShadowActivity.IntentForResult started = answerPicker(Activity.RESULT_OK, uri);
        DeskConsole.settle(activity);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        assertEquals("hello.txt", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The two writes fill the five bytes given at begin, and the picked document receives
        // exactly those bytes.
        assertArrayEquals("hello".getBytes("UTF-8"), document.toByteArray());
        assertEquals(reply(5, true, true), last());
        assertNull(store(6, "save", ",\"name\":\"again.txt\""));
        answerPicker(Activity.RESULT_CANCELED, null);
        // A cancelled picker is still a successful command, but its result is false.
        assertEquals(reply(6, true, false), last());
        assertNull(store(7, "save", ",\"name\":\"late.txt\""));
        // Closing the store while save 7 is waiting drops that reply, so the newest message
        // remains request 6's.
        DeskConsole.fileStore(activity).close();
        answerPicker(Activity.RESULT_OK, uri);
        assertEquals(reply(6, true, false), last());
    }

    @Test public void malformedCommandsGetNoReply() throws Exception {
        // A file id of the wrong shape, and a negative request number, each produce no reply at
        // all.
        page.postMessage(new WebMessage("{\"action\":\"file-store\",\"operation\":\"begin\",\"request\":1,\"fileId\":\"ABC\",\"size\":1}"));
        DeskConsole.settle(activity);
        assertNull(store(-1, "begin", ",\"size\":1"));
        assertEquals(0, page.getReceivedMessages().size());
    }

    @Test public void brokenOrderAndLimitsFail() throws Exception {
        // An oversized begin fails and leaves no file started, so the next begin succeeds.
        assertEquals(reply(1, false, false), store(1, "begin", ",\"size\":134217729"));
        assertEquals(reply(2, true, true), store(2, "begin", ",\"size\":3"));
        // A second begin for the same id fails while the first is still open.
        assertEquals(reply(3, false, false), store(3, "begin", ",\"size\":3"));
        // The failed writes and early calls that follow do not spoil the open file. Writes 8 and 9
        // still fill and finish the three bytes.
        assertEquals(reply(4, false, false), store(4, "write", ",\"data\":\"aGVsbG8=\""));
        assertEquals(reply(5, false, false), store(5, "write", ",\"data\":\"aG=s\""));
        assertEquals(reply(6, false, false), store(6, "finish", ""));
        assertEquals(reply(7, false, false), store(7, "save", ",\"name\":\"a.txt\""));
        assertEquals(reply(8, true, true), store(8, "write", ",\"data\":\"aGVs\""));
        assertEquals(reply(9, true, true), store(9, "finish", ""));
        // A name containing a path separator is refused at save.
        assertEquals(reply(10, false, false), store(10, "save", ",\"name\":\"notes/a.txt\""));
        assertEquals(1, activity.getCacheDir().list().length);
        // Discard deletes the finished file, emptying the cache directory.
        assertEquals(reply(11, true, true), store(11, "discard", ""));
        assertEquals(0, activity.getCacheDir().list().length);
    }
}
