// Stand-in for Cobblemon's AbilityPool: the abilities a form may have.
package com.cobblemon.mod.common.api.abilities;

import java.util.Iterator;
import java.util.List;

public class AbilityPool implements Iterable<PotentialAbility> {
    private final List<PotentialAbility> abilities;

    public AbilityPool(List<PotentialAbility> abilities) {
        this.abilities = abilities;
    }

    @Override
    public Iterator<PotentialAbility> iterator() {
        return abilities.iterator();
    }
}
