// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.persistence;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import org.bukkit.NamespacedKey;

/** Values by key; a value is found only through a type whose complex class matches it. */
public final class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, type.getComplexType().cast(value));
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }


    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    public boolean isEmpty() { return values.isEmpty(); }

    /** A copy with the same values (values are immutable). */
    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    /** Writes the values sorted by key (for item serialisation). */
    public void write(DataOutputStream out) throws IOException {
        Map<String, Object> sorted = new TreeMap<>();
        values.forEach((k, v) -> sorted.put(k.toString(), v));
        out.writeInt(sorted.size());
        for (Map.Entry<String, Object> e : sorted.entrySet()) {
            out.writeUTF(e.getKey());
            if (e.getValue() instanceof Byte b) { out.writeByte('B'); out.writeByte(b); }
            else { out.writeByte('S'); out.writeUTF((String) e.getValue()); }
        }
    }

    public void read(DataInputStream in) throws IOException {
        for (int i = in.readInt(); i > 0; i--) {
            NamespacedKey key = NamespacedKey.fromString(in.readUTF());
            values.put(key, in.readByte() == 'B' ? (Object) in.readByte() : in.readUTF());
        }
    }

    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer c && c.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
