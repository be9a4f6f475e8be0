package com.teltano.esouvenirs;

import android.os.AsyncTask;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * Starts the replacement server of stubs/server once for the test run, unless one already listens
 * on its port, and runs the app's AsyncTasks to their end.
 */
public final class LocalServer {

    public static final int PORT = 8097;
    private static Process process;

    private LocalServer() {
    }

    public static synchronized void start() throws Exception {
        if (process != null || listening()) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/server/Server.java", String.valueOf(PORT))
                .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket("localhost", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Waits for the task's background work, then runs its onPostExecute on the main looper. */
    public static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(30, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }
}
