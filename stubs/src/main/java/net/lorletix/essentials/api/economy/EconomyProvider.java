// Stand-in for ShadowEssentials' economy-provider contract (not obtainable here): only what ShadowEconomy's SuiteBridge implements.
package net.lorletix.essentials.api.economy;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface EconomyProvider {
    String id();
    boolean available();
    String defaultCurrency();
    CompletableFuture<BigDecimal> balance(UUID owner, String currency);
    Optional<BigDecimal> cachedBalance(UUID owner, String currency);
    CompletableFuture<EconomyResult> withdraw(UUID owner, String currency, BigDecimal amount, String reason);
    CompletableFuture<EconomyResult> deposit(UUID owner, String currency, BigDecimal amount, String reason);
    CompletableFuture<EconomyHold> hold(UUID owner, String currency, BigDecimal amount);
    String format(BigDecimal amount, String currency, Locale locale);
}
