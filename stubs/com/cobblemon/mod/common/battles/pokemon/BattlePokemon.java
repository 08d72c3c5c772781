// Stand-in for Cobblemon's BattlePokemon: a Pokemon entered in a battle (the original and the copy that fights).
package com.cobblemon.mod.common.battles.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;

public class BattlePokemon {
    public static final Companion Companion = new Companion();

    private final Pokemon originalPokemon;
    private final Pokemon effectedPokemon;

    public BattlePokemon(Pokemon originalPokemon, Pokemon effectedPokemon) {
        this.originalPokemon = originalPokemon;
        this.effectedPokemon = effectedPokemon;
    }

    public Pokemon getOriginalPokemon() {
        return originalPokemon;
    }

    public Pokemon getEffectedPokemon() {
        return effectedPokemon;
    }

    public static final class Companion {
        private Companion() {
        }

        public BattlePokemon safeCopyOf(Pokemon pokemon) {
            return new BattlePokemon(pokemon, pokemon.clone());
        }
    }
}
