/*
 * One reaction on a message: the author and the emoji text.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.user.UserKey;

public record ReactionRecord(UserKey author, String emoji) {
}
