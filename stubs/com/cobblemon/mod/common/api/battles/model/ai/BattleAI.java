// Stand-in for Cobblemon's BattleAI: the move-choosing strategy of an AI actor (no turns are played here).
package com.cobblemon.mod.common.api.battles.model.ai;

public interface BattleAI {
}
