// Stand-in for the service library's unidentified access: holds the 16-byte access key.
package org.whispersystems.signalservice.api.crypto;

public record UnidentifiedAccess(byte[] unidentifiedAccessKey) {
}
