package com.dorrelio.admanager.provider;

/**
 * The core of an adapter package: starts its SDK and registers the package's ad and reporting
 * providers. It has no type, so no ad request reaches it.
 */
public abstract class CoreProvider extends Provider {
    @Override
    public String getType() {
        // logDebug then prints such a provider as, for example, "facebook(null): ...".
        return null;
    }
}
