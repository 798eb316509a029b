/*
 * A recipient row: key, group and blocked flags, and expire settings.
 */
package io.pelvilin.clientdata.recipient;

public record RecipientRecord(RecipientKey key, boolean isGroup, boolean blocked, int expireMessages, int expireTimerVersion) {
}
