/*
 * Shows a paginated leaderboard for one currency. The constructor refreshes the baltop service's
 * data if it is older than five seconds, then keeps a snapshot of the ranked entries. total and
 * drawEntry page through that snapshot, and share divides each entry by the service's total for
 * the currency. decorate adds a tile with the viewer's own rank and balance. When more than one
 * currency takes part in the leaderboard, it also adds a switch button that cycles the currency,
 * re-reads the entries and goes back to the first page.
 */
package net.lorletix.economy.economy.gui;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.PaginatedMenu;
import net.lorletix.economy.economy.BaltopService;
import net.lorletix.economy.economy.Currency;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** The leaderboard for one currency, with a you-marker and a currency switch. */
public final class BaltopMenu extends PaginatedMenu {

    /**
     * Both fields change when the currency switch is clicked.
     */
    private Currency currency;
    private List<BaltopService.Entry> entries;

    public BaltopMenu(EconomyCore core, Player viewer, Currency currency) {
        super(core, viewer);
        this.currency = currency;
        // Refreshes only if the cached ranking is more than 5000 ms old.
        core.baltop().refreshIfOlderThan(5_000L);
        this.entries = core.baltop().top(currency.id());
    }

    @Override
    protected Component title() {
        return text("baltop.menu-title", "currency", currency.display());
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected int total() {
        return entries.size();
    }

    @Override
    protected void drawEntry(int global, int slot) {
        BaltopService.Entry entry = entries.get(global);
        var locale = core.messages().locale(viewer);
        // global is zero-based, so position is 1-based. The item stack count shows the position
        // capped at 64, e.g. position 70 shows a stack of 64.
        int position = global + 1;
        // The top three get metal blocks; everyone else gets a player head. The entry is made to
        // glow when it belongs to the viewer.
        Material material = switch (position) {
            case 1 -> Material.GOLD_BLOCK;
            case 2 -> Material.IRON_BLOCK;
            case 3 -> Material.COPPER_BLOCK;
            default -> Material.PLAYER_HEAD;
        };
        set(slot, ItemBuilder.of(material)
                .skullOwner(entry.name())
                .amount(Math.min(64, position))
                .name(text("baltop.entry-title", "position", String.valueOf(position), "player", entry.name()))
                .lore(lore("baltop.entry-lore",
                        "amount", currency.format(entry.amount(), locale),
                        "share", share(entry)))
                .glow(entry.owner().equals(viewer.getUniqueId().toString()))
                .hideAll()
                .build(), event -> click());
    }

    /**
     * Example: an entry holding 250 of a 1000 total gives "25.0%". A total of zero or less returns
     * "0%" rather than dividing by zero.
     */
    private String share(BaltopService.Entry entry) {
        var total = core.baltop().total(currency.id());
        if (total.signum() <= 0) {
            return "0%";
        }
        double percent = entry.amount().doubleValue() / total.doubleValue() * 100.0;
        // Locale.ROOT keeps a dot as the decimal separator whatever the server's default locale.
        return String.format(java.util.Locale.ROOT, "%.1f%%", percent);
    }

    @Override
    protected void decorate() {
        var locale = core.messages().locale(viewer);
        // A rank of zero or below is shown as "-"; the tile goes in slot 47, the third slot of the
        // bottom row.
        int me = core.baltop().rank(currency.id(), viewer.getUniqueId().toString());
        set((rows() - 1) * 9 + 2, ItemBuilder.of(Material.PLAYER_HEAD)
                .skullOwner(viewer)
                .name(text("baltop.you-title"))
                .lore(lore("baltop.you-lore",
                        "rank", me > 0 ? String.valueOf(me) : "-",
                        "amount", currency.format(
                                core.economy().balance(viewer.getUniqueId().toString(), currency.id()), locale),
                        "total", currency.format(core.baltop().total(currency.id()), locale)))
                .hideAll()
                .build());

        // Only currencies flagged for the leaderboard can be switched to; with one or none the
        // button is not drawn.
        java.util.List<Currency> choices = new java.util.ArrayList<>();
        for (Currency c : core.currencies().all()) {
            if (c.inBaltop()) {
                choices.add(c);
            }
        }
        if (choices.size() > 1) {
            set((rows() - 1) * 9 + 6, ItemBuilder.of(Material.COMPARATOR)
                    .name(text("baltop.switch-title"))
                    .lore(lore("baltop.switch-lore", "currency", currency.display()))
                    .hideAll()
                    .build(), event -> {
                // Moves to the next choice and wraps around, e.g. index 2 of 3 goes to 0. If the
                // current currency isn't among the choices, indexOf returns -1 and the switch
                // lands on the first one.
                int index = choices.indexOf(currency);
                currency = choices.get((index + 1) % choices.size());
                // The switch re-reads the ranking without calling refreshIfOlderThan, so it uses
                // the service's current data.
                entries = core.baltop().top(currency.id());
                // Resets to the first page so the old page index can't run past the new currency's
                // list.
                page = 0;
                click();
                reopen();
            });
        }
    }
}
