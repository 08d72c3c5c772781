// Stand-in for Cobblemon's FormData: a species form with its ability pool and learnset.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.AbilityPool;
import com.cobblemon.mod.common.api.pokemon.moves.Learnset;

/**
 * Only name, abilities and moves are kept here; Cobblemon's forms also hold types and base stats.
 */
public class FormData {
    private final String name;
    private final AbilityPool abilities;
    private final Learnset moves;

    public FormData(String name, AbilityPool abilities, Learnset moves) {
        this.name = name;
        this.abilities = abilities;
        this.moves = moves;
    }

    public String getName() {
        return name;
    }

    public AbilityPool getAbilities() {
        return abilities;
    }

    public Learnset getMoves() {
        return moves;
    }
}
