package io.pelvilin.clientdata.proxy;

/**
 * A proxy another user offered; the key is null for one not stored yet.
 */
public record ProxyRecord(ProxyKey key, String host, int port, String identifier, String remoteId) {
}
