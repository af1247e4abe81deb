package net.lorletix.economy.token;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.storage.Database;
import net.lorletix.economy.economy.Currency;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Token items: builds them and reads them back. Each item carries its id, face value and serial in
 * its data, sealed with an HMAC whose key lives in the meta table, so every server sharing the
 * database accepts the same tokens and a hand-edited item is refused as forged.
 */
public final class TokenItems {

    private static final String SECRET_KEY = "token_secret";
    /** Base32 without I, L, O, U: 20 characters carry 100 random bits. */
    private static final char[] ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final EconomyCore core;
    private final NamespacedKey idKey;
    private final NamespacedKey valueKey;
    private final NamespacedKey serialKey;
    private final NamespacedKey sealKey;
    private volatile byte[] secret;

    /** Touches neither the database nor core.tokens(): the key is read on first use. */
    public TokenItems(EconomyCore core) {
        this.core = core;
        this.idKey = new NamespacedKey(core.plugin(), "token");
        this.valueKey = new NamespacedKey(core.plugin(), "token_value");
        this.serialKey = new NamespacedKey(core.plugin(), "token_serial");
        this.sealKey = new NamespacedKey(core.plugin(), "token_seal");
    }

    public static String newSerial() {
        char[] out = new char[20];
        for (int i = 0; i < out.length; i++) {
            out[i] = ALPHABET[RANDOM.nextInt(ALPHABET.length)];
        }
        return new String(out);
    }

    /**
     * A stack of {@code amount} items worth {@code each}. Without a serial the result depends only on
     * (token, each), so items from different mints stack and match each other.
     */
    public ItemStack create(Token token, BigDecimal each, int amount, String serial) {
        String value = each.toPlainString();
        Currency currency = core.currencies().get(token.backed() ? token.currency() : token.id());
        // Items are seen by everyone, so the server's default locale is used.
        String formatted = currency.format(each, Locale.getDefault());
        Object[] ph = {"token", token.display(), "value", formatted, "serial", serial == null ? "" : serial};
        String name = token.itemName() == null || token.itemName().isBlank()
                ? line("token.item.name", "<color:" + (token.color() == null || token.color().isBlank()
                        ? "#FFD54F" : token.color()) + "><token></color> <gray>(<value>)")
                : token.itemName();
        List<Component> lore = new ArrayList<>();
        for (String raw : token.itemLore()) {
            lore.add(core.messages().parse(raw, ph));
        }
        if (token.itemLore().isEmpty()) {
            lore.add(core.messages().parse(line("token.item.value", "<gray>Value: <white><value>"), ph));
        }
        if (serial != null) {
            lore.add(core.messages().parse(line("token.item.serial", "<dark_gray>#<serial>"), ph));
        }
        ItemBuilder builder = ItemBuilder.of(token.material(), Math.max(1, amount))
                .name(core.messages().parse(name, ph))
                .lore(lore)
                .glow(token.glow())
                .itemModel(token.itemModel())
                .modelData(token.customModelData())
                .maxStack(token.maxStack())
                .data(idKey, PersistentDataType.STRING, token.id())
                .data(valueKey, PersistentDataType.STRING, value)
                .data(sealKey, PersistentDataType.STRING, seal(token.id(), value, serial));
        if (serial != null) {
            builder.data(serialKey, PersistentDataType.STRING, serial);
        }
        return builder.build();
    }

    /** The token id, or null for anything that is not a token item. */
    public String idOf(ItemStack item) {
        return read(item, idKey);
    }

    /** Whether the seal matches the id, value and serial the item carries. */
    public boolean genuine(ItemStack item) {
        String id = read(item, idKey);
        String value = read(item, valueKey);
        String seal = read(item, sealKey);
        if (id == null || value == null || seal == null) {
            return false;
        }
        return MessageDigest.isEqual(seal.getBytes(StandardCharsets.UTF_8),
                seal(id, value, read(item, serialKey)).getBytes(StandardCharsets.UTF_8));
    }

    /** Face value per item; ZERO when absent or unreadable. */
    public BigDecimal valueOf(ItemStack item) {
        String value = read(item, valueKey);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public String serialOf(ItemStack item) {
        return read(item, serialKey);
    }

    private static String read(ItemStack item, NamespacedKey key) {
        // AIR and plain items have no meta.
        return item == null || !item.hasItemMeta() ? null
                : item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    private String line(String key, String fallback) {
        String value = core.messages().rawOrNull(core.messages().defaultLocale(), key);
        return value == null || value.isBlank() ? fallback : value;
    }

    private String seal(String id, String value, String serial) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret(), "HmacSHA256"));
            byte[] sum = mac.doFinal((id + '|' + value + '|' + (serial == null ? "" : serial))
                    .getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(sum);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    /**
     * The network-wide key from the meta table, created on first use. It is cached only once
     * stored, so a database hiccup cannot pin a key that the next start would not know.
     */
    private synchronized byte[] secret() {
        if (secret != null) {
            return secret;
        }
        Database db = core.database();
        String sql = "SELECT v FROM " + db.tMeta + " WHERE k = ?";
        List<String> stored = db.query(sql, rs -> rs.getString(1), SECRET_KEY);
        if (stored.isEmpty()) {
            byte[] fresh = new byte[32];
            RANDOM.nextBytes(fresh);
            db.update("INSERT INTO " + db.tMeta + " (k, v) VALUES (?, ?)", SECRET_KEY,
                    Base64.getEncoder().encodeToString(fresh));
            // Read back: another server may have stored its key first.
            stored = db.query(sql, rs -> rs.getString(1), SECRET_KEY);
            if (stored.isEmpty()) {
                return fresh;
            }
        }
        secret = Base64.getDecoder().decode(stored.get(0));
        return secret;
    }
}
