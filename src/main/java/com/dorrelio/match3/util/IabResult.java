package com.dorrelio.match3.util;

/**
 * Outcome of an IabHelper operation. The response is a billing service response code (0 is OK,
 * 1 user cancelled, 3 billing unavailable, 7 item already owned, ...) or one of IabHelper's own
 * negative codes.
 */
public class IabResult {
    private final int m_response;
    private final String m_message;

    public IabResult(int response, String message) {
        m_response = response;
        m_message = message;
    }

    /**
     * Only response 0 counts as success; every other code, including IabHelper's negative ones, is
     * a failure.
     */
    public boolean isSuccess() {
        return m_response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public int getResponse() {
        return m_response;
    }

    public String getMessage() {
        return m_message;
    }

    @Override
    public String toString() {
        return "IabResult(" + m_response + "): " + m_message;
    }
}
