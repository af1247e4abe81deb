// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.StandInItemMeta;

/** A stack of one material with optional meta; meta is copied in and out as in Paper. */
public class ItemStack implements Cloneable {
    private static final String FORMAT = "standin-item/1";
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public static ItemStack empty() { return new ItemStack(Material.AIR, 0); }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    public int getMaxStackSize() {
        Integer custom = meta == null ? null : ((StandInItemMeta) meta).maxStackSize();
        return custom != null ? custom : type.getMaxStackSize();
    }

    /** A fresh copy of the meta (created for the type when absent), null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? StandInItemMeta.of(type) : ((StandInItemMeta) meta).clone();
    }

    public boolean hasItemMeta() { return meta != null && !((StandInItemMeta) meta).isEmpty(); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // This stub runs no applicability check and always returns true, whereas Bukkit returns
        // false for meta that does not fit the item type.
        meta = itemMeta == null || type.isAir() ? null : ((StandInItemMeta) itemMeta).clone();
        return true;
    }

    /** Type, amount and meta as bytes; equal stacks give equal bytes. Empty stacks cannot be serialised. */
    public byte[] serializeAsBytes() {
        if (isEmpty()) throw new IllegalArgumentException("Can't serialize empty ItemStack");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // The bytes follow this stub's own layout rather than Paper's NBT encoding, so they
            // cannot be exchanged with a real server.
            out.writeUTF(FORMAT);
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(hasItemMeta());
            if (hasItemMeta()) ((StandInItemMeta) meta).write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (!FORMAT.equals(in.readUTF())) throw new IllegalArgumentException("Not a serialized ItemStack");
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            if (in.readBoolean()) {
                StandInItemMeta meta = StandInItemMeta.of(item.type);
                meta.read(in);
                item.meta = meta;
            }
            return item;
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a serialized ItemStack", e);
        }
    }

    /** Same type and same meta, whatever the amounts. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && hasItemMeta() == other.hasItemMeta() && (!hasItemMeta() || meta.equals(other.meta));
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override public int hashCode() {
        return (31 * type.hashCode() + amount) * 31 + (hasItemMeta() ? meta.hashCode() : 0);
    }

    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = ((StandInItemMeta) meta).clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
