/*
 * Checks that setting the proxyserver.enabled preference makes the next manager opened on that
 * directory run a QUIC server that relays streams to TCP. The first manager only stores the
 * preference, and the second manager, opened on the same directory, starts the server. The client
 * writes "host:port" and a newline, then the payload, and a local echo server returns "ping"
 * through the relay.
 */
package io.pelvilin.equation.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import io.pelvilin.equation.Fixture;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import tech.kwik.core.QuicClientConnection;
import tech.kwik.core.QuicStream;

class QuicServerTransportTest {

    @Test
    void enabledProxyRelaysToTcp() throws Exception {
        Path dir = Files.createTempDirectory("eq");
        Fixture.manager(dir).getSqliteStorageBean().preference().putBoolean("proxyserver.enabled", true);
        Fixture.manager(dir);
        try (ServerSocket echo = new ServerSocket(0)) {
            // Serves a single connection and copies its input back until the stream ends.
            new Thread(() -> {
                try (Socket socket = echo.accept()) {
                    socket.getInputStream().transferTo(socket.getOutputStream());
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }).start();
            QuicClientConnection connection = QuicClientConnection.newBuilder().uri(URI.create("https://localhost:" + QuicServerTransport.PORT))
                    .applicationProtocol(QuicServerTransport.ALPN).noServerCertificateCheck().build();
            connection.connect();
            QuicStream stream = connection.createStream(true);
            stream.getOutputStream().write(("localhost:" + echo.getLocalPort() + "\nping").getBytes(StandardCharsets.US_ASCII));
            // readNBytes blocks until four bytes arrive, so the test waits for the full echo.
            assertArrayEquals("ping".getBytes(StandardCharsets.US_ASCII), stream.getInputStream().readNBytes(4));
            connection.close();
        }
    }
}
