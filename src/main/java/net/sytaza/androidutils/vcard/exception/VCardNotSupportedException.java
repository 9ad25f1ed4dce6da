/*
 * Parent of the nested-group and AGENT exceptions, so callers can catch any unsupported vCard
 * feature as one type.
 */
package net.sytaza.androidutils.vcard.exception;

@SuppressWarnings("serial")
public class VCardNotSupportedException extends VCardException {
    
    public VCardNotSupportedException () {
        super();
    }
    
    public VCardNotSupportedException (
            String message) {
        super(message);
    }
    
}
