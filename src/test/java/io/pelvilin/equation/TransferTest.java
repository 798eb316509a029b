/*
 * Tests the import of a device transfer by playing the old device. The test writes a gzipped
 * stream of length-delimited protobuf frames (a BackupInfo header, then account, recipients, chats
 * and chat items), encrypts it with AES-CBC and appends an HMAC-SHA256. Both keys come from a
 * random ephemeral backup key and the account's ACI. The archive is uploaded, registered with the
 * server as the transfer archive, and then requestTransfer is called, with its progress messages
 * collected. The test checks the imported users, group and messages, and checks that flipping one
 * bit makes the import fail.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.equation.backup.Backup;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.UserRecord;
import java.io.ByteArrayOutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.signal.libsignal.messagebackup.BackupKey;
import org.signal.libsignal.messagebackup.MessageBackupKey;
import org.signal.libsignal.protocol.ServiceId;

class TransferTest {

    final ServiceId.Aci carol = new ServiceId.Aci(UUID.randomUUID());
    final ServiceId.Aci dave = new ServiceId.Aci(UUID.randomUUID());
    /**
     * Both keys stay all zero until the test fills them with random bytes before calling transfer.
     */
    final byte[] masterKey = new byte[32];
    final byte[] ephemeral = new byte[32];

    /**
     * The id set here is what chats (recipientId) and chat items (authorId) point to: 1 is self, 2
     * is carol, 3 is dave and 4 is the group.
     */
    static Backup.Frame.Builder recipient(long id, Backup.Recipient.Builder recipient) {
        return Backup.Frame.newBuilder().setRecipient(recipient.setId(id));
    }

    /**
     * The contact and group frames carry ACIs as their binary service id form.
     */
    static ByteString aci(ServiceId.Aci aci) {
        return ByteString.copyFrom(aci.toServiceIdBinary());
    }

    /**
     * Plays the old device: a gzipped backup, encrypted and MACed as getBackupInputStream reads it, set as our archive.
     */
    List<String> transfer(EquationManager manager, boolean tamper) throws Exception {
        // Holds the gzip output, so "plain" here means not yet encrypted.
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(plain)) {
            // The BackupInfo header goes first and every frame follows it, each with its own
            // length prefix from writeDelimitedTo.
            Backup.BackupInfo.newBuilder().setVersion(1).setBackupTimeMs(1).build().writeDelimitedTo(gzip);
            for (Backup.Frame.Builder frame : List.of(
                    Backup.Frame.newBuilder().setAccount(Backup.AccountData.newBuilder().setProfileKey(ByteString.copyFrom(new byte[32]))),
                    recipient(1, Backup.Recipient.newBuilder().setSelf(Backup.Recipient.Self.newBuilder())),
                    recipient(2, Backup.Recipient.newBuilder().setContact(Backup.Recipient.Contact.newBuilder().setAci(aci(carol)).setE164("+15550123"))),
                    recipient(3, Backup.Recipient.newBuilder().setContact(Backup.Recipient.Contact.newBuilder().setAci(aci(dave)).setBlocked(true))),
                    recipient(4, Backup.Recipient.newBuilder().setGroup(Backup.Recipient.Group.newBuilder().setMasterKey(ByteString.copyFrom(masterKey))
                            .setTitle("Friends").addMemberAci(aci(carol)).addMemberAci(aci(dave)))),
                    Backup.Frame.newBuilder().setChat(Backup.Chat.newBuilder().setId(10).setRecipientId(2)),
                    Backup.Frame.newBuilder().setChat(Backup.Chat.newBuilder().setId(11).setRecipientId(4).setExpirationTimerMs(60000)),
                    Backup.Frame.newBuilder().setChatItem(Backup.ChatItem.newBuilder().setChatId(10).setAuthorId(2).setDateSent(1000).setText("hi from carol")),
                    Backup.Frame.newBuilder().setChatItem(Backup.ChatItem.newBuilder().setChatId(11).setAuthorId(1).setDateSent(2000).setText("hi all")))) {
                frame.build().writeDelimitedTo(gzip);
            }
        }
        // The AES and HMAC keys come from the ephemeral key together with a backup id derived from
        // our own ACI, so the new device can derive the same keys from the same two inputs.
        BackupKey backupKey = new BackupKey(ephemeral);
        MessageBackupKey keys = new MessageBackupKey(backupKey, backupKey.deriveBackupId(manager.getAciStore().getAci()));
        // No IV is given, so init picks a random one, which is written ahead of the ciphertext.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys.getAesKey(), "AES"));
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        archive.write(cipher.getIV());
        archive.write(cipher.doFinal(plain.toByteArray()));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(keys.getHmacKey(), "HmacSHA256"));
        // The MAC covers the IV and ciphertext written so far, giving the layout IV (16 bytes)
        // then ciphertext then MAC (32 bytes).
        archive.write(mac.doFinal(archive.toByteArray()));
        byte[] bytes = archive.toByteArray();
        // XOR with 1 flips the lowest bit of byte 40 when tampering and XOR with 0 changes
        // nothing. The archive is at least 16 + 16 + 32 = 64 bytes, so index 40 exists and lies
        // past the IV. Whether it lands in the ciphertext or the MAC, the MAC no longer matches.
        bytes[40] ^= tamper ? 1 : 0;

        SignalBridge bridge = manager.getSignalBridge();
        // A fresh random key per call keeps the second, tampered upload from sharing the first
        // one's key.
        String key = "backup-" + UUID.randomUUID();
        AttachmentTest.upload(bridge, key, bytes);
        // Registers the uploaded archive for device 1 on the server, which is where
        // requestTransfer finds it.
        bridge.sendRequest(HttpRequest.newBuilder(URI.create(bridge.getServerAddress() + "/v1/devices/transfer_archive"))
                .PUT(HttpRequest.BodyPublishers.noBody()).build(), ("{\"destinationDeviceId\":1,\"key\":\"" + key + "\"}").getBytes());
        List<String> updates = new ArrayList<>();
        bridge.requestTransfer(updates::add, ephemeral, manager.getAciStore().getAci());
        return updates;
    }

    @Test
    void transferImportsTheBackup() throws Exception {
        new SecureRandom().nextBytes(masterKey);
        new SecureRandom().nextBytes(ephemeral);
        EquationManager manager = Fixture.registered();
        Fixture.Recorder client = new Fixture.Recorder(manager);
        List<String> updates = transfer(manager, false);
        // Three users come from recipients 1 to 3 (self, carol and dave), two chats from chats 10
        // and 11, and two messages from the two chat items.
        assertTrue(updates.contains("Imported 3 users, 2 chats and 2 messages"), updates.toString());
        // The first updateUser event must be for our own account, identified by its ACI.
        assertEquals(manager.getAciStore().getAci(), client.<UserRecord>next("updateUser").aci());
        // The profile key comes from the backup's account frame, which held 32 zero bytes.
        assertArrayEquals(new byte[32], manager.getAccount().getUser().profileKey());

        MessageData messages = manager.getSqliteStorageBean().getMessageData();
        UserRecord c = manager.getUserService().getUserByServiceId(carol).orElseThrow();
        UserRecord d = manager.getUserService().getUserByServiceId(dave).orElseThrow();
        // Carol keeps her number and stays unblocked, while dave's blocked flag is carried over.
        assertEquals(List.of("+15550123", false, true), List.of(c.e164(), c.recipient().blocked(), d.recipient().blocked()));
        GroupRecord group = manager.getGroupByMasterKey(masterKey).orElseThrow();
        // The group's 60000 ms expiration timer reads back as 60 on its recipient, and its members
        // are the local keys of carol and dave.
        assertEquals(List.of("Friends", Set.of(c.key(), d.key()), 60), List.of(group.title(), group.members(), group.recipient().expireMessages()));
        assertEquals("hi from carol", messages.getByFromRecipientKeyAndDateSent(c.recipient().key(), 1000).body());
        // The "hi all" item was written by recipient 1 (self) into chat 11, which belongs to
        // recipient 4, so the stored message must name the group as receiver.
        assertEquals(group.recipient().key(), messages.getByFromRecipientKeyAndDateSent(manager.getAccount().getUser().recipient().key(), 2000).receiverKey());
        // With the bit flipped, the transfer must end in an UncheckedIOException rather than
        // import anything.
        assertThrows(UncheckedIOException.class, () -> transfer(manager, true));
        // The failed import must not announce another user update.
        client.none("updateUser", 0);
    }
}
