package net.lorletix.economy.core.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Keeps config problems until they are printed.
 *
 * <p>Stores problem details and drops duplicate console messages. It can also forward problems
 * live to a sink once one is set.</p>
 */
final class ProblemLog {

    private final List<ConfigService.Problem> details = new ArrayList<>();
    /**
     * Duplicates are judged by console text alone, so a second problem with the same text and a
     * different key is dropped.
     */
    private final Set<String> seen = new HashSet<>();
    /**
     * Index of the first problem not yet handed out, either live or through takeUnprinted.
     */
    private int printed;
    private Consumer<String> live;

    /**
     * Reset the per-load tallies so a reload reports only its own issues.
     */
    synchronized void clear() {
        details.clear();
        seen.clear();
        // The live sink is kept across a reload, so printing stays on.
        printed = 0;
    }

    /**
     * Record a problem unless the same console text was already recorded this load.
     */
    synchronized void add(String key, String console, Object... placeholders) {
        if (!seen.add(console)) {
            return;
        }
        details.add(new ConfigService.Problem(key, console, placeholders));
        if (live == null) {
            return;
        }
        // Flushes the backlog as well. Problems recorded before the sink was set are printed when
        // the next new problem arrives.
        for (int i = printed; i < details.size(); i++) {
            live.accept(details.get(i).console());
        }
        printed = details.size();
    }

    /**
     * Return problems added since the last read.
     */
    synchronized List<String> takeUnprinted() {
        List<String> out = new ArrayList<>();
        for (int i = printed; i < details.size(); i++) {
            out.add(details.get(i).console());
        }
        printed = details.size();
        return out;
    }

    /**
     * Forward future problems to the live sink.
     */
    synchronized void printLive(Consumer<String> sink) {
        // Setting the sink prints nothing by itself.
        this.live = sink;
    }

    /**
     * Return console lines.
     */
    synchronized List<String> lines() {
        List<String> out = new ArrayList<>(details.size());
        for (ConfigService.Problem problem : details) {
            out.add(problem.console());
        }
        return out;
    }

    /**
     * Return detailed problems.
     */
    synchronized List<ConfigService.Problem> details() {
        return List.copyOf(details);
    }
}
