/*
 * Checked exception that carries only a message string.
 */
package org.apache.atlas.tools.converter;

public class ConversionException extends Exception {
    public ConversionException(String message) {
        super(message);
    }
}
