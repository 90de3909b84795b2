// Stand-in for the ads SDK's flag values: no flag is set here, so each reads its default.
package client;

import com.google.android.gms.internal.ads.za;

public final class Flags {
    public Object a(za flag) {
        return flag.defaultValue;
    }
}
