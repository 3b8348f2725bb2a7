// Stand-in for the Play Services ad size: only the BANNER token the app passes along.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
