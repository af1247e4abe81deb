package net.lorletix.economy.core.diag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Captures unexpected failures: logs the stack trace with a short support
 * reference (SE-...), throttled by distinct error signature so a failing hot
 * path cannot flood the console. No external service is contacted.
 */
public final class ErrorReporter {

    private final Logger logger;
    private final Map<String, Long> lastLogged = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private volatile String lastId = "-";
    private volatile String lastMessage = "-";

    public ErrorReporter(Logger logger) {
        this.logger = logger;
    }

    /**
     * Logs the error (throttled per signature) and returns its support id.
     */
    public String report(Throwable error, String context) {
        // Counter and the low 12 bits of the clock, in hex with no separator. For example, counter
        // 26 and millis ending in 0x3F1 give "SE-1A3F1".
        String id = "SE-" + Integer.toHexString(counter.incrementAndGet()).toUpperCase()
                + Integer.toHexString((int) (System.currentTimeMillis() & 0xFFF)).toUpperCase();
        lastId = id;
        // Updated even when the log line below is throttled.
        lastMessage = context + ": " + error.getClass().getSimpleName() + " " + error.getMessage();

        // String, not hashCode: colliding signatures would hide real errors.
        String signature = context + "|" + error.getClass().getName() + "|"
                + (error.getStackTrace().length > 0 ? error.getStackTrace()[0].toString() : "?");
        long now = System.currentTimeMillis();
        Long previous = lastLogged.get(signature);
        // Each signature logs at most once per 60 seconds. Later reports in that window return an
        // id that never appears in the log.
        if (previous == null || now - previous > 60_000) {
            lastLogged.put(signature, now);
            logger.log(Level.SEVERE, "[" + id + "] " + context, error);
        }
        return id;
    }

    public String lastId() {
        return lastId;
    }

    public String lastMessage() {
        return lastMessage;
    }

    public int count() {
        return counter.get();
    }
}
