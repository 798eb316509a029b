/*
 * Outcome of a registration: a success flag and a message.
 */
package io.pelvilin.equation.model;

public record RegistrationResponse(boolean success, String message) {
}
