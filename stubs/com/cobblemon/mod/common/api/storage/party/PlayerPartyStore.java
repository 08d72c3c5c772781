// Stand-in for Cobblemon's PlayerPartyStore: up to six Pokemon, turned into a battle team, healed.
package com.cobblemon.mod.common.api.storage.party;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

public class PlayerPartyStore implements Iterable<Pokemon> {
    private final UUID playerUUID;
    private final List<Pokemon> slots = new ArrayList<>();

    public PlayerPartyStore(UUID playerUUID) {
        this.playerUUID = playerUUID;
    }

    public boolean add(Pokemon pokemon) {
        if (slots.size() >= 6 || slots.contains(pokemon)) return false;
        return slots.add(pokemon);
    }

    @Override
    public Iterator<Pokemon> iterator() {
        return slots.iterator();
    }

    /** The party as battle Pokemon; fainted ones are left out when checkHealth is true. */
    public List<BattlePokemon> toBattleTeam(boolean clone, boolean checkHealth) {
        List<BattlePokemon> team = new ArrayList<>();
        for (Pokemon p : slots) {
            if (checkHealth && p.isFainted()) continue;
            team.add(clone ? BattlePokemon.Companion.safeCopyOf(p) : new BattlePokemon(p, p));
        }
        return team;
    }

    public void heal() {
        for (Pokemon p : slots) p.heal();
    }
}
