// Stand-in for the gdprdialog library's GDPRConsent in this project:
// the user's answer to the consent dialog.
package com.michaelflisar.gdprdialog;

public enum GDPRConsent {
    UNKNOWN,
    NON_PERSONAL_CONSENT_ONLY,
    PERSONAL_CONSENT
}
