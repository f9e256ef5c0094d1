/*
 * Hosts a single-page game from the app's bundled assets in a full-screen WebView. It exposes five
 * JavaScript bridges for saved state, speech, sound effects, status-bar color and opening an
 * external page. Native code answers the page only through evaluateJavascript calls to optional
 * window hooks (__insets, __ttsDone, __onBack), and each call is guarded so a missing hook does
 * nothing. Bridge methods arrive off the UI thread, so any work that touches the window, WebView,
 * TTS or SoundPool is posted with runOnUiThread. Sound and speech load asynchronously after the
 * page starts loading, and readiness flags gate their use.
 */
package com.dallanix.shmathpark;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends ComponentActivity {

    private static final String PREFS = "mathpark";
    private static final String KEY_STATE = "state.v1";
    private static final String HEADER = "#FFFFFF";
    static final String GUIDE_URL = "https://guide.example/mathpark";

    private WebView webView;
    private TextToSpeech tts;
    /**
     * Set only by the TTS init callback; speak and ready read it, so any call made before
     * initialization finishes is treated as speech being unavailable.
     */
    private boolean ttsReady;
    private SoundPool soundPool;
    private int soundTap, soundOk, soundWrong, soundCoin, soundUpgrade;
    /**
     * Sample IDs whose load finished with status 0; play refuses any ID not in this set, because
     * SoundPool loads samples asynchronously.
     */
    private final Set<Integer> soundReady = new HashSet<>();
    /**
     * False until the first onPageFinished; pushInsets holds its values until then because the
     * page's __insets hook cannot exist any earlier.
     */
    private boolean pageReady;
    /**
     * Latest insets in dp, kept so they can be sent again once the page is ready.
     */
    private int lastTop, lastBottom;
    /**
     * Time of the last tap sound in ms; it starts at 0, so the first tap always plays.
     */
    private long lastTapAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        View root = findViewById(R.id.root);
        webView = findViewById(R.id.webview);

        // The white header needs dark status-bar icons, which is why the light-status-bar call
        // follows.
        getWindow().setStatusBarColor(Color.parseColor(HEADER));
        getWindow().setNavigationBarColor(Color.parseColor("#EAF7FF"));
        setLightStatusBar(true);

        // Converts raw pixel insets to dp for the page, e.g. a 72 px top inset at density 3.0
        // becomes 24 dp. Returning CONSUMED stops the insets from padding child views, so the page
        // itself lays out around the bars.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets b = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            float d = getResources().getDisplayMetrics().density;
            int topDp = Math.round(b.top / d), bottomDp = Math.round(b.bottom / d);
            pushInsets(topDp, bottomDp);
            return WindowInsetsCompat.CONSUMED;
        });

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);
        // Returning true swallows long presses, so no selection or context menu appears over the
        // game.
        webView.setOnLongClickListener(v -> true);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        s.setLoadWithOverviewMode(false);
        s.setUseWideViewPort(true);
        s.setAllowContentAccess(false);
        s.setAllowFileAccess(true);
        s.setGeolocationEnabled(false);
        // Lets page media start without a user gesture.
        s.setMediaPlaybackRequiresUserGesture(false);

        // Each bridge becomes a global object with the given name in page scripts, and only
        // methods marked @JavascriptInterface can be called.
        webView.addJavascriptInterface(new StoreBridge(), "AndroidStore");
        webView.addJavascriptInterface(new TtsBridge(), "AndroidTTS");
        webView.addJavascriptInterface(new SoundBridge(), "AndroidSound");
        webView.addJavascriptInterface(new UiBridge(), "AndroidUI");
        webView.addJavascriptInterface(new GuideBridge(), "AndroidGuide");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pageReady = true;
                // Sends the last known insets again, since the inset listener may have fired
                // before the page could receive them.
                pushInsets(lastTop, lastBottom);
            }
        });
        webView.loadUrl("file:///android_asset/index.html");

        // Until the asynchronous callbacks of these two setups arrive, the bridges skip playback
        // or report speech as unavailable.
        initSound();
        initTts();
    }

    private void initSound() {
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // At most five effects play at once; beyond that, SoundPool stops an existing stream
            // by priority and then by age.
            SoundPool pool = new SoundPool.Builder().setMaxStreams(5).setAudioAttributes(attrs).build();
            pool.setOnLoadCompleteListener((p, sampleId, status) -> {
                // Only successful loads are recorded, so a sample that fails to load never plays.
                if (status == 0) soundReady.add(sampleId);
            });
            // load returns the sample ID that play uses later, or 0 on failure, and play also
            // rejects 0.
            soundTap = pool.load(this, R.raw.tap, 1);
            soundOk = pool.load(this, R.raw.ok, 1);
            soundWrong = pool.load(this, R.raw.wrong, 1);
            soundCoin = pool.load(this, R.raw.coin, 1);
            soundUpgrade = pool.load(this, R.raw.upgrade, 1);
            // Assigned only after all loads are queued, so a failure partway through leaves the
            // pool unset.
            soundPool = pool;
        } catch (Exception | Error ignored) {
            soundPool = null; // 사운드 실패가 앱 시작을 막으면 안 된다
        }
    }

    private void initTts() {
        tts = new TextToSpeech(this, status -> {
            // Also checks the field, so a null engine is never marked ready.
            ttsReady = (status == TextToSpeech.SUCCESS) && tts != null;
            if (!ttsReady) return;
            try {
                tts.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                tts.setSpeechRate(0.95f);
                tts.setPitch(1.05f);
                // Every final event, including errors and stops caused by stop or a queue flush,
                // reports completion, so the page never waits forever on an utterance.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String utteranceId) {}
                    @Override public void onDone(String utteranceId) { notifyTtsDone(utteranceId); }
                    @Override public void onError(String utteranceId) { notifyTtsDone(utteranceId); }
                    @Override public void onError(String utteranceId, int errorCode) { notifyTtsDone(utteranceId); }
                    @Override public void onStop(String utteranceId, boolean interrupted) { notifyTtsDone(utteranceId); }
                });
            } catch (Exception ignored) {}
        });
    }

    private void pushInsets(int top, int bottom) {
        lastTop = top;
        lastBottom = bottom;
        // The values are stored first, so a later onPageFinished can send them again.
        if (webView == null || !pageReady) return;
        // The && guard makes the call do nothing if the page defines no __insets hook.
        callJs("window.__insets&&window.__insets(" + top + "," + bottom + ");");
    }

    private void callJs(String js) {
        if (webView == null) return;
        try {
            // Passing a null callback discards the result, and any failure is swallowed.
            webView.evaluateJavascript(js, null);
        } catch (Exception ignored) {}
    }

    private void notifyTtsDone(String utteranceId) {
        // There is nothing to report without an ID.
        if (utteranceId == null) return;
        // JS 작은따옴표 문자열 안에 넣기 위한 이스케이프
        String safe = utteranceId.replace("\\", "\\\\").replace("'", "\\'");
        // For example, the ID it's becomes it\'s inside the quoted argument. The call is posted to
        // the UI thread because progress callbacks arrive on a TTS thread, and the WebView must be
        // used on the UI thread.
        runOnUiThread(() -> callJs("window.__ttsDone&&window.__ttsDone('" + safe + "');"));
    }

    private void setLightStatusBar(boolean light) {
        try {
            WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            c.setAppearanceLightStatusBars(light);
        } catch (Exception ignored) {}
    }

    @Override
    public void onBackPressed() {
        // JS가 뒤로가기를 처리하지 않으면(결과가 1이 아니면) 앱을 종료하지 않고 백그라운드로 보낸다
        if (webView == null) { super.onBackPressed(); return; }
        // The callback receives the script result as a string, so only a truthy __onBack gives
        // "1". A missing hook or a falsy return gives "0".
        webView.evaluateJavascript("(window.__onBack&&window.__onBack())?1:0", value -> {
            if (!"1".equals(value)) moveTaskToBack(true);
        });
    }

    @Override
    protected void onDestroy() {
        // Speech stops before shutdown, and the field is nulled so that bridge calls which check
        // for null do nothing afterwards.
        if (tts != null) {
            try { tts.stop(); tts.shutdown(); } catch (Exception ignored) {}
            tts = null;
        }
        if (soundPool != null) {
            try { soundPool.release(); } catch (Exception ignored) {}
            soundPool = null;
            // Cleared because sample IDs from the released pool no longer refer to anything.
            soundReady.clear();
        }
        if (webView != null) {
            // The interfaces are removed and a blank page is loaded before destroy, so no page
            // script can reach the bridges during teardown.
            webView.removeJavascriptInterface("AndroidStore");
            webView.removeJavascriptInterface("AndroidTTS");
            webView.removeJavascriptInterface("AndroidSound");
            webView.removeJavascriptInterface("AndroidUI");
            webView.removeJavascriptInterface("AndroidGuide");
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Runs on every start, including returns from the background, not only on first launch.
     */
    @Override protected void onStart() { super.onStart(); UpdateCheck.check(this); }

    /* ================= Bridges ================= */

    /** 창/시스템바 색 제어 — 색 밝기에 따라 상태바 아이콘 색을 맞춘다 */
    private class UiBridge {
        @JavascriptInterface
        public void setBar(String hex) {
            runOnUiThread(() -> {
                try {
                    // An invalid color string throws, which is caught and leaves the bar
                    // unchanged.
                    int c = Color.parseColor(hex);
                    getWindow().setStatusBarColor(c);
                    // Weighted brightness of the color: white gives 255, which is above 165, so
                    // dark icons are requested; pure blue gives about 29, so light icons are
                    // requested.
                    double lum = Color.red(c) * 0.299 + Color.green(c) * 0.587 + Color.blue(c) * 0.114;
                    setLightStatusBar(lum > 165);
                } catch (Exception ignored) {}
            });
        }

        @JavascriptInterface
        public String version() { return "SH 수학 놀이동산 v1.2"; }
    }

    /** TTS 브리지 — 음성 재생이 끝나면 __ttsDone 이 불려요. */
    private class TtsBridge {
        @JavascriptInterface
        public void speak(String text, String lang, double rate, String tag) {
            // Checked on the calling thread before posting, so an unavailable engine answers at
            // once.
            if (!ttsReady || text == null || text.isEmpty()) {
                // TTS 사용 불가/빈 문자열이면 UI가 멈춰있으면 안 되므로 즉시 완료 통지
                if (tag != null && !tag.isEmpty()) notifyTtsDone(tag);
                return;
            }
            runOnUiThread(() -> {
                try {
                    // Any lang other than "ko" uses US English, and if that voice is missing, the
                    // device default is tried instead.
                    Locale loc = "ko".equals(lang) ? Locale.KOREA : Locale.US;
                    int r = tts.setLanguage(loc);
                    if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                        tts.setLanguage(Locale.getDefault());
                    }
                    // A zero or negative rate falls back to normal speed 1.0, and the rate stays
                    // set for later utterances too.
                    tts.setSpeechRate(rate <= 0 ? 1.0f : (float) rate);
                    // Untagged requests share the ID "say", so the page receives __ttsDone('say')
                    // for them.
                    String id = (tag != null && !tag.isEmpty()) ? tag : "say";
                    // QUEUE_FLUSH drops whatever is still speaking or queued, which fires onStop
                    // and so sends a done notice for the earlier utterance.
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
                } catch (Exception e) {
                    // With a null tag, this notice does nothing.
                    notifyTtsDone(tag);
                }
            });
        }

        @JavascriptInterface
        public void stop() {
            if (tts == null) return;
            runOnUiThread(() -> {
                try { tts.stop(); } catch (Exception ignored) {}
            });
        }

        @JavascriptInterface
        public boolean ready() { return ttsReady; }
    }

    /** 저장/불러오기 — 게임 상태 JSON을 SharedPreferences에 보관 */
    private class StoreBridge {
        @JavascriptInterface
        public String load() {
            String s = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_STATE, null);
            // Returns an empty string rather than null when nothing is saved.
            return (s != null) ? s : "";
        }

        @JavascriptInterface
        public boolean save(String json) {
            // Null or empty input is refused and reported as false, so a blank save cannot wipe
            // existing state.
            if (json == null || json.isEmpty()) return false;
            // apply writes asynchronously, so true means the value is held in memory, not yet
            // written to disk.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_STATE, json).apply();
            return true;
        }

        @JavascriptInterface
        public void clear() {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove(KEY_STATE).apply();
        }

        @JavascriptInterface
        public String version() { return "1.2"; }
    }

    /** SoundPool 브리지 — 'tap'은 연타 간격 보호. */
    private class SoundBridge {
        @JavascriptInterface
        public void play(String kind) {
            runOnUiThread(() -> {
                try {
                    if (soundPool == null) return;
                    int id;
                    // Null or unknown kinds fall through to the tap sound, but only the literal
                    // "tap" is throttled below, so those fallbacks skip the interval check.
                    switch (kind == null ? "" : kind) {
                        case "ok": id = soundOk; break;
                        case "wrong": id = soundWrong; break;
                        case "coin": id = soundCoin; break;
                        case "upgrade": id = soundUpgrade; break;
                        case "tap":
                        default: id = soundTap; break;
                    }
                    if (id == 0 || !soundReady.contains(id)) return;
                    long now = System.currentTimeMillis();
                    // For example, with taps at 1000 ms and 1040 ms the second is dropped, since
                    // 40 < 55, while a tap at 1060 ms plays.
                    if ("tap".equals(kind)) {
                        if (now - lastTapAt < 55) return; // 연타 간격 보호(소리 겹침/끊김 방지)
                        lastTapAt = now;
                    }
                    // Full volume on both channels, priority 1, no loop and normal playback rate.
                    soundPool.play(id, 1.0f, 1.0f, 1, 0, 1.0f);
                } catch (Exception ignored) {}
            });
        }
    }

    /** 가이드 글 — 시스템 외부 브라우저로 가이드 페이지를 열어요. */
    private class GuideBridge {
        @JavascriptInterface
        public void openGuide() {
            runOnUiThread(() -> {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(GUIDE_URL));
                    // The new-task flag starts the viewer in its own task; if no app can handle
                    // the link, the exception is swallowed.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception ignored) {}
            });
        }

        @JavascriptInterface
        public String guideUrl() { return GUIDE_URL; }
    }
}
