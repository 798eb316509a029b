/*
 * End-to-end messaging tests between two registered managers, alice and bob, each stored as a
 * contact in the other's database and both listening for messages. Each test acts through one
 * side's SignalBridge and reads what that side's or the other side's client saw through a
 * Fixture.Recorder, which is queried by callback name through next, nextArgs and none. The tests
 * cover direct messages, quotes and edits, mentions and deletes, group messages, receipts,
 * reactions, canvases, call and contact messages, storage key throttling, disappearing messages,
 * and a manager restarted from its directory.
 */
package io.pelvilin.equation.signal;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.canvas.CreateCanvasRequest;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.ReactionRecord;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.Fixture;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.ContactRecord;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.user.UserRecord;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.whispersystems.signalservice.internal.SignalServiceProtos.CallMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.GroupContextV2;

class MessagingTest {

    EquationManager alice;
    EquationManager bob;
    /**
     * Each user exists as a separate record in each database, so bobInAlice holds alice's keys for
     * bob and aliceInBob holds bob's keys for alice; assertions must use the record from the
     * database being checked.
     */
    UserRecord bobInAlice;
    UserRecord aliceInBob;
    Fixture.Recorder aliceClient;
    Fixture.Recorder bobClient;

    @BeforeEach
    void pair() throws Exception {
        alice = Fixture.registered();
        bob = Fixture.registered();
        bobInAlice = Fixture.contact(alice, bob);
        aliceInBob = Fixture.contact(bob, alice);
        aliceClient = new Fixture.Recorder(alice);
        bobClient = new Fixture.Recorder(bob);
        alice.getSignalBridge().startListening();
        bob.getSignalBridge().startListening();
    }

    /**
     * Stops both sides' pipes so their listener threads do not keep running into the next test.
     */
    @AfterEach
    void shutdown() {
        alice.getSignalBridge().shutdown();
        bob.getSignalBridge().shutdown();
    }

    /**
     * Returns alice's own stored copy: the sender's client also gets gotMessageRecord for what it
     * sends.
     */
    MessageDbRecord send(Message message) throws Exception {
        alice.getSignalBridge().sendMessage(bobInAlice.recipient().key(), message, 0, List.of());
        return aliceClient.<MessageRecord>next("gotMessageRecord").message();
    }

    MessageRecord received() throws InterruptedException {
        return bobClient.next("gotMessageRecord");
    }

    /**
     * Skips gotReceiptMessage calls until one has the wanted type in its third argument; the
     * fourth argument holds the list of message timestamps.
     */
    Object[] receipt(Fixture.Recorder client, int type) throws InterruptedException {
        Object[] args;
        do {
            args = client.nextArgs("gotReceiptMessage");
        } while ((int) args[2] != type);
        return args;
    }

    @Test
    void sendMessage() throws Exception {
        MessageDbRecord first = send(new Message("Hello"));
        assertEquals(List.of(first.dateSent()), receipt(aliceClient, ReceiptType.SENT.getV())[3]);
        assertEquals(ReceiptType.SENT, alice.getSqliteStorageBean().getMessageData().findByKey(first.key()).receiptType());
        MessageDbRecord bobsFirst = received().message();
        // Archiving alice's session with bob's device 1 makes the next send run without that
        // session, and the quote must still arrive.
        alice.getAciStore().archiveSession(new SignalProtocolAddress(bobInAlice.aci(), 1));
        send(new Message("Quoting").quotedMessageKey(first.key()));
        MessageRecord quoting = received();
        // The quote must point at bob's own copy of "Hello", not at alice's key for it.
        assertEquals(List.of(bobsFirst.key(), "Hello"), List.of(quoting.quote().quotedMessageKey(), quoting.quote().text()));

        // Setting origTimestamp to the first message's send time makes this an edit, which bob
        // links to his stored original.
        send(new Message("Hello edited").origTimestamp(first.dateSent()));
        assertEquals(bobsFirst.key(), received().message().originalMessageKey());
    }

    @Test
    void receiveAndDelete() throws Exception {
        // In "Bob, hi" the mention covers offsets 0 to 2 ("Bob") and the italic span covers
        // offsets 5 to 6 ("hi").
        List<BodyRange> ranges = List.of(BodyRange.fromMentionAci(bobInAlice.aci().toServiceIdString(), 0, 3),
                BodyRange.fromStyle(BodyRange.Style.ITALIC, 5, 2));
        MessageDbRecord sent = send(new Message("Bob, hi").bodyRanges(ranges));
        MessageDbRecord got = received().message();
        assertEquals(List.of("Bob, hi", ranges, aliceInBob.key()), List.of(got.body(), got.bodyRanges(), got.senderKey()));

        // A bare delete message aimed at the first message by its send timestamp.
        alice.getSignalBridge().sendSignalMessage(bobInAlice.aci(), DataMessage.newBuilder().setTimestamp(System.currentTimeMillis())
                .setDelete(DataMessage.Delete.newBuilder().setTargetSentTimestamp(sent.dateSent())).build(), null);
        // List.of spreads the returned argument array, so the check is recipient key, message key
        // and true in that order.
        assertEquals(List.of(aliceInBob.recipient().key(), got.key(), true), List.of(bobClient.nextArgs("gotMessageRemoved")));
        // The deleted message stays in bob's database, marked as remotely deleted.
        assertTrue(bob.getSqliteStorageBean().getMessageData().findByKey(got.key()).remoteDeleted());
    }

    @Test
    void groupMessages() throws Exception {
        byte[] masterKey = new byte[32];
        new SecureRandom().nextBytes(masterKey);
        // A member with a random ACI that was never registered, so a send to the whole group
        // cannot fully succeed.
        UserRecord gone = alice.getUserService().createUser(new ServiceId.Aci(UUID.randomUUID()), null, null, false, false);
        GroupRecord group = alice.getSqliteStorageBean().getGroupData().insert(masterKey, "Team", 1, 0, Set.of(bobInAlice.key(), gone.key()), false);
        // Bob holds his own copy of the same master key, with alice as its member.
        GroupRecord bobsGroup = bob.getSqliteStorageBean().getGroupData().insert(masterKey, "Team", 1, 0, Set.of(aliceInBob.key()), false);
        Path file = Files.writeString(Files.createTempFile("note", ".txt"), "attached");
        alice.getSignalBridge().sendGroupMessage(group.recipient().key(), new Message("Hi team"), System.currentTimeMillis(),
                List.of(new Attachment(file, "text/plain")), null);
        MessageDbRecord mine = aliceClient.<MessageRecord>next("gotMessageRecord").message();
        // Because of the unreachable member, alice's copy must not reach the SENT state.
        assertNotEquals(ReceiptType.SENT, alice.getSqliteStorageBean().getMessageData().findByKey(mine.key()).receiptType());
        // The attachment is stored locally for alice's copy, with the file's contents.
        assertEquals("attached", Files.readString(Path.of(alice.getSqliteStorageBean().getAttachmentData().getByMessage(mine.key()).get(0).location())));
        MessageDbRecord got = received().message();
        // Bob files the message under his own group's recipient, matched through the master key.
        assertEquals(List.of("Hi team", bobsGroup.recipient().key()), List.of(got.body(), got.receiverKey()));

        // Changing the first byte gives a master key that bob does not know.
        masterKey[0]++;
        GroupRecord unknown = alice.getSqliteStorageBean().getGroupData().insert(masterKey, "New", 0, 0, Set.of(bobInAlice.key()), false);
        alice.getSignalBridge().sendSignalGroupMessage(DataMessage.newBuilder().setTimestamp(System.currentTimeMillis())
                .setGroupV2(GroupContextV2.newBuilder().setRevision(0).setMasterKey(ByteString.copyFrom(masterKey))).build(), unknown, 0);
        // A revision 0 group message for an unknown key makes bob create the group, flagged
        // unknown, with a GROUP_CREATED info message.
        MessageDbRecord info = received().message();
        assertEquals(InfoMessage.GROUP_CREATED, info.infoMessage());
        GroupRecord created = bob.getSqliteStorageBean().getGroupData().getGroupByRecipientKey(info.receiverKey());
        assertTrue(created.isUnknown());

        alice.getSignalBridge().sendGroupMessage(unknown.recipient().key(), new Message("Still stored"), System.currentTimeMillis(), null, null);
        MessageDbRecord stored = received().message();
        // Later messages to that group land in the same recipient that bob created.
        assertEquals(List.of("Still stored", info.receiverKey()), List.of(stored.body(), stored.receiverKey()));

        // Replacing bob's identity key in alice's store means the final send goes out with a
        // changed key, and the test only requires that this send does not throw.
        alice.getAciStore().saveIdentity(new SignalProtocolAddress(bobInAlice.aci(), 1), IdentityKeyPair.generate().getPublicKey());
        alice.getSignalBridge().sendGroupMessage(unknown.recipient().key(), new Message("Bob's key changed"), System.currentTimeMillis(), null, null);
    }

    @Test
    void readReceipts() throws Exception {
        MessageDbRecord sent = send(new Message("Read me"));
        MessageDbRecord got = received().message();
        // Both receipts include 1L, which matches no message, and list the real timestamp in
        // different orders.
        bob.getSignalBridge().sendReadReceipt(List.of(1L, got.dateSent()), aliceInBob.aci());
        bob.getSignalBridge().sendReadReceipt(List.of(got.dateSent(), 1L), aliceInBob.aci());
        Object[] read = receipt(aliceClient, ReceiptType.READ.getV());
        // The first READ receipt names bob's recipient twice and lists the timestamps, with 1L
        // kept.
        assertEquals(List.of(bobInAlice.recipient().key(), bobInAlice.recipient().key(), List.of(sent.dateSent(), 1L)), List.of(read[0], read[1], read[3]));
        assertEquals(ReceiptType.READ, alice.getSqliteStorageBean().getMessageData().findByKey(sent.key()).receiptType());

        // With readReceipts turned off for bob, no receipt may reach alice within one second.
        bob.getSqliteStorageBean().preference().putBoolean("readReceipts", false);
        bob.getSignalBridge().sendReadReceipt(List.of(got.dateSent()), aliceInBob.aci());
        aliceClient.none("gotReceiptMessage", 1000);
    }

    @Test
    void reactions() throws Exception {
        MessageDbRecord sent = send(new Message("React to me"));
        MessageDbRecord got = received().message();
        // false adds the reaction, so alice's copy shows it, credited to her record for bob.
        bob.getSignalBridge().sendReaction("+1", got, false);
        MessageRecord reacted = aliceClient.next("gotMessageRecord");
        assertEquals(List.of(sent.key(), List.of(new ReactionRecord(bobInAlice.key(), "+1"))), List.of(reacted.message().key(), reacted.reactions()));
        // true removes the reaction, so the next update for alice's copy has an empty reaction
        // list.
        bob.getSignalBridge().sendReaction("+1", got, true);
        assertEquals(List.of(), aliceClient.<MessageRecord>next("gotMessageRecord").reactions());
    }

    @Test
    void canvas() throws Exception {
        SqliteStorageBean db = alice.getSqliteStorageBean();
        // The canvas is created at version 1 in alice's channel with bob and authored by alice.
        CanvasDbRecord canvas = db.getCanvasData().findByKey(db.getCanvasData().createCanvas(new CreateCanvasRequest(
                db.getChannelData().findByRecipientKey(bobInAlice.recipient().key()), "c1", alice.getAccount().getUser().recipient().key(),
                "drawing", List.of(), 1)));
        alice.getSignalBridge().sendCanvasMessage(canvas);
        CanvasDbRecord got = bobClient.next("gotCanvasUpdate");
        // The author arrives as bob's recipient key for alice.
        assertEquals(List.of("c1", "drawing", 1, aliceInBob.recipient().key()), List.of(got.identifier(), got.body(), got.version(), got.author()));
        // Sending the same version again produces no update for bob: the next update he receives
        // must already be version 2's "redrawn".
        alice.getSignalBridge().sendCanvasMessage(canvas);
        alice.getSignalBridge().sendCanvasMessage(new CanvasDbRecord(canvas.key(), canvas.channelKey(), "c1", canvas.author(), "redrawn", List.of(), 2));
        assertEquals("redrawn", bobClient.<CanvasDbRecord>next("gotCanvasUpdate").body());
    }

    @Test
    void callAndContactMessages() throws Exception {
        CallMessage offer = CallMessage.newBuilder().setOffer(CallMessage.Offer.newBuilder().setId(42)).build();
        alice.getSignalBridge().sendCallMessage(bobInAlice, offer);
        Object[] call = bobClient.nextArgs("gotCallMessage");
        // Bob sees the offer as coming from his record for alice, with 1 as the second argument
        // and the offer unchanged.
        assertEquals(List.of(aliceInBob.key(), 1, offer), List.of(((UserRecord) call[0]).key(), call[1], call[2]));

        alice.getSignalBridge().sendSignalMessage(bobInAlice.aci(), DataMessage.newBuilder().setTimestamp(System.currentTimeMillis())
                .addContact(DataMessage.Contact.newBuilder().setName(DataMessage.Contact.Name.newBuilder().setGivenName("Carol"))
                        .addNumber(DataMessage.Contact.Phone.newBuilder().setValue("+15550199"))).build(), null);
        assertEquals(new ContactRecord("Carol", "", List.of("+15550199")), bobClient.next("gotContactRecord"));
    }

    @Test
    void storageKeyRequestOnceInTenSeconds() throws Exception {
        SignalBridge bridge = alice.getSignalBridge();
        bridge.requestStorageKey();
        // requestStorageKey stamps lastKeysRequest with a positive value, and an immediate second
        // call must leave that stamp unchanged.
        long first = bridge.lastKeysRequest;
        assertTrue(first > 0);
        bridge.requestStorageKey();
        assertEquals(first, bridge.lastKeysRequest);
    }

    @Test
    void disappearingMessagesAreCollected() throws Exception {
        // Sets a timer of 1 on bob's recipient in alice's database, so alice's own copy expires
        // almost at once.
        alice.getSqliteStorageBean().getRecipientData().setExpireMessages(bobInAlice.recipient().key(), 1);
        MessageDbRecord sent = send(new Message("Gone soon"));
        // Expiry reports false in the last argument, where a remote delete reported true.
        assertEquals(List.of(bobInAlice.recipient().key(), sent.key(), false), List.of(aliceClient.nextArgs("gotMessageRemoved")));
        assertNull(alice.getSqliteStorageBean().getMessageData().findByKey(sent.key()));
    }

    @Test
    void unknownSenderAndRestart() throws Exception {
        // Carol has bob as a contact, but bob has no record of carol until her message arrives.
        EquationManager carol = Fixture.registered();
        new Fixture.Recorder(carol);
        carol.getSignalBridge().sendMessage(Fixture.contact(carol, bob).recipient().key(), new Message("I'm Carol"), 0, List.of());
        UserRecord carolInBob = bob.getUserService().getUserByUserKey(received().message().senderKey());
        assertEquals(carol.getAciStore().getAci(), carolInBob.aci());

        // Reopens carol's manager on the directory above her attachment folder, so the new manager
        // must reuse her stored account and keys.
        carol = Fixture.manager(carol.SIGNAL_FX_ATTACHMENT_DIR.getParent());
        Fixture.Recorder carolClient = new Fixture.Recorder(carol);
        // Lets threads from the restart settle before listening begins.
        Thread.sleep(500);
        carol.getSignalBridge().startListening();
        bob.getSignalBridge().sendMessage(carolInBob.recipient().key(), new Message("Hi Carol"), 0, List.of());
        // Bob's reply reaching the restarted manager shows that carol's state survived the
        // restart.
        assertEquals("Hi Carol", carolClient.<MessageRecord>next("gotMessageRecord").message().body());
    }
}
