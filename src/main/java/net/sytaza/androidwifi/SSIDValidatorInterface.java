package net.sytaza.androidwifi;

/**
 * classes implementing SSIDValidatorInterface should implement the isValidID
 * method.
 */
public interface SSIDValidatorInterface {
    /**
     * Checks if a string should be recognised as an SSID <p/> Used by the 
     * WifiAPHelper class to decide whether the current Access Point config
     * is saved for later restore: it is saved only when its SSID is not
     * recognised.
     *
     * @param ssid the string to be verified
     * @return true if this ssid is valid, false otherwise
     */
    public boolean isValidID(String ssid);
}
