package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.signal.SignalBridge;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.signal.libsignal.zkgroup.groups.ClientZkGroupCipher;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.whispersystems.signalservice.internal.SignalServiceProtos.GroupAttributeBlob;

class AttachmentTest {

    /**
     * PUTs to /attachments/<key> on the bridge's server address and requires status 200; the blob
     * is passed as sendRequest's second argument.
     */
    static void upload(SignalBridge bridge, String key, byte[] blob) throws IOException {
        assertEquals(200, bridge.sendRequest(HttpRequest.newBuilder(URI.create(bridge.getServerAddress() + "/attachments/" + key))
                .PUT(HttpRequest.BodyPublishers.noBody()).build(), blob).statusCode());
    }

    /**
     * Requires exactly one attachment and reads the file at its stored location.
     */
    static byte[] stored(MessageRecord record) throws IOException {
        assertEquals(1, record.attachments().size());
        return Files.readAllBytes(Path.of(record.attachments().get(0).location()));
    }

    @Test
    void attachmentArrivesAndTamperedBlobIsRefused() throws Exception {
        EquationManager alice = Fixture.registered();
        EquationManager bob = Fixture.registered();
        Fixture.Recorder aliceClient = new Fixture.Recorder(alice);
        Fixture.Recorder bobClient = new Fixture.Recorder(bob);
        Fixture.contact(bob, alice);
        bob.getSignalBridge().startListening();
        byte[] picture = new byte[5000];
        new SecureRandom().nextBytes(picture);
        Path file = Files.write(Files.createTempFile("picture", ".png"), picture);

        alice.getSignalBridge().sendMessage(Fixture.contact(alice, bob).recipient().key(), new Message("look"), 0,
                List.of(new Attachment(file, "image/png")));
        // The sender's own record must also point to a stored copy of the file.
        assertArrayEquals(picture, stored(aliceClient.next("gotMessageRecord")));
        MessageRecord got = bobClient.next("gotMessageRecord");
        assertArrayEquals(picture, stored(got));
        AttachmentRecord attachment = got.attachments().get(0);
        assertTrue(Path.of(attachment.location()).startsWith(bob.SIGNAL_FX_ATTACHMENT_DIR));

        // Deletes Bob's file so the next step has to download it again.
        Files.delete(Path.of(attachment.location()));
        // Changes the byte at index 100 so the content no longer matches what was sent, then
        // uploads it under the same CDN key to replace the blob.
        picture[100]++;
        upload(bob.getSignalBridge(), attachment.pointer().getCdnKey(), picture);
        assertThrows(IOException.class, () -> AttachmentUtil.storeAttachmentFromRecord(attachment, bob));
        // A refused download must not leave a partial file behind.
        assertFalse(Files.exists(Path.of(attachment.location())));
        bob.getSignalBridge().shutdown();
    }

    @Test
    void groupAvatarIsDecrypted() throws Exception {
        SignalBridge bridge = Fixture.manager().getSignalBridge();
        GroupSecretParams group = GroupSecretParams.generate();
        byte[] avatar = {9, 8, 7};
        // The avatar is wrapped in a GroupAttributeBlob and encrypted with the group's
        // ClientZkGroupCipher before upload.
        upload(bridge, "avatar1", new ClientZkGroupCipher(group).encryptBlob(
                GroupAttributeBlob.newBuilder().setAvatar(ByteString.copyFrom(avatar)).build().toByteArray()));
        assertArrayEquals(avatar, bridge.storeGroupAvatar("avatar1", group, null).readAllBytes());
    }
}
