// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND }
