/*
 * Receives a file in chunks through JSON commands, stages it in a temporary cache file, and then
 * copies it to a document the user picks in the system create-document dialog. The begin, write,
 * finish and discard steps run one at a time on a single worker thread, while save requests and
 * picker results are handled on the calling thread. Replies are posted to the main looper and
 * dropped once the store is closed. The expected order is begin, writes adding up to the declared
 * size, finish, then save, and the activity must pass the SAVE_REQUEST result to saveResult.
 */
package com.altano.desk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// Holds at most one private temporary file in the cache directory; it is
// deleted when it is discarded or when the store closes.
final class DeskFileStore {
    /**
     * Request code for startActivityForResult; the picker's result for this code belongs in
     * saveResult.
     */
    static final int SAVE_REQUEST = 203;
    /**
     * Cap on the declared size: 128 * 1024 * 1024 = 134,217,728 bytes.
     */
    private static final long MAX_BYTES = 128L * 1024L * 1024L;
    interface Reply { void send(int request, boolean ok, boolean result); }

    private final Activity activity;
    private final Reply reply;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private FileOutputStream stream;
    private File file;
    private String id;
    private long size;
    private long written;
    /**
     * A value of -1 means no picker is pending, so only one save can be in flight.
     */
    private int saveRequest = -1;
    /**
     * These flags are volatile because the worker writes them and the calling thread reads them.
     */
    private volatile boolean complete;
    private volatile boolean closed;

    DeskFileStore(Activity activity, Reply reply) {
        this.activity = activity;
        this.reply = reply;
    }

    void command(JSONObject message) {
        int request = message.optInt("request", -1);
        String operation = message.optString("operation");
        String fileId = message.optString("fileId");
        // Malformed commands get no reply at all; fileId must be exactly 36 lowercase hex digits
        // or hyphens.
        if (closed || request < 0 || !fileId.matches("[a-f0-9-]{36}")) return;
        if ("save".equals(operation)) {
            String name = message.optString("name");
            // A save is refused before finish, for another id, while another save is pending, or
            // for a name that is empty, over 150 characters, or holds a path separator.
            if (!complete || !fileId.equals(id) || saveRequest >= 0 || name.isEmpty()
                    || name.length() > 150 || name.contains("/") || name.contains("\\")) {
                reply.send(request, false, false);
                return;
            }
            saveRequest = request;
            try {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
                        .putExtra(Intent.EXTRA_TITLE, name);
                activity.startActivityForResult(intent, SAVE_REQUEST);
            } catch (RuntimeException unavailable) {
                // The picker could not start, so the pending slot is freed for a later save.
                saveRequest = -1;
                reply.send(request, false, false);
            }
            return;
        }
        worker.execute(new Runnable() { @Override public void run() {
            if (closed) return;
            boolean ok = false;
            try {
                if ("begin".equals(operation)) {
                    long declared = message.optLong("size", -1);
                    // Only one file can exist at a time, so a second begin fails until discard.
                    if (file != null || declared < 0 || declared > MAX_BYTES) throw new IOException();
                    file = File.createTempFile("ngroup-file-", ".bin", activity.getCacheDir());
                    // If the stream cannot open, the temporary file is removed so the state
                    // returns to empty.
                    try { stream = new FileOutputStream(file); } catch (IOException error) { discard(); throw error; }
                    id = fileId;
                    size = declared;
                } else if ("discard".equals(operation)) {
                    // Discarding an unknown id still reports success.
                    if (fileId.equals(id)) discard();
                    ok = true;
                } else if (!fileId.equals(id) || stream == null) {
                    throw new IOException();
                } else if ("write".equals(operation)) {
                    String encoded = message.optString("data");
                    // 16384 Base64 characters decode to at most 12288 bytes.
                    if (encoded.length() > 16384) throw new IOException();
                    byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
                    // Bad Base64 throws IllegalArgumentException, which is caught below. Chunks
                    // may not pass the declared size: with size 100 and written 90, a 20-byte
                    // chunk fails.
                    if (bytes.length == 0 || written + bytes.length > size) throw new IOException();
                    stream.write(bytes);
                    written += bytes.length;
                } else if ("finish".equals(operation)) {
                    // Finish needs exactly the declared byte count, so a zero-size file can finish
                    // right after begin.
                    if (written != size) throw new IOException();
                    stream.close(); stream = null; complete = true;
                } else throw new IOException();
                ok = true;
            } catch (IOException | IllegalArgumentException ignored) { ok = false; }
            respond(request, ok, ok);
        }});
    }

    void saveResult(int result, Intent data) {
        // The slot is cleared first so that a repeated or unexpected result is ignored, as is
        // any result after close.
        int request = saveRequest; saveRequest = -1;
        if (request < 0 || closed) return;
        final Uri target = data == null ? null : data.getData();
        // A cancelled picker counts as handled, but the third flag is false.
        if (result != Activity.RESULT_OK || target == null) { reply.send(request, true, false); return; }
        worker.execute(new Runnable() { @Override public void run() {
            boolean ok = false;
            try (FileInputStream input = new FileInputStream(file);
                    OutputStream output = activity.getContentResolver().openOutputStream(target, "w")) {
                if (output == null) throw new IOException();
                byte[] buffer = new byte[65536]; int count;
                while (!closed && (count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                ok = !closed;
            } catch (IOException | RuntimeException ignored) {}
            respond(request, ok, ok);
        }});
    }

    private void respond(int request, boolean ok, boolean result) {
        main.post(new Runnable() { @Override public void run() {
            // The check runs at delivery time, so replies queued before close are dropped.
            if (!closed) reply.send(request, ok, result);
        }});
    }

    private void discard() {
        if (stream != null) try { stream.close(); } catch (IOException ignored) {}
        if (file != null) file.delete();
        stream = null; file = null; id = null; written = 0; size = 0; complete = false;
    }

    void close() {
        if (closed) return; closed = true;
        // Discard is queued behind pending work on the worker, so it never runs at the same time
        // as a write or copy.
        worker.execute(new Runnable() { @Override public void run() { discard(); } });
        worker.shutdown();
    }
}
