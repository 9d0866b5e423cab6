/*
 * Hosts a full-screen WebView that serves a fixed list of bundled assets on the asset host and
 * cancels page-initiated navigation. Once the home page finishes loading, it opens a message
 * channel to the page. Commands from the page arrive on that channel and drive orientation and
 * system bars, the soft keyboard or a stylus pad, and file-store requests for DeskFileStore, whose
 * replies go back on the same port. Typed and handwritten input is relayed to the page as JSON
 * events tagged with a token, and the current typingToken or handwritingToken decides whether an
 * input connection may still report. Exit is a handshake: requestExit notifies the page, and the
 * task closes on the page's exit-ready reply or after a 650 ms deadline.
 */
package com.altano.desk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.TextAttribute;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen WebView serving bundled assets, with a private message channel to the page
 * for screen, keyboard and file-store commands.
 */
public final class DeskActivity extends Activity {
    /**
     * shouldInterceptRequest serves assets only for requests to this host; requests to other hosts
     * return null and are left to the WebView's own loading.
     */
    private static final String HOST = "appassets.androidplatform.net";
    /**
     * The channel is attached only when the finished URL equals this, and the file chooser is
     * honoured only while the WebView is showing it.
     */
    private static final String HOME = "https://appassets.androidplatform.net/index.html";
    /**
     * Request code for the document picker, matched in onActivityResult.
     */
    private static final int PICK_REQUEST = 202;
    private WebView web;
    /**
     * Our end of the page channel; null until attachScreenChannel runs, and every send method
     * returns silently while it is null.
     */
    private WebMessagePort screenPort;
    /**
     * The page's pending chooser callback; at most one at a time, and it is cleared before a value
     * is delivered.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    private EditText handwritingPad;
    private DeskFileStore fileStore;
    private boolean keyboardVisible;
    /**
     * A positive token marks the page field that currently owns input, and 0 means none; an input
     * connection that captured an older token stops forwarding.
     */
    private int handwritingHeight, handwritingToken, typingToken;
    /**
     * Set once by requestExit and never cleared; once set, only exit-ready commands act and no
     * editor events are sent.
     */
    private boolean exiting;
    private final Handler shutdownHandler = new Handler(Looper.getMainLooper());
    /**
     * Fallback close, posted by requestExit, in case the page never answers exit-ready.
     */
    private final Runnable exitDeadline = new Runnable() { public void run() { finishAndRemoveTask(); } };

    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // File-store replies go through sendFileStoreReply, which drops them while no channel
        // exists.
        fileStore = new DeskFileStore(this, new DeskFileStore.Reply() {
            @Override public void send(int request, boolean ok, boolean result) { sendFileStoreReply(request, ok, result); }
        });
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(241, 246, 243));
        // Pads the root by the system bars, the cutout and the keyboard so the WebView shrinks
        // above the keyboard; insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    boolean visible = insets.isVisible(WindowInsets.Type.ime());
                    // The page is told only when keyboard visibility flips, not on every inset
                    // pass.
                    if (visible != keyboardVisible) { keyboardVisible = visible; sendKeyboardVisibility(); }
                } else {
                    // Below API 30 the padding is still applied, but no keyboard-visibility event
                    // is ever sent.
                    view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                }
                return insets;
            }
        });

        web = new WebView(this) {
            // Keeps the keyboard from taking over the screen with an extract or fullscreen editor.
            // For text-class fields it drops autocorrect and adds no-suggestions, so
            // TYPE_CLASS_TEXT|TYPE_TEXT_FLAG_AUTO_CORRECT becomes
            // TYPE_CLASS_TEXT|TYPE_TEXT_FLAG_NO_SUGGESTIONS.
            @Override public InputConnection onCreateInputConnection(EditorInfo outAttributes) {
                InputConnection connection = super.onCreateInputConnection(outAttributes);
                outAttributes.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
                if (connection != null && (outAttributes.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
                    outAttributes.inputType = (outAttributes.inputType & ~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT)
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                }
                // When the page has requested typing with a positive token, the page is first told
                // a native connection exists ("typing-native" with empty phase and value), and the
                // connection is then wrapped so input is mirrored to it.
                if (connection != null && typingToken > 0) {
                    sendEditorText("typing-native", typingToken, "", "");
                    return remoteTypingConnection(connection, typingToken);
                }
                return connection;
            }
        };
        web.setBackgroundColor(Color.rgb(241, 246, 243));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(false);

        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                if (HOME.equals(url) && screenPort == null) attachScreenChannel(view);
            }
            // Returning true cancels every navigation the page starts, so content changes only
            // through this activity's loadUrl.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }
            // The path is checked against assetType, and its leading slash is removed to form the
            // asset name: "/style.css" opens asset "style.css" as text/css in UTF-8, while PNG
            // gets a null encoding because it is binary. Non-https or non-GET requests, unlisted
            // paths and missing assets all get an empty 404.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (!HOST.equals(uri.getHost())) return null;
                String path = uri.getPath();
                String type = assetType(path);
                if ("https".equals(uri.getScheme()) && "GET".equals(request.getMethod()) && type != null) {
                    try {
                        String encoding = "image/png".equals(type) ? null : "UTF-8";
                        return new WebResourceResponse(type, encoding, getAssets().open(path.substring(1)));
                    } catch (IOException ignored) {}
                }
                return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(),
                        new ByteArrayInputStream(new byte[0]));
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Refuses a second chooser while one is pending, and any chooser while away from HOME;
            // returning false leaves the callback unused.
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (fileChooserCallback != null || !HOME.equals(view.getUrl())) return false;
                fileChooserCallback = callback;
                try {
                    Intent chooser = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                    startActivityForResult(chooser, PICK_REQUEST);
                } catch (RuntimeException error) {
                    fileChooserCallback = null;
                    callback.onReceiveValue(null);
                }
                return true;
            }
            @Override public void onPermissionRequest(PermissionRequest request) {
                request.deny(); // Page permission requests are always refused.
            }
        });

        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The pad exists only on API 34 and above, matching the stylus check in the keyboard
        // command; below that handwritingPad stays null, and hideHandwritingPad guards against it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) installHandwritingPad(root);
        setContentView(root);
        // On API 33 and above back gestures come through this dispatcher; older versions reach
        // onBackPressed instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    new OnBackInvokedCallback() { public void onBackInvoked() { requestExit(); } });
        }
        // Requests an inset pass so the listener sets the padding before the page shows.
        root.requestApplyInsets();
        web.loadUrl(HOME);
    }

    /**
     * Create a message channel and hand one of its ports to the page at the asset origin.
     */
    private void attachScreenChannel(WebView view) {
        // Port 0 is kept, and port 1 is transferred inside an "ngroup-screen" message posted with
        // the asset host as target origin. onPageFinished calls this only while screenPort is
        // null, so a channel is made at most once.
        WebMessagePort[] ports = view.createWebMessageChannel();
        screenPort = ports[0];
        screenPort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort port, WebMessage message) {
                handleScreenCommand(message.getData());
            }
        });
        view.postWebMessage(new WebMessage("ngroup-screen", new WebMessagePort[] { ports[1] }),
                Uri.parse("https://" + HOST));
    }

    /**
     * Builds {id, event, value} for the page; used for the app-exit notice. Encoding errors and
     * posting on a closed port are ignored.
     */
    private void sendScreenEvent(String id, String eventName, String value) {
        if (screenPort == null) return;
        try {
            JSONObject event = new JSONObject();
            event.put("id", id);
            event.put("event", eventName);
            event.put("value", value);
            screenPort.postMessage(new WebMessage(event.toString()));
        } catch (JSONException | IllegalStateException ignored) {}
    }

    /**
     * Wraps the WebView's connection and mirrors input to the page as typing-text events with
     * phases update, commit, finish and key. Each method compares the captured token with
     * typingToken, so a connection outliving its request returns false or stops reporting.
     * composing records whether a composition is open.
     */
    private InputConnection remoteTypingConnection(InputConnection base, final int token) {
        return new InputConnectionWrapper(base, false) {
            private boolean composing;
            @Override public boolean setComposingText(CharSequence text, int cursor) {
                if (token != typingToken) return false;
                composing = true;
                sendEditorText("typing-text", token, "update", text);
                return super.setComposingText(text, cursor);
            }
            // The TextAttribute overloads delegate to the two-argument forms so the same token
            // check applies; the attributes are dropped.
            @Override public boolean setComposingText(CharSequence text, int cursor, TextAttribute attrs) {
                return setComposingText(text, cursor);
            }
            @Override public boolean commitText(CharSequence text, int cursor) {
                if (token != typingToken) return false;
                composing = false;
                // The base editor receives the commit first, then the page gets the same text.
                boolean result = super.commitText(text, cursor);
                sendEditorText("typing-text", token, "commit", text);
                return result;
            }
            @Override public boolean commitText(CharSequence text, int cursor, TextAttribute attrs) {
                return commitText(text, cursor);
            }
            // finish is reported only when a composition was open and the token is current, but
            // composing is cleared either way.
            @Override public boolean finishComposingText() {
                if (composing && token == typingToken) sendEditorText("typing-text", token, "finish", "");
                composing = false;
                return super.finishComposingText();
            }
            // A one-character backward delete outside a composition becomes a Backspace key for
            // the page and never reaches the base editor. For example, before=1, after=0 sends
            // Backspace, while before=2, or any delete during composition, goes to the base
            // editor.
            @Override public boolean deleteSurroundingText(int before, int after) {
                if (!composing && before == 1 && after == 0 && token == typingToken) {
                    sendEditorText("typing-text", token, "key", "Backspace");
                    return true;
                }
                return super.deleteSurroundingText(before, after);
            }
            @Override public boolean deleteSurroundingTextInCodePoints(int before, int after) {
                if (!composing && before == 1 && after == 0 && token == typingToken) {
                    sendEditorText("typing-text", token, "key", "Backspace");
                    return true;
                }
                return super.deleteSurroundingTextInCodePoints(before, after);
            }
            // Returning false without calling the base means paste never reaches the page.
            @Override public boolean performContextMenuAction(int id) {
                // Paste actions are swallowed.
                if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) return false;
                return super.performContextMenuAction(id);
            }
            // Every editor action is sent as Enter, and an open composition is finished first so
            // the page sees finish before Enter.
            @Override public boolean performEditorAction(int action) {
                if (token != typingToken) return false;
                if (composing) finishComposingText();
                sendEditorText("typing-text", token, "key", "Enter");
                return true;
            }
            // Del, Enter and Tab map to named keys. Other keys that give a printable code point
            // (at least 32, not 127, no Ctrl or Meta) are sent as a commit, so 'a' (97) commits
            // "a". Only ACTION_DOWN is reported, but both down and up are consumed, even with a
            // stale token, so the base never sees them.
            @Override public boolean sendKeyEvent(KeyEvent event) {
                String key = event.getKeyCode() == KeyEvent.KEYCODE_DEL ? "Backspace"
                        : event.getKeyCode() == KeyEvent.KEYCODE_ENTER ? "Enter"
                        : event.getKeyCode() == KeyEvent.KEYCODE_TAB ? "Tab" : null;
                int codePoint = event.getUnicodeChar();
                boolean character = Character.isValidCodePoint(codePoint) && codePoint >= 32 && codePoint != 127
                        && !event.isCtrlPressed() && !event.isMetaPressed();
                if (key != null || character) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && token == typingToken) {
                        if (composing) finishComposingText();
                        if (key != null) sendEditorText("typing-text", token, "key", key);
                        else sendEditorText("typing-text", token, "commit", new String(Character.toChars(codePoint)));
                    }
                    return true;
                }
                return super.sendKeyEvent(event);
            }
        };
    }

    /**
     * Builds a hidden single-line field that serves as a stylus target over the page. Its text is
     * transparent and its cursor hidden, so only the hint shows, and focus does not raise the soft
     * keyboard. Its height is 64 dp, for example 128 px at density 2.
     */
    @SuppressLint("ViewConstructor")
    private void installHandwritingPad(FrameLayout root) {
        handwritingHeight = Math.round(64 * getResources().getDisplayMetrics().density);
        handwritingPad = new EditText(this) {
            @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
                InputConnection base = super.onCreateInputConnection(outAttrs);
                if (base == null) return null;
                // The token is captured when the connection is created; showHandwritingPad
                // restarts input when the token changes, so the new connection picks up the new
                // value.
                final int token = handwritingToken;
                return new InputConnectionWrapper(base, false) {
                    private boolean composing;
                    @Override public boolean setComposingText(CharSequence text, int newCursorPosition) {
                        if (token != handwritingToken) return false;
                        composing = true;
                        sendPenText(token, "update", text);
                        return super.setComposingText(text, newCursorPosition);
                    }
                    @Override public boolean setComposingText(CharSequence text, int newCursorPosition,
                            TextAttribute textAttribute) {
                        return setComposingText(text, newCursorPosition);
                    }
                    // There is no token check here, but sendPenText drops stale tokens anyway.
                    @Override public boolean finishComposingText() {
                        if (composing) sendPenText(token, "finish", "");
                        composing = false;
                        return super.finishComposingText();
                    }
                    // The text is sent to the page and the pad is cleared; base commitText is
                    // never called, so each stroke group starts from an empty field.
                    @Override public boolean commitText(CharSequence text, int newCursorPosition) {
                        if (token != handwritingToken) return false;
                        composing = false;
                        sendPenText(token, "commit", text);
                        super.finishComposingText();
                        handwritingPad.setText("");
                        return true;
                    }
                    @Override public boolean commitText(CharSequence text, int newCursorPosition,
                            TextAttribute textAttribute) {
                        return commitText(text, newCursorPosition);
                    }
                    // Printable key characters are sent as commits; an open composition is
                    // finished and the pad cleared first. Up events are consumed too.
                    @Override public boolean sendKeyEvent(KeyEvent event) {
                        int codePoint = event.getUnicodeChar();
                        if (Character.isValidCodePoint(codePoint) && codePoint >= 32 && codePoint != 127) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN && token == handwritingToken) {
                                if (composing) { finishComposingText(); handwritingPad.setText(""); }
                                sendPenText(token, "commit", new String(Character.toChars(codePoint)));
                            }
                            return true;
                        }
                        return super.sendKeyEvent(event);
                    }
                };
            }
        };
        handwritingPad.setSingleLine(true);
        handwritingPad.setHint("Write here with your pen");
        handwritingPad.setTextColor(Color.TRANSPARENT);
        handwritingPad.setCursorVisible(false);
        handwritingPad.setBackgroundColor(Color.rgb(244, 251, 247));
        // 10 dp, used for both the side padding and the elevation.
        int horizontal = Math.round(10 * getResources().getDisplayMetrics().density);
        handwritingPad.setPadding(horizontal, 0, horizontal, 0);
        handwritingPad.setElevation(horizontal);
        handwritingPad.setShowSoftInputOnFocus(false);
        handwritingPad.setAutoHandwritingEnabled(true);
        handwritingPad.setVisibility(View.GONE);
        // Width 0 keeps it empty until showHandwritingPad sizes it; top-left gravity makes the
        // margins act as absolute coordinates.
        root.addView(handwritingPad, new FrameLayout.LayoutParams(0, handwritingHeight, Gravity.TOP | Gravity.LEFT));
    }

    private void hideHandwritingPad() {
        if (handwritingPad == null) return;
        // Zeroing the token turns every live pad connection stale.
        handwritingToken = 0;
        handwritingPad.setVisibility(View.GONE);
        handwritingPad.setText("");
    }

    /**
     * Places the pad next to the page's fractional point (x, y), clamped to 0..1 with a default of
     * .5. For density 2 (margin 20, height 128) on a 1000x800 WebView with x=.5 and y=.9:
     * width=min(960,520)=520, centerX=500, centerY=720, left=max(20,min(460,240))=240, top=740.
     * Since 868 exceeds 780, the pad flips above to 720-128-20=572.
     */
    private void showHandwritingPad(JSONObject command, InputMethodManager input) {
        int token = command.optInt("token");
        // A missing or non-positive token (optInt gives 0) leaves the pad as it is.
        if (token <= 0) return;
        int margin = Math.round(10 * getResources().getDisplayMetrics().density);
        int maximumWidth = Math.max(1, web.getWidth() - margin * 2);
        int preferredWidth = Math.min(maximumWidth, margin * 26);
        double x = Math.max(0, Math.min(1, command.optDouble("x", .5)));
        double y = Math.max(0, Math.min(1, command.optDouble("y", .5)));
        int centerX = (int) (x * web.getWidth());
        int centerY = (int) (y * web.getHeight());
        int left = Math.max(margin, Math.min(web.getWidth() - preferredWidth - margin, centerX - preferredWidth / 2));
        int top = centerY + margin;
        if (top + handwritingHeight > web.getHeight() - margin) top = centerY - handwritingHeight - margin;
        FrameLayout.LayoutParams parameters = (FrameLayout.LayoutParams) handwritingPad.getLayoutParams();
        parameters.width = preferredWidth;
        parameters.leftMargin = left;
        parameters.topMargin = Math.max(margin, top);
        handwritingPad.setLayoutParams(parameters);
        // The same token only moves the pad and keeps its text and connection; a new token clears
        // it and restarts input.
        boolean changed = token != handwritingToken;
        handwritingToken = token;
        handwritingPad.setVisibility(View.VISIBLE);
        if (changed) handwritingPad.setText("");
        handwritingPad.requestFocus();
        if (changed) input.restartInput(handwritingPad);
    }

    /**
     * Drops pen text when there is no channel, while exiting, for a stale or non-positive token,
     * while the pad is hidden, or for null text.
     */
    private void sendPenText(int token, String phase, CharSequence text) {
        if (screenPort == null || exiting || token <= 0 || token != handwritingToken
                || handwritingPad.getVisibility() != View.VISIBLE || text == null) {
            return;
        }
        sendEditorText("pen-text", token, phase, text);
    }

    /**
     * Sends {event, token, phase, value}, with value as plain text; encoding errors and posting on
     * a closed port are ignored.
     */
    private void sendEditorText(String eventName, int token, String phase, CharSequence text) {
        if (screenPort == null || exiting || text == null) return;
        try {
            JSONObject event = new JSONObject();
            event.put("event", eventName);
            event.put("token", token);
            event.put("phase", phase);
            event.put("value", text.toString());
            screenPort.postMessage(new WebMessage(event.toString()));
        } catch (JSONException | IllegalStateException ignored) {}
    }

    private void sendKeyboardVisibility() {
        if (screenPort == null) return;
        try {
            // Built by hand because the only variable part is a boolean.
            screenPort.postMessage(new WebMessage("{\"event\":\"keyboard-visibility\",\"value\":" + keyboardVisible + "}"));
        } catch (IllegalStateException ignored) {}
    }

    /**
     * Pairs the page's request number with DeskFileStore's ok and result flags.
     */
    private void sendFileStoreReply(int request, boolean ok, boolean result) {
        if (screenPort == null) return;
        try {
            JSONObject reply = new JSONObject();
            reply.put("event", "file-store");
            reply.put("request", request);
            reply.put("ok", ok);
            reply.put("result", result);
            screenPort.postMessage(new WebMessage(reply.toString()));
        } catch (JSONException | IllegalStateException ignored) {}
    }

    private void handleScreenCommand(String data) {
        // Null messages and messages over 40,000 characters are ignored; malformed JSON is dropped
        // by the catch below.
        if (data == null || data.length() > 40_000) return;
        try {
            JSONObject command = new JSONObject(data);
            String action = command.optString("action");
            // exit and exit-ready are checked before the exiting guard so the shutdown handshake
            // still works; exit-ready before any exit request falls through and is ignored.
            if ("exit".equals(action)) { requestExit(); return; }
            if ("exit-ready".equals(action) && exiting) {
                shutdownHandler.removeCallbacks(exitDeadline);
                finishAndRemoveTask();
                return;
            }
            if (exiting) return;
            // Enabled locks to sensor landscape and hides the system bars, which a swipe reveals
            // briefly; disabled frees the orientation and shows the bars. Below API 30, sticky
            // immersive flags are set instead, or cleared to 0.
            if ("landscape".equals(action)) {
                boolean enabled = command.optBoolean("enabled");
                setRequestedOrientation(enabled ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsetsController controller = getWindow().getInsetsController();
                    if (controller != null) {
                        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                        if (enabled) controller.hide(WindowInsets.Type.systemBars());
                        else controller.show(WindowInsets.Type.systemBars());
                    }
                } else {
                    int immersive = enabled ? (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) : 0;
                    getWindow().getDecorView().setSystemUiVisibility(immersive);
                }
            } else if ("keyboard".equals(action)) {
                InputMethodManager input = getSystemService(InputMethodManager.class);
                boolean enabled = command.optBoolean("enabled");
                // Pen mode needs the page to ask for it, an input manager, API 34 or above, and
                // available stylus handwriting; otherwise it falls back to the soft keyboard.
                boolean pen = enabled && command.optBoolean("pen") && input != null
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && input.isStylusHandwritingAvailable();
                if (pen) {
                    // Zeroing typingToken makes any wrapped WebView connection stale before the
                    // pad takes focus.
                    typingToken = 0;
                    input.hideSoftInputFromWindow(web.getWindowToken(), 0);
                    showHandwritingPad(command, input);
                } else {
                    hideHandwritingPad();
                    if (input != null && enabled) {
                        // A missing token sets 0, so the WebView's connection is left unwrapped.
                        // The restart is posted after focus, and the posted runnable checks the
                        // token again so a later keyboard command wins over this one.
                        final int token = typingToken = command.optInt("token");
                        web.requestFocus();
                        web.post(new Runnable() { public void run() {
                            if (!exiting && typingToken == token) {
                                input.restartInput(web);
                                input.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT);
                            }
                        } });
                    } else {
                        typingToken = 0;
                        if (input != null) input.hideSoftInputFromWindow(web.getWindowToken(), 0);
                    }
                }
            } else if ("file-store".equals(action)) {
                // The whole command object is passed on; replies come back through the Reply
                // callback.
                fileStore.command(command);
            }
        } catch (JSONException ignored) {}
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // After exit starts, results are dropped; a pending chooser callback is answered with null
        // in onDestroy.
        if (exiting) return;
        if (request == PICK_REQUEST) {
            ValueCallback<Uri[]> callback = fileChooserCallback;
            fileChooserCallback = null;
            if (callback == null) return;
            // Only a single content: URI reaches the page; cancel, missing data or any other
            // scheme delivers null, which ends the page's chooser.
            Uri uri = data == null ? null : data.getData();
            callback.onReceiveValue(result == RESULT_OK && uri != null && "content".equals(uri.getScheme())
                    ? new Uri[] { uri } : null);
        } else if (request == DeskFileStore.SAVE_REQUEST) {
            // Save picker results are handed to the file store unchanged.
            fileStore.saveResult(result, data);
        }
    }

    @Override public void onBackPressed() { requestExit(); }

    /**
     * Runs only once and closes the file store first. Without a channel the task closes at once;
     * otherwise a 650 ms deadline starts and the page gets app-exit with empty id and value.
     */
    private void requestExit() {
        if (exiting) return;
        exiting = true;
        fileStore.close();
        if (screenPort == null) { finishAndRemoveTask(); return; }
        shutdownHandler.postDelayed(exitDeadline, 650);
        sendScreenEvent("", "app-exit", "");
    }

    /**
     * Allow-list of served asset paths and their MIME types; any other path gives null, which
     * becomes a 404.
     */
    private static String assetType(String path) {
        if (path == null) return null;
        switch (path) {
            case "/index.html": return "text/html";
            case "/style.css": return "text/css";
            case "/logo.png": return "image/png";
            case "/firebase.js":
            case "/transfer.js":
            case "/viewer.js": return "text/javascript";
            default: return null;
        }
    }

    @Override protected void onDestroy() {
        // Removes the deadline so it cannot fire after destruction, and gives a still-pending
        // chooser a null value.
        shutdownHandler.removeCallbacks(exitDeadline);
        if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
        fileStore.close();
        // The WebView is detached from its parent before destroy.
        if (screenPort != null) { screenPort.close(); screenPort = null; }
        if (web != null) {
            ((FrameLayout) web.getParent()).removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
