/*
 * Opens one of three shop menus for a player, chosen by the first argument. No argument opens the
 * store front, edit or editor opens the editor after an extra admin permission check, and anything
 * else is looked up as a category id. Tab completion lists category ids and adds edit only for
 * senders holding the admin permission.
 */
package net.lorletix.economy.shop.command;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.command.CommandCtx;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.shop.gui.ShopCategoryMenu;
import net.lorletix.economy.shop.gui.ShopEditorMenu;
import net.lorletix.economy.shop.gui.ShopMainMenu;

/**
 * {@code /shop} - opens the store front, a category, or the editor.
 *
 * <pre>
 *   /shop                open the store front
 *   /shop blocks         open the "blocks" category
 *   /shop edit           open the admin editor (needs permission)
 * </pre>
 */
public final class ShopCommand extends ShadowCommand {

    public ShopCommand(EconomyCore core) {
        super(core, "shop");
        aliases("sshop", "store");
        permission("shadoweconomy.shop");
        description("Open the server shop");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        final var player = ctx.player();
        if (!ctx.has(0)) {
            new ShopMainMenu(core, player).open();
            return;
        }

        // The edit keywords and the category lookup both use this lowered argument. The empty
        // default is never used, because has(0) was checked above.
        final var sub = ctx.lower(0, "");
        if (sub.equals("edit") || sub.equals("editor")) {
            ctx.require("shadoweconomy.shop.admin");
            new ShopEditorMenu(core, player).open();
            return;
        }

        final var category = core.shop().catalog().category(sub);
        if (category == null) {
            throw ctx.fail("shop.unknown-category", "category", ctx.str(0));
        }
        // A category may carry its own permission on top of the base shop permission. A null
        // permission leaves it open to anyone allowed to run the command.
        if (category.permission() != null && !player.hasPermission(category.permission())) {
            throw ctx.fail("command.no-permission", "perm", category.permission());
        }
        new ShopCategoryMenu(core, player, category).open();
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index != 0) return List.of();
        List<String> out = new ArrayList<>(core.shop().catalog().categories().keySet());
        // edit is suggested only to senders with the same admin permission that run requires
        // before opening the editor.
        if (ctx.permission("shadoweconomy.shop.admin")) out.add("edit");
        return out;
    }
}
