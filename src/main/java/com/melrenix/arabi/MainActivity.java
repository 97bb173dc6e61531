/*
 * Hosts a bundled HTML app in a WebView that opens non-local links externally, answers file inputs
 * with a PDF picker, shows page video in a fullscreen overlay and gives page script an exam
 * bridge. The page calls AndroidExam.begin and end to toggle examMode and lock task mode, and
 * while examMode is on, leaving the app is reported back to the page. A non-null customView means
 * the overlay is showing, which blocks orientation requests and redirects Back. fileCallback holds
 * the page's pending picker request until onActivityResult answers it.
 */
package com.melrenix.arabi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class MainActivity extends Activity {
    private WebView web;
    private ValueCallback<Uri[]> fileCallback;
    private WebChromeClient.CustomViewCallback customCallback;
    private View customView;
    private FrameLayout fullscreenContainer;
    private int orientationBeforeFullscreen = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /**
     * Set only by Bridge on the UI thread and read by onUserLeaveHint.
     */
    private boolean examMode = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        web = new WebView(this);
        setContentView(web);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setBuiltInZoomControls(false);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Local pages stay in the WebView. Any other URL, such as an https link, goes to
                // an external viewer if one is installed, and returning true cancels the WebView load.
                if (url.startsWith("file://")) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException e) {}
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Kept until onActivityResult, which must answer it once, with null on cancel.
                fileCallback = callback;
                Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
                picker.addCategory(Intent.CATEGORY_OPENABLE);
                picker.setType("application/pdf");
                // onActivityResult matches request code 7 to route the picked document back.
                startActivityForResult(Intent.createChooser(picker,
                        "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd PDF"), 7);
                return true;
            }
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second overlay is refused at once, so the fields keep describing the first
                // one.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customCallback = callback;
                fullscreenContainer = new FrameLayout(MainActivity.this);
                fullscreenContainer.setBackgroundColor(Color.BLACK);
                FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                fullscreenContainer.addView(view, clp);
                ViewGroup decor = (ViewGroup) getWindow().getDecorView();
                decor.addView(fullscreenContainer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Hiding the WebView and forcing landscape leave the overlay as the only content,
                // and onHideCustomView undoes each step.
                web.setVisibility(View.GONE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                orientationBeforeFullscreen = getRequestedOrientation();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            @Override public void onHideCustomView() {
                // Repeated hide calls after the state is cleared do nothing.
                if (customView == null) return;
                ViewGroup decor = (ViewGroup) getWindow().getDecorView();
                if (fullscreenContainer != null) decor.removeView(fullscreenContainer);
                fullscreenContainer = null;
                customView = null;
                web.setVisibility(View.VISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setRequestedOrientation(orientationBeforeFullscreen);
                // The callback is told last, after the layout is restored, and then cleared so it
                // fires only once.
                if (customCallback != null) { customCallback.onCustomViewHidden(); customCallback = null; }
            }
        });
        web.addJavascriptInterface(new Bridge(), "AndroidExam");
        // On recreation, the history saved by onSaveInstanceState is restored instead of reloading
        // the start page.
        if (savedInstanceState == null) web.loadUrl("file:///android_asset/index.html");
        else web.restoreState(savedInstanceState);
    }

    /**
     * WebView calls these methods off the UI thread, so each method that changes activity state
     * posts its work with runOnUiThread.
     */
    public class Bridge {
        @JavascriptInterface public void begin() {
            runOnUiThread(new Runnable() { public void run() {
                examMode = true;
                // examMode is set before locking, so it stays true even if startLockTask throws.
                try { startLockTask(); } catch (Exception e) {}
            }});
        }
        @JavascriptInterface public void end() {
            runOnUiThread(new Runnable() { public void run() {
                examMode = false;
                try { stopLockTask(); } catch (Exception e) {}
            }});
        }
        @JavascriptInterface public void setLandscape(final boolean on) {
            runOnUiThread(new Runnable() { public void run() {
                // Otherwise this call would undo the landscape orientation set by
                // onShowCustomView.
                if (customView != null) return; // frozen while fullscreen
                setRequestedOrientation(on ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }});
        }
        /**
         * Page script can detect that it runs inside this app.
         */
        @JavascriptInterface public boolean isAndroidApp() { return true; }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, or results with no pending picker, are ignored.
        if (requestCode != 7 || fileCallback == null) return;
        // Success yields a one-element array, while a cancel or missing data yields null.
        fileCallback.onReceiveValue((resultCode == Activity.RESULT_OK && data != null) ? new Uri[]{ data.getData() } : null);
        fileCallback = null;
    }

    @Override public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Runs when the user leaves through Home or an app switch, and it notifies the page only
        // if the page defines window.examViolation.
        if (examMode && web != null) {
            web.evaluateJavascript("window.examViolation && window.examViolation('leave')", null);
        }
    }

    @Override public void onBackPressed() {
        if (customView != null) {
            // Back during fullscreen asks the page to leave fullscreen, which leads to
            // onHideCustomView instead of closing the activity.
            web.evaluateJavascript("document.fullscreenElement && document.exitFullscreen ? document.exitFullscreen() : null", null);
            return;
        }
        // Without history, the page can handle Back through window.back, and if it does not define
        // window.back, the activity stays open.
        if (web != null && web.canGoBack()) web.goBack();
        else if (web != null) web.evaluateJavascript("window.back ? window.back() : null", null);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes WebView history into the bundle that onCreate passes to restoreState.
        if (web != null) web.saveState(outState);
    }
}
