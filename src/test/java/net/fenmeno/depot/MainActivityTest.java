/*
 * Starts the activity as the launcher does and then again with a url extra, checking the manifest
 * theme, the action bar and the first page the WebView loads.
 */
package net.fenmeno.depot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startsFromTheManifestOnHomeDepotOrTheGivenPage() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launch);
        ActivityInfo info = app.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        assertEquals(R.style.Depot, info.getThemeResource());
        assertNotNull(activity.getActionBar());
        // Without a url extra, the shop's home page is loaded, and JavaScript is enabled.
        assertEquals("https://www.homedepot.com/", web().getLastLoadedUrl());
        assertEquals(true, activity.web.getSettings().getJavaScriptEnabled());

        String url = "https://www.homedepot.com/p/Hammer/100000001";
        start(new Intent(app, MainActivity.class).putExtra("url", url));
        assertEquals(url, web().getLastLoadedUrl());
    }
}
