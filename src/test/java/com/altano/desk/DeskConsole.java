/*
 * Starts the real DeskActivity under Robolectric, which stands in for the Android device, and
 * plays the page's part: each line of the file named by -Ddesk.commands is one JSON command,
 * posted on the page's end of the channel. After each command it prints every message the
 * activity sent back and a status line. A create-document picker is answered as the system would,
 * with a file named by its title in the folder named by -Ddesk.saves. Not named *Test, so
 * `mvn test` leaves it out: run it with `mvn -q test -Dtest=DeskConsole -Ddesk.commands=FILE`.
 */
package com.altano.desk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DeskConsole {
    @Test public void run() throws Exception {
        List<String> commands = Files.readAllLines(new File(System.getProperty("desk.commands", "commands.txt")).toPath());
        File folder = new File(System.getProperty("desk.saves", "saved"));
        DeskActivity activity = Robolectric.buildActivity(DeskActivity.class).setup().get();
        WebView view = webView(activity);
        RoboWebMessagePort page = openChannel(view);
        ShadowActivity shadow = shadowOf(activity);
        int printed = 0;
        for (String command : commands) {
            if (command.trim().isEmpty()) continue;
            page.postMessage(new WebMessage(command));
            settle(activity);
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            if (started != null && Intent.ACTION_CREATE_DOCUMENT.equals(started.intent.getAction())) {
                // The system picker's part: the chosen document is a real file in the folder.
                folder.mkdirs();
                File target = new File(folder, started.intent.getStringExtra(Intent.EXTRA_TITLE));
                Uri uri = Uri.parse("content://com.altano.desk.console/" + Uri.encode(target.getName()));
                shadowOf(activity.getContentResolver()).registerOutputStream(uri, new FileOutputStream(target));
                shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
                settle(activity);
            }
            List<String> received = page.getReceivedMessages();
            for (; printed < received.size(); printed++) System.out.println(received.get(printed));
            System.out.println("orientation=" + activity.getRequestedOrientation()
                    + " keyboard=" + shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible()
                    + " finishing=" + activity.isFinishing());
            if (activity.isFinishing()) break;
        }
    }

    /** The WebView is the first child of the activity's root layout. */
    static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Does the WebView's part of the home page load; returns the page's end of the channel. */
    static RoboWebMessagePort openChannel(WebView view) {
        ShadowWebView web = shadowOf(view);
        web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
        return web.getCreatedPorts().get(0)[1];
    }

    static DeskFileStore fileStore(DeskActivity activity) throws Exception {
        Field store = DeskActivity.class.getDeclaredField("fileStore");
        store.setAccessible(true);
        return (DeskFileStore) store.get(activity);
    }

    /** Runs the main looper, waits for the file store's worker, then runs the replies it posted. */
    static void settle(DeskActivity activity) throws Exception {
        Field worker = DeskFileStore.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ExecutorService executor = (ExecutorService) worker.get(fileStore(activity));
        shadowOf(Looper.getMainLooper()).idle();
        try {
            executor.submit(() -> { }).get();
        } catch (RejectedExecutionException closed) {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
