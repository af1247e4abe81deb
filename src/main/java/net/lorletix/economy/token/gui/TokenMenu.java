/*
 * Shows a paged inventory of the tokens taken from the token service when the menu is built, one
 * icon per token with its kind, currency, value, the viewer's balance and how many items of it the
 * viewer carries. PaginatedMenu supplies each entry's index and slot, and drawEntry reads the
 * tokens list at that index. Clicks act only on physical tokens. A right click redeems every
 * carried item of the token, and any other click asks for an amount through the input service and
 * then withdraws it. Afterwards the menu redraws or reopens, so the balance and carried counts are
 * shown fresh.
 */
package net.lorletix.economy.token.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.PaginatedMenu;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.token.Token;
import net.lorletix.economy.token.TokenService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Lists every token. Left click on a physical token asks an amount to withdraw,
 * right click redeems all carried items of that token.
 */
public final class TokenMenu extends PaginatedMenu {

    /**
     * Filled once in the constructor, so a token added later shows only in a newly built menu, and
     * total() and drawEntry always agree on the size.
     */
    private final List<Token> tokens = new ArrayList<>();

    public TokenMenu(EconomyCore core, Player viewer) {
        super(core, viewer);
        this.tokens.addAll(core.tokens().all());
    }

    @Override
    protected Component title() {
        return pageTitle("token.menu-title");
    }

    @Override
    protected int rows() {
        // With five rows the grid has 45 slots, which puts slot 22 (row 2, column 4, counted from
        // 0) in the centre for the empty notice.
        return 5;
    }

    @Override
    protected int total() {
        return tokens.size();
    }

    @Override
    protected Material frameMaterial() {
        return Material.BLACK_STAINED_GLASS_PANE;
    }

    @Override
    protected void drawEmpty() {
        set(22, ItemBuilder.of(Material.BARRIER)
                .name(text("token.empty-title"))
                .lore(lore("token.empty-lore")).hideAll().build());
    }

    @Override
    protected void drawEntry(int index, int slot) {
        // The index runs over this menu's own snapshot, not over a fresh list from the service.
        Token token = tokens.get(index);
        TokenService svc = core.tokens();
        Currency currency = svc.currencyOf(token);
        Locale locale = core.messages().locale(viewer);
        // Balances are keyed by the viewer's UUID as a string.
        String owner = viewer.getUniqueId().toString();
        BigDecimal balance = svc.balance(owner, token);
        int carried = carried(token);

        // The value line shows a formatted amount only for fixed-value tokens, and a plain
        // "variable" text otherwise.
        List<Component> desc = new ArrayList<>(lore("token.entry-lore",
                "kind", core.messages().plain(text(token.backed() ? "token.kind-note" : "token.kind-currency")),
                "currency", currency.display(),
                "value", token.fixedValue()
                        ? currency.format(token.value(), locale)
                        : core.messages().plain(text("token.value-variable")),
                "balance", currency.format(balance, locale),
                "carried", String.valueOf(carried)));
        if (!token.physical()) {
            desc.addAll(lore("token.entry-digital"));
        } else {
            desc.addAll(lore("token.entry-actions"));
        }

        // A physical token's icon is a real token item of count 1, priced at its fixed value or at
        // BigDecimal.ONE when the value varies. A digital token shows plain paper.
        ItemStack icon = token.physical()
                ? svc.items().create(token, token.fixedValue() ? token.value() : BigDecimal.ONE, 1, null)
                : ItemBuilder.of(Material.PAPER).build();

        set(slot, ItemBuilder.copy(icon)
                .name(text("token.entry-title", "token", token.display()))
                .lore(desc).hideAll().build(), event -> {
            // Digital tokens have no item form, so a click only plays the error feedback.
            if (!token.physical()) {
                error();
                return;
            }
            click();
            // Only a right click redeems. Left, shift and any other click fall through to the
            // amount prompt.
            if (event.isRightClick()) {
                depositAll(token);
                return;
            }
            // The balance passed here was captured when the entry was drawn and is not read again
            // at click time.
            askAmount(token, currency, balance);
        });
    }

    /**
     * Adds up stack sizes across storage contents. For example, stacks of 16 and 5 of this token
     * give 21.
     */
    private int carried(Token token) {
        TokenService svc = core.tokens();
        int count = 0;
        for (ItemStack stack : viewer.getInventory().getStorageContents()) {
            // Calling equals on token.id() means a stack whose id is null never matches.
            if (stack != null && token.id().equals(svc.items().idOf(stack))) {
                count += stack.getAmount();
            }
        }
        return count;
    }

    private void askAmount(Token token, Currency currency, BigDecimal balance) {
        String question = core.messages().plain(text("token.ask-amount", "token", token.display(),
                "balance", currency.format(balance, core.messages().locale(viewer))));
        // The first callback runs with the entered amount. The second runs when no amount is
        // given, and it only reopens the menu.
        core.input().requestAmount(viewer, question, balance, amount -> {
            TokenService.Result result = core.tokens().withdraw(viewer, token, amount);
            if (result.ok()) {
                success();
                core.messages().send(viewer, "token.withdrawn",
                        "count", String.valueOf(result.count()),
                        "token", token.display(),
                        "value", currency.format(result.amount(), core.messages().locale(viewer)));
            } else {
                error();
                // Each known failure outcome has its own message key, and every other outcome uses
                // the generic failure key.
                core.messages().send(viewer, switch (result.outcome()) {
                    case NOT_ENOUGH_MONEY -> "token.not-enough";
                    case TOO_SMALL -> "token.too-small";
                    case NO_ROOM -> "token.no-room";
                    default -> "common.operation-failed";
                }, "missing", currency.format(result.amount(), core.messages().locale(viewer)),
                        "min", currency.format(result.amount(), core.messages().locale(viewer)));
            }
            // Reopens this same menu instance after either result, so the tokens list is not
            // rebuilt.
            openLater(this);
        }, () -> openLater(this));
    }

    /**
     * Tries every matching stack one by one and adds up the amount and count of the redemptions
     * that succeed. Failed redemptions are skipped without a message of their own.
     */
    private void depositAll(Token token) {
        TokenService svc = core.tokens();
        BigDecimal total = BigDecimal.ZERO;
        int count = 0;
        // Redeem every carried item of this token.
        for (ItemStack stack : viewer.getInventory().getStorageContents()) {
            if (stack != null && token.id().equals(svc.items().idOf(stack))) {
                TokenService.Result one = svc.redeem(viewer, stack);
                if (one.ok()) {
                    total = total.add(one.amount());
                    count += one.count();
                }
            }
        }
        // A count of zero covers both cases: no matching stack was found, or every redemption
        // failed.
        if (count == 0) {
            error();
            core.messages().send(viewer, "token.nothing-to-redeem");
        } else {
            success();
            core.messages().send(viewer, "token.redeemed",
                    "token", token.display(), "count", String.valueOf(count),
                    "value", svc.currencyOf(token).format(total, core.messages().locale(viewer)));
        }
        // Redraws so the balance and carried counts match the inventory after redeeming.
        refresh();
    }

    /**
     * Puts the help book at (5 - 1) * 9 + 6 = 42, the seventh slot of the bottom row.
     */
    @Override
    protected void decorate() {
        set((rows() - 1) * 9 + 6, ItemBuilder.of(Material.BOOK)
                .name(text("token.help-title"))
                .lore(lore("token.help-lore")).hideAll().build());
    }
}
