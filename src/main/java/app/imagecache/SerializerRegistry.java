package app.imagecache;

import java.util.HashMap;

import app.codec.FallbackEncoder;
import app.encoding.ArticleState;
import app.logging.LogBatch;
import app.logging.LogRecord;

public abstract class SerializerRegistry {
    public static final ArticleState registry;

    static {
        // Encoders by type; types given an encoder are taken out of the second map.
        HashMap hashMap = new HashMap<>();
        HashMap hashMap2 = new HashMap<>();
        hashMap.put(SerializerRegistry.class, RegistryCodec.INSTANCE);
        hashMap2.remove(SerializerRegistry.class);
        hashMap.put(LogBatch.class, ArrayCodec.INSTANCE);
        hashMap2.remove(LogBatch.class);
        hashMap.put(LogRecord.class, PrimitiveCodec.INSTANCE);
        hashMap2.remove(LogRecord.class);
        // The registry receives copies of both maps, so the local maps are not shared with it.
        registry = new ArticleState(1, new HashMap(hashMap), new HashMap(hashMap2), FallbackEncoder.INSTANCE);
    }
}
