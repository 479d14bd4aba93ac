// Stand-in for the gdprdialog library's GDPRSetup in this project:
// which networks to name, the privacy policy link and how to ask and locate the user.
package com.michaelflisar.gdprdialog;

public class GDPRSetup {
    private final GDPRNetwork[] networks;
    private String policyLink;
    private boolean bottomSheet;
    private boolean forceSelection;
    private boolean checkLocation;
    private boolean checkInternet;
    private boolean checkTelephony;

    public GDPRSetup(GDPRNetwork... networks) {
        this.networks = networks != null ? networks.clone() : new GDPRNetwork[0];
    }

    public GDPRSetup withPrivacyPolicy(String link) {
        this.policyLink = link;
        return this;
    }

    // kept only; this stand-in always shows a plain dialog
    public GDPRSetup withBottomSheet(boolean bottomSheet) {
        this.bottomSheet = bottomSheet;
        return this;
    }

    public GDPRSetup withForceSelection(boolean forceSelection) {
        this.forceSelection = forceSelection;
        return this;
    }

    // checkInternet is kept only; this stand-in does no internet lookup
    public GDPRSetup withCheckRequestLocation(boolean checkLocation, boolean checkInternet, boolean checkTelephony) {
        this.checkLocation = checkLocation;
        this.checkInternet = checkInternet;
        this.checkTelephony = checkTelephony;
        return this;
    }

    public GDPRNetwork[] getNetworks() {
        return networks.clone();
    }

    public String getPolicyLink() {
        return policyLink;
    }

    public boolean forceSelection() {
        return forceSelection;
    }

    public boolean checkRequestLocation() {
        return checkLocation;
    }

    public boolean checkRequestLocationTelephony() {
        return checkTelephony;
    }
}
