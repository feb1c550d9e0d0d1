/*
 * Checks that the licence screen loads the bundled HTML asset and keeps the WebView hidden behind
 * a progress view while loading. The page must appear one second after the WebView reports it
 * finished.
 */
package com.jallaza.remotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

  @Test
  public void showsTheLicencePageOnceItHasLoaded() throws Exception {
    LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
    WebView page = activity.findViewById(R.id.license);
    String url = shadowOf(page).getLastLoadedUrl();
    assertEquals("file:///android_asset/open_source_licenses.html", url);
    try (InputStream in = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
      String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(html.contains("Connect SDK") && html.contains("NanoHTTPD"));
    }
    assertEquals(View.INVISIBLE, page.getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.license_progress).getVisibility());

    // The WebView reports the page loaded; the page is revealed a second later.
    shadowOf(page).getWebViewClient().onPageFinished(page, url);
    // Idling 900 ms and then 100 more brackets the delay: the page is still hidden at 900 and
    // shown, with the progress view hidden, at 1000.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
    assertEquals(View.INVISIBLE, page.getVisibility());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(View.VISIBLE, page.getVisibility());
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.license_progress).getVisibility());
  }
}
