package net.lorletix.economy.core.text;

import java.time.Duration;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.lorletix.economy.EconomyCore;

import org.bukkit.entity.Player;

/**
 * Two small chat buttons ("yes" / "no") used as a confirmation prompt. A click dispatches through
 * {@link ClickCallback} onto the player's entity scheduler; each button can be used once and lives 60 seconds.
 */
public final class ChatConfirm {

    private static final Duration LIFETIME = Duration.ofSeconds(60);

    private ChatConfirm() {
    }

    /**
     * Sends the question plus a yes/no pair. If {@code onNo} is null, clicking "no" sends the
     * {@code confirm.cancelled} message instead.
     */
    public static void ask(EconomyCore core, Player player, Component question, Runnable onYes, Runnable onNo) {
        // A null detail means no detail line is sent.
        ask(core, player, question, null, onYes, onNo);
    }

    /**
     * The same two buttons, with an optional detail line sent between the question and the buttons.
     */
    public static void ask(EconomyCore core, Player player, Component question, Component detail,
                           Runnable onYes, Runnable onNo) {
        // Each callback counts its own uses, so "yes" and "no" are each clickable once,
        // independently of each other.
        ClickCallback.Options once = ClickCallback.Options.builder().uses(1).lifetime(LIFETIME).build();

        Component yes = core.messages().render(player, "confirm.yes")
                .hoverEvent(HoverEvent.showText(core.messages().render(player, "confirm.yes-hover")))
                .clickEvent(ClickEvent.callback(audience -> core.scheduler().entity(player, () -> {
                    // The player may have quit between the click and the scheduled run, so the
                    // handlers never run for an offline player.
                    if (!player.isOnline()) return;
                    onYes.run();
                }), once));

        Component no = core.messages().render(player, "confirm.no")
                .hoverEvent(HoverEvent.showText(core.messages().render(player, "confirm.no-hover")))
                .clickEvent(ClickEvent.callback(audience -> core.scheduler().entity(player, () -> {
                    if (!player.isOnline()) return;
                    // A null onNo still gives the player feedback through the cancelled message.
                    if (onNo != null) onNo.run();
                    else core.messages().send(player, "confirm.cancelled");
                }), once));

        // The order is question, then optional detail, then the button row, so the buttons always
        // come last.
        player.sendMessage(question);
        if (detail != null) player.sendMessage(detail);
        player.sendMessage(Component.text()
                .append(core.messages().parse("<gray>  "))
                .append(yes).append(core.messages().parse("<dark_gray>   ")).append(no)
                .build());
    }
}
