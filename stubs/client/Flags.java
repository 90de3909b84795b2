// Stand-in for the ads SDK's flag values: a flag reads its set value, else its default.
package client;

import com.google.android.gms.internal.ads.za;

import java.util.concurrent.ConcurrentHashMap;

public final class Flags {
    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    public Object a(za flag) {
        Object value = values.get(flag.key);
        return value != null ? value : flag.defaultValue;
    }
}
