/*
 * Tests the ad banner path. With the ad host reachable, running the started service fills
 * Constants.AD_BANNER, the banner stays gone until onBackPressed, then shows and opens a view
 * intent when tapped. With HTTP sent to a closed port, the banner stays null and hidden.
 */
package com.fennonia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.fennonia.util.Constants;

import org.junit.Test;

import java.net.ServerSocket;

public class BannerTest extends AppTest {

    @Test
    public void theFetchedBannerShowsOnceThePanelCollapsesAndOpensTheAdvert() {
        OneDayOutingActivity activity = startApp();
        runStartedService(activity);
        idle(activity, 100);
        assertNotNull(Constants.AD_BANNER);
        assertEquals(320, Constants.AD_BANNER.getWidth());
        View banner = activity.findViewById(R.id.bannerview);
        // The image is already loaded here, yet the banner stays gone until the back press.
        assertEquals(View.GONE, banner.getVisibility());

        activity.onBackPressed();
        idle(activity, 1000);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        Intent advert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, advert.getAction());
        assertEquals("http://www.example.com/outing-offers", advert.getDataString());
    }

    @Test
    public void anUnreachableAdHostLeavesTheBannerHidden() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Binding port 0 gets a free port; closing it leaves nothing listening there, so every
        // request through that proxy port is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        try {
            OneDayOutingActivity activity = startApp();
            runStartedService(activity);
            activity.onBackPressed();
            idle(activity, 1000);
            assertNull(Constants.AD_BANNER);
            assertEquals(View.GONE, activity.findViewById(R.id.bannerview).getVisibility());
        } finally {
            // Restored in finally so later tests in the same JVM reach the host again.
            System.setProperty("http.proxyPort", port);
        }
    }
}
