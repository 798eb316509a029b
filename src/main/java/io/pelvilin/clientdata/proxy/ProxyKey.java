/*
 * Proxy id whose toString gives the bare UUID bound into SQL.
 */
package io.pelvilin.clientdata.proxy;

import java.util.UUID;

public record ProxyKey(UUID uuid) {

    @Override
    public String toString() {
        return uuid.toString();
    }
}
