// Stand-in for Cobblemon's ErroredBattleStart: why a battle could not start, sendable to a player.
package com.cobblemon.mod.common.battles;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public class ErroredBattleStart extends BattleStartResult {
    private final List<MutableComponent> errors;

    public ErroredBattleStart(List<MutableComponent> errors) {
        this.errors = errors;
    }

    public void sendTo(ServerPlayer player, Function<MutableComponent, MutableComponent> transformer) {
        for (MutableComponent error : errors) player.sendSystemMessage(transformer.apply(error.copy()));
    }
}
