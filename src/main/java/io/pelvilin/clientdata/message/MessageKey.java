/*
 * Message id whose toString gives the bare UUID bound into SQL.
 */
package io.pelvilin.clientdata.message;

import java.util.UUID;

public record MessageKey(UUID uuid) {

    @Override
    public String toString() {
        return uuid.toString();
    }
}
