package net.lorletix.economy.finance;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.lorletix.economy.core.text.NumberUtil;
import net.lorletix.economy.core.text.TimeUtil;

/**
 * Follows Binance spot prices for the assets an administrator points at real markets,
 * times a configured multiplier.
 *
 * <p>The bulk request for all followed symbols is attempted first. Sending
 * <code>symbols</code> makes Binance reject the whole banner when a single symbol is not
 * listed, so as soon as Binance rejects it that way, a single timed GET per symbol
 * identifies the good ones. Unknown symbols are dropped and their assets stay simulated.
 * Only a failure reaching any host counts as an outage.</p>
 */
public final class RealPriceFeed {

    /** The hosts used when none are configured. */
    public static final List<String> DEFAULT_HOSTS =
            List.of("https://data-api.binance.vision", "https://api.binance.com");

    /** The shortest refresh that is honoured. */
    public static final long MIN_REFRESH_MILLIS = 10_000L;

    /** The delay between rounds while the feed is idle: off the primary clock or switched off. */
    public static final long IDLE_MILLIS = 30_000L;

    /** The longest delay the backoff grows to, unless the refresh itself is longer. */
    static final long MAX_BACKOFF_MILLIS = 10 * 60_000L;

    /** The ceiling on what a host may ask for through Retry-After. */
    static final long MAX_RETRY_AFTER_MILLIS = 60 * 60_000L;

    /** The largest answer body that is read. */
    static final int MAX_BODY = 1 << 20;

    private static final String PATH = "/api/v3/ticker/price";

    /** What Binance accepts as a spot symbol: capital letters and digits. */
    private static final Pattern SYMBOL = Pattern.compile("[A-Z0-9]{2,20}");

    /** A host is a scheme plus a name, with no path that would double the endpoint's. */
    private static final Pattern HOST = Pattern.compile("https?://[A-Za-z0-9.\\-]+(:[0-9]{1,5})?");

    /** Enough digits to keep a factor like 0.000001 without losing it to rounding. */
    private static final MathContext MC = new MathContext(20, RoundingMode.HALF_UP);

    /** The configured settings and the asset-to-target wiring. */
    private record Config(Settings settings, Map<String, Target> targets) {}

    /** The current configuration, replaced whole by configure() and picked up by the next refresh. */
    private volatile Config config = new Config(Settings.off(), Map.of());

    private final Transport transport;
    private final Consumer<String> info;
    private final Consumer<String> warn;

    /** The configuration the wiring below was built from; a new instance means "rebuild". */
    private Config applied;

    /** The normalized settings in force for this round. */
    private Settings active = Settings.off();

    /** asset id -> global multiplier times the asset's own: the price is factor * Binance price. */
    private final Map<String, BigDecimal> factors = new HashMap<>();

    /** asset id -> the symbol it follows. */
    private final Map<String, String> following = new LinkedHashMap<>();

    /** Just picked up or re-factored: the next price replaces rather than moves. */
    private final Set<String> rebase = new LinkedHashSet<>();

    /** Symbols that are malformed or unknown to Binance; left out until the configuration changes. */
    private final Set<String> invalid = new LinkedHashSet<>();

    /** Assets whose multiplier and price make no usable price (0, or overflowing). */
    private final Set<String> unusable = new LinkedHashSet<>();

    /** The host that answered last; preferred, so a failing one loses its place. */
    private int preferredHost;

    /** Consecutive attempts that did not get a usable banner: the backoff's exponent. */
    private int failures;
    private long downSince;

    /** Retry-After heard while asking one symbol at a time this round; 0 when none. */
    private long probeRetryAfter;

    /** Whether the followed pairs were announced since the last configuration. */
    private boolean announced;

    public RealPriceFeed(Transport transport, Consumer<String> info, Consumer<String> warn) {
        this.transport = transport;
        this.info     = info;
        this.warn     = warn;
    }

    /** Installs a configuration; effective at the next refresh, reloads included. */
    public void configure(Settings settings, Map<String, Target> targets) {
        // The targets are copied, so later changes to the caller's map have no effect. The field
        // is volatile so the refresh thread sees the new instance.
        this.config = new Config(
                settings == null ? Settings.off() : settings,
                Collections.unmodifiableMap(new LinkedHashMap<>(targets == null ? Map.of() : targets)));
    }

    /**
     * This reads the configured settings, which may not have been applied by a refresh yet.
     */
    public boolean enabled() {
        return config.settings().enabled();
    }

    /**
     * How long a feed price stays fresh: three refreshes, never less than two minutes,
     * never more than three days.
     */
    public long staleAfterMillis() {
        long refresh = Math.max(MIN_REFRESH_MILLIS, config.settings().refreshMillis());
        // This reads the raw configured refresh, not the normalized one, hence the floor of 10s. A
        // 10s refresh gives max(120s, 30s) = 120s, 60s gives 180s, and a refresh above 24h is cut
        // to 24h, giving the three-day ceiling.
        return Math.max(2 * 60_000L, 3 * Math.min(refresh, 24 * 3_600_000L));
    }

    /** Closes the transport. */
    public void close() {
        try {
            transport.close();
        } catch (Exception ignored) {
            // closing is best effort and must not break a shutdown
        }
    }

    /**
     * One round: brings the wiring in line with the configuration, fetches prices and
     * anchors the assets that got one. Off the primary clock it only waits.
     * {@code assets} maps an id to its asset, possibly null.
     */
    public synchronized Round refresh(boolean primary, Function<String, Asset> assets) {
        // Non-primary rounds touch no state, so a new configuration is only applied once this
        // instance is primary again.
        if (!primary) {
            return new Round(IDLE_MILLIS, List.of(), List.of());
        }
        Config current = this.config;
        // Record equality compares by value, so a reload with identical settings and targets does
        // not rebuild anything. BigDecimal.equals is scale-sensitive, though, so a multiplier of 1
        // becoming 1.0 counts as a change and resets the failure count and warnings.
        if (!current.equals(applied)) {
            apply(current);
        }

        Set<Asset> changed = new LinkedHashSet<>();
        List<Asset> released = new ArrayList<>();
        Map<String, String> wanted = new LinkedHashMap<>();
        if (active.enabled()) {
            for (Map.Entry<String, Target> entry : current.targets().entrySet()) {
                String symbol = entry.getValue().symbol();
                // A symbol found unknown stays out of the wanted wiring until the configuration
                // changes. Without this filter, reconcile would pick it up again every round.
                if (!invalid.contains(symbol)) {
                    wanted.put(entry.getKey(), symbol);
                }
            }
        }

        // The diff runs first, so a stopped asset detaches even when the banner fails.
        reconcile(wanted, assets, changed, released);

        if (following.isEmpty()) {
            // Nothing to follow needs no traffic; the timer keeps ticking to notice new wiring.
            return new Round(active.enabled() ? active.refreshMillis() : IDLE_MILLIS,
                    List.copyOf(changed), released);
        }

        // Several assets may follow one symbol; it is asked for only once.
        List<String> symbols = new ArrayList<>(new LinkedHashSet<>(following.values()));
        Fetch fetch = fetch(symbols);
        Map<String, BigDecimal> prices = new HashMap<>();
        Set<String> unknown = new LinkedHashSet<>();
        boolean reached = true;
        if (fetch.prices != null) {
            prices.putAll(fetch.prices);
            // A bulk answer only gets here when it priced at least one requested symbol. Any
            // requested symbol absent from it is taken as unknown.
            for (String symbol : symbols) {
                if (!prices.containsKey(symbol)) {
                    unknown.add(symbol);
                }
            }
        } else if (fetch.symbolHost != null) {
            // The banner was rejected whole but the host answered: ask one symbol at a
            // time. The answers give a price wherever there is one and tell apart a
            // symbol that does not exist from a failure that should be retried.
            probeRetryAfter = 0L;
            reached = probe(fetch.symbolHost, symbols, prices, unknown);
        } else {
            reached = false;
        }

        for (String symbol : unknown) {
            // The set's add returns true only the first time, so each unknown symbol warns once
            // per configuration.
            if (invalid.add(symbol)) {
                // The owners are collected before release, which removes them from following.
                List<String> owners = owners(symbol);
                warn.accept("Real prices: Binance does not know the symbol '" + symbol + "' (asset "
                        + String.join(", ", owners) + "), so it stays simulated. "
                        + "Check real-symbol in finance.yml, then /eco reload.");
                for (String id : owners) {
                    release(id, assets, released);
                }
            }
        }

        long now = System.currentTimeMillis();
        // This runs after the releases above, so an asset dropped this round gets no price.
        for (Map.Entry<String, String> entry : following.entrySet()) {
            BigDecimal price = prices.get(entry.getValue());
            if (price == null) {
                continue;
            }
            Asset asset = assets.apply(entry.getKey());
            if (asset == null) {
                continue;
            }
            BigDecimal value = convert(price, factors.getOrDefault(entry.getKey(), BigDecimal.ONE));
            if (value == null) {
                if (unusable.add(entry.getKey())) {
                    warn.accept("Real prices: " + entry.getValue() + " times the price-multiplier of "
                            + entry.getKey() + " is not a usable price (it rounds to 0 or is enormous),"
                            + " so its last price stays. Change the price-multiplier.");
                }
                continue;
            }
            // The set's remove returns true once, so only the first price after a pick-up or
            // factor change goes through rebase. Later prices go through realPrice.
            if (rebase.remove(entry.getKey())) {
                asset.rebase(value);
            } else {
                asset.realPrice(value);
            }
            asset.realAt(now);
            changed.add(asset);
        }

        // Prices that a partial probe did find were already applied above, even though the round
        // counts as failed.
        if (!reached) {
            // The increment comes before backoff, which uses failures as the exponent.
            failures++;
            long next = backoff(Math.max(fetch.retryAfterMillis,
                    fetch.symbolHost != null ? probeRetryAfter : 0L));
            if (failures == 1) {
                // One warning per outage; the recovery brings the second one.
                downSince = now;
                // The problem list is empty when the bulk request was answered with a symbol
                // rejection and then the per-symbol probe failed.
                String why = fetch.problems.isEmpty()
                        ? "it stopped answering while the symbols were being checked one by one"
                        : String.join("; ", fetch.problems);
                warn.accept("Real prices: Binance cannot be reached (" + why + "). The coins keep"
                        + " their last price; next attempt in " + TimeUtil.compact(Duration.ofMillis(next))
                        + ", then less and less often until it answers.");
            }
            return new Round(next, List.copyOf(changed), released);
        }

        if (failures > 0) {
            info.accept("Real prices: Binance answers again, after " + failures + " failed attempt"
                    + (failures == 1 ? "" : "s") + " over "
                    + TimeUtil.compact(Duration.ofMillis(now - downSince)) + ". Prices are live.");
            failures = 0;
            downSince = 0L;
        }
        // following can have emptied during this round, when every symbol turned out unknown.
        if (!announced && !following.isEmpty()) {
            announced = true;
            List<String> pairs = new ArrayList<>();
            for (Map.Entry<String, String> entry : following.entrySet()) {
                pairs.add(entry.getKey() + "=" + entry.getValue());
            }
            info.accept("Real prices from Binance: " + String.join(", ", pairs) + ", every "
                    + TimeUtil.compact(Duration.ofMillis(active.refreshMillis()))
                    + " via " + hostName(active.hosts().get(preferredHost)) + ".");
        }
        return new Round(active.refreshMillis(), List.copyOf(changed), released);
    }

    /**
     * The Binance price times the factor, at 8 decimals; null when that is not a usable
     * price.
     */
    static BigDecimal convert(BigDecimal price, BigDecimal factor) {
        // Multiply at 20 significant digits, then round to 8 decimals. A price of 0.00001234 times
        // a factor of 0.0001 is 1.234e-9, which rounds to 0 and is rejected below.
        BigDecimal value = price.multiply(factor, MC).setScale(8, RoundingMode.HALF_UP);
        // This catches both a price that rounds to zero and a negative one.
        if (value.signum() <= 0) {
            return null;
        }
        // The caller treats a null result as an unusable price and keeps the asset's last one.
        return NumberUtil.sane(value);
    }

    /**
     * Rebuilds the wiring for a new configuration. An asset still followed whose factor
     * changed is rebased, so its price moves to the new anchor at once.
     */
    private void apply(Config config) {
        // This resets everything derived from the old wiring, so symbols once rejected are tried
        // again. preferredHost must go back to 0 because it indexes the host list, which may now
        // be shorter.
        applied = config;
        // This keeps the old factors, taken before the clear below, so a changed factor can be
        // detected per asset.
        Map<String, BigDecimal> before = new HashMap<>(factors);
        invalid.clear();
        unusable.clear();
        factors.clear();
        preferredHost = 0;
        failures = 0;
        downSince = 0L;
        announced = false;
        active = normalize(config.settings);
        // When disabled, factors stay empty and refresh builds an empty wanted map, so reconcile
        // releases every followed asset.
        if (!active.enabled()) {
            return;
        }
        Map<String, Target> targets = config.targets;
        for (Map.Entry<String, Target> entry : targets.entrySet()) {
            String id = entry.getKey();
            Target target = entry.getValue();
            String symbol = target.symbol();
            if (symbol == null || !SYMBOL.matcher(symbol).matches()) {
                invalid.add(String.valueOf(symbol));
                warn.accept("Real prices: real-symbol '" + symbol + "' of asset " + id
                        + " is not a Binance symbol (capital letters and digits, like BTCUSDT),"
                        + " so it stays simulated.");
                continue;
            }
            // A quote mismatch only warns; the asset is still followed with its factor.
            if (!symbol.endsWith(active.quote())) {
                warn.accept("Real prices: real-symbol " + symbol + " of asset " + id
                        + " is not priced in " + active.quote()
                        + " (finance.real-prices.quote), but price-multiplier converts "
                        + active.quote() + ". It will follow Binance anyway: check that this is what you want.");
            }
            BigDecimal own = target.multiplier();
            if (own == null || own.signum() <= 0) {
                warn.accept("Real prices: price-multiplier of asset " + id + " must be above 0; using 1.");
                own = BigDecimal.ONE;
            }
            BigDecimal factor = active.multiplier().multiply(own, MC);
            factors.put(id, factor);
            BigDecimal old = before.get(id);
            // Only assets already followed with a known old factor are rebased here; compareTo
            // ignores scale, so 1 versus 1.0 does not rebase. Newly followed assets are rebased by
            // reconcile instead.
            if (following.containsKey(id) && old != null && old.compareTo(factor) != 0) {
                rebase.add(id);
            }
        }
    }

    /** Checks the raw settings, warning about and replacing values that are out of range. */
    private Settings normalize(Settings raw) {
        if (!raw.enabled()) {
            return raw;
        }
        long refresh = raw.refreshMillis();
        // Refresh is clamped to between 10s and 24h; only the lower bound warns.
        if (refresh < MIN_REFRESH_MILLIS) {
            warn.accept("Real prices: refresh must be at least 10s; using 10s.");
            refresh = MIN_REFRESH_MILLIS;
        }
        refresh = Math.min(refresh, 24 * 3_600_000L);
        long timeout = raw.timeoutMillis();
        if (timeout < 1_000L || timeout > 30_000L) {
            // Out-of-range values are clamped: 45_000 becomes 30_000, and 500 becomes 1_000.
            timeout = Math.max(1_000L, Math.min(30_000L, timeout));
            warn.accept("Real prices: timeout must be between 1s and 30s; using "
                    + TimeUtil.compact(Duration.ofMillis(timeout)) + ".");
        }
        List<String> hosts = new ArrayList<>();
        for (String host : raw.hosts() == null ? List.<String>of() : raw.hosts()) {
            String clean = host == null ? "" : host.trim();
            while (clean.endsWith("/")) {
                clean = clean.substring(0, clean.length() - 1);
            }
            if (HOST.matcher(clean).matches()) {
                if (!hosts.contains(clean)) {
                    hosts.add(clean);
                }
            } else {
                warn.accept("Real prices: '" + host
                        + "' in hosts is not an address like https://data-api.binance.vision; skipped.");
            }
        }
        // When every configured host is rejected or none is given, the defaults are used.
        if (hosts.isEmpty()) {
            hosts.addAll(DEFAULT_HOSTS);
        }
        String quote = raw.quote() == null || raw.quote().isBlank()
                ? "USDT" : raw.quote().trim().toUpperCase(Locale.ROOT);
        BigDecimal multiplier = raw.multiplier();
        if (multiplier == null || multiplier.signum() <= 0) {
            warn.accept("Real prices: price-multiplier must be above 0; using 1.");
            multiplier = BigDecimal.ONE;
        }
        return new Settings(true, List.copyOf(hosts), refresh, timeout, quote, multiplier);
    }

    /** The wiring moves to what the administrator configured; everything else stays as it is. */
    private void reconcile(Map<String, String> wanted, Function<String, Asset> assets,
                           Set<Asset> changed, List<Asset> released) {
        // This iterates over a copy because release removes from following. An id that is no
        // longer wanted, or wants another symbol, is released; a changed symbol is then picked up
        // again as new below.
        for (Map.Entry<String, String> entry : new ArrayList<>(following.entrySet())) {
            if (!entry.getValue().equals(wanted.get(entry.getKey()))) {
                release(entry.getKey(), assets, released);
            }
        }
        for (Map.Entry<String, String> entry : wanted.entrySet()) {
            if (following.containsKey(entry.getKey())) {
                continue;
            }
            Asset asset = assets.apply(entry.getKey());
            // An asset that is not loaded is not followed yet and is tried again next round.
            if (asset == null) {
                continue;
            }
            following.put(entry.getKey(), entry.getValue());
            rebase.add(entry.getKey());
            asset.realSymbol(entry.getValue());
            changed.add(asset);
        }
    }

    private void release(String id, Function<String, Asset> assets, List<Asset> released) {
        // Releasing an id that is not followed does nothing, so repeated releases are harmless.
        if (following.remove(id) == null) {
            return;
        }
        // The rebase mark is dropped even when the asset is not loaded, so a later pick-up starts
        // from a fresh rebase.
        rebase.remove(id);
        Asset asset = assets.apply(id);
        if (asset == null) {
            return;
        }
        asset.realSymbol(null);
        released.add(asset);
    }

    private List<String> owners(String symbol) {
        List<String> owners = new ArrayList<>();
        for (Map.Entry<String, String> entry : following.entrySet()) {
            if (entry.getValue().equals(symbol)) {
                owners.add(entry.getKey());
            }
        }
        return owners;
    }

    /**
     * How long to wait after an attempt that did not get a usable banner: the refresh,
     * doubled per consecutive failure up to ten minutes (or the refresh, if longer), and
     * never less than the host's Retry-After, itself capped at an hour.
     */
    private long backoff(long retryAfterMillis) {
        long refresh = active.refreshMillis();
        long cap = Math.max(refresh, MAX_BACKOFF_MILLIS);
        // failures is at least 1 here, so even the first miss doubles: with a 60s refresh, 1
        // failure waits 120s, 3 wait 480s, and 4 hit the 600s cap. The shift stops at 16, so even
        // a 24h refresh (86_400_000 << 16, about 5.7e12) cannot overflow a long.
        long delay = Math.min(cap, refresh << Math.min(failures, 16));
        // A Retry-After of 7200s is first cut to 3_600_000 ms and then wins over a smaller
        // backoff. Without it, 0 leaves the backoff alone.
        return Math.max(delay, Math.min(retryAfterMillis, MAX_RETRY_AFTER_MILLIS));
    }

    private static boolean answersAny(TickerJson.Answer answer, List<String> symbols) {
        for (String symbol : symbols) {
            if (answer.prices().containsKey(symbol)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks for one symbol at a time after the banner was rejected. A symbol that exists
     * gets its price, one Binance rejects as invalid goes into {@code unknown}, and any
     * other outcome marks the round incomplete. The prices already found are kept.
     */
    private boolean probe(String host, List<String> symbols,
                          Map<String, BigDecimal> prices, Set<String> unknown) {
        boolean complete = true;
        for (String symbol : symbols) {
            try {
                // The symbol goes into the URL unencoded; only symbols matching SYMBOL ever reach
                // following.
                Response response = transport.get(
                        URI.create(host + PATH + "?symbol=" + symbol),
                        Duration.ofMillis(active.timeoutMillis()));
                TickerJson.Answer answer = TickerJson.read(response == null ? null : response.body());
                if (response != null && response.status() == 200 && answer.prices().containsKey(symbol)) {
                    prices.put(symbol, answer.prices().get(symbol));
                } else if (response != null && response.status() == 400 && answer.symbolError()) {
                    unknown.add(symbol);
                } else {
                    complete = false;
                    if (response != null && response.retryAfterMillis() > 0) {
                        // The host asked to be left alone: the remaining symbols wait for the next round.
                        probeRetryAfter = response.retryAfterMillis();
                        return false;
                    }
                }
            } catch (InterruptedException stop) {
                Thread.currentThread().interrupt();
                return false;
            } catch (Exception ignored) {
                // Any other failure marks the round incomplete but still lets the remaining
                // symbols be asked.
                complete = false;
            }
        }
        return complete;
    }

    /** What one bulk request got: the prices, or the host that rejected the symbols, and the problems met. */
    private record Fetch(Map<String, BigDecimal> prices,
                         /**
                          * The host that answered while rejecting the symbols themselves;
                          * non-null makes the caller ask one symbol at a time.
                          */
                         String symbolHost,
                         List<String> problems,
                         /** Longest Retry-After heard from any host: push the next attempt past it. */
                         long retryAfterMillis) {}

    /**
     * Asks each host for all symbols at once, the preferred one first, until one answers
     * with prices or rejects the symbols.
     */
    private Fetch fetch(List<String> symbols) {
        // This builds a JSON array such as ["BTCUSDT","ETHUSDT"], then URL-encodes it. The quoting
        // needs no escaping because symbols match SYMBOL.
        StringBuilder list = new StringBuilder("[");
        for (int i = 0; i < symbols.size(); i++) {
            if (i > 0) {
                list.append(',');
            }
            list.append('"').append(symbols.get(i)).append('"');
        }
        String query = "?symbols=" + URLEncoder.encode(list.append(']').toString(), StandardCharsets.UTF_8);
        List<String> hosts = active.hosts();
        List<String> problems = new ArrayList<>();
        long retryAfter = 0L;
        for (int i = 0; i < hosts.size(); i++) {
            // Hosts are tried starting at the preferred one and wrapping around: with 2 hosts and
            // preferredHost 1, the order is 1, then 0.
            int index = (preferredHost + i) % hosts.size();
            String host = hosts.get(index);
            Response response;
            try {
                response = transport.get(URI.create(host + PATH + query), Duration.ofMillis(active.timeoutMillis()));
            } catch (InterruptedException stop) {
                Thread.currentThread().interrupt();
                problems.add(hostName(host) + ": interrupted");
                break; // interrupted: the other hosts are not tried
            } catch (Exception failed) {
                problems.add(hostName(host) + ": " + describe(failed));
                continue;
            }
            if (response == null) {
                problems.add(hostName(host) + ": no answer");
                continue;
            }
            TickerJson.Answer answer = TickerJson.read(response.body());
            // A 200 answer that prices none of the requested symbols counts as a failure for this
            // host.
            if (response.status() == 200 && answer.readable() && answersAny(answer, symbols)) {
                preferredHost = index;
                return new Fetch(answer.prices(), null, problems, 0L);
            }
            if (response.status() == 400 && answer.symbolError()) {
                // The host answered but rejected a symbol: the caller asks per symbol.
                preferredHost = index;
                return new Fetch(null, host, problems, retryAfter);
            }
            // Only hosts that failed with a status contribute a Retry-After; the longest one is
            // kept.
            retryAfter = Math.max(retryAfter, response.retryAfterMillis());
            problems.add(hostName(host) + ": HTTP " + response.status()
                    + (answer.message() == null ? (response.status() == 200 ? " without a price list" : "")
                    : " " + clean(answer.message())));
        }
        return new Fetch(null, null, problems, retryAfter);
    }

    /** The part worth telling someone about: "data-api.binance.vision", not the full address. */
    static String hostName(String host) {
        // An address without "://" is returned as given.
        int start = host.indexOf("://");
        return start < 0 ? host : host.substring(start + 3);
    }

    private static String describe(Exception failed) {
        // This comes first because connect timeouts are also HttpTimeoutExceptions.
        if (failed instanceof HttpTimeoutException) {
            return "no answer within the timeout";
        }
        // This is checked before ConnectException because an unknown host may come wrapped as the
        // cause of another exception.
        if (failed instanceof UnknownHostException || failed.getCause() instanceof UnknownHostException) {
            return "unknown host (no internet, or DNS)";
        }
        if (failed instanceof ConnectException) {
            return "cannot connect (no internet, DNS or a firewall)";
        }
        String message = failed.getMessage();
        return failed.getClass().getSimpleName() + (message == null ? "" : " " + clean(message));
    }

    /**
     * Log and chat lines: drop control characters (a host can put anything it likes into an
     * error body, including line breaks) and cap the length.
     */
    private static String clean(String text) {
        // \p{Cntrl} covers the ASCII control characters, including CR, LF and tab.
        String flat = text.replaceAll("\\p{Cntrl}", " ").trim();
        // Longer text keeps its first 120 characters, then "...".
        return flat.length() > 120 ? flat.substring(0, 120) + "..." : flat;
    }

    /** The tuned settings, as the config delivers them. Validated when a refresh applies them. */
    public record Settings(boolean enabled, List<String> hosts, long refreshMillis,
                           long timeoutMillis, String quote, BigDecimal multiplier) {

        /** Switched off, defaults everywhere else: the state before anything is configured. */
        public static Settings off() {
            return new Settings(false, DEFAULT_HOSTS, 60_000L, 5_000L, "USDT", BigDecimal.ONE);
        }
    }

    /** How one asset follows the market: its Binance symbol and its own price multiplier. */
    public record Target(String symbol, BigDecimal multiplier) {}

    /**
     * {@code changed}: anchored and/or rewired; {@code released}: no longer following a
     * real symbol.
     */
    public record Round(long nextDelayMillis, List<Asset> changed, List<Asset> released) {}

    /**
     * The outcome of a GET.
     *
     * @param retryAfterMillis how long the server asked to be left alone in the Retry-After
     *                         header; 0 when it sent none (or one that is not seconds).
     */
    public record Response(int status, String body, long retryAfterMillis) {}

    /**
     * The only way out of the feed. An {@link InterruptedException} means the thread
     * must stop.
     */
    public interface Transport extends AutoCloseable {

        Response get(URI uri, Duration timeout) throws IOException, InterruptedException;

        @Override
        default void close() {
        }
    }

    /**
     * One {@link HttpClient}, built lazily and kept while the timeout stays, so connections
     * are reused between banners; one whose timeout changed is rebuilt. Once closed the
     * transport stays closed and every call fails.
     */
    public static final class HttpTransport implements Transport {

        private final String userAgent;
        private HttpClient client;
        private long clientTimeout = -1L;
        private boolean closed;

        public HttpTransport(String userAgent) {
            this.userAgent = Objects.requireNonNull(userAgent);
        }

        @Override
        public Response get(URI uri, Duration timeout) throws IOException, InterruptedException {
            HttpClient http = client(timeout);
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .timeout(timeout)
                    .header("User-Agent", userAgent)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
            // The whole exchange is bounded at twice the timeout and the body in size,
            // so a host stalling mid-body cannot park this thread.
            CompletableFuture<HttpResponse<String>> pending = http.sendAsync(request,
                    HttpResponse.BodyHandlers.limiting(
                            HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8), MAX_BODY));
            try {
                // The request timeout only covers getting the headers. This wait bounds the whole
                // exchange: a 5s timeout gives 10_000 ms.
                HttpResponse<String> response = pending.get(timeout.toMillis() * 2L, TimeUnit.MILLISECONDS);
                return new Response(response.statusCode(), response.body(), retryAfter(response));
            } catch (TimeoutException slow) {
                pending.cancel(true);
                // Reported as HttpTimeoutException so describe() words it as a timeout.
                throw new HttpTimeoutException("no complete answer within "
                        + (timeout.toMillis() * 2L) + "ms");
            } catch (ExecutionException failed) {
                Throwable cause = failed.getCause();
                // IOExceptions are unwrapped so callers see HttpTimeoutException or
                // ConnectException themselves, which describe() depends on.
                if (cause instanceof IOException io) {
                    throw io;
                }
                throw new IOException(cause == null ? "request failed" : cause.toString(), cause);
            }
        }

        /**
         * Synchronized because get and close may run on different threads and share the client.
         */
        private synchronized HttpClient client(Duration timeout) throws IOException {
            if (closed) {
                throw new IOException("the plugin is shutting down");
            }
            // The connect timeout is fixed when the client is built, so a changed timeout needs a
            // new client.
            if (client == null || clientTimeout != timeout.toMillis()) {
                if (client != null) {
                    client.shutdownNow();
                }
                client = HttpClient.newBuilder()
                        .connectTimeout(timeout)
                        .followRedirects(HttpClient.Redirect.NORMAL)
                        .build();
                clientTimeout = timeout.toMillis();
            }
            return client;
        }

        /** The Retry-After header in milliseconds when it is given in seconds; 0 otherwise. */
        private static long retryAfter(HttpResponse<?> response) {
            return response.headers().firstValue("Retry-After")
                    .map(value -> {
                        try {
                            // A negative value counts as 0, and "120" gives 120_000 ms.
                            return Math.max(0L, Long.parseLong(value.trim())) * 1_000L;
                        } catch (NumberFormatException notSeconds) {
                            return 0L; // the HTTP-date form is not supported
                        }
                    })
                    .orElse(0L);
        }

        @Override
        public synchronized void close() {
            // The flag is never cleared, so any later call to client() throws.
            closed = true;
            if (client != null) {
                client.shutdownNow();
                client = null;
            }
        }
    }
}
