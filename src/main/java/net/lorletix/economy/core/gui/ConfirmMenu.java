/*
 * Shows a three-row yes/no prompt: the question is both the title and the centre paper item, and
 * the details become lore. A shared answered flag lets only the first of yes, no or closing the
 * window act. The chosen callback is scheduled one tick later on the viewer's thread.
 */
package net.lorletix.economy.core.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class ConfirmMenu extends Menu {

    private final Component question;
    private final List<Component> details = new ArrayList<>();
    private final Runnable onConfirm;
    private final Runnable onCancel;
    /**
     * Set before close(), so a later onClose does not run onCancel a second time.
     */
    private boolean answered;

    public ConfirmMenu(EconomyCore core, Player viewer, Component question, List<Component> details, Runnable onConfirm, Runnable onCancel) {
        super(core, viewer);
        this.question = question;
        // A null list leaves the lore empty; a given list is copied, so later changes to it do not
        // show.
        if (details != null) {
            this.details.addAll(details);
        }
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
    }

    @Override
    protected Component title() {
        return question;
    }

    @Override
    protected int rows() {
        return 3;
    }

    @Override
    protected void build() {
        frame(Material.BLACK_STAINED_GLASS_PANE);
        set(11, ItemBuilder.of(Material.LIME_CONCRETE)
                .name(text("common.confirm.yes")).lore(details).hideAll().build(), event -> {
            if (answered) {
                return;
            }
            answered = true;
            success();
            close();
            if (onConfirm != null) {
                // Delayed one tick so the callback runs after this click and the close, for
                // example to open another menu.
                core.scheduler().entityLater(viewer, onConfirm, 1L);
            }
        });
        set(13, ItemBuilder.of(Material.PAPER).name(question).lore(details).hideAll().build());
        set(15, ItemBuilder.of(Material.RED_CONCRETE)
                .name(text("common.confirm.no")).hideAll().build(), event -> {
            if (answered) {
                return;
            }
            answered = true;
            click();
            close();
            if (onCancel != null) {
                core.scheduler().entityLater(viewer, onCancel, 1L);
            }
        });
    }

    @Override
    public void onClose() {
        // Shutting the window without pressing a button counts as no.
        if (!answered) {
            answered = true;
            if (onCancel != null) {
                core.scheduler().entityLater(viewer, onCancel, 1L);
            }
        }
    }
}
