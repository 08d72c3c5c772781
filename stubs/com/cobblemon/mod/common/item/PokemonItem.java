// Stand-in for Cobblemon's PokemonItem: the species icon stack; nothing is drawn here, so it is empty.
package com.cobblemon.mod.common.item;

import net.minecraft.world.item.ItemStack;

import com.cobblemon.mod.common.pokemon.Species;

public final class PokemonItem {
    public static final Companion Companion = new Companion();

    private PokemonItem() {
    }

    public static final class Companion {
        private Companion() {
        }

        public ItemStack from(Species species, String... aspects) {
            return ItemStack.EMPTY;
        }
    }
}
