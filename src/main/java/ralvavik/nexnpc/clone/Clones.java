package ralvavik.nexnpc.clone;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.Perms;
import ralvavik.nexnpc.entity.NexNpc;

/**
 * <p>Server-owned library of saved NPC snapshots, stored once in the overworld data storage.</p>
 */
public final class Clones extends SavedData {
    /** Number of clone tabs; requested tab numbers are clamped to 1..TABS. */
    public static final int TABS = 9;
    /** Size cap for a saved clone's name. */
    public static final int MAX_NAME = 32;

    /** Invariant: mutated/unique per-instance fields stripped from snapshots and before spawning so each clone gets a fresh
     *  UUID and position and doesn't reload the original's brain/quest/leash state. */
    private static final String[] VOLATILE = {"UUID", "Pos", "Motion", "Rotation", "Health", "DeathTime", "HurtTime",
            "HurtByTimestamp", "active_effects", "Fire", "Brain", "Leash", "NexQuest", "NexId",
            "FallDistance", "OnGround", "PortalCooldown"};

    private static final SavedData.Factory<Clones> FACTORY = new SavedData.Factory<>(Clones::new, Clones::load, null);

    /** Invariant: {tab -> {name -> snapshot tag}}; names are sorted case-insensitively within a tab. */
    private final Map<Integer, Map<String, CompoundTag>> tabs = new TreeMap<>();

    public static Clones of(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "nexnpc_clones");
    }

    private static Clones load(CompoundTag tag, HolderLookup.Provider provider) {
        Clones data = new Clones();
        for (String key : tag.getAllKeys()) {
            CompoundTag tab = tag.getCompound(key);
            Map<String, CompoundTag> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String name : tab.getAllKeys()) map.put(name, tab.getCompound(name));
            try {
                data.tabs.put(Integer.parseInt(key), map);
            } catch (NumberFormatException ignored) {}
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tabs.forEach((i, map) -> {
            CompoundTag tab = new CompoundTag();
            map.forEach(tab::put);
            tag.put(String.valueOf(i), tab);
        });
        return tag;
    }

    /** Full entity save minus the volatile keys, tagged with the NPC type id so spawning only accepts NPC snapshots. */
    public static CompoundTag snapshot(NexNpc npc) {
        CompoundTag tag = new CompoundTag();
        npc.saveWithoutId(tag);
        for (String k : VOLATILE) tag.remove(k);
        tag.putString("id", NexNPC.NPC.getId().toString());
        return tag;
    }

    /** Strips disallowed characters after a clone name arrives from the network (the packet itself is untrusted). */
    public static String clean(String name) {
        String n = name.replaceAll("[^\\p{L}\\p{N} _\\-()&]", "").trim();
        return n.length() > MAX_NAME ? n.substring(0, MAX_NAME) : n;
    }

    public void put(int tab, String name, CompoundTag data) {
        tabs.computeIfAbsent(tab, k -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)).put(name, data);
        setDirty();
    }

    public CompoundTag get(int tab, String name) {
        Map<String, CompoundTag> map = tabs.get(tab);
        return map == null ? null : map.get(name);
    }

    public void remove(int tab, String name) {
        Map<String, CompoundTag> map = tabs.get(tab);
        if (map != null && map.remove(name) != null) setDirty();
    }

    public Set<String> names(int tab) {
        Map<String, CompoundTag> map = tabs.get(tab);
        return map == null ? Set.of() : map.keySet();
    }

    /** Serialize one tab (names + snapshots) for the client. */
    public ListTag list(int tab) {
        ListTag out = new ListTag();
        Map<String, CompoundTag> map = tabs.get(tab);
        if (map == null) return out;
        map.forEach((name, data) -> {
            CompoundTag e = new CompoundTag();
            e.putString("name", name);
            e.put("data", data);
            out.add(e);
        });
        return out;
    }

    /** Instantiate a fresh (new UUID) clone at the bottom center of {@code pos} facing {@code yaw}. Returns the entity, or
     *  null if the tag isn't one of ours. */
    public static NexNpc spawn(ServerLevel level, CompoundTag data, BlockPos pos, float yaw) {
        if (data == null || !NexNPC.NPC.getId().toString().equals(data.getString("id"))) return null;
        NexNpc npc = NexNPC.NPC.get().create(level);
        if (npc == null) return null;
        CompoundTag copy = data.copy();
        for (String k : VOLATILE) copy.remove(k);
        npc.load(copy);
        Vec3 at = pos.getBottomCenter();
        npc.moveTo(at.x, at.y, at.z, yaw, 0f);
        npc.setYHeadRot(yaw);
        npc.setYBodyRot(yaw);
        npc.apply(npc.settings().withHome(pos));
        level.addFreshEntity(npc);
        return npc;
    }

    /** Server handler for a {@link ralvavik.nexnpc.network.CloneNet} request. */
    public static void handle(ServerPlayer player, CompoundTag req) {
        if (!Perms.CLONES.allows(player)) return;
        Clones clones = of(player.server);
        int tab = Math.max(1, Math.min(TABS, req.getInt("tab")));
        String name = clean(req.getString("name"));
        switch (req.getString("action")) {
            case "list" -> {
                CompoundTag reply = new CompoundTag();
                reply.putString("action", "list");
                reply.putInt("tab", tab);
                reply.put("clones", clones.list(tab));
                PacketDistributor.sendToPlayer(player, new ralvavik.nexnpc.network.CloneNet.Data(reply));
            }
            case "save" -> {
                if (name.isEmpty()) return;
                if (!(player.serverLevel().getEntity(req.getInt("npc")) instanceof NexNpc npc)
                        || npc.questRole != 0) return;
                CompoundTag snap = snapshot(npc);
                if (req.getBoolean("client")) {
                    CompoundTag reply = new CompoundTag();
                    reply.putString("action", "store");
                    reply.putInt("tab", tab);
                    reply.putString("name", name);
                    reply.put("data", snap);
                    PacketDistributor.sendToPlayer(player, new ralvavik.nexnpc.network.CloneNet.Data(reply));
                } else {
                    clones.put(tab, name, snap);
                }
                player.displayClientMessage(Component.translatable(NexNPC.key("cloner.saved"), name, tab), true);
            }
            case "delete" -> clones.remove(tab, name);
            case "spawn" -> {
                CompoundTag data = req.getBoolean("client") ? req.getCompound("data") : clones.get(tab, name);
                BlockPos pos = BlockPos.of(req.getLong("pos"));
                if (!player.blockPosition().closerThan(pos, 64)) return;
                NexNpc npc = spawn(player.serverLevel(), data, pos, req.getFloat("yaw"));
                if (npc != null) player.displayClientMessage(Component.translatable(
                        NexNPC.key("cloner.spawned"), npc.settings().displayName()), true);
            }
            default -> {}
        }
    }
}
