// Stand-in for Paper's chat click callbacks (the adventure ClickCallback provider, found by ServiceLoader).
package standin;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.Player;

/** Keeps each callback under an id (as Paper's "/paper:callback id" command does), with its uses and lifetime. */
public final class Callbacks implements ClickCallback.Provider {
    private static final String COMMAND = "/paper:callback ";
    private static final Map<String, Entry> LIVE = new ConcurrentHashMap<>();

    private record Entry(ClickCallback<Audience> callback, int[] uses, long until) { }

    @Override public ClickEvent create(ClickCallback<Audience> callback, ClickCallback.Options options) {
        String id = UUID.randomUUID().toString();
        LIVE.put(id, new Entry(callback, new int[]{options.uses()}, System.currentTimeMillis() + options.lifetime().toMillis()));
        return ClickEvent.runCommand(COMMAND + id);
    }

    /**
     * The player clicks the newest chat text containing {@code label} that runs a callback. False when there is none,
     * or when it is used up or expired (as the client is then told).
     */
    public static boolean click(Player player, String label) {
        List<Component> chat = player.chat();
        for (int i = chat.size() - 1; i >= 0; i--) {
            String id = find(chat.get(i), label);
            if (id == null) continue;
            Entry e = LIVE.get(id);
            if (e == null || System.currentTimeMillis() > e.until()) return false;
            synchronized (e) {
                if (e.uses()[0] == 0) return false;
                if (e.uses()[0] > 0) e.uses()[0]--;
            }
            e.callback().accept(player);
            return true;
        }
        return false;
    }

    private static String find(Component c, String label) {
        ClickEvent click = c.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND && click.value().startsWith(COMMAND)
                && PlainTextComponentSerializer.plainText().serialize(c).contains(label)) return click.value().substring(COMMAND.length());
        for (Component child : c.children()) {
            String id = find(child, label);
            if (id != null) return id;
        }
        return null;
    }
}
