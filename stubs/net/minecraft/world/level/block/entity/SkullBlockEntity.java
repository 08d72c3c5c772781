// Stand-in for Minecraft's SkullBlockEntity: only its player-profile lookup (offline: the name's offline profile).
package net.minecraft.world.level.block.entity;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.mojang.authlib.GameProfile;

public class SkullBlockEntity {
    public static CompletableFuture<Optional<GameProfile>> fetchGameProfile(String name) {
        if (name == null || name.isBlank()) return CompletableFuture.completedFuture(Optional.empty());
        // No lookup here: the name's offline UUID, completed at once.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return CompletableFuture.completedFuture(Optional.of(new GameProfile(id, name)));
    }
}
