/*
 * Static helpers for the activity tests. They reset process-wide singletons between tests, read
 * the intents the activities send to FloatingService, run such an intent in a new service instance
 * and return the single window it opened, and collect the texts of dialogs and views. proxyOnce
 * sets up a one-shot local HTTP proxy through JVM system properties and the default HTTPS socket
 * factory, so network code is checked without leaving the machine. It restores both settings after
 * its one connection.
 */
package com.selvalix.android.flapps.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvalix.android.flapps.FloatWindow;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.apps.ActiveWindowsApp;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.android.flapps.common.FileSharedPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Shared steps of the activity tests. */
final class ActivitiesTestSupport {

    private ActivitiesTestSupport() {
    }

    /** Drops the process-wide caches a previous test left (settings singleton, preference files). */
    static void resetState() throws Exception {
        // Nulls the static field instance of AppSettings by reflection, dropping the singleton a
        // previous test left.
        Field f = AppSettings.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        FileSharedPreferences.clearInstances();
    }

    static FileSharedPreferences prefs(String name) {
        return FileSharedPreferences.getInstance(RuntimeEnvironment.getApplication(), name);
    }

    static void idle() {
        // Runs every task on the main looper that is due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent sent to FloatingService, or null. */
    static Intent nextService() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Any started service other than FloatingService fails the test here; in both cases the
        // intent is taken off the queue.
        if (i != null) assertEquals(FloatingService.class.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The last intent sent to FloatingService so far (earlier ones dropped), or null. */
    static Intent lastService() {
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Intents for other services are taken off the queue and ignored; when there are
            // several FloatingService intents, only the last is kept.
            if (FloatingService.class.getName().equals(i.getComponent().getClassName())) last = i;
        }
        return last;
    }

    /** Runs the intent in FloatingService as Android would and returns the window it opened. */
    static FloatWindow launch(Intent intent) {
        // Creates a new service instance and sends one start command with start id 1; the idle
        // lets the posted window creation run.
        Robolectric.buildService(FloatingService.class, intent).create().startCommand(0, 1);
        idle();
        final List<FloatWindow> found = new ArrayList<>();
        ActiveWindowsApp.forEachWindow(new ActiveWindowsApp.WindowVisitor() {
            @Override
            public void visit(FloatWindow w) { found.add(w); }
        });
        // Exactly one window must exist across ActiveWindowsApp, so a window left over from an
        // earlier test also fails this.
        assertEquals(1, found.size());
        return found.get(0);
    }

    static Dialog latestDialog() {
        // Idles first, so a dialog posted to the main looper has been shown.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** All text shown by the view tree, one line per TextView. */
    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        // Depth first, parent before children; visibility is not checked, and an empty TextView
        // still adds an empty line.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static String text(Dialog d) {
        return text(d.getWindow().getDecorView());
    }

    /**
     * Points http and https at a local proxy for one connection, so no outside network is touched:
     * the future gives the request line; answer (if not null) is sent back as the body, else the
     * connection is closed unanswered. A tunnel to www.google.com:443 is opened with a certificate
     * made for the test and trusted for this connection only; the future then gives the request
     * line sent inside it.
     */
    static Future<String> proxyOnce(final byte[] answer) throws Exception {
        // Port 0 picks a free port, bound to loopback only with a backlog of 1; the 20-second
        // accept timeout makes the future fail if no client connects.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(20000);
        // These JVM proxy properties apply to every connection opened while they are set, from any
        // thread.
        for (String p : new String[]{"http", "https"}) {
            System.setProperty(p + ".proxyHost", "127.0.0.1");
            System.setProperty(p + ".proxyPort", String.valueOf(server.getLocalPort()));
        }
        final SSLContext tls = testTls();
        // Keeps the previous default factory so the finally block can restore it.
        final SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        // HttpsURLConnection instances created from now on take this factory, so they accept the
        // test certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        FutureTask<String> task = new FutureTask<>(() -> {
            // try-with-resources closes the server after its first client, so only one connection
            // is ever served.
            try (ServerSocket s = server; Socket c = s.accept()) {
                Socket conn = c;
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line = in.readLine();
                // Skips the header lines up to the blank line; only the first line is kept.
                for (String h = line; h != null && !h.isEmpty(); h = in.readLine()) { }
                // A CONNECT to the tunnel host on port 443 is answered with 200, and the same
                // socket is wrapped into a server-side TLS socket; the first request line read
                // inside the tunnel replaces the CONNECT line as the result.
                if (line != null && line.startsWith("CONNECT www.google.com:443 ")) {
                    conn.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
                    // With autoClose set to true, closing the TLS socket also closes the
                    // underlying socket.
                    SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(c, "www.google.com", 443, true);
                    tunnel.setUseClientMode(false);
                    conn = tunnel;
                    in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    line = in.readLine();
                    for (String h = line; h != null && !h.isEmpty(); h = in.readLine()) { }
                }
                if (answer != null) {
                    OutputStream out = conn.getOutputStream();
                    // The Content-Length lets the client read exactly the answer's bytes; a 5-byte
                    // answer sends "Content-Length: 5".
                    out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + answer.length + "\r\n\r\n").getBytes("UTF-8"));
                    out.write(answer);
                    out.flush();
                }
                // With a null answer the connection closes after the request is read, so the
                // client gets no response.
                conn.close();
                return line;
            } finally {
                // Runs whether the exchange succeeds, throws or times out, so later connections go
                // direct and use the earlier default factory.
                for (String p : new String[]{"http", "https"}) {
                    System.clearProperty(p + ".proxyHost");
                    System.clearProperty(p + ".proxyPort");
                }
                HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
            }
        });
        // The proxy runs on its own thread, so the caller can make its request and then wait on
        // the future.
        new Thread(task).start();
        return task;
    }

    /**
     * Built on first use and then reused for the rest of the JVM run.
     */
    private static SSLContext testTls = null;

    /** A key and certificate for www.google.com, made once by the JDK's keytool, serving and trusted. */
    private static SSLContext testTls() throws Exception {
        if (testTls != null) return testTls;
        // createTempFile only reserves a unique name; the file is deleted so keytool can create a
        // new store at that path.
        File store = File.createTempFile("proxy-test", ".p12");
        char[] pass = "changeit".toCharArray();
        store.delete();
        // Runs the JDK's keytool to make an RSA key pair with a certificate for the tunnel host,
        // valid for 2 days, in a PKCS12 store; its output goes to the test log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "proxy", "-keyalg", "RSA", "-dname", "CN=www.google.com", "-ext", "SAN=dns:www.google.com",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        // A non-zero exit fails the test before the store is read.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, pass);
        }
        // The trust store holds only this certificate, so connections made with the context accept
        // it and no other.
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("proxy", keys.getCertificate("proxy"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        // A null random source lets the provider use its default.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // The context already holds the loaded keys, so the file is no longer needed.
        store.delete();
        return testTls = context;
    }
}
