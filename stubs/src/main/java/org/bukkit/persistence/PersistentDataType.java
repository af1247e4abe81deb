// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.persistence;

/** A stored value type; the stand-in keeps values as their complex type. */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = of(Byte.class);
    PersistentDataType<String, String> STRING = of(String.class);

    Class<C> getComplexType();

    private static <T> PersistentDataType<T, T> of(Class<T> type) {
        return new PersistentDataType<>() {
            @Override public Class<T> getComplexType() { return type; }
        };
    }
}
