/*
 * Sends server-side game events to the mod's parts: it registers commands, gives monsters a goal
 * to target NPCs, clears expired backups at startup, clears per-player state on logout and does
 * periodic work once per second. The handlers keep no state of their own and call static helpers
 * elsewhere.
 */
package ralvavik.nexnpc;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import ralvavik.nexnpc.clone.Backups;
import ralvavik.nexnpc.dialog.Dialogs;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.RespawnQueue;
import ralvavik.nexnpc.faction.Factions;
import ralvavik.nexnpc.network.Network;
import ralvavik.nexnpc.network.QuestNet;

@EventBusSubscriber(modid = "nexnpc")
public final class ServerEvents {
    private ServerEvents() {}

    @SubscribeEvent
    static void onCommands(RegisterCommandsEvent event) {
        NpcCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    static void onJoin(EntityJoinLevelEvent event) {
        // Monsters may target visible NPCs that allow being attacked by monsters; the goal
        // only runs while Factions.anyAttackedByMonsters is on.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Monster mob)) return;
        // Priority 3 in the monster's target selector. The arguments ask for sight of the target
        // but not a path to it, and try a new search about once in 10 ticks. Hidden NPCs and NPCs
        // that don't allow monster attacks are never picked.
        mob.targetSelector.addGoal(3,
                new NearestAttackableTargetGoal<NexNpc>(mob, NexNpc.class, 10, true, false,
                        e -> e instanceof NexNpc n && !n.hidden() && n.attackedByMonsters()) {
                    // The global flag is checked first, so when no NPC allows monster attacks the
                    // target search is skipped.
                    @Override public boolean canUse() {
                        return Factions.anyAttackedByMonsters && super.canUse();
                    }
                });
    }

    @SubscribeEvent
    static void onStarted(ServerStartedEvent event) {
        // Clears expired backups of deleted NPCs.
        Backups.autoPurge(event.getServer());
    }

    /**
     * Each part is handed the leaving player's UUID so it can drop what it keeps for that player.
     */
    @SubscribeEvent
    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Dialogs.forget(event.getEntity().getUUID());
        Debug.forget(event.getEntity().getUUID());
        QuestNet.forget(event.getEntity().getUUID());
        Network.forget(event.getEntity().getUUID());
    }

    /**
     * A tick count modulo 20 passes on ticks 0, 20, 40 and so on, which is once per second at the
     * normal 20 ticks per second.
     */
    @SubscribeEvent
    static void onTick(ServerTickEvent.Post event) {
        // Once per second: sweep the bars and process the respawn queue.
        if (event.getServer().getTickCount() % 20 != 0) return;
        NexNpc.sweepBars();
        // Each loaded level has its own respawn queue, which is ticked with that level.
        for (ServerLevel level : event.getServer().getAllLevels()) RespawnQueue.of(level).tick(level);
    }
}
