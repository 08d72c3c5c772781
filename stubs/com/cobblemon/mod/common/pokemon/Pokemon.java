// Stand-in for Cobblemon's Pokemon: species, form, level, looks, nature, ability, item, IVs, moves and health.
package com.cobblemon.mod.common.pokemon;

import java.util.List;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;

public class Pokemon {
    private final Species species;
    private final FormData form;
    private final int level;
    private final boolean shiny;
    private final Gender gender;
    private final Nature nature;
    private final String ability;
    private final String heldItem;
    private final IVs ivs;
    private final List<MoveTemplate> moves;
    private int currentHealth;

    /** Stand-in constructor used by PokemonProperties.create(); starts at full health. */
    public Pokemon(Species species, FormData form, int level, boolean shiny, Gender gender, Nature nature,
                   String ability, String heldItem, IVs ivs, List<MoveTemplate> moves) {
        this.species = species;
        this.form = form;
        this.level = level;
        this.shiny = shiny;
        this.gender = gender;
        this.nature = nature;
        this.ability = ability;
        this.heldItem = heldItem;
        this.ivs = ivs;
        this.moves = List.copyOf(moves);
        this.currentHealth = getMaxHealth();
    }

    public Species getSpecies() {
        return species;
    }

    public int getLevel() {
        return level;
    }

    public boolean getShiny() {
        return shiny;
    }

    public Nature getNature() {
        return nature;
    }

    /** A base stat of 50 for every species: (2 * 50 + HP IV) * level / 100 + level + 10. */
    public int getMaxHealth() {
        return (100 + ivs.get(Stats.HP)) * level / 100 + level + 10;
    }

    public int getCurrentHealth() {
        return currentHealth;
    }

    public void setCurrentHealth(int health) {
        currentHealth = Math.max(0, Math.min(getMaxHealth(), health));
    }

    public boolean isFainted() {
        return currentHealth <= 0;
    }

    public void heal() {
        currentHealth = getMaxHealth();
    }

    @Override
    public Pokemon clone() {
        // The copy shares this Pokemon's IVs object, so changing one copy's IVs changes both;
        // Cobblemon's clone builds a separate copy from saved data.
        Pokemon copy = new Pokemon(species, form, level, shiny, gender, nature, ability, heldItem, ivs, moves);
        copy.currentHealth = currentHealth;
        return copy;
    }

    @Override
    public String toString() {
        return species.getName() + " form=" + form.getName() + " level=" + level + (shiny ? " shiny" : "")
                + " gender=" + gender + " nature=" + nature.getName().getPath() + " ability=" + ability
                + (heldItem.isEmpty() ? "" : " item=" + heldItem) + " ivs=" + ivs + " moves=" + moves
                + " hp=" + currentHealth + "/" + getMaxHealth();
    }
}
