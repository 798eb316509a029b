/*
 * Group id whose toString gives the bare UUID bound into SQL.
 */
package io.pelvilin.clientdata.group;

import java.util.UUID;

public record GroupKey(UUID uuid) {

    @Override
    public String toString() {
        return uuid.toString();
    }
}
