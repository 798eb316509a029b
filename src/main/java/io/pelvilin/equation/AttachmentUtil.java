/*
 * Maps attachment pointers to local paths, downloads and checks encrypted blobs, opens stored
 * files for sending and copies backup files from a URL. storeAttachmentFromRecord checks the
 * blob's digest first, then its MAC, and only then decrypts, so a file is written only when both
 * checks pass.
 */
package io.pelvilin.equation;

import com.gluonhq.snl.Response;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.attachment.SignalServiceAttachmentStream;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.net.NetworkAPI;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Attachment files: where they go, and their download and decryption. A blob is IV, AES-256-CBC ciphertext and an
 * HMAC-SHA256 over both; its digest is the SHA-256 of the blob.
 */
public class AttachmentUtil {

    public static Attachment createAttachmentFromPointer(SignalServiceAttachmentPointer pointer, Path dir) {
        // The file name comes from the pointer when it has one; otherwise the CDN key names the
        // file inside dir.
        return new Attachment(dir.resolve(pointer.getFileName().orElse(pointer.getCdnKey())), pointer.getContentType());
    }

    public static void storeAttachmentFromRecord(AttachmentRecord record, EquationManager manager) throws IOException {
        Response response = manager.getSignalBridge().getNetworkAPI().call("GET", "/attachments/" + record.pointer().getCdnKey(), null);
        // Any status but 200 is an error, so an error body never reaches the checks below.
        if (response.statusCode() != 200) {
            throw new IOException("Attachment download answered " + response.statusCode());
        }
        byte[] blob = response.body();
        // The key is sliced below: bytes 0 to 31 are the AES key and bytes 32 to 63 the HMAC key.
        byte[] key = record.pointer().getKey().toByteArray();
        try {
            // The digest covers the whole blob, MAC included, and is checked before any key is
            // used.
            if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(blob), record.pointer().getDigest().toByteArray())) {
                throw new IOException("Attachment digest doesn't match");
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, 32, 32, "HmacSHA256"));
            // The MAC covers the IV and the ciphertext, which is every byte except the trailing 32
            // that hold the MAC itself.
            mac.update(blob, 0, blob.length - 32);
            if (!MessageDigest.isEqual(mac.doFinal(), Arrays.copyOfRange(blob, blob.length - 32, blob.length))) {
                throw new IOException("Attachment MAC doesn't match");
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is the first 16 bytes, and the ciphertext lies between the IV and the MAC;
            // for a 1,072-byte blob that is bytes 16 to 1,039, or 1,024 bytes.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(blob, 0, 16));
            Path location = Path.of(record.location());
            // Missing parent directories are created, so the first attachment in a new folder can
            // be written.
            Files.createDirectories(location.getParent());
            Files.write(location, cipher.doFinal(blob, 16, blob.length - 48));
        } catch (GeneralSecurityException ex) {
            // Crypto failures are wrapped, so IOException is the only checked error that callers
            // handle.
            throw new IOException("Can't decrypt attachment", ex);
        }
    }

    public static SignalServiceAttachmentStream createAttachmentStream(Attachment attachment, NetworkAPI networkAPI) throws IOException {
        Path path = attachment.getPath();
        // The input stream is opened here and not closed, so whoever consumes the attachment
        // stream must close it.
        return new SignalServiceAttachmentStream(Files.newInputStream(path), attachment.contentType(),
                path.getFileName().toString());
    }

    public static void storeAttachmentBackup(String url, Path destination) throws IOException {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            // REPLACE_EXISTING overwrites a file already at the destination instead of failing.
            Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
