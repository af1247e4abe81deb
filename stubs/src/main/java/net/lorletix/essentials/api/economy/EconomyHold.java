// Stand-in for ShadowEssentials' economy hold (not obtainable here): only what ShadowEconomy's SuiteBridge implements.
package net.lorletix.essentials.api.economy;

import java.math.BigDecimal;
import java.util.concurrent.CompletableFuture;

/** Money set aside: commit takes it, release gives it back. amount is the missing sum when it failed. */
public interface EconomyHold {
    boolean isSuccess();
    BigDecimal amount();
    CompletableFuture<EconomyResult> commit(String reason);
    CompletableFuture<Void> release();
}
