/*
 * Checked root of the vCard exceptions: line, version and not-supported errors extend it, so one
 * catch covers them all.
 */
package net.sytaza.androidutils.vcard.exception;

/**
 * <p>
 * A generic exception.
 * </p>
 */
@SuppressWarnings("serial")
public class VCardException extends Exception {
    
    public VCardException () {
        super();
    }
    
    public VCardException (
            String message) {
        super(message);
    }
    
}
