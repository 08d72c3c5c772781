// Stand-in for Cobblemon's AIBattleActor: a battle participant driven by a BattleAI.
package com.cobblemon.mod.common.api.battles.model.actor;

import java.util.List;
import java.util.UUID;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public abstract class AIBattleActor extends BattleActor {
    private final BattleAI battleAI;

    protected AIBattleActor(UUID uuid, List<BattlePokemon> pokemonList, BattleAI battleAI) {
        super(uuid, pokemonList);
        this.battleAI = battleAI;
    }
}
