/*
 * Runs the main methods of CXSRandom, ArrayBuffer, TimedSocket and TimedURLConnection with
 * standard output captured by output, and checks the printed text. Each connection check first
 * opens something to connect to: a plain ServerSocket, the JDK's HttpServer used as the proxy, or
 * a WebServer serving HTTPS from a PKCS#12 keystore. Proxy system properties are cleared in
 * finally so they do not carry over to other tests in the same JVM.
 */
package com.sysalor.cxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renriza.im.ArrayBuffer;
import com.sun.net.httpserver.HttpServer;
import com.sysalor.cxs.client.TimedSocket;
import com.sysalor.cxs.client.TimedURLConnection;
import com.sysalor.cxs.util.CXSRandom;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

import standin.WebServer;

/** The test programs' mains, run as the README runs them. */
public class ProgramsTest {

    /**
     * Unlike Runnable, this lets a lambda throw checked exceptions.
     */
    interface Main { void run() throws Exception; }

    /**
     * Replaces System.out with an autoflushing stream over a buffer and restores the old one in
     * finally, so an exception from main still propagates with output put back. The text is
     * decoded with the platform's default charset.
     */
    static String output(Main main) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    public void cxsRandomPrintsDistinctStringsThatConvertBack() throws Exception {
        String out = output(() -> CXSRandom.main(new String[] {"3"}));
        assertTrue(out, out.contains("hash.size = 3"));
        // Takes the 32 characters after the first "testString = " and expects the same text after
        // "S-B-S =".
        String first = out.split("testString = ")[1].substring(0, 32);
        assertTrue(out, out.contains("S-B-S =" + first));
    }

    @Test
    public void arrayBufferPrintsInFifoOrderWhileGrowing() throws Exception {
        String out = output(() -> ArrayBuffer.main(new String[0]));
        // The whole output is compared exactly: 0 to 2, 100 to 104, 200 to 219, then Done, each
        // ending in a newline.
        StringBuilder expected = new StringBuilder("0\n1\n2\n");
        for (int i = 100; i < 105; i++) expected.append(i).append('\n');
        for (int i = 200; i < 220; i++) expected.append(i).append('\n');
        expected.append("Done\n");
        assertEquals(expected.toString(), out);
    }

    @Test
    public void timedSocketConnectsToTheServerName() throws Exception {
        // stubs/hosts points server.example at this machine.
        try (ServerSocket server = new ServerSocket(4101, 1, InetAddress.getByName("127.0.0.1"))) {
            // Nothing calls accept, but with a backlog of 1 the system completes the connection
            // anyway.
            String out = output(() -> TimedSocket.main(new String[0]));
            assertTrue(out, out.contains("succesfully connected to server"));
        }
    }

    @Test
    public void timedUrlConnectionConnectsThroughTheProxySetting() throws Exception {
        // Port 0 picks a free port; each request gets 200 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
        server.start();
        String port = Integer.toString(server.getAddress().getPort());
        // These JDK proxy properties send the request for server.example to the local HttpServer,
        // whatever that name resolves to.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        try {
            String out = output(() -> TimedURLConnection.main(new String[] {"http://server.example:" + port + "/"}));
            assertTrue(out, out.contains("succesfully connected to server"));
            // main must leave the proxy host as the test set it.
            assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        } finally {
            server.stop(0);
            // proxySet is cleared too, in case main set it.
            System.clearProperty("proxySet");
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void timedUrlConnectionReachesAnHttpsUrlOnItsPort() throws Exception {
        // Serves HTTPS on port 5443 using the keystore at target/standin.p12.
        WebServer web = new WebServer(null, "target/standin.p12", 5443).start();
        try {
            String out = output(() -> TimedURLConnection.main(new String[] {"https://127.0.0.1:5443/"}));
            assertTrue(out, out.contains("succesfully connected to server"));
        } finally {
            web.close();
            // Cleared here as well, since main may set proxy properties on this path too.
            System.clearProperty("proxySet");
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
