/*
 * Robolectric tests that take MainActivity through create, start and resume, then check its window
 * flags, WebView settings, link routing, PDF picker, fullscreen video overlay, JavaScript bridge,
 * exam leave reporting and back handling. setUp takes the WebView from the content frame, along
 * with its shadow, its chrome client and the bridge registered as "AndroidExam", and the helper
 * methods reuse them. The picked list and the hidden counter record what the activity sends back
 * through callbacks. JUnit builds a fresh instance for each test, so both start empty.
 */
package com.melrenix.arabi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the activity is expected to load when it starts.
     */
    private static final String PAGE = "file:///android_asset/index.html";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private ShadowWebView shadowWeb;
    private WebChromeClient chrome;
    private MainActivity.Bridge bridge;
    /**
     * Each file-chooser callback appends its Uri array here, including null for a cancel or empty
     * result; tests count the entries to prove each result arrives exactly once.
     */
    private final List<Uri[]> picked = new ArrayList<>();
    /**
     * Incremented by the hide callback that showVideo hands to the activity, so it counts calls to
     * onCustomViewHidden.
     */
    private int hidden;

    @Before public void setUp() {
        // Runs up to resume so the WebView, its clients and the bridge exist before any test
        // touches them.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        activity = controller.get();
        web = webOf(activity);
        shadowWeb = shadowOf(web);
        chrome = shadowWeb.getWebChromeClient();
        // getJavascriptInterface returns Object, so this cast needs the object registered under
        // "AndroidExam" to be a MainActivity.Bridge.
        bridge = (MainActivity.Bridge) shadowWeb.getJavascriptInterface("AndroidExam");
    }

    /**
     * Relies on the WebView being child 0 of the content frame; any other layout makes this cast
     * fail.
     */
    private static WebView webOf(MainActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private boolean pick() {
        // Passes null FileChooserParams, so the activity has to start its picker without reading
        // them.
        return chrome.onShowFileChooser(web, picked::add, null);
    }

    private View showVideo() {
        View video = new View(activity);
        // The lambda is the CustomViewCallback, so the activity's calls to onCustomViewHidden show
        // up in hidden.
        chrome.onShowCustomView(video, () -> hidden++);
        return video;
    }

    private boolean fullscreenFlag() {
        return shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Asserts that nothing was evaluated after a marker script. */
    private void assertEvaluatesNothing(Runnable action) {
        // Evaluating a marker first fixes the last evaluated script; any script the action
        // evaluates replaces it and fails the assertion.
        web.evaluateJavascript("marker", null);
        action.run();
        assertEquals("marker", shadowWeb.getLastEvaluatedJavascript());
    }

    @Test public void startSetsUpWindowAndWebViewAndRestoresSavedState() {
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        WebSettings ws = web.getSettings();
        assertTrue(ws.getJavaScriptEnabled());
        assertTrue(ws.getDomStorageEnabled());
        assertTrue(ws.getDatabaseEnabled());
        assertTrue(ws.getAllowFileAccess());
        assertFalse(ws.getMediaPlaybackRequiresUserGesture());
        assertFalse(ws.getBuiltInZoomControls());
        assertEquals(PAGE, shadowWeb.getLastLoadedUrl());

        // Adds a second history entry, then saves state and rebuilds the activity from the bundle;
        // the restored WebView is expected to load that entry, not PAGE.
        shadowWeb.pushEntryToHistory("file:///android_asset/b.html");
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        assertFalse(saved.isEmpty());
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).create(saved).get();
        WebView restoredWeb = webOf(restored);
        assertEquals("file:///android_asset/b.html", shadowOf(restoredWeb).getLastLoadedUrl());
    }

    @Test public void localLinksStayAndOthersOpenOutside() {
        ShadowActivity sa = shadowOf(activity);
        // A URL under android_asset returns false, so it stays in the WebView and no activity is
        // started.
        assertFalse(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/b.html"));
        assertNull(sa.getNextStartedActivity());
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/"));
        Intent view = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/"), view.getData());

        // With checkActivities(true), Robolectric fails startActivity for intents that nothing
        // resolves, and the unknown scheme must still return true without the test failing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "unhandled:x"));
    }

    @Test public void fileInputGetsPdfPickerAndItsResultOnce() {
        assertTrue(pick());
        // The picker is expected to use request code 7, with a chooser wrapping an openable
        // GET_CONTENT intent for PDFs.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent get = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertTrue(get.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("application/pdf", get.getType());

        Uri pdf = Uri.parse("content://docs/a.pdf");
        // The same OK result is delivered twice but only one entry appears, so the callback has to
        // be dropped after its first use.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(pdf));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(pdf));
        assertEquals(1, picked.size());
        assertArrayEquals(new Uri[]{pdf}, picked.get(0));
    }

    @Test public void pickerCancelGivesNullAndStrayResultsAreIgnored() {
        pick();
        // A cancel and an OK with null data both yield a null result.
        activity.onActivityResult(7, Activity.RESULT_CANCELED, null);
        pick();
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        assertEquals(2, picked.size());
        assertNull(picked.get(0));
        assertNull(picked.get(1));

        // This result comes after the callback was used, and the next one carries request code 8;
        // neither changes picked, which stays at 2.
        activity.onActivityResult(7, Activity.RESULT_OK, new Intent());
        pick();
        activity.onActivityResult(8, Activity.RESULT_OK, new Intent());
        assertEquals(2, picked.size());
    }

    @Test public void videoShowsInFullscreenOverlayUntilHidden() {
        View video = showVideo();
        // The video is wrapped in a black FrameLayout attached straight to the decor view, over
        // the hidden WebView.
        FrameLayout container = (FrameLayout) video.getParent();
        assertSame(activity.getWindow().getDecorView(), container.getParent());
        assertEquals(Color.BLACK, ((ColorDrawable) container.getBackground()).getColor());
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(fullscreenFlag());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        chrome.onHideCustomView();
        assertNull(container.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertFalse(fullscreenFlag());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(1, hidden);
        // A second hide with no overlay showing must not call the callback again, so hidden stays
        // at 1.
        chrome.onHideCustomView();
        assertEquals(1, hidden);
    }

    @Test public void fullscreenRefusesSecondOverlayFreezesOrientationAndRedirectsBack() {
        View first = showVideo();
        int[] refused = new int[1];
        View second = new View(activity);
        // While one overlay is showing, a second view is refused: its callback fires at once, it
        // is never attached and the first stays.
        chrome.onShowCustomView(second, () -> refused[0]++);
        assertEquals(1, refused[0]);
        assertNull(second.getParent());
        assertNotNull(first.getParent());
        assertEquals(0, hidden);

        // Asking for portrait during fullscreen leaves the sensor-landscape orientation in place.
        bridge.setLandscape(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // Even with history available, back during fullscreen runs the exit-fullscreen script
        // instead of goBack.
        shadowWeb.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals("document.fullscreenElement && document.exitFullscreen ? document.exitFullscreen() : null",
                shadowWeb.getLastEvaluatedJavascript());
        assertEquals(0, shadowWeb.getGoBackInvocations());
    }

    @Test public void bridgeSetsOrientationAndTellsPageItIsTheApp() {
        bridge.setLandscape(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        bridge.setLandscape(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(bridge.isAndroidApp());
    }

    @Test public void leavingDuringExamIsReportedToPageUntilEnd() {
        // Before begin, leaving evaluates no script.
        assertEvaluatesNothing(controller::userLeaving);
        bridge.begin();
        controller.userLeaving();
        // Between begin and end, leaving reports 'leave' to the page if examViolation exists.
        assertEquals("window.examViolation && window.examViolation('leave')", shadowWeb.getLastEvaluatedJavascript());
        bridge.end();
        assertEvaluatesNothing(controller::userLeaving);
    }

    @Test public void backGoesBackInHistoryElseTellsPage() {
        shadowWeb.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        shadowWeb.setCanGoBack(false);
        // With no history, back calls goBack no more times and hands the press to the page's
        // window.back.
        activity.onBackPressed();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertEquals("window.back ? window.back() : null", shadowWeb.getLastEvaluatedJavascript());
    }
}
