// Stand-in for the gdprdialog library's GDPR entry point in this project: locates the user,
// asks for ad consent with a framework AlertDialog and remembers the answer in SharedPreferences.
package com.michaelflisar.gdprdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class GDPR {
    private static final String TAG = "GDPR";
    private static final String PREFS_NAME = "gdpr";
    private static final String KEY_CONSENT = "consent";
    private static final String KEY_LOCATION = "location";

    // the 27 EU member states plus Iceland, Liechtenstein and Norway
    private static final Set<String> EEA_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO"));

    private static GDPR instance;

    private SharedPreferences prefs;
    private GDPRConsentState consentState;

    public interface IGDPRCallback {
        void onConsentNeedsToBeRequested(GDPRPreperationData data);

        void onConsentInfoUpdate(GDPRConsentState consentState, boolean isNewState);
    }

    private GDPR() {
    }

    public static synchronized GDPR getInstance() {
        if (instance == null) {
            instance = new GDPR();
        }
        return instance;
    }

    public void init(Context context) {
        Context app = context.getApplicationContext();
        prefs = (app != null ? app : context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        consentState = loadState();
    }

    public GDPRConsentState getConsentState() {
        return consentState;
    }

    public <T extends AppCompatActivity & IGDPRCallback> void checkIfNeedsToBeShown(T activity, GDPRSetup setup) {
        if (prefs == null) {
            init(activity);
        }
        GDPRConsentState stored = loadState();
        if (stored != null) {
            consentState = stored;
            activity.onConsentInfoUpdate(stored, false);
            return;
        }
        // Unlike the library, which can run its location check in the background before calling
        // back, this finds the location at once on the calling thread. It takes the SIM, network
        // or locale country.
        GDPRLocation location = findLocation(activity, setup);
        consentState = new GDPRConsentState(GDPRConsent.UNKNOWN, location);
        activity.onConsentNeedsToBeRequested(new GDPRPreperationData(location));
    }

    public <T extends AppCompatActivity & IGDPRCallback> void showDialog(final T activity, GDPRSetup setup, GDPRLocation location) {
        if (prefs == null) {
            init(activity);
        }
        final GDPRLocation where = location != null ? location : GDPRLocation.UNDEFINED;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Your privacy");
        builder.setMessage(buildMessage(setup));
        builder.setPositiveButton("Yes, personalised ads", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answer(activity, GDPRConsent.PERSONAL_CONSENT, where);
            }
        });
        builder.setNegativeButton("No, non-personalised ads", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answer(activity, GDPRConsent.NON_PERSONAL_CONSENT_ONLY, where);
            }
        });
        builder.setCancelable(!setup.forceSelection());
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!setup.forceSelection());
        dialog.show();
    }

    private <T extends AppCompatActivity & IGDPRCallback> void answer(T activity, GDPRConsent consent, GDPRLocation location) {
        prefs.edit()
                .putString(KEY_CONSENT, consent.name())
                .putString(KEY_LOCATION, location.name())
                .apply();
        consentState = new GDPRConsentState(consent, location);
        activity.onConsentInfoUpdate(consentState, true);
    }

    private static String buildMessage(GDPRSetup setup) {
        StringBuilder names = new StringBuilder();
        for (GDPRNetwork network : setup.getNetworks()) {
            if (network == null) {
                continue;
            }
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(network.getName());
        }
        StringBuilder text = new StringBuilder();
        text.append("We and our partners use your data to show you ads.");
        if (names.length() > 0) {
            text.append("\n\nPartners: ").append(names).append('.');
        }
        if (setup.getPolicyLink() != null) {
            text.append("\n\nPrivacy policy: ").append(setup.getPolicyLink());
        }
        text.append("\n\nMay we show you personalised ads?");
        return text.toString();
    }

    private GDPRConsentState loadState() {
        if (prefs == null) {
            return null;
        }
        GDPRConsent consent = parse(GDPRConsent.class, prefs.getString(KEY_CONSENT, null));
        if (consent == null || consent == GDPRConsent.UNKNOWN) {
            return null;
        }
        GDPRLocation location = parse(GDPRLocation.class, prefs.getString(KEY_LOCATION, null));
        return new GDPRConsentState(consent, location != null ? location : GDPRLocation.UNDEFINED);
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String name) {
        if (name == null) {
            return null;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static GDPRLocation findLocation(Context context, GDPRSetup setup) {
        if (!setup.checkRequestLocation()) {
            return GDPRLocation.UNDEFINED;
        }
        String country = null;
        if (setup.checkRequestLocationTelephony()) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    country = tm.getSimCountryIso();
                    if (country == null || country.isEmpty()) {
                        country = tm.getNetworkCountryIso();
                    }
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "could not read the country from telephony: " + e);
            }
        }
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        if (country == null || country.isEmpty()) {
            return GDPRLocation.UNDEFINED;
        }
        return EEA_COUNTRIES.contains(country.toUpperCase(Locale.ROOT)) ? GDPRLocation.IN_EAA : GDPRLocation.NOT_IN_EAA;
    }
}
