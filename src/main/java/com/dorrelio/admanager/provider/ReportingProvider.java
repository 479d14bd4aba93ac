package com.dorrelio.admanager.provider;

/**
 * Sends the game's events to an analytics service.
 */
public abstract class ReportingProvider extends Provider {
    @Override
    public String getType() {
        return "reporting";
    }

    public abstract void reportEvent(String eventId);

    public abstract void reportEventWithData(String eventId, String key, String value);

    /**
     * Reported like any other event unless the service has its own conversions.
     */
    public void reportConversionEvent(String eventId) {
        // Override to send a service's own conversion; by default it counts as a plain event.
        reportEvent(eventId);
    }
}
