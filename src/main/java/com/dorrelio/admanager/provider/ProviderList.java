/*
 * Keeps providers in registration order. getProviders hands out the live list, so a caller's
 * changes to it show up here.
 */
package com.dorrelio.admanager.provider;

import java.util.ArrayList;
import java.util.List;

/**
 * Providers in the order they were registered.
 */
public class ProviderList {
    private final List<Provider> m_providers = new ArrayList<>();

    public void add(Provider provider) {
        m_providers.add(provider);
    }

    public List<Provider> getProviders() {
        return m_providers;
    }
}
