package net.sytaza.androidutils.vcard.exception;

/**
 * <p>
 * Thrown when an unexpected vCard version is encountered
 * </p>
 */
@SuppressWarnings("serial")
public class VCardVersionException extends VCardException {
    
    /**
     * Not a VCardNotSupportedException; handlers for unsupported features will not catch it.
     */
    public VCardVersionException () {
        super();
    }
    
    public VCardVersionException (
            String message) {
        super(message);
    }
    
}
