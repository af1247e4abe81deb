/*
 * Checks message lookup and amount parsing. A player's locale picks the message language, with
 * fallback first to the default language and then to the bare key. A placeholder may share its
 * name with a standard formatting tag. NumberUtil.parseAmount reads typed amounts.
 */
package net.lorletix.economy.core.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.lorletix.economy.Fixture;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextRulesTest {

    @TempDir
    Path folder;

    @Test
    void aPlayerGetsHisLanguageThenTheDefaultThenTheKey() throws Exception {
        try (Fixture f = Fixture.start(folder)) {
            Player mario = f.join("Mario");
            mario.locale(Locale.ITALY);
            // The Italian locale supplies this message; the self-pay message that follows comes
            // out in English, from the default language.
            assertEquals(List.of("Giocatore sconosciuto: Nobody"), f.run(mario, "pay Nobody 5"));
            assertEquals(List.of("You cannot pay yourself."), f.run(mario, "pay Mario 5"));
            f.core.messages().send(mario, "pay.no-such-key");
            assertEquals("pay.no-such-key", mario.shown().get(mario.shown().size() - 1));
        }
    }

    @Test
    void aPlaceholderNamedLikeAStandardTagTakesTheValue() {
        // Built with a null argument; parse and plain still work in that state.
        MessageService messages = new MessageService(null);
        // If placeholders did not take precedence, i and b would be read as italic and bold tags,
        // not replaced by 5 and 7.
        assertEquals("5 of 7", messages.plain(messages.parse("<i> of <b>", "i", "5", "b", "7")));
    }

    @Test
    void typedAmounts() {
        BigDecimal all = new BigDecimal("42.5");
        // "all" in any letter case and with surrounding spaces returns the given maximum; with a
        // null maximum the result is null.
        assertEquals(all, NumberUtil.parseAmount(" ALL ", all));
        assertNull(NumberUtil.parseAmount("all", null));
        // A comma works as the decimal separator, and negative amounts are not rejected by this
        // method.
        assertEquals(new BigDecimal("1.5"), NumberUtil.parseAmount("1,5", all));
        assertEquals(new BigDecimal("-3"), NumberUtil.parseAmount("-3", all));
        // Rejects letters, exponent form, two points, empty text, a currency sign and a 27-digit
        // integer, while 26 nines still parse, so the limit is 26 integer digits.
        for (String bad : new String[]{"abc", "1e5", "1.2.3", "", "12$", "1" + "0".repeat(26)}) {
            assertNull(NumberUtil.parseAmount(bad, all), bad);
        }
        assertEquals(new BigDecimal("9".repeat(26)), NumberUtil.parseAmount("9".repeat(26), all));
    }
}
