// Stand-in for Minecraft's PlayerList: the online players, with stand-in join/leave that fire the
// login/logout events and read/write each player's data in the world's playerdata/.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Stand-in: an offline-mode player joins with the given op level, with the data the world folder kept
     * for it (in its level), else at the overworld spawn.
     */
    public ServerPlayer join(String name, int opLevel) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        CompoundTag saved = read(file(id));
        ServerLevel level = server.overworld();
        for (ServerLevel l : server.getAllLevels()) {
            if (saved != null && l.dimension().location().toString().equals(saved.getString("Dimension"))) level = l;
        }
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name));
        player.setPermissionLevel(opLevel);
        BlockPos spawn = level.getSharedSpawnPos();
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        if (saved != null) player.load(saved);
        players.add(player);
        level.addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Stand-in: the player logs out, its data (with attachments) is saved and it leaves its level. */
    public void leave(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.closeContainer();
        CompoundTag tag = player.saveWithoutId(new CompoundTag());
        tag.putString("Dimension", player.level().dimension().location().toString());
        try {
            Files.createDirectories(file(player.getUUID()).getParent());
            NbtIo.writeCompressed(tag, file(player.getUUID()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        players.remove(player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    /** At server stop: every player leaves (and is saved). */
    public void removeAll() {
        for (ServerPlayer p : new ArrayList<>(players)) leave(p);
    }

    /** Stand-in: the player's data file, {@code <world>/playerdata/<uuid>.dat}. */
    private Path file(UUID id) {
        return server.getWorldPath(LevelResource.ROOT).resolve("playerdata").resolve(id + ".dat");
    }

    private static CompoundTag read(Path file) {
        try {
            return Files.exists(file) ? NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(id)) return p;
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) {
            if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public String[] getPlayerNamesArray() {
        String[] out = new String[players.size()];
        for (int i = 0; i < out.length; i++) out[i] = players.get(i).getGameProfile().getName();
        return out;
    }
}
