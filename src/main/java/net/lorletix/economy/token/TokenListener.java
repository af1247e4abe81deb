package net.lorletix.economy.token;

import java.math.BigDecimal;
import java.util.Objects;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.chestshop.ChestShopService;
import net.lorletix.economy.core.text.ChatConfirm;
import net.lorletix.economy.token.command.TokenCommand;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Right-clicking a token item redeems it into the balance when its token says
 * {@code redeem-on-right-click}: one item, or the whole stack while sneaking. Tokens with
 * {@code confirm-redeem} ask in chat first.
 */
public final class TokenListener implements Listener {

    private final EconomyCore core;

    public TokenListener(EconomyCore core) {
        this.core = core;
    }

    private TokenService tokens() {
        return core.tokens();
    }

    /**
     * Not ignoreCancelled: clicks into the air arrive already cancelled. Each hand fires its own
     * event and only that hand's item is used.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onUse(PlayerInteractEvent e) {
        TokenService tokens = tokens();
        if (tokens == null || !tokens.enabled() || e instanceof ChestShopService.AccessProbe) {
            return;
        }
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        ItemStack item = e.getItem();
        Token token = tokens.token(tokens.items().idOf(item));
        if (token == null || !token.redeemOnRightClick()) {
            return;
        }
        // The token never acts as its material (placed, thrown, eaten).
        e.setCancelled(true);
        Player player = e.getPlayer();
        if (!player.hasPermission("shadoweconomy.token.redeem")) {
            core.messages().send(player, "command.no-permission", "perm", "shadoweconomy.token.redeem");
            return;
        }
        int max = player.isSneaking() ? Integer.MAX_VALUE : 1;
        if (!token.confirmRedeem()) {
            redeem(player, item, max);
            return;
        }
        // A spent voucher is refused before asking.
        if (tokens.alreadyRedeemed(item)) {
            fail(player, "token.already-redeemed");
            return;
        }
        EquipmentSlot hand = e.getHand() == null ? EquipmentSlot.HAND : e.getHand();
        String serial = tokens.items().serialOf(item);
        BigDecimal each = tokens.items().valueOf(item);
        int count = serial == null ? Math.min(max, item.getAmount()) : 1;
        ChatConfirm.ask(core, player,
                core.messages().render(player, "token.redeem-confirm", "token", token.display(),
                        "count", String.valueOf(count),
                        "value", tokens.currencyOf(token).format(each.multiply(BigDecimal.valueOf(count)),
                                core.messages().locale(player))),
                () -> {
                    // Only the same token, face value and serial still in that hand is redeemed.
                    ItemStack now = player.getInventory().getItem(hand);
                    if (!token.id().equals(tokens.items().idOf(now)) || each.compareTo(tokens.items().valueOf(now)) != 0
                            || !Objects.equals(serial, tokens.items().serialOf(now))) {
                        fail(player, "token.not-a-token");
                        return;
                    }
                    redeem(player, now, count);
                },
                null);
    }

    private void redeem(Player player, ItemStack item, int max) {
        TokenService tokens = tokens();
        // Read before redeeming: the stack in hand may be emptied by it.
        Token token = tokens.token(tokens.items().idOf(item));
        TokenService.Result result = tokens.redeem(player, item, max);
        if (!result.ok()) {
            fail(player, TokenCommand.redeemFailure(result.outcome()));
            return;
        }
        core.messages().send(player, "token.redeemed", "token", token.display(),
                "count", String.valueOf(result.count()),
                "value", tokens.currencyOf(token).format(result.amount(), core.messages().locale(player)));
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.7f, 1.3f);
    }

    private void fail(Player player, String key) {
        core.messages().send(player, key);
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.7f);
    }
}
