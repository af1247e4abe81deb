// Stand-in for the Paper API (no registry serves it): the item meta behind ItemMeta and its sub-types.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

/** Plain item meta; sub-classes exist only for the types whose meta has them (truthful instanceof). */
public class StandInItemMeta implements ItemMeta {
    private static final MiniMessage MM = MiniMessage.miniMessage();
    private Component name;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private PersistentDataContainer data = new PersistentDataContainer();
    private Integer modelData;
    private NamespacedKey itemModel;
    private Integer maxStackSize;

    /** The meta for a new stack of the given type. */
    public static StandInItemMeta of(Material type) {
        if (type == Material.PLAYER_HEAD) return new Skull();
        // Only shulker boxes get BlockStateMeta in this stub; Paper also gives it to other
        // block-entity items such as chests and furnaces.
        if (type == Material.SHULKER_BOX || type.name().endsWith("_SHULKER_BOX")) return new BlockStates(type);
        // Only types with durability get Damageable in this stub, while CraftBukkit's item meta
        // implements Damageable for every item.
        return type.getMaxDurability() > 0 ? new Damage() : new StandInItemMeta();
    }

    @Override public boolean hasDisplayName() { return name != null; }
    @Override public Component displayName() { return name; }
    @Override public void displayName(Component name) { this.name = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<Component> lines) { lore = lines == null || lines.isEmpty() ? null : List.copyOf(lines); }
    @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
    @Override public Map<Enchantment, Integer> getEnchants() { return Collections.unmodifiableMap(new LinkedHashMap<>(enchants)); }

    @Override public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) return false;
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }
    @Override public boolean hasCustomModelData() { return modelData != null; }
    @Override public void setCustomModelData(Integer data) { modelData = data; }
    @Override public void setItemModel(NamespacedKey model) { itemModel = model; }
    /**
     * Any value is stored here, while Bukkit rejects sizes outside 1 to 99 with an
     * IllegalArgumentException.
     */
    @Override public void setMaxStackSize(Integer max) { maxStackSize = max; }
    /** The custom max stack size, or null for the type's own. */
    public Integer maxStackSize() { return maxStackSize; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** True when nothing is set, so the stack counts as having no meta. */
    public boolean isEmpty() {
        return name == null && lore == null && enchants.isEmpty() && flags.isEmpty() && data.isEmpty()
                && modelData == null && itemModel == null && maxStackSize == null && !hasOwnParts();
    }

    /** Whether a sub-type's own parts (damage, owner, state) are set. */
    protected boolean hasOwnParts() { return false; }

    @Override public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.noneOf(ItemFlag.class);
            copy.flags.addAll(flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && m.getClass() == getClass() && Objects.equals(text(name), text(m.name))
                && Objects.equals(texts(lore), texts(m.lore)) && enchants.equals(m.enchants) && flags.equals(m.flags)
                && data.equals(m.data) && Objects.equals(modelData, m.modelData)
                && Objects.equals(itemModel, m.itemModel) && Objects.equals(maxStackSize, m.maxStackSize);
    }

    @Override public int hashCode() { return Objects.hash(text(name), texts(lore), enchants, flags, data, modelData, itemModel, maxStackSize); }

    /** Components compare by their MiniMessage form, which survives serialisation. */
    private static String text(Component c) { return c == null ? null : MM.serialize(c); }
    private static List<String> texts(List<Component> lines) { return lines == null ? null : lines.stream().map(StandInItemMeta::text).toList(); }

    /** Writes the meta for ItemStack#serializeAsBytes (sorted, so equal metas give equal bytes). */
    public void write(DataOutputStream out) throws IOException {
        nullable(out, text(name));
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) for (Component line : lore) out.writeUTF(text(line));
        List<Map.Entry<Enchantment, Integer>> ench = new ArrayList<>(enchants.entrySet());
        ench.sort(Comparator.comparing(e -> e.getKey().getKey().toString()));
        out.writeInt(ench.size());
        for (Map.Entry<Enchantment, Integer> e : ench) { out.writeUTF(e.getKey().getKey().toString()); out.writeInt(e.getValue()); }
        out.writeInt(flags.size());
        for (ItemFlag flag : flags) out.writeUTF(flag.name());
        data.write(out);
        nullable(out, modelData == null ? null : modelData.toString());
        nullable(out, itemModel == null ? null : itemModel.toString());
        nullable(out, maxStackSize == null ? null : maxStackSize.toString());
        writeOwn(out);
    }

    /** Reads what write wrote into this (fresh) meta. */
    public void read(DataInputStream in) throws IOException {
        String n = nullable(in);
        name = n == null ? null : MM.deserialize(n);
        int count = in.readInt();
        if (count >= 0) {
            List<Component> lines = new ArrayList<>();
            for (int i = 0; i < count; i++) lines.add(MM.deserialize(in.readUTF()));
            lore = List.copyOf(lines);
        }
        for (int i = in.readInt(); i > 0; i--) {
            Enchantment e = Enchantment.getByKey(NamespacedKey.fromString(in.readUTF()));
            int level = in.readInt();
            if (e != null) enchants.put(e, level);
        }
        for (int i = in.readInt(); i > 0; i--) flags.add(ItemFlag.valueOf(in.readUTF()));
        data.read(in);
        String s = nullable(in);
        modelData = s == null ? null : Integer.valueOf(s);
        s = nullable(in);
        itemModel = s == null ? null : NamespacedKey.fromString(s);
        s = nullable(in);
        maxStackSize = s == null ? null : Integer.valueOf(s);
        readOwn(in);
    }

    protected void writeOwn(DataOutputStream out) throws IOException {}
    protected void readOwn(DataInputStream in) throws IOException {}

    static void nullable(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) out.writeUTF(s);
    }

    static String nullable(DataInputStream in) throws IOException { return in.readBoolean() ? in.readUTF() : null; }

    @Override public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", lore=" + lore + ", enchants=" + enchants + ", data=" + data + "}";
    }

    /** Meta of items that wear down. */
    public static class Damage extends StandInItemMeta implements Damageable {
        /**
         * This stub has no setDamage, which Bukkit's Damageable offers, so damage is set only by
         * readOwn and stays zero on a new meta.
         */
        private int damage;

        @Override public boolean hasDamage() { return damage > 0; }
        @Override public int getDamage() { return damage; }
        @Override protected boolean hasOwnParts() { return damage != 0; }
        @Override protected void writeOwn(DataOutputStream out) throws IOException { out.writeInt(damage); }
        @Override protected void readOwn(DataInputStream in) throws IOException { damage = in.readInt(); }
        @Override public boolean equals(Object o) { return super.equals(o) && ((Damage) o).damage == damage; }
        @Override public int hashCode() { return super.hashCode() * 31 + damage; }
    }

    /** Meta of player heads. */
    public static class Skull extends StandInItemMeta implements SkullMeta {
        private PlayerProfile profile;

        @Override public boolean setOwningPlayer(OfflinePlayer owner) {
            profile = owner == null ? null : new PlayerProfile(owner.getUniqueId(), owner.getName());
            return true;
        }

        @Override public void setPlayerProfile(PlayerProfile profile) { this.profile = profile; }
        @Override protected boolean hasOwnParts() { return profile != null; }

        @Override protected void writeOwn(DataOutputStream out) throws IOException {
            out.writeBoolean(profile != null);
            if (profile == null) return;
            nullable(out, profile.getId() == null ? null : profile.getId().toString());
            nullable(out, profile.getName());
        }

        @Override protected void readOwn(DataInputStream in) throws IOException {
            if (!in.readBoolean()) return;
            String id = nullable(in);
            profile = new PlayerProfile(id == null ? null : UUID.fromString(id), nullable(in));
        }
        @Override public boolean equals(Object o) { return super.equals(o) && Objects.equals(((Skull) o).profile, profile); }
        @Override public int hashCode() { return super.hashCode() * 31 + Objects.hashCode(profile); }
    }

    /** Meta of items that carry a block state: a shulker box item keeps its contents. */
    public static class BlockStates extends StandInItemMeta implements BlockStateMeta {
        private final Material type;
        /**
         * Bukkit's BlockStateMeta also has setBlockState and hasBlockState; this stub has neither,
         * so contents are filled only by readOwn and stay null on a new meta.
         */
        private ItemStack[] contents;

        BlockStates(Material type) { this.type = type; }

        /** A detached state of the item's block type holding copies of the contents. */
        @Override public BlockState getBlockState() {
            Block block = new Block(null, 0, 0, 0);
            block.setType(type);
            BlockState state = block.getState();
            if (contents != null && state instanceof Container c) c.getSnapshotInventory().setContents(contents);
            return state;
        }

        @Override protected boolean hasOwnParts() { return contents != null; }

        @Override protected void writeOwn(DataOutputStream out) throws IOException {
            out.writeInt(contents == null ? -1 : contents.length);
            if (contents != null) for (ItemStack item : contents) {
                byte[] bytes = item == null ? new byte[0] : item.serializeAsBytes();
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        }

        @Override protected void readOwn(DataInputStream in) throws IOException {
            int count = in.readInt();
            if (count < 0) return;
            contents = new ItemStack[count];
            for (int i = 0; i < count; i++) {
                byte[] bytes = in.readNBytes(in.readInt());
                contents[i] = bytes.length == 0 ? null : ItemStack.deserializeBytes(bytes);
            }
        }

        @Override public StandInItemMeta clone() {
            BlockStates copy = (BlockStates) super.clone();
            if (contents != null) copy.contents = contents.clone();
            return copy;
        }

        @Override public boolean equals(Object o) { return super.equals(o) && Arrays.equals(((BlockStates) o).contents, contents); }
        @Override public int hashCode() { return super.hashCode() * 31 + Arrays.hashCode(contents); }
    }
}
