/*
 * Copies positive balances from another economy plugin's per-player YAML files into this plugin's
 * primary currency. run maps a source name to a folder and two YAML keys, and fromFolder reads
 * each file named by a player UUID. It either sets the balance or deposits the amount as an IMPORT
 * transaction. A Result returns the imported and skipped counts with a message key, and accounts
 * are flushed once at the end.
 */
package net.lorletix.economy.integration;

import java.io.File;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.UUID;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.economy.Account;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.economy.TxType;

import org.bukkit.configuration.file.YamlConfiguration;

public final class ImportService {

    private final EconomyCore core;

    /**
     * noteKey is a message key. path names the folder when it or its files are missing, and is
     * empty otherwise.
     */
    public record Result(int players, int skipped, String noteKey, String path) {

        Result(int players, int skipped, String noteKey) {
            this(players, skipped, noteKey, "");
        }
    }

    public ImportService(EconomyCore core) {
        this.core = core;
    }

    /**
     * The source name is matched case-insensitively, and an unknown name imports nothing. The
     * relative folders resolve against the process working directory.
     */
    public Result run(String source, boolean overwrite) {
        return switch (source.toLowerCase(Locale.ROOT)) {
            case "essentials", "essentialsx" ->
                    fromFolder(new File("plugins/Essentials/userdata"), "money",
                            "last-account-name", overwrite);
            case "cmi" ->
                    fromFolder(new File("plugins/CMI/userdata"), "Balance", "username", overwrite);
            default -> new Result(0, 0, "eco.import-notes.unknown-source");
        };
    }

    private Result fromFolder(File folder, String amountKey, String nameKey, boolean overwrite) {
        if (!folder.isDirectory()) {
            return new Result(0, 0, "eco.import-notes.no-folder", folder.getPath());
        }
        // Matches the .yml ending in any case; listFiles returns null when the folder cannot be
        // read.
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null || files.length == 0) {
            return new Result(0, 0, "eco.import-notes.no-files", folder.getPath());
        }
        Currency primary = core.currencies().primary();
        int imported = 0;
        int skipped = 0;
        for (File file : files) {
            // Cuts the 4-character extension, so only files named by a UUID import and every other
            // file counts as skipped.
            String base = file.getName().substring(0, file.getName().length() - 4);
            UUID uuid;
            try {
                uuid = UUID.fromString(base);
            } catch (IllegalArgumentException ignored) {
                skipped++;
                continue;
            }
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            Object raw = yaml.get(amountKey);
            if (raw == null) {
                skipped++;
                continue;
            }
            BigDecimal amount;
            try {
                // String.valueOf lets integers, doubles and quoted text all parse, e.g. 12.5 or
                // "1e3" (1000).
                amount = new BigDecimal(String.valueOf(raw).trim());
            } catch (NumberFormatException ignored) {
                skipped++;
                continue;
            }
            // Zero and negative amounts are skipped, even with overwrite, so such balances are
            // never written.
            if (amount.signum() <= 0) {
                skipped++;
                continue;
            }
            String name = yaml.getString(nameKey);
            Account account = core.accounts().account(uuid.toString());
            // The stored name changes only when the file has a non-blank one.
            if (name != null && !name.isBlank()) {
                core.accounts().name(account, name);
            }
            if (overwrite) {
                core.economy().set(account.owner(), primary.id(), amount, "import");
            } else {
                core.economy().deposit(account.owner(), primary.id(), amount, TxType.IMPORT, "import");
            }
            imported++;
        }

        core.accounts().flush();
        return new Result(imported, skipped, overwrite ? "eco.import-notes.replaced" : "eco.import-notes.added");
    }
}
