package net.lorletix.economy.license;

/**
 * La griglia di ciò che è incluso e ciò che è a pagamento: le costanti stanno qui.
 *
 * <p>I moduli serviti (/pay, storico, classifica, shop del server, shop cliente)
 * sono del free e qui non figurano. Quello su cui si tratta sono: quanti giocatori
 * online, quanti negozi per player, quante valute, mercato, distretto, finanza,
 * minatori, token e banca.
 *
 * <p>Un numero -1 significa "non limitato".
 */
public record Limits(int maxOnlinePlayers, int maxCurrencies, int maxChestShops,
                     boolean auction, boolean district, boolean finance,
                     boolean mining, boolean tokens, boolean bank,
                     boolean mysql, boolean network, boolean branding) {

    /** La versione gratuita. */
    public static final Limits FREE = new Limits(
            30, 1, 3,
            false, false, false,
            false, false, false,
            false, false, true);

    /** La versione completa. */
    public static final Limits FULL = new Limits(
            -1, -1, -1,
            true, true, true,
            true, true, true,
            true, true, false);

    /**
     * True only when all three numeric limits are unlimited. The feature flags are not considered.
     */
    public boolean unlimited() {
        return maxOnlinePlayers < 0 && maxCurrencies < 0 && maxChestShops < 0;
    }

    public boolean allowsPlayers(int online) {
        // Inclusive: with 30, a 30th player online is allowed and a 31st is not.
        return maxOnlinePlayers < 0 || online <= maxOnlinePlayers;
    }

    /** Vero se ne può possedere ancora uno, dato quanti ne ha già. */
    public boolean allowsAnotherChestShop(int owned) {
        // With 3 already owned, a fourth is refused.
        return maxChestShops < 0 || owned < maxChestShops;
    }

    /** Se il modulo è ammesso da questi limiti. Ignoto -> sì (non si rompe nulla). */
    public boolean allowsModule(String moduleId) {
        // Only these six ids are gated. mysql, network and branding have to be read directly.
        return switch (moduleId) {
            // "market" è il motore dell'asta.
            case "market" -> auction;
            case "district" -> district;
            case "finance" -> finance;
            case "mining" -> mining;
            case "tokens" -> tokens;
            case "bank" -> bank;
            default -> true;
        };
    }

    /**
     * describe(-1) gives "unlimited", and any negative does the same.
     */
    public static String describe(int limit) {
        return limit < 0 ? "unlimited" : String.valueOf(limit);
    }
}
