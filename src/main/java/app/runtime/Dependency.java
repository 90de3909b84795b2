/*
 * Describes one injection dependency as a value: a qualified type key, plus integer codes for how
 * strongly it is needed (type) and how it is delivered (injection). Equality and hashing use all
 * three fields, so descriptors with the same key but different codes are different dependencies.
 */
package app.runtime;

import app.text.StringHelper;

public final class Dependency {
    public final int injection;
    public final QualifiedType key;
    public final int type;

    public Dependency(Class cls, int type, int injection) {
        this(QualifiedType.of(cls), type, injection);
    }

    /**
     * Builds a required (type 1), direct (injection 0) dependency on the class's qualified type.
     */
    public static Dependency required(Class cls) {
        return new Dependency(cls, 1, 0);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof Dependency) {
            Dependency dependency = (Dependency) obj;
            if (this.key.equals(dependency.key) && this.type == dependency.type && this.injection == dependency.injection) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Mixes the key hash first, then type, then injection, multiplying by 1000003 between
        // steps; int overflow simply wraps.
        return ((((this.key.hashCode() ^ 1000003) * 1000003) ^ this.type) * 1000003) ^ this.injection;
    }

    @Override
    public final String toString() {
        String str;
        StringBuilder sb = new StringBuilder("Dependency{anInterface=");
        sb.append(this.key);
        sb.append(", type=");
        int typeValue = this.type;
        // Type code 1 prints required and 0 prints optional; any other value prints set.
        sb.append(typeValue == 1 ? "required" : typeValue == 0 ? "optional" : "set");
        sb.append(", injection=");
        int injectionValue = this.injection;
        // Only injection codes 0, 1 and 2 have labels; any other code makes toString throw
        // AssertionError instead of returning text.
        if (injectionValue == 0) {
            str = "direct";
        } else if (injectionValue == 1) {
            str = "provider";
        } else if (injectionValue == 2) {
            str = "deferred";
        } else {
            throw new AssertionError(StringHelper.join("Unsupported injection: ", injectionValue));
        }
        return StringHelper.finish(sb, str, "}");
    }

    public Dependency(QualifiedType key, int type, int injection) {
        this.key = key;
        this.type = type;
        this.injection = injection;
    }
}
