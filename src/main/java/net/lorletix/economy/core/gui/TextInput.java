package net.lorletix.economy.core.gui;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.text.NumberUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Asks a player for one line of chat. The line is taken out of chat and handed to the callback on the
 * player's entity thread; the cancel word, a quit or 60 seconds of silence end the prompt instead.
 */
public final class TextInput implements Listener {

    private static final String CANCEL_WORD = "cancel";
    /**
     * Matches the lifetime of ChatConfirm's buttons.
     */
    private static final long TIMEOUT_TICKS = 60 * 20L;

    private record Pending(Consumer<String> onAnswer, Runnable onCancel) {
    }

    private final EconomyCore core;
    /**
     * One prompt per player; a new request replaces the old one without running its onCancel.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    /**
     * Reads nothing: it is built before the configs load.
     */
    public TextInput(EconomyCore core) {
        this.core = core;
    }

    public void request(Player p, String prompt, Consumer<String> onAnswer, Runnable onCancel) {
        request(p, prompt, "", onAnswer, onCancel);
    }

    /**
     * Closes the open menu and shows the prompt, which is plain text and is not parsed. A non-empty
     * prefill is offered as a click that puts it into the chat box.
     */
    public void request(Player p, String prompt, String prefill, Consumer<String> onAnswer, Runnable onCancel) {
        Pending request = new Pending(onAnswer, onCancel);
        pending.put(p.getUniqueId(), request);
        core.scheduler().entity(p, p::closeInventory);
        // The prompt texts name the cancel word themselves.
        p.sendMessage(Component.text(prompt, NamedTextColor.YELLOW));
        if (prefill != null && !prefill.isBlank()) {
            p.sendMessage(core.messages().render(p, "input.current")
                    .append(Component.text(prefill, NamedTextColor.WHITE))
                    .clickEvent(ClickEvent.suggestCommand(prefill)));
        }
        core.scheduler().entityLater(p, () -> {
            // Only this request times out; a newer one for the same player is left alone.
            if (pending.remove(p.getUniqueId(), request)) {
                core.messages().send(p, "input.timeout");
                if (onCancel != null) onCancel.run();
            }
        }, TIMEOUT_TICKS);
    }

    /**
     * Like {@link #request}, for an amount: "all" means {@code available}. Unreadable, zero or negative
     * input is reported and ends in {@code onCancel}. Amounts above {@code available} are passed on, for
     * the caller's own check.
     */
    public void requestAmount(Player p, String prompt, BigDecimal available, Consumer<BigDecimal> onAmount, Runnable onCancel) {
        request(p, prompt, "", raw -> {
            BigDecimal amount = NumberUtil.parseAmount(raw, available);
            if (amount == null || amount.signum() <= 0) {
                core.messages().send(p, "common.invalid-number", "value", raw);
                if (onCancel != null) onCancel.run();
                return;
            }
            onAmount.accept(amount);
        }, onCancel);
    }

    /**
     * Drops the pending prompt without running its onCancel (the player has left).
     */
    public void cancel(Player p) {
        pending.remove(p.getUniqueId());
    }

    /**
     * Runs on the chat thread; claiming the prompt there means a line is answered at most once.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        Pending request = pending.remove(player.getUniqueId());
        if (request == null) {
            return;
        }
        event.setCancelled(true);
        String raw = core.messages().plain(event.message()).trim();
        core.scheduler().entity(player, () -> {
            if (!player.isOnline()) return;
            if (raw.equalsIgnoreCase(CANCEL_WORD)) {
                core.messages().send(player, "confirm.cancelled");
                if (request.onCancel() != null) request.onCancel().run();
            } else {
                request.onAnswer().accept(raw);
            }
        });
    }
}
