// Stand-in for Facebook Audience Network in this project: common type of the ad objects.
package com.facebook.ads;

/**
 * Declares no methods, unlike the SDK's Ad.
 */
public interface Ad {
}
