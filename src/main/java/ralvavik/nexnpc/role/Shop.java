package ralvavik.nexnpc.role;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** What a merchant sells: up to 27 trades, each costing up to two item stacks for one result stack. */
public final class Shop {
    public boolean enabled;
    /** How often the merchant's wares refill on their own, in minutes. 0 disables restocking. */
    public int restockMinutes = 20;
    /** Game-time (ticks) of the last refill. */
    public long lastRestock;
    /**
     * fromTag keeps at most this many trades.
     */
    public static final int MAX = 27;

    public static final class Trade {
        public ItemStack costA = ItemStack.EMPTY;
        public ItemStack costB = ItemStack.EMPTY;
        public ItemStack result = ItemStack.EMPTY;
        /** 0 = unlimited; N > 0 = at most N of this offer between restocks. left is what remains
         *  right now. */
        public int stock;
        public int left;

        public boolean valid() {
            // Needs a result and at least one cost; buy refuses invalid trades and shop_set drops
            // them.
            return !result.isEmpty() && (!costA.isEmpty() || !costB.isEmpty());
        }

        public boolean limited() {
            return stock > 0;
        }

        CompoundTag toTag(HolderLookup.Provider p) {
            CompoundTag t = new CompoundTag();
            // Empty stacks are left out and read back as EMPTY.
            if (!costA.isEmpty()) t.put("a", costA.save(p));
            if (!costB.isEmpty()) t.put("b", costB.save(p));
            if (!result.isEmpty()) t.put("r", result.save(p));
            t.putInt("stock", stock);
            t.putInt("left", left);
            return t;
        }

        static Trade fromTag(CompoundTag t, HolderLookup.Provider p) {
            Trade x = new Trade();
            x.costA = t.contains("a") ? ItemStack.parseOptional(p, t.getCompound("a")) : ItemStack.EMPTY;
            x.costB = t.contains("b") ? ItemStack.parseOptional(p, t.getCompound("b")) : ItemStack.EMPTY;
            x.result = t.contains("r") ? ItemStack.parseOptional(p, t.getCompound("r")) : ItemStack.EMPTY;
            // Negative stock reads as 0, which means unlimited.
            x.stock = Math.max(0, t.getInt("stock"));
            // Tags without `left` start full.
            x.left = t.contains("left") ? Math.max(0, t.getInt("left")) : x.stock;
            return x;
        }
    }

    public final List<Trade> trades = new ArrayList<>();

    public CompoundTag toTag(HolderLookup.Provider p) {
        CompoundTag t = new CompoundTag();
        t.putBoolean("enabled", enabled);
        t.putInt("restock", restockMinutes);
        t.putLong("last", lastRestock);
        ListTag list = new ListTag();
        for (Trade x : trades) list.add(x.toTag(p));
        t.put("trades", list);
        return t;
    }

    public static Shop fromTag(CompoundTag t, HolderLookup.Provider p) {
        Shop s = new Shop();
        s.enabled = t.getBoolean("enabled");
        // Tags without `restock` use the default of 20 minutes.
        s.restockMinutes = t.contains("restock") ? Math.max(0, t.getInt("restock")) : 20;
        s.lastRestock = t.getLong("last");
        ListTag list = t.getList("trades", Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(MAX, list.size()); i++) s.trades.add(Trade.fromTag(list.getCompound(i), p));
        return s;
    }

    /** Refill all trades once the cooldown has elapsed. */
    public void restock(long now) {
        if (restockMinutes <= 0) return;
        if (lastRestock == 0 || now < lastRestock) lastRestock = now; // first sight / time rewound
        // 1200 ticks per minute: 20 minutes is 24000 ticks, and the long keeps large minute counts
        // from overflowing. A first sighting only starts the timer, with no refill.
        if (now - lastRestock < restockMinutes * 1200L) return;
        for (Trade x : trades) x.left = x.stock;
        lastRestock = now;
    }

    /** How many of want the player holds (matches by item + components). */
    public static int count(Inventory inv, ItemStack want) {
        // An empty cost never limits a trade.
        if (want.isEmpty()) return Integer.MAX_VALUE;
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // Only the same item with the same components counts.
            if (ItemStack.isSameItemSameComponents(s, want)) n += s.getCount();
        }
        return n;
    }

    /** Remove amount of want from the player's inventory (caller verified they can afford it). */
    public static void take(Inventory inv, ItemStack want, int amount) {
        int left = amount;
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (ItemStack.isSameItemSameComponents(s, want)) {
                // Takes from the first matching slots; if the player holds less, it removes what
                // it finds without complaint.
                int n = Math.min(left, s.getCount());
                s.shrink(n);
                left -= n;
            }
        }
        inv.setChanged();
    }

    /** How many times this trade can be afforded right now from current inventory. When both
     *  cost stacks are the same item, their amounts must add, otherwise a single item can pass
     *  two independent one-item checks and subtract twice. */
    public static int affordable(Inventory inv, Trade t) {
        // Integer division: holding 7 at 3 each allows 2.
        int a = t.costA.isEmpty() ? Integer.MAX_VALUE : count(inv, t.costA) / t.costA.getCount();
        int b = t.costB.isEmpty() ? Integer.MAX_VALUE : count(inv, t.costB) / t.costB.getCount();
        if (!t.costA.isEmpty() && !t.costB.isEmpty()
            && ItemStack.isSameItemSameComponents(t.costA, t.costB)) {
            // A needs 3 emeralds and B needs 2, with 12 held: 12 / 5 = 2, where separate checks
            // would allow min(4, 6) = 4.
            return count(inv, t.costA) / (t.costA.getCount() + t.costB.getCount());
        }
        return Math.min(a, b);
    }

}
