// Stand-in for the service library's pair of unidentified accesses (the target's and our own).
package org.whispersystems.signalservice.api.crypto;

public record UnidentifiedAccessPair(UnidentifiedAccess targetUnidentifiedAccess, UnidentifiedAccess selfUnidentifiedAccess) {
}
