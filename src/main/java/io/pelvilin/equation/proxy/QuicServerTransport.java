/*
 * Loads a JKS keystore from the classpath, starts a Kwik QUIC server for one ALPN name, and hands
 * each stream the peer opens to a new thread. That thread reads the target address one byte at a
 * time, connects a TCP socket, and then copies data both ways at once. A second thread carries
 * QUIC input to the socket while the first carries socket output back to the QUIC stream. Streams
 * share no state with each other; the two copy threads share only their socket and stream.
 */
package io.pelvilin.equation.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;
import tech.kwik.core.QuicStream;
import tech.kwik.core.log.SysOutLogger;
import tech.kwik.core.server.ApplicationProtocolConnection;
import tech.kwik.core.server.ServerConnector;

/**
 * A QUIC relay: each stream starts with a line host:port, then its bytes go to and come from that TCP address.
 */
public class QuicServerTransport {

    /**
     * UDP port for the connector; a client must also offer the ALPN name below, or its connection
     * never reaches the relay handler.
     */
    public static final int PORT = 7443;
    public static final String ALPN = "proxy";

    private static final Logger LOG = Logger.getLogger(QuicServerTransport.class.getName());

    public void startProcessing() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = QuicServerTransport.class.getResourceAsStream("/wwg.jks")) {
            keyStore.load(in, password);
        }
        // The alias given to withKeyStore must exist in the loaded store, and its key is unlocked
        // with the same password as the store.
        ServerConnector connector = ServerConnector.builder().withPort(PORT).withKeyStore(keyStore, "proxy", password)
                .withLogger(new SysOutLogger()).build();
        connector.registerApplicationProtocol(ALPN, (protocol, connection) -> new ApplicationProtocolConnection() {
            @Override
            public void acceptPeerInitiatedStream(QuicStream stream) {
                // Each stream gets its own thread, so the thread count grows with the number of
                // open streams.
                new Thread(() -> relay(stream)).start();
            }
        });
        connector.start();
    }

    private static void relay(QuicStream stream) {
        try (Socket socket = new Socket()) {
            StringBuilder target = new StringBuilder();
            // The newline is consumed and left out of target, so everything after it is payload;
            // each byte becomes one char, which keeps ASCII host names as they are.
            for (int b; (b = stream.getInputStream().read()) != '\n';) {
                if (b < 0) {
                    throw new IOException("Stream without host:port line");
                }
                target.append((char) b);
            }
            // lastIndexOf keeps IPv6 literals whole: "::1:443" gives host "::1" and port 443. With
            // no colon, substring(0, -1) throws, and a port that isn't a number makes parseInt
            // throw; both are RuntimeExceptions, caught below, and both reset the stream. trim
            // drops a trailing '\r', so "example.org:443\r" still parses to port 443.
            int colon = target.lastIndexOf(":");
            socket.connect(new InetSocketAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1).trim())));
            // Upload direction: when the peer finishes its stream, shutdownOutput half-closes TCP,
            // so the target sees end of input while its reply can still come back; errors here are
            // logged at FINE and do not reset the stream.
            new Thread(() -> {
                try {
                    stream.getInputStream().transferTo(socket.getOutputStream());
                    socket.shutdownOutput();
                } catch (IOException ex) {
                    LOG.log(Level.FINE, "Relay to " + target + " ended", ex);
                }
            }).start();
            // Closing out finishes the QUIC stream once the target closes its side; the socket is
            // closed right after, which also stops the upload copy.
            try (OutputStream out = stream.getOutputStream()) {
                socket.getInputStream().transferTo(out);
            }
        } catch (IOException | RuntimeException ex) {
            LOG.log(Level.WARNING, "Relay failed", ex);
            // Aborts the stream with application error code 1 instead of ending it normally, so
            // the peer can tell a failed relay from a finished one.
            stream.resetStream(1);
        }
    }
}
