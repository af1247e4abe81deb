// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {
    public PlayerArmorStandManipulateEvent(Player who, ArmorStand stand) { super(who, stand, EquipmentSlot.HAND); }

    @Override public ArmorStand getRightClicked() { return (ArmorStand) clicked; }
}
