package net.lorletix.economy.token;

import java.nio.file.Path;
import net.lorletix.economy.Fixture;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Screens;

class TokProbeTest {
    @TempDir Path folder;
    @Test void probe() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            f.enable("tokens");
            Player a = f.join("Alice");
            System.out.println("BAL " + f.run(a, "bal"));
            f.console("eco give Alice 1000");
            System.out.println("LIST " + f.run(a, "token list"));
            System.out.println("INFO " + f.run(a, "token info note"));
            System.out.println("INFO " + f.run(a, "token info vote"));
            System.out.println("WD " + f.run(a, "token withdraw note 250"));
            System.out.println("INV " + Screens.list(a.getInventory()));
            System.out.println("MENU " + f.run(a, "token"));
            System.out.println(Screens.screen(a));
            System.out.println("DEP " + f.run(a, "token deposit"));
            System.out.println("BAL " + f.run(a, "bal"));
            System.out.println("SUP " + f.console("token supply"));
            System.out.println("GIVE " + f.console("token give vote Alice 5"));
            System.out.println("ITEM " + f.console("token item vote 3 Alice 10"));
            System.out.println("INV " + Screens.list(a.getInventory()));
        }
    }
}
