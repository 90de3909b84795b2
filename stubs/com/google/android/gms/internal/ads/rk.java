// Stand-in for the ads SDK player's audio attributes value.
package com.google.android.gms.internal.ads;

public final class rk {
}
