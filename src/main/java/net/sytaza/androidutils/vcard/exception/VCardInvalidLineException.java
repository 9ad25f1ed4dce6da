package net.sytaza.androidutils.vcard.exception;

/**
 * Thrown when an invalid line is detected
 */
@SuppressWarnings("serial")
public class VCardInvalidLineException extends VCardException{
    
    /**
     * No-message form; getMessage() returns null for this instance.
     */
    public VCardInvalidLineException () {
        super();
    }
    
    public VCardInvalidLineException (
            String message) {
        super(message);
    }
    
}
