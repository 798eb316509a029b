/*
 * Builds the server location from a config map and pairs it with the zkgroup public parameters
 * decoded from the SignalBridge constant.
 */
package io.pelvilin.equation.net;

import io.pelvilin.equation.signal.SignalBridge;
import java.util.Base64;
import java.util.Map;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.ServerPublicParams;

/**
 * Where the server is (config key serviceUrl) and its zkgroup parameters.
 */
public record NetworkConfiguration(String serviceUrl, ServerPublicParams zkGroupServerPublicParams) {

    public static NetworkConfiguration createNetworkConfiguration(Map<String, Object> config) {
        Object url = config.get("serviceUrl");
        // A missing serviceUrl fails at once. Any other value is taken through toString.
        if (url == null) {
            throw new IllegalArgumentException("config needs serviceUrl");
        }
        try {
            return new NetworkConfiguration(url.toString(),
                    new ServerPublicParams(Base64.getDecoder().decode(SignalBridge.ZKGROUP_SERVER_PUBLIC_PARAMS)));
        } catch (InvalidInputException ex) {
            // The parameters come from the constant, not from the caller's config, so a decoding
            // failure is reported as IllegalStateException.
            throw new IllegalStateException("Invalid zkgroup server parameters", ex);
        }
    }
}
