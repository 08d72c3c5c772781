package ralvavik.nexnpc.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.LivingEntity;

import ralvavik.nexnpc.entity.NexNpc;

/**
 * Client: melee swing animation for an instance. Scans the mob class (once, cached) for
 * its mechanism: AnimationState fields that look like an attack, or a
 * setAnimation/setAnimationTick pair with attack animations picked from a static pool.
 * Mobs without attack animations have no field or pool that fits: Kind is empty and
 * trigger() does nothing.
 * tick() stops the animation after 24 ticks to avoid getting stuck.
 */
final class AttackAnim {
    /** Names that do look like an attack. */
    private static final String[] WANT = {"attack", "melee", "swing", "sword", "slash",
            "smash", "strike", "punch", "fist", "uppercut", "stomp", "bite", "claw", "swipe",
            "combo", "stab", "slam", "chop", "kick", "bash", "hit"};
    /** Excluded even if they match WANT: death, idle, movement, states, etc. */
    private static final String[] SKIP = {"death", "die", "idle", "sleep", "awake",
            "walk", "run", "spawn", "hurt", "block", "sit", "swim", "fly", "prepare",
            "endanimation", "_end"};

    /**
     * Empty when there are no attack states and either setAnimation is missing or the pool has no
     * animations.
     */
    private record Kind(List<Field> states, Method set, Method tick, List<Object> anims) {
        boolean empty() {
            return states.isEmpty() && (set == null || anims.isEmpty());
        }
    }

    /** Keyed by mob class: one scan per class; an empty Kind means nothing to play. */
    private static final Map<Class<?>, Kind> CACHE = new HashMap<>();

    private AttackAnim() {}

    private static boolean wanted(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        // SKIP is checked first, so a name like "attack_idle" is rejected even though it contains
        // "attack".
        for (String s : SKIP) if (n.contains(s)) return false;
        for (String w : WANT) if (n.contains(w)) return true;
        return false;
    }

    private static Kind scan(Class<?> type) {
        List<Field> states = new ArrayList<>();
        List<Object> anims = new ArrayList<>();
        Method set = null, tick = null;
        // AnimationState fields declared in the mob class and its superclasses up to LivingEntity.
        for (Class<?> c = type; c != null && c != LivingEntity.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                try {
                    if (!Modifier.isStatic(f.getModifiers())
                            && f.getType() == AnimationState.class && wanted(f.getName())) {
                        f.setAccessible(true);
                        states.add(f);
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
        // setAnimation(Animation) + setAnimationTick(int) + static attack pool.
        for (Method m : type.getMethods()) {
            if (m.getName().equals("setAnimation") && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].getSimpleName().equals("Animation")) set = m;
            if (m.getName().equals("setAnimationTick") && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == int.class) tick = m;
        }
        if (set != null) {
            Class<?> at = set.getParameterTypes()[0];
            for (Class<?> c = type; c != null && c != LivingEntity.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    try {
                        if (Modifier.isStatic(f.getModifiers())
                                && at.isAssignableFrom(f.getType()) && wanted(f.getName())) {
                            f.setAccessible(true);
                            Object v = f.get(null);
                            // A value reachable from two fields is stored once, so it is not
                            // picked twice as often.
                            if (v != null && !anims.contains(v)) anims.add(v);
                        }
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                }
            }
        }
        return new Kind(states, set, tick, anims);
    }

    private static Kind kind(LivingEntity mob) {
        // Cached per exact runtime class, so a subclass gets its own scan.
        return CACHE.computeIfAbsent(mob.getClass(), AttackAnim::scan);
    }

    /** Tries to play an attack animation; on failure the mob class is marked as having none. */
    static void trigger(NexNpc npc, LivingEntity mob) {
        Kind k = kind(mob);
        if (k.empty()) return;
        try {
            // When both mechanisms exist, AnimationState fields take precedence over the
            // setAnimation pool.
            if (!k.states().isEmpty()) {
                // Stops the previous swing first, so at most one is playing.
                stop(npc); // only one swing at a time
                AnimationState s = (AnimationState) k.states()
                        .get(mob.getRandom().nextInt(k.states().size())).get(mob);
                if (s != null) {
                    s.start(mob.tickCount);
                    npc.clientAttackState = s;
                    // 24 ticks, about 1.2 seconds at 20 ticks per second. The start uses the mob's
                    // tick count, the stop uses the NPC's.
                    npc.clientAttackStop = npc.tickCount + 24;
                }
            } else {
                k.set().invoke(mob, k.anims().get(mob.getRandom().nextInt(k.anims().size())));
                // Resets the animation tick to 0 so the chosen animation plays from its start.
                if (k.tick() != null) k.tick().invoke(mob, 0);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any failure replaces the cached entry with an empty Kind, so this class is never
            // tried again.
            CACHE.put(mob.getClass(), new Kind(List.of(), null, null, List.of()));
        }
    }

    static void tick(NexNpc npc) {
        // A stop time of 0 means no swing is active.
        if (npc.clientAttackStop > 0 && npc.tickCount >= npc.clientAttackStop) stop(npc);
    }

    private static void stop(NexNpc npc) {
        if (npc.clientAttackState instanceof AnimationState s) s.stop();
        npc.clientAttackState = null;
        npc.clientAttackStop = 0;
    }
}
