package net.fenmeno.depot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the app's host would and taps through it as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    MainActivity start(Intent intent) {
        // The host's part: on a device WorkManager's own provider initialises it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return activity = controller.get();
    }

    @After
    public void closeWorkDatabase() {
        if (controller != null) WorkManagerTestInitHelper.closeWorkDatabase();
    }

    MainActivity start() {
        return start(new Intent(app, MainActivity.class));
    }

    ShadowWebView web() {
        return shadowOf(activity.web);
    }

    /** The page at url loads and its HTML comes back from the WebView as a JSON string. */
    void page(String url, String html) {
        web().performSuccessfulPageLoadClientCallbacks();
        activity.web.loadUrl(url);
        idle();
        web().getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(html));
        idle();
    }

    /** The options menu as the activity builds it now. */
    MenuItem menuItem(String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    void menu(String title) {
        MenuItem item = menuItem(title);
        if (item == null) fail("no menu entry " + title);
        activity.onOptionsItemSelected(item);
        idle();
    }

    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String rows() {
        return String.join("|", shadowOf(dialog()).getItems());
    }

    void choose(String prefix) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().startsWith(prefix)) {
                shadowOf(dialog()).clickOnItem(i);
                idle();
                return;
            }
        }
        fail("no item " + prefix + " in " + rows());
    }

    void button(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** Types into the open prompt and confirms it. */
    void type(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        button(AlertDialog.BUTTON_POSITIVE);
    }

    /** Picks uri in the system's document picker that the app opened last. */
    void pickDocument(String action, Uri uri) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** A document holding text, as a picker hands it over. */
    Uri document(String name, String text) {
        Uri uri = Uri.parse("content://docs/" + name);
        shadowOf(activity.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        return uri;
    }

    /** The call is refused with exactly this message. */
    static void refused(Runnable call, String message) {
        try {
            call.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
