package net.lorletix.economy.finance;

import java.nio.file.Path;
import net.lorletix.economy.Fixture;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Screens;

class FinProbeTest {
    @TempDir Path folder;
    @Test void probe() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            System.out.println("fin " + f.core.finance() + " crypto " + f.server.server().getCommands().get("crypto"));
            f.enable("finance");
            Player a = f.join("Alice");
            a.setOp(true);
            System.out.println(f.console("eco give Alice 100000"));
            System.out.println(f.run(a, "crypto"));
            System.out.println(Screens.screen(a));
            System.out.println(f.run(a, "crypto shc"));
            System.out.println(Screens.screen(a));
            System.out.println(f.run(a, "invest shc 1000"));
            System.out.println(f.run(a, "divest shc all"));
            System.out.println(f.run(a, "invest gld 1000"));
            System.out.println(f.run(a, "order gld buy 2 60"));
            System.out.println(f.run(a, "portfolio"));
            System.out.println(Screens.screen(a));
            System.out.println(f.run(a, "company create AcmeCo 1000 10000"));
            System.out.println(f.run(a, "company"));
            System.out.println(Screens.screen(a));
            System.out.println(f.run(a, "company info acmeco"));
            System.out.println(f.run(a, "company deposit acmeco 500"));
            System.out.println(f.run(a, "company dividend acmeco 10"));
            System.out.println(f.run(a, "crypto admin tick"));
            System.out.println(f.run(a, "crypto admin set gld 10"));
            System.out.println(f.run(a, "crypto admin event shc RALLY"));
            System.out.println(f.run(a, "crypto admin suspend farm"));
            System.out.println(f.run(a, "crypto admin tick"));
            f.server.tick(5);
            System.out.println(a.shown());
        }
    }
}
