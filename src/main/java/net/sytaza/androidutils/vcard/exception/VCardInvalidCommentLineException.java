/*
 * Signals an invalid comment line; as a subclass, it is also caught by handlers for
 * VCardInvalidLineException or VCardException.
 */
package net.sytaza.androidutils.vcard.exception;

@SuppressWarnings("serial")
public class VCardInvalidCommentLineException extends
VCardInvalidLineException {
    
    public VCardInvalidCommentLineException () {
        super();
    }
    
    public VCardInvalidCommentLineException (
            String message) {
        super(message);
    }
    
}
