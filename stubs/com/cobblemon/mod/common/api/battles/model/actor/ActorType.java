// Stand-in for Cobblemon's ActorType: the kind of battle participant.
package com.cobblemon.mod.common.api.battles.model.actor;

public enum ActorType {
    NPC
}
