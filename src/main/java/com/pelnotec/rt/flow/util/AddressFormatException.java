/*
 * A checked exception, so every caller that reads an address must catch or declare it; it carries
 * only a message.
 */
package com.pelnotec.rt.flow.util;

/**
 * An address or number in a rule or on the command line could not be read.
 */
public class AddressFormatException extends Exception {

    public AddressFormatException(String message) {
        super(message);
    }
}
