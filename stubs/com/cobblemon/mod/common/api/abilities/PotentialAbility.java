// Stand-in for Cobblemon's PotentialAbility: an entry of a form's ability pool.
package com.cobblemon.mod.common.api.abilities;

public interface PotentialAbility {
    AbilityTemplate getTemplate();
}
