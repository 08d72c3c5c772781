package ralvavik.nexnpc.quest;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import ralvavik.nexnpc.entity.NexNpc;

/**
 * SURVIVE/DEFEND waves: spawns tagged mobs around the objective's centre and credits one progress
 * unit per cleared wave. For DEFEND with an NPC set, the mobs may also target the NexNpc with the
 * matching name from the objective.
 */
final class Waves {

	private static final int COOLDOWN = 5; // wave polls to wait after the previous wave cleared

	private Waves() {}

	static String tag(ServerPlayer p, Quest q, int obj) {
		// The first 8 UUID characters, quest id and objective index keep each player's waves
		// apart, e.g. "nexnpc_wave_abcd1234_7_0".
		return "nexnpc_wave_" + p.getStringUUID().substring(0, 8) + "_" + q.id + "_" + obj;
	}

	/** All living entities currently carrying this quest+objective's wave tag, near the objective's pos. */
	private static List<Entity> alive(ServerPlayer p, Quest q, int obj, Quest.Objective o) {
		String tag = tag(p, q, obj);
		BlockPos at = o.pos.orElse(p.blockPosition());
		// Extends 64 blocks past the radius so mobs that wandered off still count as alive.
		AABB box = new AABB(at).inflate(o.radius + 64);
		return p.serverLevel().getEntities((Entity) null, box,
				e -> e.isAlive() && e.getTags().contains(tag));
	}

	/** Drives the wave sequence: arms it on entering the zone, counts down, spawns and credits cleared waves. */
	static void tick(ServerPlayer p, Quest q, QuestProgress.Active a, int obj, Quest.Objective o) {
		// State keys per objective: wave<obj> is set while armed, out<obj> is "1" while a spawned
		// wave is live, and cool<obj> counts polls before the next spawn.
		if (QuestText.done(o, a.get(obj))) return;
		String armed = a.kv("wave" + obj);
		if (armed.isEmpty()) {
			// Arming needs the player in the zone, using a margin of 4.
			if (!Quests.inZone(p, o, 4)) return;
			a.put("wave" + obj, "0"); // arm the wave sequence
			a.put("in" + obj, "1");
			a.put("cool" + obj, "2"); // small grace period after arming so you can settle in
			Quests.markDirty(p);
			return;
		}
		boolean inNow = p.level().dimension().location().toString().equals(o.dim);
		if (!inNow) return; // wave timers pause while out of the objective's dimension

		// resume / maintain: are there still live mobs for this wave?
		List<Entity> living = alive(p, q, obj, o);
		boolean inWave = "1".equals(a.kv("out" + obj));
		if (inWave) {
			// A wave is cleared only when no tagged living mob remains inside the box.
			if (!living.isEmpty()) {
				// still fighting: make sure any mob that lost its target re-acquires one
				for (Entity e : living) if (e instanceof Mob m
						&& (m.getTarget() == null || !m.getTarget().isAlive())) {
					m.setTarget(victim(p, o));
				}
				return;
			}
			// wave cleared: count it, arm the next one
			a.put("out" + obj, "");
			a.put("cool" + obj, String.valueOf(COOLDOWN));
			// Progress is capped at the goal.
			a.progress[obj] = Math.min(o.goal(), a.get(obj) + 1);
			Quests.notice(p, Quests.PROGRESS_NOTICE, q, QuestText.line(o, a.progress[obj]));
			if (QuestText.done(o, a.get(obj))) a.put("wave" + obj, ""); // cleared for good; bookkeeping done
			Quests.recheck(p, q);
			return;
		}
		int cool = parse(a.kv("cool" + obj));
		// After arming, 2 polls pass before the first spawn. After a cleared wave, 5 polls pass.
		if (cool > 0) { a.put("cool" + obj, String.valueOf(cool - 1)); return; }
		spawn(p, q, obj, o); // cooldown hit zero: spawn the next wave
		a.put("out" + obj, "1");
	}

	/** DEFEND target: the first matching NexNpc (questRole 0) near the zone, else the player. */
	private static LivingEntity victim(ServerPlayer p, Quest.Objective o) {
		if (o.type != Quest.Type.DEFEND || o.npc.isBlank()) return p;
		BlockPos at = o.pos.orElse(p.blockPosition());
		var found = p.serverLevel().getEntitiesOfClass(NexNpc.class,
						new AABB(at).inflate(o.radius + 16), n -> n.questRole == 0
								&& Match.npc(o.npc, n.settings().name()))
				.stream().findFirst();
		// the mob picks either the NPC or the player at random
		return found.<LivingEntity>map(n -> p.getRandom().nextBoolean() ? n : p).orElse(p);
	}

	private static void spawn(ServerPlayer p, Quest q, int obj, Quest.Objective o) {
		ServerLevel level = p.serverLevel();
		// A blank, unparsable or unregistered target spawns zombies.
		ResourceLocation rl = ResourceLocation.tryParse(o.target.isBlank() ? "minecraft:zombie" : o.target);
		EntityType<?> type = rl == null ? EntityType.ZOMBIE
				: BuiltInRegistries.ENTITY_TYPE.getOptional(rl).orElse(EntityType.ZOMBIE);
		BlockPos at = o.pos.orElse(p.blockPosition());
		// At least 1 and at most 30 mobs per wave.
		int n = Math.max(1, Math.min(30, o.amount));
		String tag = tag(p, q, obj);
		for (int i = 0; i < n; i++) {
			double ang = level.random.nextDouble() * Math.PI * 2;
			// Ring of 0.7 to 1.2 times the radius, radius at least 4. Radius 10 gives 7 to 12
			// blocks.
			double dist = Math.max(4, o.radius) * (0.7 + level.random.nextDouble() * 0.5);
			int x = at.getX() + (int) Math.round(Math.cos(ang) * dist);
			int z = at.getZ() + (int) Math.round(Math.sin(ang) * dist);
			int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			// If the surface is more than 12 blocks above or below the centre, the centre's height
			// is used instead.
			if (Math.abs(y - at.getY()) > 12) y = at.getY();
			Entity e = type.spawn(level, new BlockPos(x, y, z), MobSpawnType.EVENT);
			if (e != null) {
				e.addTag(tag);
				if (e instanceof Mob mob) {
					// Without this, wave mobs could despawn and the wave would count as cleared.
					mob.setPersistenceRequired();
					mob.setTarget(victim(p, o));
				}
			}
		}
	}

	/** Discards any leftover wave mobs of this SURVIVE/DEFEND objective. */
	static void clear(ServerPlayer p, Quest q, int obj, Quest.Objective o) {
		if (o.type != Quest.Type.SURVIVE && o.type != Quest.Type.DEFEND) return;
		for (Entity e : alive(p, q, obj, o)) e.discard();
	}

	private static int parse(String s) {
		// A missing or malformed value reads as 0, which lets the next wave spawn at once.
		try { return s.isEmpty() ? 0 : Integer.parseInt(s); } catch (NumberFormatException e) { return 0; }
	}
}
