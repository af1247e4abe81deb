package net.lorletix.economy.economy;

import java.nio.file.Path;
import net.lorletix.economy.Fixture;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Screens;

class EcoProbeTest {
    @TempDir Path folder;
    @Test void probe() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Player a = f.join("Alice");
            Player b = f.join("Bob");
            a.setOp(true);
            for (String c : new String[]{"balance", "balance coins", "balance Bob", "balance Bob coins", "balance Bob gems", "pay Bob 10", "pay Bob 5", "pay Bob all", "pay Bob -5", "pay Bob x",
                    "eco give Bob 50", "eco take Bob 5000", "eco set Bob 0", "eco give Carl 10", "eco reset Bob", "eco", "eco foo", "eco status", "eco lang", "eco sync", "eco license", "eco reload", "eco flush", "eco audit", "eco import essentials"}) {
                System.out.println("> " + c + " => " + f.run(a, c));
            }
            f.server.tick(5);
            Thread.sleep(1000);
            f.server.tick(5);
            System.out.println("A shown: " + a.shown());
            System.out.println("B shown: " + b.shown());
            System.out.println("console: " + f.console("baltop"));
            f.run(a, "baltop"); System.out.println(Screens.screen(a));
            f.run(a, "wallet"); System.out.println(Screens.screen(a));
            f.run(a, "transactions"); Thread.sleep(500); f.server.tick(3); System.out.println(Screens.screen(a));
        }
    }
}
