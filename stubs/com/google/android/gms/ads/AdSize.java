// Stand-in for the ad service's banner size: only the constant AtBar names.
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * Carries no size, unlike the real 320 × 50 banner.
     */
    public static final AdSize BANNER = new AdSize();
}
