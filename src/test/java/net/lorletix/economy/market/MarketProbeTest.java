package net.lorletix.economy.market;

import java.nio.file.Path;
import net.lorletix.economy.Fixture;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Screens;

class MarketProbeTest {
    @TempDir Path folder;
    @Test void probe() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            System.out.println("market " + f.core.market() + " ah " + f.server.server().getCommands().get("ah"));
            f.enable("market");
            Player a = f.join("Alice"), b = f.join("Bob");
            a.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 10));
            System.out.println(f.run(a, "ah sell 50"));
            System.out.println(f.run(b, "ah"));
            System.out.println(Screens.screen(b));
            f.click(b, 9, ClickType.LEFT);
            f.server.tick(5);
            System.out.println(Screens.screen(b));
            f.click(b, 29, ClickType.LEFT);
            System.out.println(b.shown());
            System.out.println(a.shown());
            System.out.println(f.run(a, "balance"));
            System.out.println(f.run(b, "balance"));
        }
    }
}
