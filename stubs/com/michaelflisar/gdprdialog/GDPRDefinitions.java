// Stand-in for the gdprdialog library's GDPRDefinitions in this project:
// the known partner networks, each with its display name.
package com.michaelflisar.gdprdialog;

public class GDPRDefinitions {
    /**
     * Each network here has only a display name, unlike the library, where a network also carries
     * a privacy policy link shown in the dialog.
     */
    public static final GDPRNetwork ADMOB = new GDPRNetwork("AdMob");
    public static final GDPRNetwork ADBUDDIZ = new GDPRNetwork("AdBuddiz");
    public static final GDPRNetwork ADCOLONY = new GDPRNetwork("AdColony");
    public static final GDPRNetwork APPLOVIN = new GDPRNetwork("AppLovin");
    public static final GDPRNetwork CHARTBOOST = new GDPRNetwork("Chartboost");
    public static final GDPRNetwork FABRIC = new GDPRNetwork("Fabric");
    public static final GDPRNetwork FIREBASE_DATABASE = new GDPRNetwork("Firebase Database");
    public static final GDPRNetwork FIREBASE_CRASH = new GDPRNetwork("Firebase Crash Reporting");
    public static final GDPRNetwork FIREBASE_ANALYTICS = new GDPRNetwork("Firebase Analytics");
    public static final GDPRNetwork FLURRY = new GDPRNetwork("Flurry");
    public static final GDPRNetwork GOOGLE_ANALYTICS = new GDPRNetwork("Google Analytics");
    public static final GDPRNetwork HEYZAP = new GDPRNetwork("Heyzap");
    public static final GDPRNetwork INFLUENCE_MOBILE = new GDPRNetwork("Influence Mobile");
    public static final GDPRNetwork IRONSOURCE = new GDPRNetwork("ironSource");
    public static final GDPRNetwork KIDOZ = new GDPRNetwork("Kidoz");
    public static final GDPRNetwork LOOPME = new GDPRNetwork("LoopMe");
    public static final GDPRNetwork ONESIGNAL = new GDPRNetwork("OneSignal");
    public static final GDPRNetwork TENJIN = new GDPRNetwork("Tenjin");
    public static final GDPRNetwork UNITY = new GDPRNetwork("Unity Ads");
    public static final GDPRNetwork VUNGLE = new GDPRNetwork("Vungle");
    public static final GDPRNetwork YOUAPPI = new GDPRNetwork("YouAPPi");

    private GDPRDefinitions() {
    }
}
