// Stand-in for Cobblemon's StrongBattleAI: keeps its skill level.
package com.cobblemon.mod.common.battles.ai;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;

public class StrongBattleAI implements BattleAI {
    private final int skill;

    public StrongBattleAI(int skill) {
        this.skill = skill;
    }
}
