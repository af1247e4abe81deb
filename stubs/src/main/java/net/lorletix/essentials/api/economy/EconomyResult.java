// Stand-in for ShadowEssentials' economy result (not obtainable here): the three variants ShadowEconomy's SuiteBridge builds.
package net.lorletix.essentials.api.economy;

import java.math.BigDecimal;

public sealed interface EconomyResult {
    record Success(BigDecimal balance, long transaction) implements EconomyResult { }
    record InsufficientFunds(BigDecimal missing) implements EconomyResult { }
    record Error(String message) implements EconomyResult { }
}
