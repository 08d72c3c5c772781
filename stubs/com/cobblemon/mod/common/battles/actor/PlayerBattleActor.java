// Stand-in for Cobblemon's PlayerBattleActor: a player's side of a battle, with its battle theme.
package com.cobblemon.mod.common.battles.actor;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public class PlayerBattleActor extends BattleActor {
    private ResourceLocation battleTheme;

    public PlayerBattleActor(UUID uuid, List<BattlePokemon> pokemonList) {
        super(uuid, pokemonList);
    }

    public void setBattleTheme(ResourceLocation battleTheme) {
        this.battleTheme = battleTheme;
    }
}
