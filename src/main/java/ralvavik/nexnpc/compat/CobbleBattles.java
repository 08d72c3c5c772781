/*
 * Bridges trainer NPCs into Cobblemon battles. start checks that the player is free and has a
 * battle team, builds the NPC team through build (interleaved with a partner's team for tag
 * battles), picks singles or doubles and the AI, and asks the battle registry to start. On success
 * it records a Fight under the battle id in FIGHTS, the only shared state. The handlers that init
 * subscribes to victory and flee events take that Fight back out and pass it to finish, which
 * reports the outcome to each NPC still found in the recorded dimension.
 */
package ralvavik.nexnpc.compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import ralvavik.nexnpc.role.Trainer;

/**
 * <p>The Cobblemon battle bridge for trainer NPCs: builds the NPC team, starts the battle and routes the result back.</p>
 */
public final class CobbleBattles {
    /** Invariant: in-flight Cobblemon battle-id -> the player and the NPC(s) it started with, so the end handlers can route
     *  the result back to the right NPCs. */
    private record Fight(java.util.UUID player, java.util.UUID npc, java.util.UUID partner,
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim) {}
    /**
     * Keyed by Cobblemon battle id. An entry is added only after a successful start and removed by
     * the first victory or flee event for that id, so each result is routed at most once.
     */
    private static final java.util.Map<java.util.UUID, Fight> FIGHTS = new java.util.HashMap<>();

    private CobbleBattles() {}

    /** Subscribes to Cobblemon battle results so they flow into {@code Roles.battleEnded}. */
    public static void init() {
        com.cobblemon.mod.common.api.events.CobblemonEvents.BATTLE_VICTORY.subscribe(
                com.cobblemon.mod.common.api.Priority.NORMAL, e -> {
            // Uses remove rather than get, so a second event for the same battle finds nothing;
            // battles not started by start also stop here.
            Fight f = FIGHTS.remove(e.getBattle().getBattleId());
            if (f == null) return;
            // The player wins only if a PlayerBattleActor among the winners has the recorded
            // player UUID; when the NPC side wins, no match is found and won stays false.
            boolean won = false;
            for (com.cobblemon.mod.common.api.battles.model.actor.BattleActor a : e.getWinners())
                if (a instanceof com.cobblemon.mod.common.battles.actor.PlayerBattleActor p
                        && p.getUuid().equals(f.player)) won = true;
            finish(f, won);
        });
        com.cobblemon.mod.common.api.events.CobblemonEvents.BATTLE_FLED.subscribe(
                com.cobblemon.mod.common.api.Priority.NORMAL, e -> {
            Fight f = FIGHTS.remove(e.getBattle().getBattleId());
            // Fleeing is reported to the NPCs as a loss.
            if (f != null) finish(f, false);
        });
    }

    private static void finish(Fight f, boolean won) {
        // The player is looked up by UUID when the battle ends; if there is no running server or
        // the player has logged out, nothing is reported.
        net.minecraft.server.level.ServerPlayer player = net.neoforged.neoforge.server.ServerLifecycleHooks
                .getCurrentServer() == null ? null
                : net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer().getPlayerList()
                        .getPlayer(f.player);
        if (player == null) return;
        // The NPC is resolved in the dimension recorded at start, not the player's current one; a
        // missing level or an NPC that isn't loaded is skipped.
        net.minecraft.server.level.ServerLevel level = player.server.getLevel(f.dim);
        if (level == null) return;
        if (level.getEntity(f.npc) instanceof ralvavik.nexnpc.entity.NexNpc npc)
            ralvavik.nexnpc.role.Roles.battleEnded(player, npc, won);
        // The partner gets the same won flag as the host.
        if (f.partner != null && level.getEntity(f.partner) instanceof ralvavik.nexnpc.entity.NexNpc partner)
            ralvavik.nexnpc.role.Roles.battleEnded(player, partner, won);
    }

    /** Whether the player's party yields a non-empty battle team. */
    public static boolean ready(net.minecraft.server.level.ServerPlayer player) {
        // Uses the same toBattleTeam(false, true) call as start, so ready agrees with start's
        // no_pokemon check.
        return !com.cobblemon.mod.common.util.PlayerExtensionsKt.party(player).toBattleTeam(false, true).isEmpty();
    }

    /** Heals the player's Cobblemon party fully. */
    public static void heal(net.minecraft.server.level.ServerPlayer player) {
        com.cobblemon.mod.common.util.PlayerExtensionsKt.party(player).heal();
    }

    /** Whether the player is already in a Cobblemon battle. */
    public static boolean busy(net.minecraft.server.level.ServerPlayer player) {
        return com.cobblemon.mod.common.battles.BattleRegistry.getBattleByParticipatingPlayer(player) != null;
    }

    /** Builds a trainer's Cobblemon team from its {@link Trainer} config (skipping unknown species). */
    private static List<com.cobblemon.mod.common.battles.pokemon.BattlePokemon> build(
            ralvavik.nexnpc.entity.NexNpc npc, Trainer t, int playerMax) {
        // teamMax is the highest configured level in the picked team, at least 1, and it counts
        // species that are skipped further down.
        List<Trainer.Mon> team = t.pickTeam(java.util.concurrent.ThreadLocalRandom.current());
        int teamMax = 1;
        for (Trainer.Mon m : team) teamMax = Math.max(teamMax, m.level);
        List<com.cobblemon.mod.common.battles.pokemon.BattlePokemon> out = new ArrayList<>();
        for (Trainer.Mon m : team) {
            // Bare species names get the cobblemon namespace; unparseable or unknown ids are
            // dropped without a log line.
            var id = ResourceLocation.tryParse(m.species.contains(":") ? m.species : "cobblemon:" + m.species);
            if (id == null || com.cobblemon.mod.common.api.pokemon.PokemonSpecies.getByIdentifier(id) == null) continue;
            // Works on a copy, so the level override never changes the trainer's stored config.
            Trainer.Mon use = m.copy();
            // PLAYER mode keeps each Pokemon's gap below the team's top level but anchors it to
            // the player's strongest Pokemon plus the offset. Example: playerMax 40, offset 2,
            // teamMax 30, level 25 gives 40 + 2 - 5 = 37, clamped to 1..100. With playerMax 0 the
            // configured levels stay.
            if (t.levelMode == Trainer.LevelMode.PLAYER && playerMax > 0)
                use.level = Math.max(1, Math.min(100, playerMax + t.levelOffset - (teamMax - m.level)));
            try {
                com.cobblemon.mod.common.api.pokemon.PokemonProperties p =
                        com.cobblemon.mod.common.api.pokemon.PokemonProperties.Companion
                                .parse((use.speciesToken() + " " + use.extra).trim());
                // Clamped again because a configured level outside 1..100 reaches here unchanged
                // when PLAYER mode does not apply.
                p.setLevel(Math.max(1, Math.min(100, use.level)));
                if (use.shiny) p.setShiny(true);
                if (use.gender.equals("male")) p.setGender(com.cobblemon.mod.common.pokemon.Gender.MALE);
                else if (use.gender.equals("female")) p.setGender(com.cobblemon.mod.common.pokemon.Gender.FEMALE);
                if (!use.nature.isBlank()) p.setNature(use.nature);
                if (!use.ability.isBlank()) p.setAbility(use.ability);
                if (!use.form.isBlank()) p.setForm(use.form);
                if (!use.item.isBlank()) p.setHeldItem(use.item);
                // Manual IVs take precedence; otherwise "perfect IVs" is a guaranteed-perfect stat count (0 = none forced).
                if (use.manualIvs) {
                    var ivs = new com.cobblemon.mod.common.pokemon.IVs();
                    // Index k of use.iv maps to this order: HP, attack, defence, special attack,
                    // special defence, speed.
                    var order = new com.cobblemon.mod.common.api.pokemon.stats.Stats[] {
                            com.cobblemon.mod.common.api.pokemon.stats.Stats.HP,
                            com.cobblemon.mod.common.api.pokemon.stats.Stats.ATTACK,
                            com.cobblemon.mod.common.api.pokemon.stats.Stats.DEFENCE,
                            com.cobblemon.mod.common.api.pokemon.stats.Stats.SPECIAL_ATTACK,
                            com.cobblemon.mod.common.api.pokemon.stats.Stats.SPECIAL_DEFENCE,
                            com.cobblemon.mod.common.api.pokemon.stats.Stats.SPEED};
                    for (int k = 0; k < 6; k++) ivs.set(order[k], use.iv[k]);
                    p.setIvs(ivs);
                } else if (use.ivs > 0) p.setMinPerfectIVs(use.ivs);
                if (!use.moves.isEmpty()) p.setMoves(new ArrayList<>(use.moves));
                out.add(com.cobblemon.mod.common.battles.pokemon.BattlePokemon.Companion.safeCopyOf(p.create()));
            } catch (RuntimeException ex) {
                ralvavik.nexnpc.NexNPC.LOGGER.warn("NexNPC: invalid trainer Pokemon '{}' on {}",
                        use.properties(), npc.settings().name());
            }
        }
        // Can be empty when every entry was unknown or invalid; start turns that into the no_team
        // reason.
        return out;
    }

    /**
     * Starts the battle (host NPC plus optional partner as a tag-team pairing). Returns null when the battle started,
     * otherwise a localized reason it could not.
     */
    public static Component start(net.minecraft.server.level.ServerPlayer player, ralvavik.nexnpc.entity.NexNpc npc,
            Trainer t, ralvavik.nexnpc.entity.NexNpc partner) {
        if (busy(player)) return Component
                .translatable(ralvavik.nexnpc.NexNPC.key("trainer.busy"));
        List<com.cobblemon.mod.common.battles.pokemon.BattlePokemon> mine =
                com.cobblemon.mod.common.util.PlayerExtensionsKt.party(player).toBattleTeam(false, true);
        if (mine.isEmpty()) return Component
                .translatable(ralvavik.nexnpc.NexNPC.key("trainer.no_pokemon"));
        // playerMax is the highest original level in the player's battle team. It is passed to
        // both builds, so host and partner scale against the same player.
        int playerMax = 0;
        for (var b : mine)
            playerMax = Math.max(playerMax, b.getOriginalPokemon().getLevel());
        List<com.cobblemon.mod.common.battles.pokemon.BattlePokemon> enemy = build(npc, t, playerMax);
        String name = npc.settings().displayName().getString();
        if (partner != null) {
            List<com.cobblemon.mod.common.battles.pokemon.BattlePokemon> other =
                    build(partner, partner.trainer, playerMax);
            if (!other.isEmpty() && !enemy.isEmpty()) {
                // Alternate host and partner Pokemon, up to six in total.
                List<com.cobblemon.mod.common.battles.pokemon.BattlePokemon> mixed = new ArrayList<>();
                // Takes slots in the order host, partner, host, and so on. Example: host 3 and
                // partner 2 gives h0 p0 h1 p1 h2. The loop ends after six slots or when both lists
                // are used up, so with 4 and 4 the last h3 and p3 are left out.
                for (int i = 0; i < 6 && (i / 2 < enemy.size() || i / 2 < other.size()); i++) {
                    List<com.cobblemon.mod.common.battles.pokemon.BattlePokemon> from = i % 2 == 0 ? enemy : other;
                    if (i / 2 < from.size()) mixed.add(from.get(i / 2));
                }
                enemy = mixed;
                name = name + " & " + partner.settings().displayName().getString();
            } else partner = null;   // only counts if both fielded a team
        }
        if (enemy.isEmpty()) return Component
                .translatable(ralvavik.nexnpc.NexNPC.key("trainer.no_team"));
        // Doubles needs at least two Pokemon on each side; otherwise even a tag team falls back to
        // singles.
        boolean doubles = (t.doubles || partner != null) && enemy.size() >= 2 && mine.size() >= 2;
        var format = doubles
                ? com.cobblemon.mod.common.battles.BattleFormat.Companion.getGEN_9_DOUBLES()
                : com.cobblemon.mod.common.battles.BattleFormat.Companion.getGEN_9_SINGLES();
        // A skill of zero or less selects the random AI; a positive skill is passed to
        // StrongBattleAI.
        var ai = t.skill <= 0 ? new com.cobblemon.mod.common.battles.ai.RandomBattleAI()
                : new com.cobblemon.mod.common.battles.ai.StrongBattleAI(t.skill);
        var trainer = new NexTrainerActor(npc, name, enemy, ai);
        var me = new com.cobblemon.mod.common.battles.actor.PlayerBattleActor(player.getUUID(), mine);
        // Blank or unparseable music leaves the player's default battle theme.
        var theme = t.music.isBlank() ? null : ResourceLocation.tryParse(t.music);
        if (theme != null) me.setBattleTheme(theme);
        var result = com.cobblemon.mod.common.battles.BattleRegistry.startBattle(format,
                new com.cobblemon.mod.common.battles.BattleSide(me),
                new com.cobblemon.mod.common.battles.BattleSide(trainer), true);
        if (result instanceof com.cobblemon.mod.common.battles.SuccessfulBattleStart ok) {
            // The partner UUID is null when no partner was given or its team was dropped, so
            // finish then reports to the host only.
            FIGHTS.put(ok.getBattle().getBattleId(), new Fight(player.getUUID(), npc.getUUID(),
                    partner == null ? null : partner.getUUID(), npc.level().dimension()));
            return null;
        }
        // Errored starts send their own message to the player and still return the generic failed
        // reason; other unsuccessful results only get the generic reason.
        if (result instanceof com.cobblemon.mod.common.battles.ErroredBattleStart err)
            err.sendTo(player, text -> text);
        return Component
                .translatable(ralvavik.nexnpc.NexNPC.key("trainer.failed"));
    }
}
