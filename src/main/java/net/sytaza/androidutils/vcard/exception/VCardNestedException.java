package net.sytaza.androidutils.vcard.exception;

/**
 * <p>
 * Thrown when the vCard has nested groups, which are not supported.
 * </p>
 */
@SuppressWarnings("serial")
public class VCardNestedException extends VCardNotSupportedException {
    
    /**
     * Subtype of VCardNotSupportedException, so catching that also catches nested groups.
     */
    public VCardNestedException () {
        super();
    }
    
    public VCardNestedException (
            String message) {
        super(message);
    }
    
}
