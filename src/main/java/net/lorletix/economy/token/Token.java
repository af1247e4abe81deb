package net.lorletix.economy.token;

import java.math.BigDecimal;
import java.util.List;

import org.bukkit.Material;

/**
 * One token defined in tokens.yml. A backed token is a note for an existing currency; an unbacked
 * one is its own currency, registered under its id.
 */
public record Token(String id, String display, String symbol, String color, String currency,
                    BigDecimal value, BigDecimal startingBalance, BigDecimal maxSupply, int decimals,
                    boolean physical, boolean serialized, boolean payable, boolean inBaltop,
                    boolean redeemOnRightClick, boolean confirmRedeem, String mintPermission,
                    List<String> redeemCommands, Material material, String itemModel, int customModelData,
                    String itemName, List<String> itemLore, boolean glow, int maxStack) {

    public boolean backed() {
        return currency != null;
    }

    /** A fixed token has a face value per item; a variable one (value 0) gets it at mint. */
    public boolean fixedValue() {
        return value.signum() > 0;
    }

    /** A blank node falls back to the token admin node, so a blank config never means "op only". */
    @Override
    public String mintPermission() {
        return mintPermission == null || mintPermission.isBlank() ? "shadoweconomy.token.admin" : mintPermission;
    }
}
