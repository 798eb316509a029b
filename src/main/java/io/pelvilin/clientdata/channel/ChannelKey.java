/*
 * Channel id whose toString gives the bare UUID bound into SQL.
 */
package io.pelvilin.clientdata.channel;

import java.util.UUID;

public record ChannelKey(UUID uuid) {

    @Override
    public String toString() {
        return uuid.toString();
    }
}
