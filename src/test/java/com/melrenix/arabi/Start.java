/*
 * Launches MainActivity on Robolectric as a one-off run and prints the URL the WebView loaded, the
 * title of the bundled index.html and whether the AndroidExam bridge was registered.
 */
package com.melrenix.arabi;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app with Robolectric as the host, standing in for the device: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String page;
        // Reads the whole asset as UTF-8 so its title can be cut out below.
        try (InputStream in = activity.getAssets().open("index.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        System.out.println("Loaded: " + shadowOf(web).getLastLoadedUrl());
        // The 7 is the length of "<title>"; the page must contain both tags.
        System.out.println("Title: " + page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>")));
        System.out.println("AndroidExam registered: " + (shadowOf(web).getJavascriptInterface("AndroidExam") != null));
    }
}
