// Stand-in for Minecraft's MinecraftServer: the integrated server with the overworld, nether and end,
// a world folder (kept on stop, read back on start), a PlayerList, Commands, queued tasks and the lifecycle/tick events.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforge.server.permission.PermissionAPI;

public class MinecraftServer implements CommandSource {
    private final Path worldDir;
    private final RegistryAccess.Frozen registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final List<Runnable> pendingTasks = new ArrayList<>();
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldDir));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, worldDir.resolve("DIM-1")));
        levels.put(Level.END, new ServerLevel(this, Level.END, worldDir.resolve("DIM1")));
        this.playerList = new PlayerList(this);
        this.commands = new Commands();
    }

    /**
     * Publishes the server, gathers permission nodes, registers commands, loads the entities the world
     * folder kept and fires ServerStartedEvent.
     */
    public void start() {
        try {
            Files.createDirectories(worldDir.resolve("data"));
            ServerLifecycleHooks.setCurrentServer(this);
            PermissionAPI.initializePermissionAPI();
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
            for (ServerLevel level : getAllLevels()) level.loadEntities();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** One server tick: Pre event, queued tasks, every level, Post event. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        // Queued tasks run only here, at the next tick() call, and a TickTask runs whatever its
        // tick number, whereas Minecraft's server drains its queue on its own thread and checks a
        // TickTask's tick.
        List<Runnable> tasks = new ArrayList<>(pendingTasks);
        pendingTasks.clear();
        for (Runnable task : tasks) task.run();
        for (ServerLevel level : getAllLevels()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        tickCount++;
    }

    /** Logs the players out (saving them), saves and unloads each level's entities, saves SavedData, unpublishes. */
    public void stop() {
        playerList.removeAll();
        try {
            for (ServerLevel level : getAllLevels()) level.saveEntities();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ServerLevel level : getAllLevels()) level.getDataStorage().save();
        ServerLifecycleHooks.setCurrentServer(null);
    }

    public void execute(Runnable task) {
        pendingTasks.add(task);
    }

    public void tell(TickTask task) {
        pendingTasks.add(task);
    }

    public int getTickCount() {
        return tickCount;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return Collections.unmodifiableSet(levels.keySet());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    /** The console's command source: op level 4 at the overworld spawn. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, new Vec3(level.getSharedSpawnPos().getX(), level.getSharedSpawnPos().getY(),
                level.getSharedSpawnPos().getZ()), new Vec2(0.0F, 0.0F), level, 4,
                "Server", Component.literal("Server"), this, null);
    }

    // ---- the console as a command source ----

    @Override
    public void sendSystemMessage(Component message) {
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }
}
