/*
 * Holds a group's stored fields and derives its libsignal master key and public group identifier
 * from the raw master key bytes on each call.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserKey;
import java.util.Set;
import java.util.UUID;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;

/**
 * A group; unknown when it was created from a message before its state was known.
 */
public record GroupRecord(GroupKey key, RecipientRecord recipient, byte[] masterKeyBytes, String title, int revision,
        int disappearingTimer, UUID distributionId, Set<UserKey> members, boolean unknown) {

    /**
     * Invalid stored bytes become an unchecked IllegalStateException, so callers need not handle
     * InvalidInputException.
     */
    public GroupMasterKey getMasterKey() {
        try {
            return new GroupMasterKey(masterKeyBytes);
        } catch (InvalidInputException ex) {
            throw new IllegalStateException("Stored master key is invalid", ex);
        }
    }

    /**
     * Recomputed on each call by deriving secret params from the master key and taking the
     * identifier from their public params; nothing is cached.
     */
    public GroupIdentifier getGroupIdentifier() {
        return GroupSecretParams.deriveFromMasterKey(getMasterKey()).getPublicParams().getGroupIdentifier();
    }

    public boolean isUnknown() {
        return unknown;
    }
}
