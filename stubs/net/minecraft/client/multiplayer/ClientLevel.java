// Stand-in for Minecraft's ClientLevel: the client's view of a server level; entity lookups return the server's entity objects.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    private final ServerLevel server;

    // Stand-in constructor: the server level this client level shows.
    public ClientLevel(ServerLevel server) {
        super(server.dimension(), true);
        this.server = server;
    }

    // Every lookup reads this list: the server level's entities, with the local player's server twin swapped
    // for the LocalPlayer, then any entity made on the client only.
    @Override
    public List<Entity> getAllEntities() {
        LocalPlayer player = Minecraft.getInstance().player;
        List<Entity> out = server.getAllEntities();
        if (player != null) {
            player.syncFromServer();
            out.replaceAll(e -> e.getId() == player.getId() ? player : e);
        }
        out.addAll(super.getAllEntities());
        return out;
    }

    @Override
    public Entity getEntity(int id) {
        for (Entity e : getAllEntities()) {
            if (e.getId() == id) {
                return e;
            }
        }
        return null;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(area) && filter.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e != except && e.getBoundingBox().intersects(area) && filter.test(e)) {
                out.add(e);
            }
        }
        return out;
    }

    @Override
    public long getGameTime() {
        return server.getGameTime();
    }

    @Override
    public long getDayTime() {
        return server.getDayTime();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return server.getBlockState(pos);
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }
}
