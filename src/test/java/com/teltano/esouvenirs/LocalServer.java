package com.teltano.esouvenirs;

import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.brimevel.account.Account;
import com.brimevel.platform.SignUpOrConnectInterface;
import com.brimevel.platform.server.ConnectionConstants;
import com.brimevel.platform.server.CreateAccountTask;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the replacement server of stubs/server once for the test run, unless one already listens
 * on its port, runs the app's AsyncTasks to their end, and gives the tests a new start of the app.
 */
public final class LocalServer {

    /**
     * A fixed port shared by every test class; pointAt(PORT) targets it.
     */
    public static final int PORT = 8097;
    /** The build directory of this run (-DbuildDir), where logs and files of the tests go. */
    public static final File BUILD_DIR = buildDir();
    /**
     * Set only when this JVM started the server. A server found already listening is reused and
     * never stopped here.
     */
    private static Process process;

    private LocalServer() {
    }

    /**
     * Synchronized so two callers cannot both see no listener and start two servers.
     */
    public static synchronized void start() throws Exception {
        if (process == null && !listening(PORT)) {
            process = run(PORT);
        }
    }

    /** Starts a replacement server on this port with these options, and waits until it listens. */
    public static Process run(int port, String... options) throws Exception {
        // Runs the server's source file directly on the JVM running the tests; single-file source
        // launch needs Java 11 or later.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] command = new String[3 + options.length];
        command[0] = java;
        // The path is relative to the working directory, so tests must run from the module root.
        command[1] = "stubs/server/Server.java";
        command[2] = String.valueOf(port);
        System.arraycopy(options, 0, command, 3, options.length);
        BUILD_DIR.mkdirs();
        // Output and errors both go to server-<port>.log in the build directory.
        Process server = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(BUILD_DIR, "server-" + port + ".log")).start();
        // The shutdown hook destroys the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls up to 300 times every 100 ms, about 30 s, before giving up.
        for (int i = 0; i < 300 && !listening(port); i++) {
            Thread.sleep(100);
        }
        if (!listening(port)) {
            server.destroy();
            fail("the replacement server did not start on port " + port);
        }
        return server;
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system choose a free port. The socket closes on return, so another
        // process could take the port before it is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Points the app's server URLs at the replacement server on this port (PORT: the shared one). */
    public static void pointAt(int port) {
        String base = "http://localhost:" + port;
        ConnectionConstants.setBaseUrl(base + "/app?newPilotSession=true", base + "/app?newPilotSession=true",
                base + "/pilot?service=", "", "");
    }

    private static boolean listening(int port) {
        // The connection succeeds only if something listens; any exception counts as not
        // listening.
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static File buildDir() {
        Properties config = new Properties();
        try (InputStream in = LocalServer.class.getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new File(config.getProperty("android_resource_apk")).getParentFile();
    }

    /** Waits for the task's background work, then runs its onPostExecute on the main looper. */
    public static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Throws TimeoutException if the background work takes more than 30 s.
        task.get(30, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, as the app's tasks answer; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 50 ms sleep make the 20 s, not counting the time spent idling.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("not reached within 20 s");
    }

    /** Creates the account on the server from this device; stored in sp as a sign-up stores it. */
    public static void createAccount(Account account, SharedPreferences sp) throws Exception {
        // The proxy answers every callback with null, so it only suits callbacks returning void or
        // an object.
        SignUpOrConnectInterface ignored = (SignUpOrConnectInterface) Proxy.newProxyInstance(
                LocalServer.class.getClassLoader(), new Class<?>[]{SignUpOrConnectInterface.class}, (p, m, a) -> null);
        finish(new CreateAccountTask(ignored, account, sp).execute());
    }

    /** Drops a singleton of the app, so that it is made anew as on a new start of the app. */
    public static void forget(Class<?> singletonClass, String field) throws Exception {
        // Only static fields can be reset this way (set with a null target). The name must match
        // the declared field exactly.
        Field f = singletonClass.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
