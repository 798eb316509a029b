package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.user.UserRecord;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.crypto.EnvelopeMetadata;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipherResult;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;
import standin.StandInServer;

public class Fixture {

    public static final StandInServer SERVER = StandInServer.start(0);
    /**
     * Goes up by one for each registration, so numbers run +15551000000, +15551000001, and so on.
     */
    static int numbers;

    public static EquationManager manager() throws Exception {
        return manager(Files.createTempDirectory("eq"));
    }

    public static EquationManager manager(Path dir) {
        return new EquationManager(dir, Map.of("serviceUrl", "http://localhost:" + SERVER.getPort()));
    }

    public static EquationManager registered() throws Exception {
        EquationManager manager = manager();
        String number = "+1555" + (1000000 + numbers++);
        manager.getSignalBridge().registerAccount(number, "t", "sms", manager.getAciStore());
        // Fails the test unless the code recorded by the server confirms the registration.
        assertTrue(manager.getSignalBridge().confirmRegistrationCode(SERVER.verificationCode(number)).success());
        return manager;
    }

    public static UserRecord contact(EquationManager manager, EquationManager other) {
        UserRecord user = other.getAccount().getUser();
        return manager.getUserService().createUser(user.aci(), user.e164(), user.profileKey(), false, false);
    }

    /**
     * Passes content straight to processIncomingMessage as if it were already decrypted from
     * source; the envelope has only its timestamp and server timestamp, both set to timestamp.
     */
    public static void receive(EquationManager manager, ServiceId source, Content content, long timestamp) throws Exception {
        manager.getSignalBridge().processIncomingMessage(new SignalServiceCipherResult(content, new EnvelopeMetadata(source, null, 1)),
                Envelope.newBuilder().setTimestamp(timestamp).setServerTimestamp(timestamp).build());
    }

    public static class Recorder {

        /**
         * One queue per method name, created on first use by whichever side gets there first, so a
         * call recorded before a test waits for it is not lost.
         */
        final Map<String, BlockingQueue<Object[]>> calls = new ConcurrentHashMap<>();

        public Recorder(EquationManager manager) {
            manager.setWaveClient((MessagingClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{MessagingClient.class}, (proxy, method, args) -> {
                        queue(method.getName()).add(args);
                        return null;
                    }));
        }

        BlockingQueue<Object[]> queue(String method) {
            return calls.computeIfAbsent(method, m -> new LinkedBlockingQueue<>());
        }

        @SuppressWarnings("unchecked")
        public <T> T next(String method) throws InterruptedException {
            return (T) nextArgs(method)[0];
        }

        public Object[] nextArgs(String method) throws InterruptedException {
            // A null result means no call came within 20 seconds, and the test fails with the
            // method name.
            Object[] args = queue(method).poll(20, TimeUnit.SECONDS);
            assertTrue(args != null, "no " + method);
            return args;
        }

        public void none(String method, long millis) throws InterruptedException {
            // With millis 0, poll does not wait, so this only checks calls that are already
            // queued.
            assertNull(queue(method).poll(millis, TimeUnit.MILLISECONDS), "unexpected " + method);
        }
    }
}
