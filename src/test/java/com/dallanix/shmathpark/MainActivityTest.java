/*
 * Drives MainActivity under Robolectric and checks each JavaScript bridge through the same objects
 * the page reaches, along with the update check, insets, back handling and teardown. Each test
 * begins with start, which builds the activity and runs its pending main-thread work. call and
 * invoke then reach bridge methods by name through reflection, and lastJs reads the script the
 * activity last sent to the WebView. UpdateCheck.manager is static and so shared between tests: a
 * test sets it before start and it is cleared after each one.
 */
package com.dallanix.shmathpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Names under which the activity registers its bridges; the launch test requires all five to
     * be present and the destroy test requires all five to be gone.
     */
    private static final String[] BRIDGES = {"AndroidStore", "AndroidTTS", "AndroidSound", "AndroidUI", "AndroidGuide"};

    /**
     * Set anew by each start and again after recreate, so the helpers always act on the current
     * activity and its WebView.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    @After
    public void resetUpdateManager() {
        // The static field outlives a test; left set, a fake or throwing manager would serve every
        // later test's launch.
        UpdateCheck.manager = null;
    }

    private void start(Intent intent) {
        // setup takes the activity through create, start and resume, and the idle below then runs
        // what it posted, before the test body begins.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webview);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        start(null);
    }

    /** Calls a bridge method the way the page does, by the bridge's name in the WebView. */
    private Object call(String bridge, String method, Object... args) throws Exception {
        return invoke(shadowOf(web).getJavascriptInterface(bridge), method, args);
    }

    /**
     * Picks the first public method, inherited ones included, whose name and argument count match;
     * parameter types are not compared, so two overloads with the same count would be ambiguous.
     * Method.invoke unboxes values such as 1.0 for primitive parameters. setAccessible lets the
     * call reach a public method declared in a class that is not itself public.
     */
    private static Object invoke(Object b, String method, Object... args) throws Exception {
        for (Method m : b.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(b, args);
            }
        }
        // Thrown when no method matches, so a renamed bridge method fails the test instead of
        // being skipped.
        throw new NoSuchMethodException(b.getClass().getName() + "." + method);
    }

    /**
     * Idles the main looper first so that script the activity posted to the main thread has been
     * evaluated; gives null when nothing has been evaluated yet.
     */
    private String lastJs() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private boolean lightStatusIcons() {
        return WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .isAppearanceLightStatusBars();
    }

    /** The start command of the README: launches the app as its launcher does and prints what came up. */
    @Test
    public void launchesFromLauncherIntentWithPageAndBridges() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Starts from the package's launcher intent rather than a bare one, the way the launcher
        // starts the app.
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        StringBuilder found = new StringBuilder();
        for (String name : BRIDGES) {
            assertNotNull(name, shadowOf(web).getJavascriptInterface(name));
            found.append(' ').append(name);
        }
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertTrue(lightStatusIcons());
        assertEquals(Color.parseColor("#EAF7FF"), activity.getWindow().getNavigationBarColor());

        String page;
        try (InputStream in = activity.getAssets().open("index.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The +7 skips the seven characters of "<title>"; if either tag is missing, indexOf gives
        // -1 and substring throws.
        String title = page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>"));
        assertEquals(activity.getString(R.string.app_name), title);
        System.out.println("Started " + activity.getComponentName().flattenToShortString()
                + "\n  URL loaded: " + shadowOf(web).getLastLoadedUrl()
                + "\n  Bridges:" + found
                + "\n  Page title: " + title);
    }

    @Test
    public void updateCheckStartsImmediateFlowWhenUpdateIsAvailable() {
        FakeAppUpdateManager fake = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        // Offers version 2 as an immediate update, which meets UpdateCheck's UPDATE_AVAILABLE
        // condition, so start should show the immediate flow.
        fake.setUpdateAvailable(2, AppUpdateType.IMMEDIATE);
        UpdateCheck.manager = fake;
        start();
        assertTrue(fake.isImmediateFlowVisible());
    }

    @Test
    public void failingUpdateCheckLeavesActivityRunning() {
        // Every call on this proxy throws, getAppUpdateInfo included, so the activity stays up
        // only because UpdateCheck catches the exception.
        UpdateCheck.manager = (AppUpdateManager) Proxy.newProxyInstance(AppUpdateManager.class.getClassLoader(),
                new Class<?>[] {AppUpdateManager.class}, (p, m, a) -> { throw new IllegalStateException("no Play Store"); });
        start();
        assertFalse(activity.isFinishing());
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void storeSavesLoadsAndClearsAcrossRecreate() throws Exception {
        start();
        // An empty string is what load returns when nothing is saved.
        assertEquals("", call("AndroidStore", "load"));
        assertEquals(true, call("AndroidStore", "save", "{\"coins\":3}"));
        // recreate builds a new activity instance, so the saved value must be kept outside the
        // activity; activity and web are fetched again because the old ones are no longer in use.
        controller.recreate();
        activity = controller.get();
        web = activity.findViewById(R.id.webview);
        assertEquals("{\"coins\":3}", call("AndroidStore", "load"));

        // An empty payload is refused with false and leaves the stored value as it was.
        assertEquals(false, call("AndroidStore", "save", ""));
        assertEquals("{\"coins\":3}", call("AndroidStore", "load"));
        call("AndroidStore", "clear");
        assertEquals("", call("AndroidStore", "load"));
        assertEquals("1.2", call("AndroidStore", "version"));
    }

    @Test
    public void ttsSpeaksKoreanOnceReadyAndReportsDone() throws Exception {
        start();
        // Taken right after start, so this is the engine the activity created.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(false, call("AndroidTTS", "ready"));
        // Not ready: answered at once, with the quote in the tag escaped.
        call("AndroidTTS", "speak", "하나", "ko", 1.0, "it's");
        assertEquals("window.__ttsDone&&window.__ttsDone('it\\'s');", lastJs());
        assertNull(tts.getLastSpokenText());

        // Korean is marked available before the init callback reports success, so the speak below
        // runs with the engine ready and Korean selectable.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(true, call("AndroidTTS", "ready"));
        call("AndroidTTS", "speak", "일 더하기 이", "ko", 1.0, "q1");
        assertEquals("일 더하기 이", tts.getLastSpokenText());
        assertEquals(Locale.KOREA, tts.getCurrentLanguage());
        assertEquals("window.__ttsDone&&window.__ttsDone('q1');", lastJs());

        call("AndroidTTS", "stop");
        assertTrue(tts.isStopped());
        // An utterance stopped with interrupted set still produces a done callback carrying its
        // tag.
        tts.getUtteranceProgressListener().onStop("q2", true);
        assertEquals("window.__ttsDone&&window.__ttsDone('q2');", lastJs());
    }

    @Test
    public void soundPlaysLoadedSamplesAndThrottlesTaps() throws Exception {
        start();
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
        // ok and tap load successfully and wrong fails; the asserts below show that only loaded
        // samples are played.
        pool.notifyResourceLoaded(R.raw.ok, true);
        pool.notifyResourceLoaded(R.raw.tap, true);
        pool.notifyResourceLoaded(R.raw.wrong, false);

        call("AndroidSound", "play", "ok");
        assertTrue(pool.wasResourcePlayed(R.raw.ok));
        call("AndroidSound", "play", "tap");
        // The second tap follows the first at once and is dropped, leaving one playback.
        call("AndroidSound", "play", "tap");
        assertEquals(1, pool.getResourcePlaybacks(R.raw.tap).size());
        pool.clearPlayed();
        // An unknown name plays the tap sample; clearPlayed above makes sure this playback is a
        // new one.
        call("AndroidSound", "play", "rocket");
        assertTrue(pool.wasResourcePlayed(R.raw.tap));
        call("AndroidSound", "play", "wrong");
        assertFalse(pool.wasResourcePlayed(R.raw.wrong));
    }

    @Test
    public void uiSetsBarColourAndIconModeFromBrightness() throws Exception {
        start();
        // #1E88E5 is dark, so light-status-bar appearance is turned off; #FFF3B0 is bright, so it
        // is turned on.
        call("AndroidUI", "setBar", "#1E88E5");
        assertEquals(Color.parseColor("#1E88E5"), activity.getWindow().getStatusBarColor());
        assertFalse(lightStatusIcons());
        call("AndroidUI", "setBar", "#FFF3B0");
        assertEquals(Color.parseColor("#FFF3B0"), activity.getWindow().getStatusBarColor());
        assertTrue(lightStatusIcons());
        // A colour that cannot be parsed leaves the previous bar colour in place.
        call("AndroidUI", "setBar", "yellow-ish");
        assertEquals(Color.parseColor("#FFF3B0"), activity.getWindow().getStatusBarColor());
        assertEquals("SH 수학 놀이동산 v1.2", call("AndroidUI", "version"));
    }

    @Test
    public void guideOpensItsUrlInNewTask() throws Exception {
        start();
        call("AndroidGuide", "openGuide");
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(call("AndroidGuide", "guideUrl"), i.getDataString());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void insetsAreHeldUntilPageFinishedThenSentInDp() {
        start();
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(R.id.root), new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 72, 0, 48)).build());
        // Before the page has finished loading, no inset script has been sent.
        assertNull(lastJs());
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/index.html");
        assertEquals("window.__insets&&window.__insets(24,16);", lastJs());
    }

    @Test
    public void backAsksPageAndMovesTaskBackUnlessHandled() {
        start();
        activity.onBackPressed();
        assertEquals("(window.__onBack&&window.__onBack())?1:0", lastJs());
        ValueCallback<String> answer = shadowOf(web).getLastEvaluatedJavascriptCallback();
        // The answer "1" means the page handled back and the task stays; the answer "false" moves
        // the task to the back.
        answer.onReceiveValue("1");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        answer.onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void destroyRemovesBridgesAndReleasesSpeechAndSound() throws Exception {
        start();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
        pool.notifyResourceLoaded(R.raw.ok, true);
        // Held before destroy so the bridge object and the view can still be checked after the
        // activity has torn them down.
        Object sound = shadowOf(web).getJavascriptInterface("AndroidSound");
        WebView view = web;

        controller.pause().stop().destroy();
        for (String name : BRIDGES) assertNull(name, shadowOf(view).getJavascriptInterface(name));
        assertTrue(tts.isShutdown());
        // The kept sound bridge, called after destroy, must not play, even for a sample that had
        // loaded.
        invoke(sound, "play", "ok");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pool.wasResourcePlayed(R.raw.ok));
    }
}
