/*
 * Exercises menu behaviour through the shop menus using the test fixture. Clicks on filler, button
 * and player-inventory slots are all cancelled, so no item ever moves. A button's action may only
 * take effect on the next tick. Long item lists split into pages that the arrows turn. A chat
 * prompt takes exactly one chat line and reopens its menu on cancel, on invalid input or on
 * timeout. Assertions read the open screen as text: the first line is the title and each slot line
 * has the form "slot: MATERIAL xN | name".
 */
package net.lorletix.economy.core.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import net.lorletix.economy.Fixture;
import net.lorletix.economy.core.util.Items;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Screens;

/** MenuManager, Menu, PaginatedMenu and TextInput rules, through the shop menus. */
class MenuRulesTest {

    @TempDir
    Path folder;

    /**
     * Renders whatever inventory is open at the moment of the call, so it is called again after
     * every click rather than cached.
     */
    static String screen(Player p) { return Screens.screen(p); }

    /**
     * Last line shown to the player; the list must not be empty, or the index becomes -1 and the
     * call throws.
     */
    static String last(Player p) { return p.shown().get(p.shown().size() - 1); }

    @Test
    void aButtonRunsItsHandlerAndNoItemMoves() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Player a = f.join("Alice");
            a.getInventory().setItem(9, new ItemStack(Material.DIAMOND, 5));
            f.run(a, "shop");
            InventoryClickEvent filler = f.click(a, 0, ClickType.LEFT);
            assertTrue(filler.isCancelled());
            // Maps the player's own inventory slot 9 to its raw slot under the open menu; normally
            // a shift-click there would move the five diamonds into the top inventory.
            InventoryClickEvent own = f.click(a, Screens.rawSlotOf(a, 9), ClickType.SHIFT_LEFT);
            assertTrue(own.isCancelled());
            assertEquals(5, Items.count(a.getInventory(), new ItemStack(Material.DIAMOND)));
            assertFalse(screen(a).contains("DIAMOND x5"), screen(a));

            // Slot 10 is the first category tile; until one tick runs the screen still shows the
            // top-level [Shop] title.
            InventoryClickEvent tile = Screens.click(a, 10, ClickType.LEFT);
            assertTrue(tile.isCancelled());
            assertTrue(a.getOpenInventory().getCursor() == null || a.getOpenInventory().getCursor().isEmpty());
            assertTrue(screen(a).startsWith("[Shop]"), "the category opens on the next tick");
            f.server.tick(1);
            assertTrue(screen(a).startsWith("[Shop - Blocks]"), screen(a));

            // A second click on the same menu within 100 ms is dropped.
            f.click(a, 10, ClickType.SHIFT_LEFT);
            Screens.click(a, 10, ClickType.SHIFT_LEFT);
            // Exactly one DIRT in the inventory means the first shift-click bought an item and the
            // second did nothing.
            assertEquals(1, Items.count(a.getInventory(), new ItemStack(Material.DIRT)));
            f.click(a, 49, ClickType.LEFT);
            assertTrue(screen(a).startsWith("[Shop]"), "back reopens the parent");
        }
    }

    @Test
    void pagesTurnWithTheirArrows() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            // Thirty one-coin DIRT items in a single category. Page one fills 28 item slots, seven
            // per row starting at 10, 19, 28 and 37, so 2 items spill over to page two.
            StringBuilder yml = new StringBuilder("categories:\n  many:\n    display: Many\n    items:\n");
            for (int i = 0; i < 30; i++) yml.append("      - {id: p").append(i).append(", material: DIRT, buy: 1}\n");
            Files.writeString(f.server.plugin().getDataFolder().toPath().resolve("shop.yml"), yml.toString());
            f.console("eco reload");
            Player a = f.join("Alice");
            f.run(a, "shop many");
            assertTrue(screen(a).startsWith("[Shop - Many (1/2)]"), screen(a));
            // On the first page the next arrow sits in slot 53, there is no previous arrow in 45,
            // and slot 49 keeps the close button.
            assertTrue(screen(a).contains("53: ARROW x1 | Next page"), screen(a));
            assertFalse(screen(a).contains("45: ARROW"), screen(a));
            assertTrue(screen(a).contains("49: BARRIER x1 | Close"), screen(a));
            f.click(a, 53, ClickType.LEFT);
            assertTrue(screen(a).startsWith("[Shop - Many (2/2)]"), screen(a));
            // Page two holds only p28 and p29, in slots 10 and 11, so slot 12 is empty and there
            // is no further next arrow.
            assertTrue(screen(a).contains("11: DIRT"), screen(a));
            assertFalse(screen(a).contains("12: DIRT"), "28 on the first page, 2 on the second");
            assertFalse(screen(a).contains("53: ARROW"), screen(a));
            f.click(a, 45, ClickType.LEFT);
            assertTrue(screen(a).startsWith("[Shop - Many (1/2)]"), screen(a));
            assertTrue(screen(a).contains("37: DIRT"), screen(a));
        }
    }

    @Test
    void aChatPromptTakesOneLineOrEndsOnCancelInvalidInputAndTimeout() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Player a = f.join("Alice");
            a.setPermission("shadoweconomy.shop.admin", true);
            Path yml = f.server.plugin().getDataFolder().toPath().resolve("shop.yml");
            // Snapshot of shop.yml; none of the three prompts below may change the file, which is
            // checked at the end.
            String before = Files.readString(yml);
            f.run(a, "shop edit");
            // Slot 10 of the editor opens a number prompt and reports the current value, 1.
            f.click(a, 10, ClickType.LEFT);
            assertEquals("Current value (click to edit): 1", last(a));
            f.chat(a, "cancel");
            assertEquals("Cancelled.", last(a));
            assertTrue(screen(a).startsWith("[Shop editor]"), "cancel reopens the editor");

            f.click(a, 10, ClickType.LEFT);
            f.chat(a, "abc");
            assertEquals("Not a valid number: abc", last(a));
            assertTrue(screen(a).startsWith("[Shop editor]"), screen(a));
            // The first argument marks the event as asynchronous, and runAsync fires it off the
            // main thread; with no prompt pending the line must stay ordinary chat and must not be
            // cancelled.
            AsyncChatEvent free = new AsyncChatEvent(true, a, Component.text("hello"));
            CompletableFuture.runAsync(() -> f.server.server().getPluginManager().callEvent(free)).join();
            assertFalse(free.isCancelled(), "a line with no prompt stays chat");

            f.click(a, 10, ClickType.LEFT);
            // Sixty seconds at 20 ticks per second lets the open prompt expire.
            f.server.tick(60 * 20);
            assertEquals("No answer given; cancelled.", last(a));
            assertTrue(screen(a).startsWith("[Shop editor]"), screen(a));
            // This line is typed after the timeout, so no prompt takes it and the file stays as it
            // was.
            f.chat(a, "9");
            assertEquals(before, Files.readString(yml));
        }
    }
}
