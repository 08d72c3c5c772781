/*
 * Represents the NPC side of a Cobblemon battle: an AI-driven actor holding the team that
 * CobbleBattles built, tied to the live NexNpc entity for its position. The name is the display
 * string passed in, both names for a tag team, and is used both as the actor's name and in
 * owned-Pokemon text.
 */
package ralvavik.nexnpc.compat;

import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.UUID;

import ralvavik.nexnpc.entity.NexNpc;

/**
 * <p>The NPC side of a battle. Wraps the live {@link NexNpc} entity for its position and name, while the AI drives its
 * {@link BattlePokemon} team.</p>
 */
final class NexTrainerActor extends AIBattleActor implements EntityBackedBattleActor<NexNpc> {
    private final NexNpc npc;
    private final String name;
    private final net.minecraft.world.phys.Vec3 start;

    NexTrainerActor(NexNpc npc, String name,
                    List<BattlePokemon> team, BattleAI ai) {
        // Each actor gets a new random UUID, distinct from the NPC's entity UUID; CobbleBattles
        // tracks the NPC by its entity UUID in its own record.
        super(UUID.randomUUID(), team, ai);
        this.npc = npc;
        this.name = name;
        // Captured once at construction, so getInitialPos stays fixed even if the NPC moves during
        // the battle.
        this.start = npc.position();
    }

    @Override
    public NexNpc getEntity() {
        return npc;
    }

    public net.minecraft.world.phys.Vec3 getInitialPos() {
        return start;
    }

    public com.cobblemon.mod.common.api.battles.model.actor.ActorType getType() {
        return com.cobblemon.mod.common.api.battles.model.actor.ActorType.NPC;
    }

    public net.minecraft.network.chat.MutableComponent getName() {
        return net.minecraft.network.chat.Component.literal(name);
    }

    public net.minecraft.network.chat.MutableComponent nameOwned(String pokemon) {
        // The translation receives the Pokemon's name first and the trainer name second.
        return net.minecraft.network.chat.Component.translatable(
                ralvavik.nexnpc.NexNPC.key("trainer.owned"), pokemon, name);
    }
}
