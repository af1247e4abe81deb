/*
 * Drives the token module through commands, menu clicks, chat input, right-click interaction
 * events and the public API. The module is enabled in `start`, and each test then checks balances,
 * inventory text, supply figures and the recorded mint and redeem events. Token kinds are added at
 * runtime by splicing YAML into tokens.yml and reloading. Serialised vouchers are checked against
 * copies and hand-edited item data. A restart test proves that notes minted before a close still
 * redeem afterwards.
 */
package net.lorletix.economy.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.lorletix.economy.Fixture;
import net.lorletix.economy.api.ShadowEconomy;
import net.lorletix.economy.api.ShadowEconomyAPI;
import net.lorletix.economy.api.event.TokenMintEvent;
import net.lorletix.economy.api.event.TokenRedeemEvent;
import net.lorletix.economy.core.storage.Database;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Acts;
import standin.Screens;

/** The token jobs (TOK-*), behind the licence gate: the module is created as Modules.enable would. */
class TokenTest {

    @TempDir
    Path folder;
    /**
     * The fixture is replaced in `tokensStayGenuineAfterARestart`, so it is a field rather than a
     * local.
     */
    Fixture f;
    Player alice;
    Player bob;
    /**
     * Filled by the `Events` listener, in the order the events fire; tests compare it with exact
     * lists.
     */
    final List<String> events = new ArrayList<>();

    /** Records the token API events as "mint vote 30 3 true" / "redeem note 200 2". */
    public final class Events implements Listener {
        @EventHandler public void mint(TokenMintEvent e) {
            // `created` is printed so tests can tell items minted from nothing, as with `token
            // item`, from notes withdrawn against a balance.
            events.add("mint " + e.token() + " " + plain(e.amount()) + " " + e.count() + " " + e.created());
        }
        @EventHandler public void redeem(TokenRedeemEvent e) {
            events.add("redeem " + e.token() + " " + plain(e.amount()) + " " + e.count());
        }
    }

    @BeforeEach
    void start() throws Exception {
        f = Fixture.start(folder);
        // The token module must be on before the listener and players are set up, or the token
        // commands would not be there.
        f.enable("tokens");
        Bukkit.getPluginManager().registerEvents(new Events(), f.server.plugin());
        alice = f.join("Alice");
        bob = f.join("Bob");
        // Alice starts each test at 1100 coins, the base of every balance trace below; for
        // example, withdrawing 200 leaves 900.
        f.console("eco give Alice 1000");
    }

    @AfterEach
    void stop() {
        f.close();
    }

    /**
     * Strips trailing zeros, then prints without an exponent. For example, 200.00 becomes "200"
     * and not "2E+2", so it compares with plain text.
     */
    private static String plain(BigDecimal amount) { return amount.stripTrailingZeros().toPlainString(); }

    private String balance(Player p, String currency) {
        return plain(f.core.economy().balance(p.getUniqueId().toString(), currency));
    }

    /**
     * Renders each occupied inventory slot as one line, so an empty inventory gives "".
     */
    private String inventory(Player p) { return String.join("\n", Screens.list(p.getInventory())); }

    private String last(Player p) { return p.shown().get(p.shown().size() - 1); }

    /** Adds token definitions to tokens.yml and applies them with /eco reload. */
    private void define(String yaml) throws Exception {
        // Inserts the given lines right after the `  list:` header. Callers indent the token ids
        // by four spaces so they nest under it.
        f.edit("tokens.yml", "  list:\n", "  list:\n" + yaml);
        f.console("eco reload");
    }

    /** A right click into the air with the main hand, as Paper fires it. */
    private PlayerInteractEvent rightClick(Player p) {
        // The null block makes this an air click.
        return Acts.click(p, null, Action.RIGHT_CLICK_AIR);
    }

    @Test
    void menuWithdrawsByChatAndRedeemsAllByRightClick() throws Exception {
        f.run(alice, "token");
        assertTrue(Screens.screen(alice).contains("10: PAPER x1 | Coin Note | note | Value: 100 $"), Screens.screen(alice));
        f.click(alice, 10, ClickType.LEFT);
        // 250 is not a multiple of the note value of 100, so only two notes are made and 200 is
        // charged.
        f.chat(alice, "250");
        assertEquals("Withdrew 2 Coin Note worth 200 $.", last(alice));
        assertEquals("900", balance(alice, "coins"));
        // The menu's carried count is read after two ticks, by which time it shows the new notes.
        f.server.tick(2);
        assertTrue(Screens.screen(alice).contains("Carried: 2"), Screens.screen(alice));
        // A right click on the token's cell deposits every carried note: 900 plus 200 returns to
        // 1100.
        f.click(alice, 10, ClickType.RIGHT);
        assertEquals("Deposited 2 Coin Note worth 200 $.", last(alice));
        assertEquals("1100", balance(alice, "coins"));
        assertTrue(Screens.screen(alice).contains("Carried: 0"), Screens.screen(alice));
    }

    @Test
    void listInfoAndSupply() {
        assertEquals(List.of(" • Coin Note (note) note, balance 1,100 $", " • Vote Token (vote) currency, balance 0 ✦"),
                f.run(alice, "token list"));
        assertEquals(List.of("Coin Note (note): note, value 100 $ Coin, physical yes, serial no, supply 0 $/none"),
                f.run(alice, "token info note"));
        assertTrue(f.run(alice, "token info gold").get(0).contains("gold"));
        // A player without the admin permission gets a refusal naming shadoweconomy.token.admin.
        assertTrue(f.run(alice, "token supply").get(0).contains("shadoweconomy.token.admin"));
        f.console("token give vote Bob 7");
        // Supply reads 0 for notes and 7 after the console gave Bob 7 vote tokens; the dash
        // appears where no cap is set.
        assertEquals(List.of(" • Coin Note: 0 $ / -", " • Vote Token: 7 ✦ / -"), f.console("token supply"));
    }

    @Test
    void withdrawAndRedeemByCommand() throws Exception {
        assertEquals(List.of("Withdrew 2 Coin Note worth 200 $."), f.run(alice, "token withdraw note 250"));
        assertEquals("900", balance(alice, "coins"));
        assertEquals("0: PAPER x2 | Coin Note (100) | Right-click to deposit.", inventory(alice));
        // 50 is below one note's value, so nothing is withdrawn and the reply names the 100 $
        // minimum.
        assertTrue(f.run(alice, "token withdraw note 50").get(0).contains("100 $"));
        // 5000 against a balance of 900 is refused, and the reply quotes the 4,100 shortfall.
        assertTrue(f.run(alice, "token withdraw note 5000").get(0).contains("4,100 $"));
        // Only the first withdrawal fired a mint event; both refused attempts left no trace.
        assertEquals(List.of("mint note 200 2 false"), events);

        alice.getInventory().setHeldItemSlot(0);
        assertEquals(List.of("Deposited 2 Coin Note worth 200 $."), f.run(alice, "token deposit"));
        assertEquals("1100", balance(alice, "coins"));
        // The deposit consumed the held stack, so the hand is empty on the second try.
        assertEquals(List.of("Hold a token item."), f.run(alice, "token deposit"));

        // redeem all takes every token stack in the storage, and runs the redeem commands as the console
        define("    gem:\n      currency: coins\n      value: 5\n      redeem-commands: [\"eco give %player% %count%\"]\n");
        f.run(alice, "token withdraw note 300");
        f.run(alice, "token withdraw gem 20");
        // Balance trace: 1100 minus 300 for three notes, then minus 20 for four gems of value 5,
        // leaves 780.
        assertEquals("780", balance(alice, "coins"));
        // Seven items in all, worth 300 plus 20, bring the balance back to 1100.
        assertEquals(List.of("Deposited 7 tokens worth 320 $."), f.run(alice, "token redeem all"));
        f.server.tick(2);
        // The redeem command then runs as the console, for `eco give Alice 4` (the count of gems),
        // which gives 1104 after the ticks.
        assertEquals("1104", balance(alice, "coins"));
        assertEquals("", inventory(alice));
        assertTrue(events.contains("redeem gem 20 4"), events.toString());
        // tokens of different currencies are totalled each in its own
        f.run(alice, "token withdraw note 100");
        // This console command mints 3 vote tokens of value 1 for Alice, so the total below is one
        // note worth 100 plus 3 ✦.
        f.console("token item vote 3 Alice 1");
        assertEquals(List.of("Deposited 4 tokens worth 100 $, 3 ✦."), f.run(alice, "token redeem all"));
    }

    @Test
    void rightClickRedeemsOneOrTheWholeStackWhileSneaking() throws Exception {
        f.run(alice, "token withdraw note 300");
        // A plain right click deposits one note out of the stack of three.
        rightClick(alice);
        assertEquals("Deposited 1 Coin Note worth 100 $.", last(alice));
        alice.setSneaking(true);
        // While sneaking, the remaining two notes go in one step.
        rightClick(alice);
        assertEquals("Deposited 2 Coin Note worth 200 $.", last(alice));
        assertEquals("1100", balance(alice, "coins"));

        // redeem-on-right-click false: the item acts as its material; confirm-redeem: asks in chat first
        define("    plain:\n      currency: coins\n      value: 10\n      redeem-on-right-click: false\n"
                + "    asked:\n      currency: coins\n      value: 10\n      confirm-redeem: true\n");
        f.run(alice, "token withdraw plain 10");
        Block block = f.server.server().getWorld("world").getBlockAt(0, 64, 0);
        // With redeem-on-right-click false, the event is not cancelled and the balance stays at
        // 1090, after the 10 withdrawn.
        assertFalse(Acts.click(alice, block, Action.RIGHT_CLICK_BLOCK).isCancelled());
        assertEquals("1090", balance(alice, "coins"));
        alice.getInventory().setItemInMainHand(null);
        f.run(alice, "token withdraw asked 20");
        // With confirm-redeem, the click is cancelled but nothing is paid until the confirm
        // button; the balance stays 1070.
        assertTrue(Acts.click(alice, block, Action.RIGHT_CLICK_BLOCK).isCancelled());
        assertEquals("1070", balance(alice, "coins"));
        assertTrue(f.button(alice, "[Confirm]"));
        assertEquals("Deposited 2 asked worth 20 $.", last(alice));
        assertEquals("1090", balance(alice, "coins"));
        // the hand is read again on confirm
        f.run(alice, "token withdraw asked 10");
        rightClick(alice);
        // The player switches to an empty slot between the question and the answer, so confirming
        // finds no token and pays nothing.
        alice.getInventory().setHeldItemSlot(5);
        f.button(alice, "[Confirm]");
        assertEquals("Hold a token item.", last(alice));
        assertEquals("1080", balance(alice, "coins"));
        alice.getInventory().clear();
        alice.getInventory().setHeldItemSlot(0);

        alice.setPermission("shadoweconomy.token.redeem", false);
        f.run(alice, "token withdraw note 100");
        // The redeem permission is revoked, so the click is refused with the permission named, and
        // the 100 spent stays spent at 980.
        rightClick(alice);
        assertTrue(last(alice).contains("shadoweconomy.token.redeem"), last(alice));
        assertEquals("980", balance(alice, "coins"));
    }

    @Test
    void forgedCopiedAndSpentTokensAreRefused() throws Exception {
        define("    voucher:\n      currency: coins\n      value: 50\n      serialized: true\n      confirm-redeem: true\n");
        // Two vouchers of 50 cost 100, leaving 1000.
        assertEquals(List.of("Withdrew 2 voucher worth 100 $."), f.run(alice, "token withdraw voucher 100"));
        ItemStack first = alice.getInventory().getItem(0);
        ItemStack second = alice.getInventory().getItem(1);
        String serial = f.core.tokens().items().serialOf(first);
        // Each serialised voucher carries its own 20-character serial, so the two differ.
        assertEquals(20, serial.length());
        assertNotEquals(serial, f.core.tokens().items().serialOf(second));

        // a copy of a voucher: the first redeem wins, the copy is refused and handed back
        alice.getInventory().setItem(2, first.clone());
        alice.getInventory().setHeldItemSlot(0);
        assertEquals(List.of("Deposited 1 voucher worth 50 $."), f.run(alice, "token deposit"));
        alice.getInventory().setHeldItemSlot(2);
        assertEquals(List.of("This note was already redeemed."), f.run(alice, "token deposit"));
        // The refused copy was handed back into the freed slot 0, still with the spent serial.
        assertEquals(serial, f.core.tokens().items().serialOf(alice.getInventory().getItem(0)));
        assertEquals("1050", balance(alice, "coins"));
        // the spent copy is refused before the confirm question
        alice.getInventory().setHeldItemSlot(0);
        // The right-click path rejects the spent serial before asking, so no confirm button is
        // offered.
        rightClick(alice);
        assertEquals("This note was already redeemed.", last(alice));
        assertFalse(f.button(alice, "[Confirm]"));

        // a hand-edited face value breaks the seal
        alice.getInventory().clear();
        f.run(alice, "token withdraw note 100");
        ItemStack note = alice.getInventory().getItem(0);
        ItemMeta meta = note.getItemMeta();
        // Overwriting only the stored face value, without anything else, is enough for both redeem
        // paths to reject the note.
        meta.getPersistentDataContainer().set(new NamespacedKey(f.server.plugin(), "token_value"), PersistentDataType.STRING, "100000");
        note.setItemMeta(meta);
        alice.getInventory().setItem(0, note);
        alice.getInventory().setHeldItemSlot(0);
        assertEquals(List.of("This token is not genuine."), f.run(alice, "token deposit"));
        rightClick(alice);
        assertEquals("This token is not genuine.", last(alice));
        // 1050 minus the 100 paid for the forged note gives 950, and the note stays in the hand
        // unredeemed.
        assertEquals("950", balance(alice, "coins"));
        assertEquals(1, alice.getInventory().getItem(0).getAmount());
    }

    @Test
    void aFullInventoryRefundsWhatItCannotHold() throws Exception {
        // With drop-if-full off, tokens that find no slot are not dropped, so the refund rules
        // below apply.
        f.edit("tokens.yml", "drop-if-full: true", "drop-if-full: false");
        define("    voucher:\n      currency: coins\n      value: 50\n      serialized: true\n");
        for (int i = 1; i < 36; i++) alice.getInventory().setItem(i, new ItemStack(Material.STONE));
        // Only slot 0 is free and serialised vouchers take a slot each, so one of the three is
        // delivered and charged: 1100 minus 50.
        assertEquals(List.of("Withdrew 1 voucher worth 50 $."), f.run(alice, "token withdraw voucher 150"));
        assertEquals("1050", balance(alice, "coins"));
        Database db = f.core.database();
        // Exactly one serial row exists, so the two undelivered vouchers left no serial behind.
        assertEquals(List.of(1), db.query("SELECT COUNT(*) FROM " + db.tTokenSerials, rs -> rs.getInt(1)));
        // The voucher now occupies slot 0, so a note cannot be delivered at all, and the balance
        // is unchanged.
        assertEquals(List.of("Your inventory is full."), f.run(alice, "token withdraw note 100"));
        assertEquals("1050", balance(alice, "coins"));

        // plain notes: one free slot takes a stack of 64; the rest is refunded, or its minted supply released
        alice.getInventory().setItem(0, null);
        f.console("eco give Alice 9000");
        // One free slot holds one stack of 64 notes. Only 6400 of the 10000 is charged: 10050
        // minus 6400 gives 3650.
        assertEquals(List.of("Withdrew 64 Coin Note worth 6,400 $."), f.run(alice, "token withdraw note 10000"));
        assertEquals("3650", balance(alice, "coins"));
        alice.getInventory().setItem(0, null);
        assertEquals(List.of("Minted 64 Coin Note (6,400 $) for Alice."), f.console("token item note 100 Alice"));
        // The item command minted 100 notes, but only 64 fit; a supply of 64 × 100 = 6400 shows
        // the other 36 left no supply behind.
        assertEquals("6400", plain(f.core.tokens().supply(f.core.tokens().token("note"))));
    }

    @Test
    void tokensStayGenuineAfterARestart() throws Exception {
        f.run(alice, "token withdraw note 200");
        ItemStack notes = alice.getInventory().getItem(0);
        // Closing and starting a new fixture on the same folder keeps the data directory, while
        // the ItemStack taken before survives in memory.
        f.close();
        f = Fixture.start(folder);
        f.enable("tokens");
        alice = f.join("Alice");
        alice.getInventory().setItemInMainHand(notes);
        assertEquals(List.of("Deposited 2 Coin Note worth 200 $."), f.run(alice, "token deposit"));
        assertEquals("1100", balance(alice, "coins"));
    }

    @Test
    void payGiveTakeAndTheSupplyCap() throws Exception {
        // The cap is spliced in after the `baltop: false` line that the vote token's config
        // carries.
        f.edit("tokens.yml", "      baltop: false\n", "      baltop: false\n      max-supply: 10\n");
        f.console("eco reload");
        assertTrue(f.run(alice, "token give vote Alice 5").get(0).contains("shadoweconomy.token.admin"));
        assertEquals(List.of("Gave 8 ✦ Vote Token to Alice."), f.console("token give vote Alice 8"));
        // A console give mints balance, not items, so the event reports a count of 0 and `created`
        // as false.
        assertEquals(List.of("mint vote 8 0 false"), events);
        // 8 plus 5 would pass the cap of 10, so the give is refused and the reply quotes the
        // current 8 ✦.
        assertTrue(f.console("token give vote Alice 5").get(0).contains("8 ✦"));
        assertEquals(List.of("Took 3 ✦ Vote Token from Alice."), f.console("token take vote Alice 3"));
        // Taking 30 from a balance of 5 is refused, and the reply quotes the 25 shortfall.
        assertTrue(f.console("token take vote Alice 30").get(0).contains("25 ✦"));
        assertEquals("5", balance(alice, "vote"));
        // The take of 3 lowered the supply as well, to 5 of the cap of 10.
        assertEquals(List.of(" • Coin Note: 0 $ / -", " • Vote Token: 5 ✦ / 10 ✦"), f.console("token supply"));

        assertEquals(List.of("Paid 2 ✦ Vote Token to Bob."), f.run(alice, "token pay vote Bob 2"));
        assertEquals("You received 2 ✦ Vote Token from Alice.", last(bob));
        assertEquals("3", balance(alice, "vote"));
        assertEquals("2", balance(bob, "vote"));
        f.edit("tokens.yml", "      baltop: false\n", "      baltop: false\n      payable: false\n");
        f.console("eco reload");
        // Once payable is false, the pay is refused with the token named, and Bob's balance stays
        // 2.
        assertTrue(f.run(alice, "token pay vote Bob 1").get(0).contains("Vote Token"));
        assertEquals("2", balance(bob, "vote"));
    }

    @Test
    void itemMintsVariableTokensWithoutTouchingMoney() {
        assertEquals(List.of("Minted 3 Vote Token (30 ✦) for Bob."), f.console("token item vote 3 Bob 10"));
        // The player name and the count may come in either order: here Bob gets 2 tokens of value
        // 4.
        assertEquals(List.of("Minted 2 Vote Token (8 ✦) for Bob."), f.console("token item vote Bob 2 4"));
        assertEquals("0: SUNFLOWER x3 | Vote Token | Value: 10 ✦\n1: SUNFLOWER x2 | Vote Token | Value: 4 ✦", inventory(bob));
        assertEquals(List.of("mint vote 30 3 true", "mint vote 8 2 true"), events);
        // Supply is 30 plus 8, while Bob's money was never touched by either mint.
        assertEquals("38", plain(f.core.tokens().supply(f.core.tokens().token("vote"))));
        // `token redeem` without `all` takes only the held stack, which is three tokens of 10 in
        // slot 0.
        assertEquals(List.of("Deposited 3 Vote Token worth 30 ✦."), f.run(bob, "token redeem"));
        assertEquals("30", balance(bob, "vote"));
    }

    @Test
    void tokensAreCurrencies() {
        f.console("token give vote Alice 12");
        assertTrue(String.join("\n", f.run(alice, "bal")).contains("12 ✦"), String.join("\n", alice.shown()));
        // The generic pay command accepts the token id as its currency: 12 minus 5 leaves 7.
        assertEquals(List.of("You paid 5 ✦ to Bob. Balance: 7 ✦ "), f.run(alice, "pay Bob 5 vote"));
        assertEquals("5", balance(bob, "vote"));
    }

    @Test
    void apiCreatesRedeemsAndMints() {
        ShadowEconomyAPI api = ShadowEconomy.get();
        assertEquals(List.of("note", "vote"), api.tokens());
        assertEquals("Vote Token", api.tokenDisplay("vote"));
        ItemStack notes = api.createToken("note", 3);
        assertTrue(api.isToken(notes));
        assertEquals("note", api.tokenId(notes));
        assertEquals(300.0, api.tokenValue(notes));
        // createToken gives null for vote, listed as a currency-kind token, and for the unknown id
        // gold.
        assertNull(api.createToken("vote", 2));
        assertNull(api.createToken("gold", 1));
        assertFalse(api.isToken(new ItemStack(notes.getType())));
        // createToken only builds the stack; nothing is put in Alice's inventory.
        assertEquals("", inventory(alice));

        alice.getInventory().addItem(notes);
        assertEquals(300.0, api.redeemToken(alice, alice.getInventory().getItem(0)));
        // 1100 plus the 300 redeemed gives 1400.
        assertEquals("1400", balance(alice, "coins"));
        assertTrue(api.mintTokens(alice.getUniqueId(), "vote", 4));
        assertEquals(4.0, api.tokenBalance(alice.getUniqueId(), "vote"));
    }
}
