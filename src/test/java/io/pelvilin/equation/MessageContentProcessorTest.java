/*
 * Tests incoming-message handling on a manager that is never registered. setUp writes a self user
 * and a contact bob straight into the database, and Fixture.receive delivers content with no
 * network or decryption involved. The tests check what is stored in the database and which client
 * callbacks the Recorder queues. The cases cover blocked senders and groups, expire timer
 * versions, a remote-delete cheat, proxy messages, the typing preference, stale call offers, sync
 * messages from the account's other device, and decryption errors.
 */
package io.pelvilin.equation;

import static io.pelvilin.equation.Fixture.receive;
import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.user.UserRecord;
import java.security.SecureRandom;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPrivateKey;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.signal.libsignal.protocol.message.DecryptionErrorMessage;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;

class MessageContentProcessorTest {

    EquationManager manager;
    SqliteStorageBean db;
    Fixture.Recorder client;
    UserRecord me;
    UserRecord bob;

    @BeforeEach
    void setUp() throws Exception {
        manager = Fixture.manager();
        db = manager.getSqliteStorageBean();
        client = new Fixture.Recorder(manager);
        // me is marked self, so content received from its ACI counts as coming from our own other
        // device; both users have a null profile key.
        me = user(false, true);
        bob = user(false, false);
    }

    UserRecord user(boolean blocked, boolean self) {
        return manager.getUserService().createUser(new ServiceId.Aci(UUID.randomUUID()), "+1", null, blocked, self);
    }

    /**
     * Inserts a message from sender with receiver always set to bob's recipient, so later deletes
     * or read syncs can find it by its timestamp.
     */
    MessageKey stored(UserRecord sender, long timestamp) {
        InsertMessageRequest request = new InsertMessageRequest();
        request.setSenderKey(sender.key());
        request.setReceiverKey(bob.recipient().key());
        request.setContent("stored");
        request.setTimestamp(timestamp);
        return db.getMessageData().insertMessage(request);
    }

    void fromBob(DataMessage.Builder message) throws Exception {
        // Every message from bob uses envelope timestamp 5000; the caller sets the data message's
        // own timestamp.
        receive(manager, bob.aci(), Content.newBuilder().setDataMessage(message).build(), 5000);
    }

    @Test
    void ignoreRules() {
        MessageContentProcessor mcp = manager.getSignalBridge().getMessageContentProcessor();
        UserRecord blocked = user(true, false);
        Content text = Content.newBuilder().setDataMessage(DataMessage.newBuilder().setBody("x")).build();
        assertTrue(mcp.shouldIgnore(text, blocked.recipient(), blocked.recipient()));
        assertFalse(mcp.shouldIgnore(text, bob.recipient(), bob.recipient()));

        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        GroupRecord group = db.getGroupData().insert(key, "g", 1, 0, Set.of(bob.key()), false);
        // When the group's recipient is blocked, even bob, who is not blocked, is ignored in that
        // group.
        db.update("UPDATE recipient SET blocked = 1 WHERE id = ?", group.recipient().key());
        assertTrue(mcp.shouldIgnore(text, bob.recipient(), db.getRecipientData().findByKey(group.recipient().key())));

        // A group with no title, no members and the last flag true still lets bob's text through,
        // but the blocked sender is still ignored.
        RecipientRecord unknown = db.getGroupData().insert(new byte[32], null, 1, 0, Set.of(), true).recipient();
        assertFalse(mcp.shouldIgnore(text, bob.recipient(), unknown));
        assertTrue(mcp.shouldIgnore(text, blocked.recipient(), unknown));

        // Changes the first byte so each group gets a different key.
        key[0]++;
        RecipientRecord empty = db.getGroupData().insert(key, "e", 1, 0, Set.of(), false).recipient();
        // A group with no members and the flag false ignores even bob's text.
        assertTrue(mcp.shouldIgnore(text, bob.recipient(), empty));

        key[0]++;
        RecipientRecord active = db.getGroupData().insert(key, "a", 1, 0, Set.of(bob.key(), blocked.key()), false).recipient();
        assertFalse(mcp.shouldIgnore(text, bob.recipient(), active));
        assertTrue(mcp.shouldIgnore(text, blocked.recipient(), active));
        // A group-change update, here one zero byte, is not ignored even when it comes from the
        // blocked member.
        Content update = Content.newBuilder().setDataMessage(DataMessage.newBuilder()
                .setGroupV2(SignalServiceProtos.GroupContextV2.newBuilder().setGroupChange(ByteString.copyFrom(new byte[1])))).build();
        assertFalse(mcp.shouldIgnore(update, blocked.recipient(), active));
    }

    @Test
    void expireTimerVersions() throws Exception {
        // Each row is {timer sent, version sent, expected timer, expected stored version}. (30,1)
        // is below the stored version 2, so the timer stays 60. (60,3) leaves the version at 2.
        // (90,2), at the same version, changes the timer to 90. (120,0) changes the timer but
        // leaves the version at 2.
        int[][] steps = {{60, 2, 60, 2}, {30, 1, 60, 2}, {60, 3, 60, 2}, {90, 2, 90, 2}, {120, 0, 120, 2}};
        for (int[] step : steps) {
            // Gives each step its own sent time: 602, 301, 603, 902, 1200.
            long sent = step[0] * 10 + step[1];
            fromBob(DataMessage.newBuilder().setBody("t").setTimestamp(sent).setExpireTimer(step[0]).setExpireTimerVersion(step[1]));
            RecipientRecord recipient = db.getRecipientData().findByKey(bob.recipient().key());
            assertEquals(step[2], recipient.expireMessages());
            // The message's expiration follows the recipient's resulting timer, not the one it
            // carried: step two carried 30 but stores 60.
            assertEquals(step[2], db.getMessageData().getByFromRecipientKeyAndDateSent(bob.recipient().key(), sent).expiration());
            assertEquals(step[3], recipient.expireTimerVersion());
        }
    }

    @Test
    void remoteDeleteCheatKeepsTheMessage() throws Exception {
        db.preference().putBoolean("cheat." + CheatManager.CHEAT_REMOTE_DELETE, true);
        MessageKey kept = stored(bob, 400);
        // Bob's delete at 401 targets the message stored at 400.
        fromBob(DataMessage.newBuilder().setTimestamp(401).setDelete(DataMessage.Delete.newBuilder().setTargetSentTimestamp(400)));
        assertFalse(db.getMessageData().findByKey(kept).remoteDeleted());
        client.none("gotMessageRemoved", 0);
    }

    @Test
    void proxyMessageFromUnknownSenderIsStored() throws Exception {
        // The sender is a random ACI with no user row.
        receive(manager, new ServiceId.Aci(UUID.randomUUID()), Content.newBuilder().setDataMessage(DataMessage.newBuilder().setTimestamp(1)
                .setProxyMessage(DataMessage.ProxyMessage.newBuilder().setHost("relay.example").setPort(7443).setIdentifier("id").setRemoteId("r"))).build(), 1);
        // Host and port from the message end up in the proxy table.
        assertEquals("relay.example:7443", db.queryOne("SELECT host, port FROM proxy", rs -> rs.getString(1) + ":" + rs.getInt(2)));
    }

    @Test
    void typingFollowsPreference() throws Exception {
        Content typing = Content.newBuilder().setTypingMessage(SignalServiceProtos.TypingMessage.newBuilder()
                .setAction(SignalServiceProtos.TypingMessage.Action.STARTED)).build();
        receive(manager, bob.aci(), typing, 1);
        assertEquals(List.of(bob.recipient().key(), bob.recipient().key(), true, false), List.of(client.nextArgs("gotTypingAction")));
        // Once typingIndicators is false, a second typing message produces no callback.
        db.preference().putBoolean("typingIndicators", false);
        receive(manager, bob.aci(), typing, 2);
        client.none("gotTypingAction", 0);
    }

    @Test
    void oldCallOfferIsNotPassedOn() throws Exception {
        Content offer = Content.newBuilder().setCallMessage(SignalServiceProtos.CallMessage.newBuilder()
                .setOffer(SignalServiceProtos.CallMessage.Offer.newBuilder().setId(7))).build();
        // An offer 61 seconds old produces no callback, while a current one does.
        receive(manager, bob.aci(), offer, System.currentTimeMillis() - 61000);
        client.none("gotCallMessage", 0);
        receive(manager, bob.aci(), offer, System.currentTimeMillis());
        // Record equality compares the byte[] profile key by reference, which matches here because
        // bob's key is null.
        assertEquals(bob, client.next("gotCallMessage"));
    }

    @Test
    void syncFromOurOtherDevice() throws Exception {
        // A sync of a message sent to bob's ACI at 700 from our other device.
        SignalServiceProtos.SyncMessage.Sent sent = SignalServiceProtos.SyncMessage.Sent.newBuilder()
                .setDestinationServiceId(bob.aci().toServiceIdString()).setTimestamp(700)
                .setMessage(DataMessage.newBuilder().setBody("from my phone").setTimestamp(700)).build();
        receive(manager, me.aci(), Content.newBuilder().setSyncMessage(SignalServiceProtos.SyncMessage.newBuilder().setSent(sent)).build(), 700);
        MessageDbRecord mine = db.getMessageData().getByFromRecipientKeyAndDateSent(me.recipient().key(), 700);
        // The message is stored with ourselves as sender, bob as receiver and receipt type SENT.
        assertEquals(List.of("from my phone", bob.recipient().key(), ReceiptType.SENT), List.of(mine.body(), mine.receiverKey(), mine.receiptType()));

        // Bob's message at 800 is followed by one sync that carries both a read marker for it and
        // master key {4, 2}.
        stored(bob, 800);
        receive(manager, me.aci(), Content.newBuilder().setSyncMessage(SignalServiceProtos.SyncMessage.newBuilder()
                .addRead(SignalServiceProtos.SyncMessage.Read.newBuilder().setSenderAci(bob.aci().toServiceIdString()).setTimestamp(800))
                .setKeys(SignalServiceProtos.SyncMessage.Keys.newBuilder().setMaster(ByteString.copyFrom(new byte[]{4, 2})))).build(), 900);
        // The channel for bob's recipient records 800 as its last-read time.
        assertEquals(800, db.getChannelData().findByKey(db.getChannelData().findByRecipientKey(bob.recipient().key())).lastRead());
        assertArrayEquals(new byte[]{4, 2}, db.preference().getByteArray("masterKey", null));
    }

    @Test
    void decryptionErrorArchivesTheMatchingSession() throws Exception {
        // A made-up remote identity whose signed and Kyber pre-keys open sessions with bob's
        // devices 2 and 3 from the same bundle, with no one-time pre-key.
        IdentityKeyPair theirs = IdentityKeyPair.generate();
        ECPrivateKey identity = theirs.getPrivateKey();
        ECKeyPair signed = ECKeyPair.generate();
        KEMKeyPair kyber = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
        WaveStore ours = manager.getAciStore();
        SignalProtocolAddress[] devices = {new SignalProtocolAddress(bob.aci(), 2), new SignalProtocolAddress(bob.aci(), 3)};
        CiphertextMessage failed = null;
        for (SignalProtocolAddress device : devices) {
            new SessionBuilder(ours, device).process(new PreKeyBundle(1, device.getDeviceId(),
                    PreKeyBundle.NULL_PRE_KEY_ID, null, 1, signed.getPublicKey(), identity.calculateSignature(signed.getPublicKey().serialize()),
                    theirs.getPublicKey(), 1, kyber.getPublicKey(), identity.calculateSignature(kyber.getPublicKey().serialize())));
            // Only the first encryption is kept, so the error message refers to device 2's
            // session.
            failed = failed == null ? new SessionCipher(ours, device).encrypt(new byte[]{1}) : failed;
        }
        DecryptionErrorMessage error = DecryptionErrorMessage.forOriginalMessage(failed.serialize(), failed.getType(), 1, 1);
        receive(manager, bob.aci(), Content.newBuilder().setDecryptionErrorMessage(ByteString.copyFrom(error.serialize())).build(), 1);
        // Device 2's session loses its sender chain while device 3's keeps one, so only the
        // session matching the failed message is archived.
        assertFalse(ours.loadSession(devices[0]).hasSenderChain());
        assertTrue(ours.loadSession(devices[1]).hasSenderChain());
    }
}
