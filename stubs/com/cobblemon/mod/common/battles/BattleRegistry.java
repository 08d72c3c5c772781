// Stand-in for Cobblemon's BattleRegistry: records started battles; stand-in statics end them and fire
// CobblemonEvents.BATTLE_VICTORY / BATTLE_FLED.
package com.cobblemon.mod.common.battles;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public final class BattleRegistry {
    private static final Map<UUID, PokemonBattle> BATTLES = new LinkedHashMap<>();

    private BattleRegistry() {
    }

    /** Records the battle, or reports a side without a usable Pokemon or a player already in a battle. */
    public static BattleStartResult startBattle(BattleFormat battleFormat, BattleSide side1, BattleSide side2, boolean silent) {
        List<MutableComponent> errors = new ArrayList<>();
        for (BattleSide side : new BattleSide[]{side1, side2}) {
            for (BattleActor actor : side.getActors()) {
                boolean usable = false;
                for (BattlePokemon p : actor.getPokemonList())
                    if (!p.getEffectedPokemon().isFainted()) usable = true;
                if (!usable) errors.add(Component.literal("A battle participant has no Pokémon able to battle."));
                if (actor instanceof PlayerBattleActor && find(actor.getUuid()) != null)
                    errors.add(Component.literal("A player is already in a battle."));
            }
        }
        if (!errors.isEmpty()) return new ErroredBattleStart(errors);
        // No battle actually runs here; Cobblemon's startBattle also starts simulating the battle
        // and opens it on the players' clients.
        PokemonBattle battle = new PokemonBattle(battleFormat, side1, side2);
        BATTLES.put(battle.getBattleId(), battle);
        return new SuccessfulBattleStart(battle);
    }

    public static PokemonBattle getBattleByParticipatingPlayer(ServerPlayer player) {
        return find(player.getUUID());
    }

    private static PokemonBattle find(UUID playerId) {
        for (PokemonBattle battle : BATTLES.values())
            for (BattleSide side : new BattleSide[]{battle.getSide1(), battle.getSide2()})
                for (BattleActor actor : side.getActors())
                    if (actor instanceof PlayerBattleActor && actor.getUuid().equals(playerId)) return battle;
        return null;
    }

    /** Stand-in: ends a recorded battle with the given side winning and fires BATTLE_VICTORY. */
    public static boolean endBattle(PokemonBattle battle, BattleSide winner) {
        if (BATTLES.remove(battle.getBattleId()) == null) return false;
        CobblemonEvents.BATTLE_VICTORY.emit(new BattleVictoryEvent(battle, List.of(winner.getActors())));
        return true;
    }

    /** Stand-in: ends the player's battle, won by the player's side or by the other side. */
    public static boolean endBattle(ServerPlayer player, boolean playerWins) {
        PokemonBattle battle = getBattleByParticipatingPlayer(player);
        if (battle == null) return false;
        boolean onSide1 = false;
        for (BattleActor actor : battle.getSide1().getActors())
            if (actor.getUuid().equals(player.getUUID())) onSide1 = true;
        return endBattle(battle, onSide1 == playerWins ? battle.getSide1() : battle.getSide2());
    }

    /** Stand-in: the player runs from its battle; fires BATTLE_FLED. */
    public static boolean fleeBattle(ServerPlayer player) {
        PokemonBattle battle = getBattleByParticipatingPlayer(player);
        if (battle == null) return false;
        BATTLES.remove(battle.getBattleId());
        CobblemonEvents.BATTLE_FLED.emit(new BattleFledEvent(battle));
        return true;
    }
}
