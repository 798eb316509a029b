/*
 * Wraps a user's UUID as a key; its string form is the bare UUID.
 */
package io.pelvilin.clientdata.user;

import java.util.UUID;

public record UserKey(UUID uuid) {

    @Override
    public String toString() {
        return uuid.toString();
    }
}
