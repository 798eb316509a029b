/*
 * Tests the signal bridge's network side against the fixture server: starting and stopping the
 * message pipes, registration by SMS code, unlinking, a raw request round trip, and the failure
 * notice from the network monitor. Helpers find the pipe threads by comparing the JVM's live
 * threads before and after startListening, keeping new ones whose names end in
 * "MessagePipeProcessor". They then join those threads after shutdown or unlink to show the pipes
 * really stopped.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import com.gluonhq.snl.Response;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.UserRecord;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class NetworkTest {

    /**
     * Counts only threads that are already alive when startListening returns, because the snapshot
     * is taken straight after the call; a pipe started later would be missed.
     */
    static List<Thread> startPipes(SignalBridge bridge) {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        bridge.startListening();
        return Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t))
                .filter(t -> t.getName().endsWith("MessagePipeProcessor")).toList();
    }

    /**
     * Joins each thread for up to 10 seconds, so with two pipes the worst wait is 20 seconds; the
     * failure message is the thread's name.
     */
    static void assertEnded(List<Thread> threads) throws InterruptedException {
        for (Thread thread : threads) {
            thread.join(10000);
            assertFalse(thread.isAlive(), thread.getName());
        }
    }

    /**
     * The path is appended to the server address as is, so it must begin with a slash.
     */
    static HttpRequest get(SignalBridge bridge, String path) {
        return HttpRequest.newBuilder(URI.create(bridge.getServerAddress() + path)).GET().build();
    }

    @Test
    void startListenAndShutdown() throws Exception {
        EquationManager manager = Fixture.manager();
        SignalBridge bridge = manager.getSignalBridge();
        assertEquals("http://localhost:" + Fixture.SERVER.getPort(), bridge.getServerAddress());
        // Threads that the manager starts during setup land in the before-snapshot, so only
        // threads started by startListening are counted as pipes.
        Thread.sleep(500);
        List<Thread> pipes = startPipes(bridge);
        assertEquals(2, pipes.size());
        bridge.shutdown();
        assertEnded(pipes);
    }

    @Test
    void registerWithVerificationCode() throws Exception {
        EquationManager manager = Fixture.manager();
        SignalBridge bridge = manager.getSignalBridge();
        assertTrue(bridge.registerAccount("+15559990001", "t", "sms", manager.getAciStore()).success());
        String code = Fixture.SERVER.verificationCode("+15559990001");
        // The wrong code is chosen to differ from the real one: "000001" when the server's code is
        // "000000", otherwise "000000"; a failed confirmation must leave the account without a
        // user.
        assertFalse(bridge.confirmRegistrationCode(code.equals("000000") ? "000001" : "000000").success());
        assertNull(manager.getAccount().getUser());

        assertTrue(bridge.confirmRegistrationCode(code).success());
        UserRecord me = manager.getAccount().getUser();
        // Three checks in one comparison: the stored user's ACI equals the store's ACI, the number
        // was kept, and a 32-byte profile key was created.
        assertEquals(List.of(me.aci(), "+15559990001", 32), List.of(manager.getAciStore().getAci(), me.e164(), me.profileKey().length));
    }

    @Test
    void unlinkRemovesTheDevice() throws Exception {
        EquationManager manager = Fixture.registered();
        SignalBridge bridge = manager.getSignalBridge();
        // Asks for the prekeys of every device of our own ACI ("*"); after unlink the server must
        // refuse this with 401.
        String keys = "/v2/keys/" + manager.getAciStore().getAci().toServiceIdString() + "/*";
        List<Thread> pipes = startPipes(bridge);
        bridge.unlink();
        assertEnded(pipes);
        assertEquals(401, bridge.sendRequest(get(bridge, keys), null).statusCode());
    }

    @Test
    void sendRequestReturnsTheAnswer() throws Exception {
        SignalBridge bridge = Fixture.manager().getSignalBridge();
        HttpRequest put = HttpRequest.newBuilder(URI.create(bridge.getServerAddress() + "/attachments/raw"))
                .PUT(HttpRequest.BodyPublishers.noBody()).build();
        // The request itself carries no body; the three bytes go in through the payload argument,
        // and the GET below must return them unchanged.
        assertEquals(200, bridge.sendRequest(put, new byte[]{1, 2, 3}).statusCode());
        Response response = bridge.sendRequest(get(bridge, "/attachments/raw"), null);
        assertEquals(200, response.statusCode());
        assertArrayEquals(new byte[]{1, 2, 3}, response.body());
    }

    @Test
    void monitorHearsFailure() throws Exception {
        // Nothing listens on port 1 of localhost, so every request to this service URL fails to
        // connect.
        EquationManager manager = new EquationManager(Files.createTempDirectory("eq"), Map.of("serviceUrl", "http://localhost:1"));
        LinkedBlockingQueue<Boolean> heard = new LinkedBlockingQueue<>();
        manager.getNetworkMonitor().addNetworkListener(heard::add);
        SignalBridge bridge = manager.getSignalBridge();
        assertThrows(IOException.class, () -> bridge.sendRequest(get(bridge, "/attachments/x"), null));
        // poll gives null after one second when nothing was heard, and null would not equal false,
        // so the monitor must actually report the failure.
        assertEquals(false, heard.poll(1, TimeUnit.SECONDS));
    }
}
