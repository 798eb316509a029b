/*
 * Plain view of a shared contact: given name, family name and phone numbers.
 */
package io.pelvilin.equation.model;

import java.util.List;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public record ContactRecord(String givenName, String familyName, List<String> numbers) {

    public static ContactRecord create(SignalServiceProtos.DataMessage.Contact contact) {
        // Takes both names from the contact's name field and each phone's value, in message order,
        // into an unmodifiable list.
        return new ContactRecord(contact.getName().getGivenName(), contact.getName().getFamilyName(),
                contact.getNumberList().stream().map(SignalServiceProtos.DataMessage.Contact.Phone::getValue).toList());
    }
}
