package net.lorletix.economy.mining;

import java.nio.file.Path;
import net.lorletix.economy.Fixture;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Acts;
import standin.Screens;

class MineProbeTest {
    @TempDir Path folder;
    @Test void probe() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            f.enable("finance");
            f.enable("mining");
            Player a = f.join("Alice");
            a.setOp(true);
            System.out.println(f.run(a, "rig parts"));
            System.out.println(f.run(a, "rig give rig-case"));
            System.out.println(f.run(a, "rig give basic-board"));
            System.out.println(f.run(a, "rig give basic-cpu"));
            System.out.println(f.run(a, "rig give psu-650"));
            System.out.println(Screens.list(a.getInventory()));
            a.getInventory().setHeldItemSlot(0);
            Block b = f.server.server().getWorld("world").getBlockAt(10, 64, 10);
            System.out.println(Acts.place(a, b, Material.FURNACE.createBlockData()).isCancelled());
            System.out.println(a.shown());
            Acts.click(a, b, Action.RIGHT_CLICK_BLOCK);
            System.out.println(Screens.screen(a));
            for (int s = 1; s <= 3; s++) {
                f.click(a, Screens.rawSlotOf(a, s), ClickType.SHIFT_LEFT);
            }
            System.out.println(Screens.screen(a));
            f.click(a, 30, ClickType.LEFT);
            System.out.println(a.shown());
            System.out.println(f.run(a, "rig admin list"));
            System.out.println(f.run(a, "rig"));
            System.out.println(Screens.screen(a));
        }
    }
}
