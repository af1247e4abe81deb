/*
 * Runs the token command. The first argument picks a subcommand, and each handler reads its
 * remaining arguments through CommandCtx, passes the money work to TokenService or to the economy
 * transfer, and turns the returned outcome into a message key. With no argument it opens TokenMenu
 * for the player. Token ids go through require, which throws a failure through ctx when the id is
 * missing or unknown, so code after it can rely on a non-null token. Handlers that check an extra
 * permission call ctx.require before any service call that changes balances or items.
 */
package net.lorletix.economy.token.command;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.command.CommandCtx;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.economy.TxResult;
import net.lorletix.economy.economy.TxType;
import net.lorletix.economy.token.Token;
import net.lorletix.economy.token.TokenService;
import net.lorletix.economy.token.gui.TokenMenu;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class TokenCommand extends ShadowCommand {

    /**
     * Registers the name, the single alias, the base permission and the help text with the
     * ShadowCommand base, so every subcommand also needs the base permission.
     */
    public TokenCommand(EconomyCore core) {
        super(core, "token");
        aliases("tokens");
        permission("shadoweconomy.token");
        description("Withdraw, deposit and look at your tokens");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // A missing first argument becomes the empty string, so the bare command reaches the menu
        // case instead of the usage default.
        String sub = ctx.lower(0, "");
        switch (sub) {
            case "" -> new TokenMenu(this.core, ctx.player()).open();
            case "list" -> list(ctx);
            case "info" -> info(ctx);
            case "withdraw" -> withdraw(ctx);
            // Both words reach the same handler, and tab completion at position 1 offers "all" for
            // either of them.
            case "deposit", "redeem" -> deposit(ctx);
            case "pay" -> pay(ctx);
            case "give" -> give(ctx, true);
            case "take" -> give(ctx, false);
            case "item" -> item(ctx);
            case "supply" -> supply(ctx);
            default -> ctx.msg("token.usage");
        }
    }

    /**
     * Prints one line per token. Only a player sender gets a balance; any other sender sees "-".
     * The kind label is rendered from a message key and then reduced with plain before it is
     * placed inside the list line.
     */
    private void list(CommandCtx ctx) {
        TokenService service = this.core.tokens();
        if (service.all().isEmpty()) {
            ctx.msg("token.none-defined");
            return;
        }
        Locale l = this.core.messages().locale(ctx.sender());
        for (Token token : service.all()) {
            Currency cur = service.currencyOf(token);
            // Balances are keyed by the player's UUID in string form, the same key the other
            // handlers pass to the services.
            String bal = ctx.isPlayer()
                    ? cur.format(service.balance(ctx.player().getUniqueId().toString(), token), l) : "-";
            ctx.msg("token.list-line", "id", token.id(), "token", token.display(),
                    "balance", bal,
                    "kind", this.core.messages().plain(this.core.messages().render(ctx.sender(),
                            token.backed() ? "token.kind-note" : "token.kind-currency")));
        }
    }

    /**
     * Shows one token named by argument 1. The value is the formatted fixed value only for
     * fixed-value tokens, otherwise the "variable" text. The cap is shown only when maxSupply is
     * above zero, so a maxSupply of 0 prints the common.none text.
     */
    private void info(CommandCtx ctx) {
        Token token = require(ctx, 1);
        TokenService service = this.core.tokens();
        Currency cur = service.currencyOf(token);
        Locale l = this.core.messages().locale(ctx.sender());
        ctx.msg("token.info",
                "id", token.id(),
                "token", token.display(),
                "kind", this.core.messages().plain(this.core.messages().render(ctx.sender(),
                        token.backed() ? "token.kind-note" : "token.kind-currency")),
                "currency", cur.display(),
                "value", token.fixedValue() ? cur.format(token.value(), l)
                        : this.core.messages().plain(this.core.messages().render(ctx.sender(), "token.value-variable")),
                "physical", this.core.messages().plain(this.core.messages().render(ctx.sender(),
                        token.physical() ? "common.yes-word" : "common.no-word")),
                "serialized", this.core.messages().plain(this.core.messages().render(ctx.sender(),
                        token.serialized() ? "common.yes-word" : "common.no-word")),
                "supply", cur.format(service.supply(token), l),
                "max", token.maxSupply().signum() > 0 ? cur.format(token.maxSupply(), l)
                        : this.core.messages().plain(this.core.messages().render(ctx.sender(), "common.none")));
    }

    /**
     * Admin-only listing of current supply against the cap for every token; "-" stands in the max
     * column for uncapped tokens (maxSupply zero or below).
     */
    private void supply(CommandCtx ctx) {
        ctx.require("shadoweconomy.token.admin");
        TokenService service = this.core.tokens();
        Locale l = this.core.messages().locale(ctx.sender());
        for (Token token : service.all()) {
            Currency cur = service.currencyOf(token);
            ctx.msg("token.supply-line", "token", token.display(),
                    "supply", cur.format(service.supply(token), l),
                    "max", token.maxSupply().signum() > 0 ? cur.format(token.maxSupply(), l) : "-");
        }
    }

    private void withdraw(CommandCtx ctx) {
        Player player = ctx.player();
        ctx.require("shadoweconomy.token.withdraw");
        Token token = require(ctx, 1);
        TokenService service = this.core.tokens();
        Currency cur = service.currencyOf(token);
        // The balance is read first because ctx.amount takes it as the value for "all".
        BigDecimal bal = service.balance(player.getUniqueId().toString(), token);
        BigDecimal amount = ctx.amount(2, bal); // "all" = whole balance
        TokenService.Result result = service.withdraw(player, token, amount);
        Locale l = this.core.messages().locale(player);
        // result.amount() means something different per outcome: the withdrawn value on OK, the
        // shortfall on NOT_ENOUGH_MONEY, and the minimum on TOO_SMALL. Any outcome not listed gets
        // the generic failure message.
        switch (result.outcome()) {
            case OK -> ctx.msg("token.withdrawn",
                    "count", String.valueOf(result.count()),
                    "token", token.display(), "value", cur.format(result.amount(), l));
            case NOT_ENOUGH_MONEY -> ctx.msg("token.not-enough",
                    "missing", cur.format(result.amount(), l));
            case TOO_SMALL -> ctx.msg("token.too-small", "min", cur.format(result.amount(), l));
            case NOT_PHYSICAL -> ctx.msg("token.not-physical", "token", token.display());
            case NO_ROOM -> ctx.msg("token.no-room");
            case DISABLED -> ctx.msg("token.disabled");
            default -> ctx.msg("common.operation-failed");
        }
    }

    /**
     * With "all", it scans every storage slot and redeems each stack the item codec recognises.
     * Without it, it redeems the main-hand stack only.
     */
    private void deposit(CommandCtx ctx) {
        Player player = ctx.player();
        ctx.require("shadoweconomy.token.redeem");
        TokenService service = this.core.tokens();
        if (ctx.lower(1, "").equals("all")) {
            Map<String, BigDecimal> totals = new LinkedHashMap<>();
            int count = 0;
            // Failed redeems in this loop are skipped without a message; only successful ones add
            // to the count and the totals.
            for (ItemStack item : player.getInventory().getStorageContents()) {
                if (item == null || service.items().idOf(item) == null) {
                    continue;
                }
                // The token is resolved from the stack before redeem runs, so its currency is
                // known for the totals.
                Token token = service.token(service.items().idOf(item));
                TokenService.Result result = service.redeem(player, item);
                if (result.ok()) {
                    // Totals are summed per currency id in first-seen order. Example: two stacks
                    // worth 5 coins each and one worth 3 gems give {coins: 10, gems: 3}, which is
                    // sent as the two formatted amounts joined by ", ".
                    totals.merge(service.currencyOf(token).id(), result.amount(), BigDecimal::add);
                    count += result.count();
                }
            }
            // Zero covers both an inventory with no tokens and one where every redeem failed.
            if (count == 0) {
                ctx.msg("token.nothing-to-redeem");
                return;
            }
            // Totals are kept per currency and each is formatted in its own currency.
            Locale l = this.core.messages().locale(player);
            List<String> parts = new ArrayList<>();
            for (Map.Entry<String, BigDecimal> e : totals.entrySet()) {
                parts.add(this.core.currencies().get(e.getKey()).format(e.getValue(), l));
            }
            ctx.msg("token.redeemed-all", "count", String.valueOf(count),
                    "value", String.join(", ", parts));
            return;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        TokenService.Result result = service.redeem(player, hand);
        if (!result.ok()) {
            // Failures use the same outcome-to-key mapping as redeemFailure below.
            ctx.msg(redeemFailure(result.outcome()));
            return;
        }
        // The token is looked up again from the hand stack after the redeem, and its display falls
        // back to "?" when the lookup gives null.
        Token token = service.token(service.items().idOf(hand));
        Currency cur = service.currencyOf(token);
        ctx.msg("token.redeemed", "token", token == null ? "?" : token.display(),
                "count", String.valueOf(result.count()),
                "value", cur.format(result.amount(), this.core.messages().locale(player)));
    }

    /**
     * Moves token balance from the player to an online target. Only tokens marked payable are
     * allowed, and the amount is read against the sender's balance so that "all" resolves.
     */
    private void pay(CommandCtx ctx) {
        Player player = ctx.player();
        ctx.require("shadoweconomy.token.pay");
        Token token = require(ctx, 1);
        if (!token.payable()) {
            throw ctx.fail("token.not-payable", "token", token.display());
        }
        Player target = ctx.onlinePlayer(2);
        TokenService service = this.core.tokens();
        Currency cur = service.currencyOf(token);
        BigDecimal bal = service.balance(player.getUniqueId().toString(), token);
        BigDecimal amount = ctx.amount(3, bal);
        // The transfer runs in the token's currency with a zero fee, type PAY, and the reference
        // "token:" plus the token id.
        TxResult result = this.core.economy().transfer(player.getUniqueId().toString(),
                target.getUniqueId().toString(), cur.id(), amount, BigDecimal.ZERO,
                TxType.PAY, "token:" + token.id());
        // Any failed transfer is reported as not-enough, using the shortfall from
        // result.missing().
        if (!result.ok()) {
            ctx.msg("token.not-enough", "missing",
                    cur.format(result.missing(), this.core.messages().locale(player)));
            return;
        }
        ctx.msg("token.paid", "amount", cur.format(amount, this.core.messages().locale(player)),
                "token", token.display(), "player", target.getName());
        // The receiver gets their own message, formatted in the receiver's locale rather than the
        // sender's.
        this.core.messages().send(target, "token.received",
                "amount", cur.format(amount, this.core.messages().locale(target)),
                "token", token.display(), "player", player.getName());
    }

    /**
     * Give (add true) mints into a balance, and take (add false) burns from one. Both need the
     * token's mint permission. The target is resolved as an offline player, so it does not need to
     * be online, and the amount is parsed with null in place of a balance, unlike withdraw and
     * pay.
     */
    private void give(CommandCtx ctx, boolean add) {
        Token token = require(ctx, 1);
        ctx.require(token.mintPermission());
        TokenService service = this.core.tokens();
        OfflinePlayer target = ctx.offlinePlayer(ctx.str(2));
        if (target == null) {
            throw ctx.fail("command.unknown-player", "name", ctx.str(2));
        }
        Currency cur = service.currencyOf(token);
        BigDecimal amount = ctx.amount(3, null);
        TokenService.Result result = add
                ? service.mintBalance(ctx.sender(), token, target.getUniqueId().toString(), amount)
                : service.burn(token, target.getUniqueId().toString(), amount);
        Locale l = this.core.messages().locale(ctx.sender());
        switch (result.outcome()) {
            case OK -> ctx.msg(add ? "token.given" : "token.taken",
                    "amount", cur.format(result.amount(), l),
                    "token", token.display(),
                    "player", target.getName() == null ? "?" : target.getName());
            case NOT_ENOUGH_MONEY -> ctx.msg("token.not-enough",
                    "missing", cur.format(result.amount(), l));
            // On SUPPLY_CAP, result.amount() is printed as the current supply next to the token's
            // cap.
            case SUPPLY_CAP -> ctx.msg("token.supply-cap", "token", token.display(),
                    "supply", cur.format(result.amount(), l), "max", cur.format(token.maxSupply(), l));
            default -> ctx.msg("common.operation-failed");
        }
    }

    /**
     * Mints physical token items into an online player's inventory. The sender needs the token's
     * mint permission, and the reported value comes from the result.
     */
    private void item(CommandCtx ctx) {
        Token token = require(ctx, 1);
        ctx.require(token.mintPermission());
        TokenService service = this.core.tokens();
        // Both `token item <tok> [count] [player]` and
        // `token item <tok> [player] [count]` forms.
        Player target;
        int count;
        int valueIndex;
        // With no second argument, the sender receives one item and the value is read from
        // position 3.
        String secondo = ctx.str(2);
        if (secondo == null) {
            target = ctx.player();
            count = 1;
            valueIndex = 3;
        } else if (secondo.chars().allMatch(Character::isDigit)) {
            count = ctx.intOr(2, 1);
            target = ctx.has(3) ? ctx.onlinePlayer(3) : ctx.player();
            valueIndex = 4;
        } else {
            target = ctx.onlinePlayer(2);
            count = ctx.intOr(3, 1);
            valueIndex = 4;
        }
        // Fixed-value tokens ignore any value argument. Other tokens need the per-item value at
        // valueIndex, and mintItems receives it along with the count.
        BigDecimal each = token.fixedValue() ? token.value() : ctx.amount(valueIndex, null);
        TokenService.Result result = service.mintItems(ctx.sender(), token, target, each, count);
        Currency cur = service.currencyOf(token);
        Locale l = this.core.messages().locale(ctx.sender());
        switch (result.outcome()) {
            case OK -> ctx.msg("token.minted", "count", String.valueOf(result.count()),
                    "token", token.display(), "player", target.getName(),
                    "value", cur.format(result.amount(), l));
            case NOT_PHYSICAL -> ctx.msg("token.not-physical", "token", token.display());
            case NO_ROOM -> ctx.msg("token.no-room");
            case SUPPLY_CAP -> ctx.msg("token.supply-cap", "token", token.display(),
                    "supply", cur.format(result.amount(), l), "max", cur.format(token.maxSupply(), l));
            default -> ctx.msg("common.operation-failed");
        }
    }

    /**
     * Resolves the token id at the given position. A missing id throws the usage failure and an
     * unknown id throws token.unknown with that id, so callers never get null.
     */
    private Token require(CommandCtx ctx, int index) {
        String id = ctx.str(index);
        if (id == null) {
            throw ctx.fail("token.usage");
        }
        Token token = this.core.tokens().token(id);
        if (token == null) {
            throw ctx.fail("token.unknown", "id", id);
        }
        return token;
    }

    /**
     * Suggestions by argument position. Position 1 lists token ids, except "all" for deposit and
     * redeem. Position 2 lists player names for give, take, pay and item, and amounts for
     * withdraw. Position 3 gives the same amount list for every subcommand, returned in a mutable
     * copy.
     */
    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) {
            return List.of("list", "info", "withdraw", "deposit", "pay",
                    "give", "take", "item", "supply");
        }
        String sub = ctx.lower(0, "");
        if (index == 1) {
            return sub.equals("deposit") || sub.equals("redeem")
                    ? List.of("all") : this.core.tokens().registry().ids();
        }
        if (index == 2 && (sub.equals("give") || sub.equals("take") || sub.equals("pay"))) {
            return this.core.accounts().nameSuggestions();
        }
        if (index == 2 && sub.equals("withdraw")) {
            return List.of("1", "10", "all");
        }
        if (index == 2 && sub.equals("item")) {
            return this.core.accounts().nameSuggestions();
        }
        if (index == 3) {
            return new ArrayList<>(List.of("1", "10", "100", "1000"));
        }
        return List.of();
    }

    /** The message key for a redeem that did not go through; the right-click redeem uses it too. */
    public static String redeemFailure(TokenService.Outcome outcome) {
        // Outcomes without their own key, including OK, map to the generic failure key.
        return switch (outcome) {
            case DISABLED -> "token.disabled";
            case FORGED -> "token.forged";
            case ALREADY_REDEEMED -> "token.already-redeemed";
            case NOT_A_TOKEN -> "token.not-a-token";
            case CREATIVE -> "common.creative-blocked";
            default -> "common.operation-failed";
        };
    }
}
