package net.sytaza.androidutils.vcard.exception;

/**
 * <p>
 * Thrown when the vCard has an AGENT.
 * </p>
 */
@SuppressWarnings("serial")
public class VCardAgentNotSupportedException extends VCardNotSupportedException {
    
    /**
     * No-message form; getMessage() returns null for this instance.
     */
    public VCardAgentNotSupportedException () {
        super();
    }
    
    public VCardAgentNotSupportedException (
            String message) {
        super(message);
    }
    
}
