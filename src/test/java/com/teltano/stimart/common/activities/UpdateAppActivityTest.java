/*
 * Robolectric tests of the update screen against local HTTP servers. setUp starts LocalServer.
 * Each test points the app at a server with LocalServer.pointAt and restores LocalServer.PORT in a
 * finally block, so a failing test does not send later ones elsewhere. The three cases are: no
 * newer version, a newer file that is downloaded and then refused at install, and a download that
 * ends after the user cancelled and left. awaitDialog waits by message text, because the screen
 * replaces one alert with the next.
 */
package com.teltano.stimart.common.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.brimevel.platform.AppManager;
import com.sun.net.httpserver.HttpServer;
import com.teltano.esouvenirs.LocalServer;
import com.teltano.stimart.R;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppActivityTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // The default server must be up before the screen's first version check.
        LocalServer.start();
        context = RuntimeEnvironment.getApplication();
        AppManager.getAppManager(context);
    }

    /** Runs the main looper until the latest alert dialog is showing the given message, at most 20 s. */
    private AlertDialog awaitDialog(int message) throws Exception {
        String text = context.getString(message);
        LocalServer.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The message is matched with contains, so text that includes a version number still
            // matches.
            return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage().toString().contains(text);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void withoutANewerVersionTheAppIsUpToDate() throws Exception {
        UpdateAppActivity activity = Robolectric.buildActivity(UpdateAppActivity.class,
                new Intent(context, UpdateAppActivity.class)).setup().get();
        AlertDialog dialog = awaitDialog(R.string.no_need_update);
        // The up-to-date message includes the installed version name and code.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(AppManager.getAppManager().getVersionNameAndCode()));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newerVersionIsDownloadedThenRefusedUnlessSignedLikeTheApp() throws Exception {
        byte[] apk = new byte[50_000];
        // A fixed seed gives the same 50,000 bytes each run. They are no APK, so the install check
        // must refuse them.
        new Random(7).nextBytes(apk);
        // nanoTime makes the file name unique, so runs do not overwrite each other's file.
        File apkFile = new File(LocalServer.BUILD_DIR, "update-test-" + System.nanoTime() + ".apk");
        Files.write(apkFile.toPath(), apk);
        int port = LocalServer.freePort();
        Process server = LocalServer.run(port, "--update-apk", apkFile.getPath(),
                "--update-version", String.valueOf(AppManager.getAppManager().getVersionCode() + 1));
        try {
            LocalServer.pointAt(port);

            UpdateAppActivity activity = Robolectric.buildActivity(UpdateAppActivity.class,
                    new Intent(context, UpdateAppActivity.class)).setup().get();
            // Accepting the offer starts the download.
            awaitDialog(R.string.find_new_version).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AlertDialog install = awaitDialog(R.string.install_new_application);
            // The screen saves the file under data/data/<package>/ inside its external files
            // folder, with APK_NAME as the name.
            File saved = new File(activity.getExternalFilesDir(null),
                    "data/data/" + context.getPackageName() + "/" + UpdateAppActivity.APK_NAME);
            assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

            // The file is no APK signed like the installed app: it is deleted, nothing is installed.
            install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(saved.exists());
            assertEquals(context.getString(R.string.error_download), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            LocalServer.pointAt(LocalServer.PORT);
            // The server runs as its own process, so it is stopped here.
            server.destroy();
            apkFile.delete();
        }
    }

    /** The download ends after the user cancelled it and left: nothing asks to install, no file stays. */
    @Test
    public void downloadEndingAfterItsCancelAsksNothing() throws Exception {
        byte[] apk = new byte[50_000];
        // The download handler blocks on this future, holding the reply back until the test
        // completes it.
        CompletableFuture<Void> cancelled = new CompletableFuture<>();
        // Port 0 takes any free port; it is read back below to point the app at it.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Every request other than the download gets this reply, so the version check reports
            // version 99 as newer.
            byte[] reply = "{\"updateNeeded\":\"YES\",\"versionNumber\":\"99\"}".getBytes();
            if (exchange.getRequestURI().getQuery().contains("service=downloadAppUpdate")) {
                // join blocks this server thread, not the test thread.
                cancelled.join();
                reply = apk;
            }
            // A known length gives the client a Content-Length for its progress.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            LocalServer.pointAt(server.getAddress().getPort());
            ActivityController<UpdateAppActivity> controller = Robolectric.buildActivity(UpdateAppActivity.class,
                    new Intent(context, UpdateAppActivity.class)).setup();
            awaitDialog(R.string.find_new_version).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // Cancels the progress dialog, which brings up the confirmation to cancel the
            // download.
            ShadowDialog.getLatestDialog().cancel();
            awaitDialog(R.string.cancel_download).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // The screen is paused, stopped and destroyed while the download is still blocked.
            controller.pause().stop().destroy();

            // controller.get() still returns the destroyed activity, which is used only to build
            // the path.
            File saved = new File(controller.get().getExternalFilesDir(null),
                    "data/data/" + context.getPackageName() + "/" + UpdateAppActivity.APK_NAME);
            // Lets the held download reply go out now that the screen is gone.
            cancelled.complete(null);
            // the file is written whole before the download's end reaches the main looper
            for (int i = 0; i < 400 && saved.length() < apk.length; i++) {
                // At most 400 × 50 ms = 20 s for the whole file to arrive.
                Thread.sleep(50);
            }
            // Waits until either the file is gone or an alert shows; the two asserts then require
            // the first and not the second.
            LocalServer.waitFor(() -> !saved.exists() || ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertFalse(saved.exists());
        } finally {
            LocalServer.pointAt(LocalServer.PORT);
            cancelled.complete(null);
            server.stop(0);
        }
    }
}
