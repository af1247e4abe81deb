package net.lorletix.economy.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.config.ConfigFile;
import net.lorletix.economy.license.command.LicenseTools;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Controlla la licenza del plugin e tiene conto del periodo di grazia.
 */
public final class LicenseService {

    /**
     * Dove telefona il plugin se in config non c'è niente.
     * {@code license.activation-url} nel config permette di puntare altrove.
     */
    private static final String SERVIZIO_PREDEFINITO =
            "https://license-service.example";

    /**
     * Sent as the product field on both the periodic check and the claim request.
     */
    public static final String PRODUCT = "shadoweconomy";

    public enum Tier { FREE, PREMIUM, CREATOR }

    public enum State { ACTIVE, GRACE, FREE }

    private final EconomyCore core;
    /**
     * Volatile because the async tasks and the global thread read these without taking the lock
     * that check() holds.
     */
    private volatile Tier tier = Tier.FREE;
    private volatile State state = State.FREE;
    private volatile String reason = "license.reason.free";
    private volatile License license;
    private volatile String key;
    /**
     * An epoch day. 0 means no grace is running, and graceDaysLeft() then reports 0.
     */
    private volatile long graceUntil;
    /**
     * Defaults to 7. start() reads it from config with 0 and 60 as the bounds.
     */
    private int graceDays = 7;

    /** URL del servizio di attivazione. */
    private String activationUrl = "";
    /** Cerca da solo l'IP pubblico del server presso il servizio di attivazione. */
    private boolean resolvePublicIp = true;
    /** Una volta ottenuto, l'IP non si richiede più. */
    private volatile boolean publicIpLearned;

    /**
     * Synchronized because the async public-IP lookup adds to it while check() and fingerprint()
     * copy it. Every entry is lower-cased.
     */
    private final Set<String> addresses = Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * Holds lower-cased licence ids, so lookups must lower-case the id too.
     */
    private final Set<String> revoked = new LinkedHashSet<>();
    /**
     * Records each feature name the first time it is refused, so the free-version notice is logged
     * once per name.
     */
    private final Set<String> announced = Collections.synchronizedSet(new LinkedHashSet<>());

    public LicenseService(EconomyCore core) {
        this.core = core;
    }

    /**
     * Order matters here. Addresses and revocations are loaded before the first check() because
     * check() reads both, and the key must be read before check() and before the public-IP lookup.
     */
    public void start() {
        ConfigFile config = core.configs().main();
        if (config != null) {
            this.graceDays = config.getInt("license.grace-days", 7, 0, 60);
            this.activationUrl = config.getString("license.activation-url",
                    SERVIZIO_PREDEFINITO).trim();
            // Vuoto -> servizio predefinito.
            if (activationUrl.isEmpty()) activationUrl = SERVIZIO_PREDEFINITO;
            this.resolvePublicIp = config.getBool("license.resolve-public-ip", true);
        }
        // At this point only local and configured addresses are known. A licence bound to a public
        // IP behind NAT can start out in grace until the async lookup adds that IP.
        collectAddresses();
        loadRevocations();

        this.key = readKey();
        check();
        banner();

        // Ricontrollo ogni 15 minuti: scadenza oltrepassata a metà sessione,
        // indirizzi cambiati, revoca comunicata.
        core.scheduler().globalTimer(this::check, 20L * 60L * 15L, 20L * 60L * 15L);

        /* L'IP pubblico si ottiene in sottofondo, solo se c'è una chiave
         * installata. Intanto valgono i soli indirizzi di questa macchina:
         * il plugin non aspetta la rete. */
        resolvePublicIpIfLicensed();

        // Segnalazione al servizio di attivazione: subito e poi ogni 3 ore.
        if (!activationUrl.isEmpty()) {
            // The report runs async because fetch() can block for its timeouts. activateOnline()
            // does nothing while no valid licence is loaded.
            core.scheduler().async(this::activateOnline);
            // 20 × 60 × 60 × 3 = 216000 ticks, which is 3 hours at 20 ticks per second. The timer
            // fires on the global thread and only hands the network call off.
            core.scheduler().globalTimer(
                    () -> core.scheduler().async(this::activateOnline),
                    20L * 60L * 60L * 3L, 20L * 60L * 60L * 3L);
        }
    }

    /**
     * Dove leggere la chiave, in ordine di precedenza.
     */
    private String readKey() {
        // Precedence is environment, then JVM property, then license.yml, then license.key in
        // config, then the ShadowControl file. The first non-blank value wins, trimmed.
        String fromEnvironment = System.getenv("SHADOWECONOMY_LICENSE");
        if (fromEnvironment != null && !fromEnvironment.isBlank()) {
            return fromEnvironment.trim();
        }

        // Proprietà di sistema della JVM
        String fromProperty = System.getProperty("shadoweconomy.license");
        if (fromProperty != null && !fromProperty.isBlank()) {
            return fromProperty.trim();
        }

        // Il file della licenza, se già attivata con /eco license claim
        String stored = storedKey();
        if (!stored.isBlank()) {
            return stored.trim();
        }

        ConfigFile config = core.configs().main();
        String inline = config == null ? "" : config.getString("license.key", "");
        if (!inline.isBlank()) {
            return inline.trim();
        }

        // The last source returns null rather than "" when nothing is found.
        return fromShadowControl();
    }

    /**
     * Legge la chiave dal licenses.yml di ShadowControl, se il file c'è.
     */
    private String fromShadowControl() {
        try {
            // The plugins folder is the parent of this plugin's data folder. The key sits under
            // "shadoweconomy" in ShadowControl/licenses.yml.
            java.io.File plugins = core.configs().dataFolder().getParentFile();
            if (plugins == null) return null;
            java.io.File file = new java.io.File(new java.io.File(plugins, "ShadowControl"), "licenses.yml");
            if (!file.isFile()) return null;
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            String key = yaml.getString("shadoweconomy", "");
            return key == null || key.isBlank() ? null : key.trim();
        } catch (Exception unreadable) {
            return null;
        }
    }

    private File licenseFile() {
        return new File(core.plugin().getDataFolder(), "license.yml");
    }

    private String storedKey() {
        File file = licenseFile();
        // A missing file, an unreadable file or a missing key entry all give "".
        if (!file.isFile()) return "";
        try {
            String key = YamlConfiguration.loadConfiguration(file).getString("key", "");
            return key == null ? "" : key;
        } catch (Exception unreadable) {
            return "";
        }
    }

    /**
     * Salva la chiave in un file a parte, non in config.yml: una config
     * condivisa fa vedere impostazioni, non credenziali.
     */
    private void storeKey(String value) {
        File file = licenseFile();
        try {
            File folder = file.getParentFile();
            // If the folder cannot be created this returns without logging, unlike a failed save.
            if (folder != null && !folder.exists() && !folder.mkdirs()) return;
            // An existing file is loaded first so any other entries in it survive the rewrite.
            YamlConfiguration yaml = file.isFile() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
            yaml.set("key", value);
            yaml.options().setHeader(List.of(
                    "The ShadowEconomy licence.",
                    "",
                    "It lives here and not in the config because a config gets sent to support",
                    "and a licence does not. It writes itself with /eco license claim <code>."));
            yaml.save(file);
        } catch (Exception unwritable) {
            core.logger().warning("Licence: cannot write license.yml (" + unwritable.getMessage() + ").");
        }
    }

    /** Chiave del messaggio che spiega perché la chiave non è valida. */
    public static String reasonKeyOf(LicenseKey.Status status) {
        // MISSING maps to the plain free reason, so banner() shows no "Key not usable" line when
        // there simply is no key. Every other unlisted status falls to "forged".
        return switch (status) {
            case MISSING -> "license.reason.free";
            case MALFORMED -> "license.reason.malformed";
            case UNSUPPORTED -> "license.reason.unsupported";
            case TAMPERED -> "license.reason.tampered";
            default -> "license.reason.forged";
        };
    }

    /** Ricontrolla chiave, scadenza, indirizzi e revoche. */
    public synchronized void check() {
        // The checks run in order, and the first one that decides sets the state: signature,
        // creator key, revocation, Spigot buyer, expiry, server address.
        LicenseKey.Result result = LicenseKey.verify(key);

        if (!result.ok()) {
            // Niente chiave valida = free.
            this.license = null;
            free(reasonKeyOf(result.status()));
            return;
        }
        License found = result.license();
        this.license = found;

        // Creator keys skip revocation, buyer, expiry and address checks entirely.
        if (found.isUniversal()) {
            this.tier = Tier.CREATOR;
            this.state = State.ACTIVE;
            this.reason = "license.reason.creator";
            this.graceUntil = 0L;
            return;
        }

        if (revoked.contains(found.id().toLowerCase(Locale.ROOT))) {
            free("license.reason.revoked");
            return;
        }

        // Su Spigot l'acquirente della licenza deve essere chi ha scaricato il jar
        String buyer = found.buyer().trim();
        // The buyer test applies only when the jar carries a downloader id, the licence names a
        // buyer and the platform is Spigot. The comparison is on decimal text, so downloader 12345
        // matches buyer "12345" but not "012345".
        Integer downloader = spigotDownloader();
        if (downloader != null
                && !buyer.isEmpty()
                && found.platform() == License.Platform.SPIGOT
                && !String.valueOf(downloader).equals(buyer)) {
            free("license.reason.wrong-buyer");
            return;
        }

        // Grace counts from the expiry day. A licence expiring on day 20000 with 7 grace days
        // stays premium through day 20007 inclusive.
        if (found.isExpired()) {
            // Scaduta: grazia, poi declassamento alla base.
            grace(found.expires() + graceDays, "license.reason.expired");
            return;
        }

        // Unlike expiry, a wrong-server grace is counted from the day of this check, and each
        // later check recomputes it.
        if (!found.allows(new ArrayList<>(addresses))) {
            grace(LocalDate.now().toEpochDay() + graceDays, "license.reason.wrong-server");
            return;
        }

        // Only a licence that passes every test above gets full ACTIVE premium.
        this.tier = Tier.PREMIUM;
        this.state = State.ACTIVE;
        this.reason = "license.reason.ok";
        this.graceUntil = 0L;
    }

    private void free(String why) {
        this.tier = Tier.FREE;
        this.state = State.FREE;
        this.reason = why;
        this.graceUntil = 0L;
    }

    /**
     * The last day counts as inside, because the test is <=. Past it, tier and state both drop to
     * FREE while the reason stays.
     */
    private void grace(long until, String why) {
        this.reason = why;
        this.graceUntil = until;
        boolean inside = LocalDate.now().toEpochDay() <= until;
        this.tier = inside ? Tier.PREMIUM : Tier.FREE;
        this.state = inside ? State.GRACE : State.FREE;
    }

    public Tier tier() { return tier; }
    public State state() { return state; }
    public License license() { return license; }
    /** Chiave del messaggio col motivo dello stato attuale. */
    public String reasonKey() { return reason; }

    /** Premium oppure Creator (o grazia attiva): sblocca le funzioni a pagamento. */
    public boolean isPremium() { return tier != Tier.FREE; }

    /**
     * With graceUntil 20007, day 20005 gives 2 and day 20007 gives 0 while still in grace.
     */
    public long graceDaysLeft() {
        return graceUntil <= 0L ? 0L : Math.max(0L, graceUntil - LocalDate.now().toEpochDay());
    }

    /** Limiti efficaci: fuori dal Free sono infiniti (-1). */
    public Limits limits() {
        // The tier alone decides, so GRACE gets the full limits as well.
        return tier == Tier.FREE ? Limits.FREE : Limits.FULL;
    }

    /**
     * Restituisce {@code allowed}. Se è falso, annota una volta per nome
     * che la feature non fa parte della versione gratuita.
     */
    public boolean feature(String name, boolean allowed) {
        if (allowed) return true;
        if (announced.add(name)) {
            core.logger().info("[Premium] " + name + " is not part of the free version.");
        }
        return false;
    }

    /**
     * Vero se premium; altrimenti avvisa il mittente che la funzione
     * è riservata alla versione Premium.
     */
    public boolean require(CommandSender sender, String featureKey) {
        // A null sender gets a silent refusal.
        if (isPremium()) return true;
        if (sender != null) {
            core.messages().send(sender, "license.premium-only",
                    "feature", core.messages().string(sender, featureKey));
        }
        return false;
    }

    /** Verifica una chiave, la salva e ricontrolla. */
    public synchronized LicenseKey.Result activate(String candidate) {
        // A failing key changes nothing: the previous key, file and state are kept.
        LicenseKey.Result result = LicenseKey.verify(candidate);
        if (!result.ok()) return result;
        // The key was verified as typed but is kept and stored with all whitespace removed.
        this.key = candidate.replaceAll("\\s+", "");
        // Ora c'è davvero una chiave: adesso si può tentare l'IP pubblico
        resolvePublicIpIfLicensed();
        storeKey(this.key);
        check();
        // Segnala subito al servizio di attivazione; in silenzio se non risponde.
        if (!activationUrl.isEmpty()) {
            core.scheduler().async(this::activateOnline);
        }
        return result;
    }

    // --- indirizzi del server ---------------------------------------------

    private void collectAddresses() {
        // Quello da cui accetta davvero le connessioni, accanto a quelli della macchina
        try {
            // Throwable is caught so a server that cannot answer yet does not stop address
            // collection.
            String bound = Bukkit.getIp();
            if (bound != null && !bound.isBlank()) {
                addresses.add(bound.toLowerCase(Locale.ROOT));
            }
        } catch (Throwable ignored) {
        }

        // IP pubblico dichiarato in config: utile per una licenza dietro a NAT
        ConfigFile config = core.configs().main();
        if (config != null) {
            // Needed when the licence names a public address the machine cannot see locally.
            String advertised = config.getString("license.server-ip", "");
            if (!advertised.isBlank()) {
                addresses.add(advertised.trim().toLowerCase(Locale.ROOT));
            }
        }

        try {
            InetAddress local = InetAddress.getLocalHost();
            addresses.add(local.getHostName().toLowerCase(Locale.ROOT));
            addresses.add(local.getHostAddress().toLowerCase(Locale.ROOT));
        } catch (Exception ignored) {
        }
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // From the interfaces, only up, non-loopback, non-link-local IPv4 addresses are
                // kept.
                if (!network.isUp() || network.isLoopback()) continue;
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress()) continue;
                    if (address instanceof Inet4Address) {
                        addresses.add(address.getHostAddress().toLowerCase(Locale.ROOT));
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * L’IP pubblico vero (NAT / Pterodactyl) SOLO se c’è una chiave installata.
     * Senza chiave non si contatta il servizio: ShadowEconomy gira lo stesso
     * e usa i soli indirizzi di questa macchina.
     */
    private void resolvePublicIpIfLicensed() {
        // Once an IP has been learned it is never asked for again in this session. The volatile
        // key is read once so the null and blank tests apply to the same value.
        if (!resolvePublicIp || activationUrl.isEmpty() || publicIpLearned) return;
        String current = key;
        if (current == null || current.isBlank()) return; // niente chiave: niente rete
        core.scheduler().async(this::resolvePublicIp);
    }

    /**
     * IP pubblico in uscita chiesto al servizio di attivazione, in asincrono.
     *
     * <p>Serve dietro a NAT o su Pterodactyl, dove l'indirizzo che il plugin
     * vede in locale non coincide con quello da cui esce il server.
     */
    private void resolvePublicIp() {
        // fetch() returns null on any non-200 status, an oversized body or a network error.
        // publicIpLearned stays false then, so a later reload or activate retries.
        String seen = fetch(endpoint("ip"));
        if (seen == null) {
            // Niente da imparare adesso: si riprova al prossimo tentativo
            return;
        }

        String trimmed = seen.trim().toLowerCase(Locale.ROOT);
        // Only hex digits, dots and colons up to 64 characters pass. Anything else, such as an
        // HTML page, is ignored.
        if (trimmed.isEmpty() || trimmed.length() > 64 || !trimmed.matches("[0-9a-f.:]+")) {
            return;
        }

        // The flag is set before the add, so an address that was already known still stops further
        // lookups.
        publicIpLearned = true;
        if (!addresses.add(trimmed)) return; // già noto (non dietro NAT)

        // Il ricontrollo si riporta sul thread globale.
        core.scheduler().global(() -> {
            // The recheck runs on the global thread. The log line appears only when the new
            // address actually lifts the tier.
            Tier before = tier;
            check();
            if (tier != before && isPremium()) {
                core.logger().info("Licence: public address " + trimmed + " recognised.");
            }
        });
    }

    /**
     * Segnala il server al servizio di attivazione e gestisce le revoche.
     */
    private void activateOnline() {
        // The licence is read once, so a concurrent check() cannot swap it out halfway through
        // building the URL.
        License current = license;
        if (current == null) return;

        // Id and version go through urlSafe, and the fingerprint is hex, so none of these need
        // percent-encoding.
        String url = endpoint("check")
                + "?product=" + PRODUCT
                + "&id=" + urlSafe(current.id())
                + "&fingerprint=" + fingerprint()
                + "&version=" + urlSafe(core.plugin().getPluginMeta().getVersion())
                + "&players=" + Bukkit.getMaxPlayers();

        String answer = fetch(url);
        if (answer == null) return;

        String body = answer.toLowerCase(Locale.ROOT);
        // A body containing "revoked" anywhere, or "ok":false, counts as a revocation.
        if (body.contains("revoked") || body.contains("\"ok\":false")) {
            core.scheduler().global(() -> {
                // The revocation is kept only in memory, on the global thread. It survives
                // reload() but not a new service instance.
                revoked.add(current.id().toLowerCase(Locale.ROOT));
                check();
                core.logger().severe("Licence revoked by the activation server: the plugin falls back to the free version.");
            });
        }
    }

    /**
     * Indirizzo di un endpoint del servizio, togliendo l'eventuale barra
     * finale dall'URL base ({@code .../} invece di {@code ...}).
     */
    private String endpoint(String name) {
        // Only one trailing slash is dropped, so a base ending in "/" gives base + "/check" rather
        // than "//check".
        String base = activationUrl.endsWith("/")
                ? activationUrl.substring(0, activationUrl.length() - 1)
                : activationUrl;
        return base + "/" + name;
    }

    // --- claim: chiave per codice usa-e-getta -----------------------------

    /**
     * Riscatta un codice monouso per una licenza. La chiave arriva dal
     * servizio.
     *
     * La richiesta parte in asincrono: quel POST può metterci secondi.
     */
    public void claim(CommandSender sender, String code) {
        // The sender gets "claim-sent" before the request goes out, and the result arrives later
        // through finishClaim().
        if (activationUrl.isEmpty()) {
            core.messages().send(sender, "license.claim-no-url");
            return;
        }
        core.messages().send(sender, "license.claim-sent");

        // json a mano, come il resto di questo file
        String body = "{" + jsonString("product") + ":" + jsonString(PRODUCT)
                + "," + jsonString("code") + ":" + jsonString(code)
                + "," + jsonString("fingerprint") + ":" + jsonString(fingerprint())
                + "," + jsonString("addresses") + ":" + jsonArray(new ArrayList<>(addresses))
                + "," + jsonString("version") + ":" + jsonString(core.plugin().getPluginMeta().getVersion())
                + "," + jsonString("players") + ":" + Bukkit.getMaxPlayers() + "}";

        // The body is built on the calling thread. Only the POST runs async, and its result goes
        // back to the global thread.
        core.scheduler().async(() -> {
            String answer = post(endpoint("claim"), body);
            core.scheduler().global(() -> finishClaim(sender, answer));
        });
    }

    private void finishClaim(CommandSender sender, String answer) {
        // A null answer covers no connection, a timeout and a body over 8192 characters alike.
        if (answer == null) {
            core.messages().send(sender, "license.claim-failed",
                    "reason", core.messages().string(sender, "license.claim-unreachable"));
            return;
        }
        // A missing or non-string "key" makes this a refusal, and the service's "reason" is shown
        // as is, or "?" when absent.
        String key = jsonString(answer, "key");
        if (key == null) {
            String reason = jsonString(answer, "reason");
            core.messages().send(sender, "license.claim-failed", "reason", reason == null ? "?" : reason);
            return;
        }

        // activate() verifies, stores and rechecks, so the tier read a few lines below is already
        // the new one.
        LicenseKey.Result result = activate(key);
        if (!result.ok()) {
            core.messages().send(sender, "license.claim-failed",
                    "reason", core.messages().string(sender, reasonKeyOf(result.status())));
            return;
        }
        core.messages().send(sender, "license.activate-ok",
                "licence", LicenseTools.describe(core, sender, result.license()));
        core.messages().send(sender, "license.tier", "tier",
                core.messages().string(sender, "license.tier-name." + tier.name().toLowerCase(Locale.ROOT)));
        banner();
    }

    // --- json a mano ------------------------------------------------------
    // Per pochi campi a chiave fissa non si porta una libreria dentro.

    private static String jsonString(String value) {
        // Quote, backslash and control characters are escaped. Everything else, non-ASCII
        // included, is copied as is.
        StringBuilder out = new StringBuilder(value.length() + 8).append('"');
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            switch (character) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (character < 0x20) {
                        out.append(String.format("\\u%04x", (int) character));
                    } else {
                        out.append(character);
                    }
                }
            }
        }
        return out.append('"').toString();
    }

    private static String jsonArray(List<String> values) {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) out.append(',');
            out.append(jsonString(values.get(i)));
        }
        return out.append(']').toString();
    }

    /**
     * Legge una stringa da un json piatto. Non è uno scanner: cerca la
     * chiave e ne tira fuori il valore. Su una risposta breve e conosciuta
     * è più che sufficiente, e non richiede una libreria.
     */
    static String jsonString(String json, String field) {
        // The first occurrence of the quoted name wins, wherever it sits in the text. Numbers,
        // booleans and null values give null.
        String needle = "\"" + field + "\"";
        int at = json.indexOf(needle);
        if (at < 0) return null;
        int colon = json.indexOf(':', at + needle.length());
        if (colon < 0) return null;
        int i = colon + 1;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        if (i >= json.length() || json.charAt(i) != '"') return null; // non è una stringa
        StringBuilder out = new StringBuilder();
        i++;
        while (i < json.length()) {
            char c = json.charAt(i);
            if (c == '"') return out.toString();
            if (c == '\\') {
                // A backslash at the very end of the text gives null.
                if (++i >= json.length()) return null;
                char esc = json.charAt(i);
                switch (esc) {
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> {
                        if (i + 4 >= json.length()) return null;
                        try {
                            out.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                        } catch (NumberFormatException bad) {
                            return null;
                        }
                        i += 4;
                    }
                    // Covers \" \\ and \/, which are emitted as the character itself.
                    default -> out.append(esc);
                }
                i++;
            } else {
                out.append(c);
                i++;
            }
        }
        // A string that is never closed gives null.
        return null;
    }

    private String post(String url, String body) {
        try (HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()) {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "ShadowEconomy/" + core.plugin().getPluginMeta().getVersion())
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            String answer = response.body();
            // Any status code is accepted here. Only a missing body or one over 8192 characters is
            // dropped.
            return answer == null || answer.length() > 8192 ? null : answer;
        } catch (Exception offline) {
            return null;
        }
    }

    private String fetch(String url) {
        try (HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()) {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(5))
                    .header("User-Agent", "ShadowEconomy/" + core.plugin().getPluginMeta().getVersion())
                    .GET()
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Unlike post(), anything but 200 counts as no answer, and bodies are capped at 4096
            // characters.
            if (response.statusCode() != 200) return null;
            String body = response.body();
            return body == null || body.length() > 4096 ? null : body;
        } catch (Exception offline) {
            return null;
        }
    }

    private static String urlSafe(String value) {
        // Disallowed characters are removed, not encoded, so "1.2+b" becomes "1.2b".
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9_.\\-]", "");
    }

    /** Impronta di macchina: hash degli indirizzi e della porta. */
    public String fingerprint() {
        // The addresses are sorted, so insertion order does not change the hash. The value still
        // changes when an address is added or the port changes.
        StringBuilder material = new StringBuilder();
        List<String> sorted = new ArrayList<>(addresses);
        Collections.sort(sorted);
        for (String address : sorted) {
            material.append(address).append('|');
        }
        material.append(Bukkit.getPort());
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(material.toString().getBytes(StandardCharsets.UTF_8));
            // 32 hex characters are the first 16 of the 32 SHA-256 bytes.
            return LicenseKey.hex(hash).substring(0, 32);
        } catch (Exception impossible) {
            return "0".repeat(32);
        }
    }

    // --- enrollment SpigotMC ----------------------------------------------

    /** Id dell'acquirente da license/spigot.txt nel jar, o null se assente o non sostituito. */
    private Integer spigotDownloader() {
        // Only the first "user=" line counts. A value starting with "%%", an empty value or a
        // non-number gives null, which skips the buyer check.
        try (InputStream stream = core.plugin().getResource("license/spigot.txt")) {
            if (stream == null) return null;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.startsWith("user=")) continue;
                    String value = line.substring(5).trim();
                    if (value.isEmpty() || value.startsWith("%%")) return null;
                    try {
                        return Integer.valueOf(value);
                    } catch (NumberFormatException notANumber) {
                        return null;
                    }
                }
            }
        } catch (Exception unreadable) {
            return null;
        }
        return null;
    }

    /** Revoche spedite col jar (license/revoked.txt). */
    private void loadRevocations() {
        // Blank lines and lines starting with "#" are skipped. Ids are lower-cased to match
        // check().
        try (InputStream stream = core.plugin().getResource("license/revoked.txt")) {
            if (stream == null) return;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String trimmed = line.trim();
                    if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                        revoked.add(trimmed.toLowerCase(Locale.ROOT));
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    // --- ui ---------------------------------------------------------------

    private void banner() {
        Logger log = core.logger();
        License current = license;

        // The banner reflects whatever state the last check() set. Nothing is recomputed here.
        switch (state) {
            case ACTIVE -> {
                if (tier == Tier.CREATOR && current != null) {
                    log.info("Licence: creator key (" + current.owner() + "). Everything is on.");
                } else if (current != null) {
                    log.info("Premium licence: " + current.describe() + ".");
                    // The warning starts at 7 days left and never shows for perpetual licences.
                    if (!current.isPerpetual() && current.daysLeft() <= 7) {
                        log.warning("The licence expires in " + current.daysLeft() + " days.");
                    }
                }
            }
            case GRACE -> {
                log.warning("=================================================");
                log.warning(" ShadowEconomy Premium: grace period.");
                log.warning(" Reason: " + core.messages().string(reason));
                log.warning(" Days left: " + graceDaysLeft());
                log.warning(" After that the plugin falls back to the free version.");
                log.warning("=================================================");
            }
            case FREE -> {
                Limits free = Limits.FREE;
                log.info("=================================================");
                log.info(" ShadowEconomy - FREE version");
                // Only a reason other than the plain free one produces the "Key not usable" line.
                if (!"license.reason.free".equals(reason)) {
                    log.warning(" Key not usable: " + core.messages().string(reason));
                }
                log.info(" On:      wallets, /pay, history, leaderboard,");
                log.info("          the server shop, chest shops");
                log.info(" Limits:  " + free.maxOnlinePlayers() + " players online"
                        + " | " + free.maxChestShops() + " chest shops each"
                        + " | " + free.maxCurrencies() + " currency");
                log.info(" Premium: auction house, rented district, exchange, mining,");
                log.info("          tokens, bank, MySQL, several servers");
                log.info(" Activate with: /eco license claim <code>");
                log.info("=================================================");
            }
        }
    }

    /**
     * The key is re-read before the lookup and the check, so a key added since start is picked up.
     */
    public void reload() {
        this.key = readKey();
        resolvePublicIpIfLicensed(); // si può essere appena passati dal free al premium
        check();
        banner();
    }

    public String maskedKey() {
        return LicenseKey.mask(key);
    }
}
