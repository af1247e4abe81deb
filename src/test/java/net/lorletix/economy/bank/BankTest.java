/*
 * Drives the bank module end to end through its chest menu and chat prompts, its sub-commands and
 * its repeating timer, checking the wallet, bank and term balances after each step. Each test
 * starts a fixture, enables the bank module and tops Alice up to 5,000 coins. dayPasses rewinds
 * the stored timestamps in the database so that the next tick or admin command treats interest,
 * instalments and maturities as due. The asserted figures show that loans cost 15% and are repaid
 * in seven instalments, that term deposits earn 5% at maturity or lose 25% when broken, and that
 * savings earn 0.2% per run.
 */
package net.lorletix.economy.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import net.lorletix.economy.Fixture;
import net.lorletix.economy.api.event.BalanceChangeEvent;
import net.lorletix.economy.core.storage.Database;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Screens;

/** The bank jobs (BANK-*), behind the licence gate: the module is created as Modules.enable would. */
class BankTest {

    @TempDir
    Path folder;
    Fixture f;
    Player alice;
    Player bob;

    @BeforeEach
    void start() throws Exception {
        f = Fixture.start(folder);
        f.enable("bank");
        alice = f.join("Alice");
        bob = f.join("Bob");
        // The starting 100 plus 4,900 gives Alice 5,000 in her wallet, while Bob keeps 100.
        f.console("eco give Alice 4900");
    }

    @AfterEach
    void stop() {
        f.close();
    }

    private BankService bank() { return f.core.bank(); }

    private static String id(Player p) { return p.getUniqueId().toString(); }

    /**
     * Strips trailing zeros so that an amount such as 2500.00 reads as 2500 in the money strings.
     */
    private static String plain(BigDecimal amount) { return amount.stripTrailingZeros().toPlainString(); }

    /** "wallet/bank/term" of the player. */
    private String money(Player p) {
        return plain(f.core.economy().balance(id(p), "coins")) + "/" + plain(bank().balance(id(p))) + "/"
                + plain(bank().termBalance(id(p)));
    }

    /**
     * Returns the last message sent to the player; it throws if nothing was shown.
     */
    private String last(Player p) { return p.shown().get(p.shown().size() - 1); }

    private String slot(Player p, int slot) {
        ItemStack item = p.getOpenInventory().getTopInventory().getItem(slot);
        // An empty slot reads as an empty string, so startsWith checks fail with a readable
        // message instead of a null.
        return item == null ? "" : Screens.describe(item);
    }

    /** Moves every stored time of the bank into the past, as if a day went by. */
    private void dayPasses() {
        Database db = f.core.database();
        // 90,000,000 ms is 25 hours, a little more than the day the timers wait for.
        long past = System.currentTimeMillis() - 90_000_000L;
        // The meta row bank_interest holds the time of the last interest run as a string, while
        // loans and terms keep their due times as numbers.
        db.update("UPDATE " + db.tMeta + " SET v = ? WHERE k = ?", String.valueOf(past), "bank_interest");
        db.update("UPDATE " + db.tLoans + " SET next_due = ?", past);
        db.update("UPDATE " + db.tTerms + " SET matures_at = ?", past);
    }

    /** Runs the bank's timer once (every 24h / 4 with the bundled intervals). */
    private void tick() {
        // runRepeating reports how many tasks with a six-hour period it ran, and the bank's timer
        // must be the only one.
        assertEquals(1, f.server.server().getAsyncScheduler().runRepeating(21_600_000L));
        // Advances two ticks before the caller checks the results.
        f.server.tick(2);
    }

    @Test
    void menuDepositsLocksBreaksBorrowsAndRepays() throws Exception {
        f.run(alice, "bank");
        f.server.tick(2);
        // The wallet shows 5,000, which is the starting 100 plus the 4,900 given in start.
        assertTrue(slot(alice, 11).startsWith("CHEST x1 | Savings | Bank: 0 $ | Wallet: 5,000 $"), slot(alice, 11));
        f.click(alice, 11, ClickType.LEFT);
        // The amount is typed into chat after the click.
        f.chat(alice, "3000");
        assertEquals("Deposited 3,000 $ into the bank.", last(alice));
        f.server.tick(2);
        f.click(alice, 11, ClickType.RIGHT);
        f.chat(alice, "500");
        assertEquals("Withdrew 500 $ from the bank.", last(alice));
        f.server.tick(2);
        f.click(alice, 13, ClickType.LEFT);
        f.chat(alice, "2000");
        assertEquals("Term deposit of 2,000 $ opened.", last(alice));
        // The wallet is 5,000 − 3,000 + 500 = 2,500 and the bank 3,000 − 500 − 2,000 = 500, so the
        // term deposit is funded from the bank.
        assertEquals("2500/500/2000", money(alice));

        f.server.tick(2);
        assertTrue(slot(alice, 13).startsWith("SEA_LANTERN x1 | Term deposit (open)"), slot(alice, 13));
        f.click(alice, 13, ClickType.LEFT);
        String confirm = Screens.screen(alice);
        // Breaking early costs 25%, which is 500 of the 2,000; the remaining 1,500 goes back to
        // the bank, bringing it to 2,000.
        assertTrue(confirm.contains("Penalty: 500 $") && confirm.contains("You get back: 1,500 $"), confirm);
        f.click(alice, confirmSlot(), ClickType.LEFT);
        assertEquals("Term deposit broken. 1,500 $ returned.", last(alice));
        assertEquals("2500/2000/0", money(alice));

        // The limit is 5,000 plus half of wallet 2,500 and bank 2,000, so 5,000 + 2,250 = 7,250;
        // until waits for the menu to refresh.
        f.until(() -> slot(alice, 15).startsWith("GOLD_INGOT x1 | Take a loan | Limit: 7,250 $"));
        f.click(alice, 15, ClickType.LEFT);
        f.chat(alice, "1000");
        // The loan is paid into the wallet with 15% interest added, so 1,000 borrowed means 1,150
        // owed.
        assertEquals("Loan taken. You owe 1,150 $ including interest.", last(alice));
        f.until(() -> slot(alice, 15).startsWith("GOLD_BLOCK x1 | Your loan"));
        f.click(alice, 15, ClickType.LEFT);
        f.chat(alice, "all");
        assertTrue(alice.shown().contains("Repaid 1,150 $ of your loan."), alice.shown().toString());
        // After the whole debt is repaid the wallet holds 2,500 + 1,000 − 1,150 = 2,350.
        assertEquals("2350/2000/0", money(alice));
    }

    /** The confirm button of the open ConfirmMenu. */
    private int confirmSlot() {
        for (int i = 0; i < alice.getOpenInventory().getTopInventory().getSize(); i++) {
            if (slot(alice, i).contains("Confirm")) return i;
        }
        throw new AssertionError(Screens.screen(alice));
    }

    @Test
    void depositAndWithdrawByCommand() {
        // 0.5 is below the bank's 1 $ minimum.
        assertEquals(List.of("The minimum is 1 $."), f.run(alice, "bank deposit 0.5"));
        assertEquals(List.of("Deposited 5,000 $ into the bank."), f.run(alice, "bank deposit all"));
        assertTrue(f.run(alice, "bank deposit 10").get(0).startsWith("Not enough money"));
        assertEquals(List.of("Withdrew 1,200 $ from the bank."), f.run(alice, "bank withdraw 1200"));
        // Asking for 4,000 against the 3,800 in the bank leaves 200 missing.
        assertEquals(List.of("Not enough money. Missing: 200 $"), f.run(alice, "bank withdraw 4000"));
        assertEquals("1200/3800/0", money(alice));
    }

    @Test
    void termOpensOnceAndBreaksWithAPenalty() {
        f.run(alice, "bank deposit 4000");
        // Term deposits have their own minimum of 1,000 $.
        assertEquals(List.of("The minimum is 1,000 $."), f.run(alice, "bank term 500"));
        assertEquals(List.of("Term deposit of 3,000 $ opened."), f.run(alice, "bank term 3000"));
        assertEquals(List.of("You already have a term deposit."), f.run(alice, "bank term 1000"));
        assertEquals("1000/1000/3000", money(alice));
        // 25% of 3,000 is kept as the penalty and 2,250 goes back to the bank, so the bank holds
        // 1,000 + 2,250 = 3,250.
        assertEquals(List.of("Term deposit broken. 2,250 $ returned."), f.run(alice, "bank break"));
        assertEquals(List.of("You have no term deposit."), f.run(alice, "bank break"));
        assertEquals("1000/3250/0", money(alice));
    }

    @Test
    void loanWithinTheCreditLimitRepaidInPartsOrAtOnce() {
        // limit: base 5,000 + half of 5,000 wealth
        assertEquals(List.of("That is above your limit of 7,500 $."), f.run(alice, "bank loan 8000"));
        // At 15% interest, borrowing 2,000 means owing 2,300, and the wallet rises from 5,000 to
        // 7,000.
        assertEquals(List.of("Loan taken. You owe 2,300 $ including interest."), f.run(alice, "bank loan 2000"));
        assertEquals("7000/0/0", money(alice));
        assertEquals(List.of("You already have an open loan."), f.run(alice, "bank loan 10"));
        assertEquals(List.of("Repaid 300 $ of your loan."), f.run(alice, "bank repay 300"));
        // This clears the 2,000 still owed after the 300 part payment, and the completion message
        // comes before the repaid amount.
        assertEquals(List.of("Your loan is fully repaid.", "Repaid 2,000 $ of your loan."), f.run(alice, "bank repay all"));
        assertEquals(List.of("No open loan."), f.run(alice, "bank repay 1"));
        assertEquals("4700/0/0", money(alice));

        // The limit permission replaces the computed limit, capping Bob at 800.
        bob.setPermission("shadoweconomy.bank.limit.800", true);
        assertEquals(List.of("That is above your limit of 800 $."), f.run(bob, "bank loan 1000"));
    }

    @Test
    void infoForOneselfAndForOthers() {
        f.run(alice, "bank deposit 1000");
        f.run(alice, "bank loan 700");
        String mine = f.run(alice, "bank info").get(0);
        // Borrowing 700 at 15% means owing 805, paid in seven instalments of 115; the due time
        // follows and is not checked.
        assertTrue(mine.startsWith("Bank of Alice: bank 1,000 $, wallet 4,700 $, term 0 $, rate 0.2%, debt 805 $, instalment 115 $ due "), mine);
        assertTrue(f.run(bob, "bank info Alice").get(0).contains("shadoweconomy.bank.others"));
        bob.setOp(true);
        // An operator sees the same line for Alice; only the first 60 characters are compared,
        // which stop before the due time.
        assertEquals(mine.substring(0, 60), f.run(bob, "bank info Alice").get(0).substring(0, 60));
        // An unknown name is echoed back in the reply.
        assertTrue(f.run(bob, "bank info Nobody").get(0).contains("Nobody"));
    }

    @Test
    void adminDepositsForgivesAndRunsTheTimersNow() throws Exception {
        // A player without the admin permission gets a message that names it.
        assertTrue(f.run(alice, "bank admin interest").get(0).contains("shadoweconomy.bank.admin"));
        assertEquals(List.of("Deposited 50,000 $ into Alice's bank account."), f.console("bank admin deposit Alice 50000"));
        f.run(alice, "bank loan 1000");
        assertEquals(List.of("The loan of Alice was forgiven."), f.console("bank admin forgive Alice"));
        assertEquals(List.of("No open loan."), f.console("bank admin forgive Alice"));
        // Forgiving clears the debt but leaves the borrowed 1,000 in the wallet, so 5,000 + 1,000
        // = 6,000.
        assertEquals("6000/50000/0", money(alice));

        f.console("bank admin interest");
        // The console notice marks the end of the interest run, so the test waits for it before
        // checking balances.
        f.until(() -> f.server.console().shown().contains("Bank interest paid out."));
        // 0.2% of 50,000 is 100.
        assertEquals("Your bank paid you 100 $ interest (0.2%).", last(alice));
        assertEquals("6000/50100/0", money(alice));

        f.run(alice, "bank term 10000");
        f.run(alice, "bank loan 700");
        dayPasses();
        f.console("bank admin collect");
        f.until(() -> f.server.console().shown().contains("Loan instalments collected."));
        assertTrue(alice.shown().contains("Loan instalment of 115 $ paid. 690 $ left."), alice.shown().toString());
        // The 10,000 term matures with 5% interest and 10,500 goes back into the bank, so 40,100 +
        // 10,500 = 50,600; one instalment of 115 comes from the wallet, so 6,700 − 115 = 6,585.
        assertEquals("Your term deposit matured: 10,500 $ paid into your bank account, including 500 $ interest.", last(alice));
        assertEquals("6585/50600/0", money(alice));
    }

    @Test
    void timerPaysInterestMaturesTermsAndCollectsUntilDefault() throws Exception {
        f.run(alice, "bank deposit 5000");
        f.run(alice, "bank term 1000");
        f.run(alice, "bank loan 700");
        tick(); // the first run only starts the interest clock
        // Nothing is paid yet, because the loan's first due time and the term's maturity still lie
        // ahead.
        assertEquals("700/4000/1000", money(alice));

        dayPasses();
        tick();
        assertTrue(alice.shown().contains("Your bank paid you 8 $ interest (0.2%)."), alice.shown().toString());
        assertTrue(alice.shown().contains("Your term deposit matured: 1,050 $ paid into your bank account, including 50 $ interest."), alice.shown().toString());
        assertTrue(alice.shown().contains("Loan instalment of 115 $ paid. 690 $ left."), alice.shown().toString());
        // 8 is 0.2% of 4,000, so the interest is counted before the matured 1,050 reaches the
        // bank: 4,000 + 8 + 1,050 = 5,058, and the wallet holds 700 − 115 = 585.
        assertEquals("585/5058/0", money(alice));

        // nothing left to take: three missed instalments, each with a late fee, default the loan
        f.run(alice, "bank withdraw all");
        // Bank and wallet are now both empty, so no instalment can be collected.
        f.console("eco set Alice 0");
        for (int i = 0; i < 3; i++) {
            dayPasses();
            tick();
        }
        assertTrue(last(alice).startsWith("Your loan defaulted after 3/3 missed instalments: the instalment of 115 $ could not be collected"), last(alice));
        // A defaulted loan blocks any new borrowing.
        assertEquals(List.of("You cannot borrow while a loan is in default."), f.run(alice, "bank loan 100"));
        // the menu then offers only to repay the defaulted debt
        f.console("eco give Alice 1000");
        f.run(alice, "bank");
        // With a defaulted loan the loan slot shows a barrier, yet clicking it still takes a
        // repayment.
        f.until(() -> slot(alice, 15).startsWith("BARRIER x1 | Loan unavailable"));
        f.click(alice, 15, ClickType.LEFT);
        f.chat(alice, "100");
        assertEquals("Repaid 100 $ of your loan.", last(alice));
        // The repayment leaves the wallet at 1,000 − 100 = 900.
        assertEquals("900/0/0", money(alice));
    }

    @Test
    void aRepaymentMadeWhileTheInstalmentIsCollectedIsKept() {
        f.run(alice, "bank loan 700");
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler public void on(BalanceChangeEvent e) {
                // Repays 300 from inside the instalment's balance event, while the collection is
                // still under way.
                if (e.reason().startsWith("bank:instalment")) bank().repay(alice, new BigDecimal("300"));
            }
        }, f.server.plugin());
        dayPasses();
        tick();
        Database db = f.core.database();
        // 805 − 115 − 300 = 390, so the collection must not overwrite the repayment made during
        // it.
        assertEquals(List.of("390"), db.query("SELECT outstanding FROM " + db.tLoans, rs -> plain(rs.getBigDecimal(1))));
    }
}
