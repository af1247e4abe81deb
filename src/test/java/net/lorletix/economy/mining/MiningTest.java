/*
 * Drives the mining module end to end through a simulated server. Each test starts a fresh Fixture
 * in a temporary folder, with finance enabled before mining, and joins a player. It then acts
 * through block placement, clicks on the rig screen, commands and timers. Helpers place part items
 * at x 10, y 64 and a chosen z, and build a running rig whose last step lies ten hours back, so
 * the next step has a full backlog to catch up. Assertions read back player messages, rig state,
 * balances and the finance holding that mined coins end up in.
 */
package net.lorletix.economy.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import net.lorletix.economy.Fixture;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Acts;
import standin.Screens;

/** The mining rig jobs (MINE-*), behind the licence gate: finance, then mining, created as Modules.enable would. */
class MiningTest {

    /**
     * JUnit supplies a new empty directory for each test, so every Fixture starts with no saved
     * rigs or balances.
     */
    @TempDir
    Path folder;
    Fixture f;
    Player alice;
    World world;

    @BeforeEach
    void start() throws Exception {
        f = Fixture.start(folder);
        // Mining pays its coins into a finance asset, so finance is enabled first.
        f.enable("finance");
        f.enable("mining");
        alice = f.join("Alice");
        world = f.server.server().getWorld("world");
    }

    @AfterEach
    void stop() {
        f.close();
    }

    private MiningService mining() { return f.core.mining(); }

    private BigDecimal balance(Player p) {
        // Reads the balance in the default currency, the account the mining step bills power to.
        return f.core.economy().balance(p.getUniqueId().toString(), f.core.currencies().defaultId());
    }

    /** The player places a part item (from the catalogue) held in the main hand at x 10, z. */
    private Block place(Player p, String part, int z) {
        // Only the held item's material reaches BlockData; the place event still sees the
        // catalogue item in hand, which lets the service tell a rig case from a plain part block.
        p.getInventory().setItemInMainHand(mining().itemFor(part));
        Block block = world.getBlockAt(10, 64, z);
        Acts.place(p, block, BlockData.of(p.getInventory().getItemInMainHand().getType()));
        return block;
    }

    /** A placed rig with the parts installed, switched on, last run 10 h ago: a step catches up max-offline-hours (8). */
    private Rig running(Player p, int z, String... parts) {
        // at returns the rig registered for the placed case block; each install must report OK, so
        // a failing part fails the test here rather than in a later assertion.
        Rig rig = mining().at(place(p, "rig-case", z));
        for (String part : parts) assertEquals(MiningService.Outcome.OK, mining().install(rig, mining().registry().get(part)));
        assertEquals(MiningService.Outcome.OK, mining().power(rig, true));
        // 36_000_000 ms is 10 hours, of which the step only catches up the configured maximum of
        // 8.
        rig.lastTick(System.currentTimeMillis() - 36_000_000L);
        return rig;
    }

    private void adminTick(Player admin) throws InterruptedException {
        // The message count before the command marks where new messages start, so an older "Mining
        // step done." cannot satisfy the wait.
        int before = admin.shown().size();
        f.run(admin, "rig admin tick");
        // The step finishes off the command thread, so the test polls until the completion message
        // appears.
        f.until(() -> admin.shown().subList(before, admin.shown().size()).contains("Mining step done."));
    }

    @Test
    void placingACaseRegistersARigUpToTheLimit() {
        place(alice, "rig-case", 0);
        assertEquals("Rig placed. Open it to add parts.", alice.shown().getLast());
        assertNotNull(mining().at(world.getBlockAt(10, 64, 0)));
        place(alice, "basic-cpu", 1);
        // A part other than the case places as an ordinary block and registers no rig; the CPU
        // item places as a comparator.
        assertNull(mining().at(world.getBlockAt(10, 64, 1)), "other parts place as plain blocks");
        assertEquals(Material.COMPARATOR, world.getBlockAt(10, 64, 1).getType());

        // Three cases are accepted; the fourth exceeds the default limit, is refused and leaves
        // air behind.
        place(alice, "rig-case", 2);
        place(alice, "rig-case", 3);
        Block fourth = place(alice, "rig-case", 4);
        assertEquals("You have too many rigs.", alice.shown().getLast());
        assertEquals(Material.AIR, fourth.getType(), "the refused case is not placed");
        // A shadoweconomy.mining.limit.N permission raises the limit to N, so the same placement
        // now succeeds and the owner has four rigs.
        alice.setPermission("shadoweconomy.mining.limit.4", true);
        place(alice, "rig-case", 4);
        assertEquals(4, mining().rigsOf(alice.getUniqueId().toString()).size());
    }

    @Test
    void theRigScreenInstallsRemovesAndPowersParts() throws Exception {
        Block block = place(alice, "rig-case", 0);
        Player bob = f.join("Bob");
        // A click from anyone but the owner is cancelled, and the clicker is told who owns the
        // rig.
        assertTrue(Acts.click(bob, block, Action.RIGHT_CLICK_BLOCK).isCancelled());
        assertEquals("This rig belongs to Alice.", bob.shown().getLast());

        // The board and CPU sit in the main inventory and the PSU in hand, so both install paths
        // run: a shift-click from the inventory, and a click on a part slot, which takes the held
        // item.
        alice.getInventory().setItem(9, mining().itemFor("basic-board"));
        alice.getInventory().setItem(10, mining().itemFor("basic-cpu"));
        alice.getInventory().setItemInMainHand(mining().itemFor("psu-650"));
        Acts.click(alice, block, Action.RIGHT_CLICK_BLOCK);
        assertTrue(Screens.screen(alice).startsWith("[Rig 10 64 0]"));
        // Slot 30 is the power button; with no parts installed, switching on is refused.
        f.click(alice, 30, ClickType.LEFT);
        assertEquals("Parts are missing.", alice.shown().getLast());

        // Shift-clicking the board in the player's own inventory moves it into the rig.
        f.click(alice, Screens.rawSlotOf(alice, 9), ClickType.SHIFT_LEFT);
        // Slot 11 is the CPU slot and takes what is in hand, here the PSU, which is refused by
        // type.
        f.click(alice, 11, ClickType.LEFT);
        assertEquals("That part does not fit here; it needs a CPU.", alice.shown().getLast(), "the PSU in hand is no CPU");
        // Slot 12 accepts the PSU from hand.
        f.click(alice, 12, ClickType.LEFT);
        // The CPU is moved into hotbar slot 1 and selected, so the next click on slot 11 installs
        // it from hand.
        alice.getInventory().setHeldItemSlot(1);
        alice.getInventory().setItem(1, alice.getInventory().getItem(10));
        alice.getInventory().setItem(10, null);
        f.click(alice, 11, ClickType.LEFT);
        Rig rig = mining().at(block);
        assertEquals(List.of("basic-board", "basic-cpu", "psu-650"), rig.allParts());
        assertEquals("Basic CPU installed.", alice.shown().getLast());
        // Installed parts leave the inventory, so the first hand slot 0, hotbar slot 1 and slot 9
        // are all empty.
        for (int slot : new int[] {0, 1, 9}) assertTrue(alice.getInventory().getItem(slot) == null || alice.getInventory().getItem(slot).isEmpty());

        // With board, CPU and PSU present, the button now switches the rig on and its icon text
        // turns to the switch-off action.
        f.click(alice, 30, ClickType.LEFT);
        assertEquals("Rig switched on.", alice.shown().getLast());
        assertTrue(rig.powered());
        assertTrue(Screens.describe(alice.getOpenInventory().getItem(30)).contains("Click to switch off"));

        // Clicking an occupied part slot takes the part out and returns it to the inventory.
        f.click(alice, 11, ClickType.LEFT);
        assertEquals("Basic CPU removed.", alice.shown().getLast());
        assertNull(rig.cpu());
        assertTrue(alice.getInventory().containsAtLeast(mining().itemFor("basic-cpu"), 1));
    }

    @Test
    void breakingGivesThePartsAndTheMinedCoinsBack() throws Exception {
        Rig rig = running(alice, 0, "basic-board", "basic-cpu", "psu-650");
        Player bob = f.join("Bob");
        Block block = world.getBlockAt(10, 64, 0);
        // A break by someone other than the owner is refused.
        assertFalse(Acts.breakBlock(bob, block));
        assertEquals("This rig belongs to Alice.", bob.shown().getLast());

        // Firing the five-minute timers runs a mining step; because the last step lies 10 hours
        // back, the rig mines a positive buffer.
        f.server.server().getAsyncScheduler().runRepeating(300_000L); // the timers of every 5 min: the mining step among them
        BigDecimal mined = rig.buffer();
        assertTrue(mined.signum() > 0);
        // Clearing first means the later containsAtLeast checks count only items the break hands
        // back.
        alice.getInventory().clear();
        assertTrue(Acts.breakBlock(alice, block));
        assertEquals("Rig removed.", alice.shown().getLast());
        assertNull(mining().at(block));
        for (String part : rig.allParts()) assertTrue(alice.getInventory().containsAtLeast(mining().itemFor(part), 1), part);
        // Removal keeps the mined coins: the owner's shc holding equals exactly what the rig had
        // buffered.
        assertEquals(mined, f.core.finance().holding(alice.getUniqueId().toString(), "shc").units());
    }

    @Test
    void minedCoinsAreCollectedIntoTheFinanceAsset() throws Exception {
        // With no rigs there is nothing to collect, and the command answers with a single line.
        assertEquals(List.of("Nothing to collect."), f.run(alice, "rig collect"));
        Rig one = running(alice, 0, "basic-board", "basic-cpu", "psu-650");
        Rig two = running(alice, 1, "basic-board", "basic-cpu", "psu-650");
        // A direct tick fills both buffers without going through the scheduler.
        mining().tick();
        BigDecimal first = one.buffer();
        BigDecimal total = first.add(two.buffer());
        String owner = alice.getUniqueId().toString();

        Acts.click(alice, world.getBlockAt(10, 64, 0), Action.RIGHT_CLICK_BLOCK);
        // Slot 32 on a rig screen collects only that rig's buffer, so the holding equals the first
        // rig's amount.
        f.click(alice, 32, ClickType.LEFT);
        assertEquals("Collected " + first.toPlainString() + " SHC.", alice.shown().getLast());
        assertEquals(first, f.core.finance().holding(owner, "shc").units());

        f.run(alice, "rig");
        assertTrue(Screens.screen(alice).startsWith("[My rigs]"));
        // Slot 42 on the rig list collects from every rig; the first is already empty, so the
        // holding now equals both buffers together and the second buffer is zero.
        f.click(alice, 42, ClickType.LEFT);
        assertEquals(0, total.compareTo(f.core.finance().holding(owner, "shc").units()));
        assertEquals(0, two.buffer().signum());
        // Slot 10 holds the first listed rig and opens its screen.
        f.click(alice, 10, ClickType.LEFT);
        assertTrue(Screens.screen(alice).startsWith("[Rig 10 64 "), "a listed rig opens its screen");
    }

    @Test
    void theMiningStepBillsPowerHeatsAndStopsRigs() throws Exception {
        // Operator status grants the admin tick command.
        alice.setOp(true);
        f.console("eco give Alice 900");
        Rig rig = running(alice, 0, "pro-board", "basic-cpu", "psu-1200",
                "basic-gpu", "basic-gpu", "basic-gpu", "basic-gpu");
        Rig bare = running(alice, 1, "basic-board", "basic-cpu", "psu-650");
        // Taking the CPU out of a powered rig leaves it unable to run, so the step switches it off
        // and tells the owner.
        mining().uninstall(bare, ComponentType.CPU, -1);
        // Supply is read before the step so the change can be compared with what the step minted.
        BigDecimal supply = f.core.finance().asset("shc").supply();
        adminTick(alice);

        // The bill is 905 W × 8 h = 7.24 kWh, at 0.35 that is 2.534, which rounded to cents takes
        // 1000 down to 997.47.
        assertEquals(new BigDecimal("997.47"), balance(alice), "905 W for 8 h at 0.35 per kWh");
        assertEquals(145.0, rig.heat(), 1e-9, "ambient 22 plus 123 heat, reached within the hour");
        assertEquals(4.0, rig.wear(), 1e-9, "above the damage temperature");
        // 2310 × 1.2E-6 × 8 × 0.15 = 0.0033264, and dividing by difficulty 1.01 gives 0.00329346.
        assertEquals(new BigDecimal("0.00329346"), rig.buffer(), "2310 MH/s at 1.2E-6 for 8 h, throttled to 0.15, difficulty 1.01 for 2 rigs");
        // Mining mints coins: the asset's supply grows by exactly the rig's buffer.
        assertEquals(supply.add(rig.buffer()), f.core.finance().asset("shc").supply());
        assertFalse(bare.powered());
        assertTrue(alice.shown().contains("Your rig at 10 64 1 stopped: parts are missing or the power supply is too weak."));
        // The hashrate placeholder prints 2310 with two decimals, and the count includes the
        // stopped rig.
        assertEquals("2310.00 2", f.server.server().setPlaceholders(alice, "%shadoweconomy_rig_hashrate% %shadoweconomy_rig_count%"));

        // With a zero balance the next step cannot bill power, so it switches the rig off and
        // mines nothing; the buffer keeps its earlier amount.
        f.console("eco set Alice 0");
        rig.lastTick(System.currentTimeMillis() - 36_000_000L);
        adminTick(alice);
        assertFalse(rig.powered());
        assertTrue(alice.shown().contains("Your rig at 10 64 0 stopped: you cannot pay for power."));
        assertEquals(new BigDecimal("0.00329346"), rig.buffer());
    }

    @Test
    void partsCatalogueGivingAndTheAdminList() {
        // The catalogue groups part ids by type and counts eight parts in all.
        assertEquals(List.of("Rig parts (8)", " • Rig case: rig-case", " • Mainboard: basic-board, pro-board", " • CPU: basic-cpu",
                " • GPU: basic-gpu", " • Power supply: psu-650, psu-1200", " • Cooling: air-cooler"), f.run(alice, "rig parts"));
        Player bob = f.join("Bob");
        // Giving parts needs the mining admin permission.
        assertEquals(List.of("You lack the permission shadoweconomy.mining.admin."), f.run(bob, "rig give basic-gpu"));
        alice.setOp(true);
        assertEquals(List.of("Unknown part: nothing"), f.run(alice, "rig give nothing"));
        // Amount and target player are optional arguments; both the giver and the receiver get a
        // message.
        assertEquals(List.of("Gave 3x Basic GPU to Bob."), f.run(alice, "rig give basic-gpu 3 Bob"));
        assertEquals("You received 3x Basic GPU.", bob.shown().getLast());
        ItemStack gpu = bob.getInventory().getItem(0);
        assertEquals(3, gpu.getAmount());
        // registry().from maps an item stack back to its part id.
        assertEquals("basic-gpu", mining().registry().from(gpu).id());

        place(bob, "rig-case", 5);
        // A freshly placed rig has no parts and is listed as off, with its owner, world and
        // coordinates.
        assertEquals(List.of("Rigs (1)", " • Bob off at world 10 64 5"), f.run(alice, "rig admin list"));
    }
}
