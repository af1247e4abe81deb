package net.lorletix.economy.core.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Deterministic identifiers for accounts.
 *
 * <p>Players already have a UUID. Companies, the district and the server have none,
 * so theirs is derived from their id with a name-based UUID, which stays the same
 * on every run.
 */
public final class Ids {

    private Ids() {
    }

    /**
     * The canonical string form of {@code id}, or {@code null} for a null id.
     */
    public static String of(UUID id) {
        return id == null ? null : id.toString();
    }

    /**
     * A stable address for anything that is not a player.
     *
     * <p>The kind is part of the seed, so two kinds of account with the same id
     * get different addresses.
     */
    public static String synthetic(String kind, String id) {
        // The id is lower-cased, so "ACME" and "acme" map to the same account; a null id is seeded
        // as an empty id.
        String name = "shadoweconomy:" + kind + ":" + (id == null ? "" : id.toLowerCase(Locale.ROOT));
        // A name-based UUID: the same seed always gives the same UUID.
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * The account belonging to a company.
     */
    public static String company(String companyId) {
        return synthetic("company", companyId);
    }

    /**
     * The fixed account of the district.
     */
    public static String district() {
        // District and server share the "system" kind and differ only by id.
        return synthetic("system", "district");
    }

    /**
     * The fixed account of the server.
     */
    public static String server() {
        return synthetic("system", "server");
    }

    /**
     * Parses a UUID string.
     *
     * <p>Returns {@code null} for a null argument, for a value that is not 36
     * characters long and for a value that is not a valid UUID.
     */
    public static UUID parse(String id) {
        // The length check rejects short forms that UUID.fromString may still accept.
        if (id == null || id.length() != 36) {
            return null;
        }
        try {
            return UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
