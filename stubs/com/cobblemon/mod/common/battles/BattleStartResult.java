// Stand-in for Cobblemon's BattleStartResult: what BattleRegistry.startBattle answers.
package com.cobblemon.mod.common.battles;

public abstract class BattleStartResult {
}
