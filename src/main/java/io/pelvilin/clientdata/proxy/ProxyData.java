/*
 * Inserts proxy rows under a freshly generated key; the key on the given ProxyRecord is not used,
 * so callers must keep the returned one.
 */
package io.pelvilin.clientdata.proxy;

import io.pelvilin.clientdata.SqliteStorageBean;
import java.util.UUID;

public class ProxyData {

    private final SqliteStorageBean db;

    public ProxyData(SqliteStorageBean db) {
        this.db = db;
    }

    public ProxyKey createProxy(ProxyRecord proxy) {
        ProxyKey key = new ProxyKey(UUID.randomUUID());
        db.update("INSERT INTO proxy (id, host, port, identifier, remote_id) VALUES (?, ?, ?, ?, ?)", key, proxy.host(),
                proxy.port(), proxy.identifier(), proxy.remoteId());
        return key;
    }
}
