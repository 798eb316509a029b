/*
 * Gives per-group zkgroup operations. forGroup wraps a group's secret parameters in a
 * ClientZkGroupCipher, and GroupOperations uses it to open an encrypted group avatar.
 */
package io.pelvilin.equation.groups;

import java.io.IOException;
import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.groups.ClientZkGroupCipher;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class GroupsV2Operations {

    public GroupsV2Operations(ClientZkOperations clientZkOperations, int maxGroupSize) {
    }

    public GroupOperations forGroup(GroupSecretParams groupSecretParams) {
        return new GroupOperations(new ClientZkGroupCipher(groupSecretParams));
    }

    public record GroupOperations(ClientZkGroupCipher cipher) {

        /**
         * Decrypts the blob, parses it as a GroupAttributeBlob and returns its avatar bytes. If
         * the blob has no avatar, the protobuf default gives an empty array. A parse error is
         * already an IOException, and a failed verification is wrapped in one here.
         */
        public byte[] decryptAvatar(byte[] encrypted) throws IOException {
            try {
                return SignalServiceProtos.GroupAttributeBlob.parseFrom(cipher.decryptBlob(encrypted)).getAvatar().toByteArray();
            } catch (VerificationFailedException ex) {
                throw new IOException("Can't decrypt group avatar", ex);
            }
        }
    }
}
