// Stand-in for ShadowEssentials' suite registry (not obtainable here): only what ShadowEconomy's SuiteBridge calls.
package net.lorletix.essentials.api.suite;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The suite's plug-ins as they announced themselves, by id. */
public final class SuiteRegistry {
    private final Map<String, PluginInfo> announced = new ConcurrentHashMap<>();

    public void announce(PluginInfo info) { announced.put(info.id(), info); }

    public Collection<PluginInfo> announced() { return List.copyOf(announced.values()); }

    public record PluginInfo(String id, String displayName, String version, int apiVersion, List<Class<?>> provides) {
        public static Builder builder(String id) { return new Builder(id); }

        public static final class Builder {
            private final String id;
            private String displayName, version;
            private int apiVersion;
            private List<Class<?>> provides = List.of();

            private Builder(String id) { this.id = id; displayName = id; }

            public Builder displayName(String value) { displayName = value; return this; }
            public Builder version(String value) { version = value; return this; }
            public Builder apiVersion(int value) { apiVersion = value; return this; }
            public Builder provides(Class<?>... types) { provides = List.of(types); return this; }
            public PluginInfo build() { return new PluginInfo(id, displayName, version, apiVersion, provides); }
        }
    }
}
