// Stand-in for the MoPub SDK (not served here): no ad is ever filled.
package com.mopub.mobileads;

/** Only named as a field type by the app; it has no members. */
public class MoPubInterstitial {
}
