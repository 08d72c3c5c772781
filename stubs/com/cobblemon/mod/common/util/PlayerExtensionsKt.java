// Stand-in for Cobblemon's PlayerExtensions (Kotlin file class): each player's party, kept in memory.
package com.cobblemon.mod.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;

public final class PlayerExtensionsKt {
    private static final Map<UUID, PlayerPartyStore> PARTIES = new HashMap<>();

    private PlayerExtensionsKt() {
    }

    public static PlayerPartyStore party(ServerPlayer player) {
        return PARTIES.computeIfAbsent(player.getUUID(), PlayerPartyStore::new);
    }
}
