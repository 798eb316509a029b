/*
 * Receipt protocol values, stored in the receipt table by name.
 */
package io.pelvilin.clientdata.message;

public enum ReceiptProtocol {
    DEFAULT
}
