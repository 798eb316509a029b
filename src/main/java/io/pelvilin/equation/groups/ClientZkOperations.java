/*
 * Holds the server's zkgroup public parameters, taken from a NetworkConfiguration. The private
 * constructor makes create the only way to build one.
 */
package io.pelvilin.equation.groups;

import io.pelvilin.equation.net.NetworkConfiguration;
import org.signal.libsignal.zkgroup.ServerPublicParams;

public class ClientZkOperations {

    private final ServerPublicParams serverPublicParams;

    private ClientZkOperations(ServerPublicParams serverPublicParams) {
        this.serverPublicParams = serverPublicParams;
    }

    public static ClientZkOperations create(NetworkConfiguration configuration) {
        return new ClientZkOperations(configuration.zkGroupServerPublicParams());
    }
}
