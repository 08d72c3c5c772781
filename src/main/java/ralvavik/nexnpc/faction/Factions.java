/*
 * Holds the server's faction table as save data in the overworld, and keeps each player's points
 * and read dialog ids as attachments that are copied on death. The table starts with the defaults
 * and is replaced only by a non-empty list, through load or replaceAll, so it is never empty. Each
 * replacement runs changed(), which bumps the static version and recomputes anyAttackedByMonsters.
 * Point lookups fall back to a faction's defaultPoints. The hostility checks combine NPC state,
 * faction thresholds and enemy lists.
 */
package ralvavik.nexnpc.faction;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import ralvavik.nexnpc.entity.NexNpc;

/**
 * Factions stored as world save data. Each player carries their points per
 * faction as a death-copied attachment.
 */
public final class Factions extends SavedData {
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "nexnpc");

    /**
     * Per-player faction points, stored as one compound (factionId → int).
     */
    public static final Supplier<AttachmentType<CompoundTag>> POINTS =
            ATTACHMENTS.register("faction_points", () -> AttachmentType.builder(() -> new CompoundTag())
                    .serialize(CompoundTag.CODEC).copyOnDeath().build());

    /**
     * Dialog ids the player has already read.
     * Persisted with the player like {@link #POINTS}.
     */
    public static final Supplier<AttachmentType<List<Integer>>> READ_DIALOGS =
            ATTACHMENTS.register("read_dialogs", () -> AttachmentType.builder(() -> List.<Integer>of())
                    .serialize(Codec.INT.listOf()).copyOnDeath().build());

    /**
     * No data-fix type is supplied. A world without stored data gets a new instance from the
     * private constructor, which holds the defaults.
     */
    private static final SavedData.Factory<Factions> FACTORY =
            new SavedData.Factory<>(Factions::new, Factions::load, null);

    /**
     * Bumped on any faction change.
     */
    public static volatile int version;
    /**
     * Whether any faction is attacked by monsters.
     */
    public static volatile boolean anyAttackedByMonsters = true;

    /**
     * Insertion-ordered, so list() and save keep the given order. A duplicate id in an incoming
     * list replaces the earlier entry but keeps its first position.
     */
    private final Map<Integer, Faction> factions = new LinkedHashMap<>();

    private Factions() {
        Faction.defaults().forEach(f -> this.factions.put(f.id(), f));
        changed();
    }

    private void changed() {
        version++;
        anyAttackedByMonsters = this.factions.values().stream().anyMatch(Faction::attackedByMonsters);
    }

    private static Factions load(CompoundTag tag, HolderLookup.Provider provider) {
        Factions data = new Factions();
        // A missing or unparsable tag yields null, which leaves the constructor's defaults in
        // place.
        List<Faction> list = Faction.LIST_CODEC.parse(NbtOps.INSTANCE, tag.get("factions"))
                .result().orElse(null);
        if (list != null && !list.isEmpty()) {
            data.factions.clear();
            list.forEach(f -> data.factions.put(f.id(), f.sanitized()));
            data.changed();
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.put("factions", Faction.LIST_CODEC.encodeStart(NbtOps.INSTANCE, list()).getOrThrow());
        return tag;
    }

    public static Factions of(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "nexnpc_factions");
    }

    public List<Faction> list() {
        return new ArrayList<>(this.factions.values());
    }

    public Faction get(int id) {
        Faction f = this.factions.get(id);
        if (f != null) {
            return f;
        }
        // Unknown ids fall back to id 1, then to the first entry; since the map is never empty,
        // next() always finds one.
        f = this.factions.get(1);
        return f != null ? f : this.factions.values().iterator().next();
    }

    public void replaceAll(List<Faction> list) {
        if (list.isEmpty()) {
            return;
        }
        this.factions.clear();
        list.forEach(f -> this.factions.put(f.id(), f.sanitized()));
        changed();
        // setDirty marks the data for the next world save; without it the replacement would not be
        // written.
        setDirty();
    }

    public static int points(ServerPlayer player, Faction faction) {
        CompoundTag t = player.getData(POINTS);
        String key = String.valueOf(faction.id());
        return t.contains(key) ? t.getInt(key) : faction.defaultPoints();
    }

    public static void setPoints(ServerPlayer player, Faction faction, int value) {
        // The stored tag is copied and the copy is set back, so the attachment receives a new
        // value rather than an in-place edit. The value is clamped to ±1,000,000.
        CompoundTag t = player.getData(POINTS).copy();
        t.putInt(String.valueOf(faction.id()), faction.clampPoints(value));
        player.setData(POINTS, t);
    }

    /**
     * Whether {@code npc} is hostile to {@code player}: only when the NPC is
     * neither peaceful nor hidden and the player's points with the NPC's
     * faction are below its hostile threshold.
     */
    public static boolean hostileToPlayer(NexNpc npc, Player player) {
        // Players that are not ServerPlayer instances always count as not hostile, because points
        // are read only from ServerPlayer.
        if (!(player instanceof ServerPlayer sp) || npc.peaceful() || npc.hidden()) {
            return false;
        }
        Faction f = npc.faction();
        // With the defaults, a player with no stored points has 0 with Aggressive, which is below
        // 500 and so hostile; the 1000 held with Neutral is not.
        return f != null && points(sp, f) < f.hostilePoints();
    }

    public static boolean hostileTo(NexNpc npc, LivingEntity target) {
        Faction f = npc.faction();
        // Only NPC targets have a faction here, so players and other mobs always yield false.
        Faction g = target instanceof NexNpc other ? other.faction() : null;
        return f != null && g != null && f.isEnemy(g);
    }
}
