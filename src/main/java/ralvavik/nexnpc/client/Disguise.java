package ralvavik.nexnpc.client;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.WalkAnimationState;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.entity.NexNpc;

// Renders an NPC as another entity type: a client-side copy of that entity
// is created per NPC and kept in sync with the NPC's state.
public final class Disguise {
    // prefix for ids that can't be used, so create() isn't retried every frame
    private static final String FAILED = "\0";

    private Disguise() {
    }

    public static LivingEntity create(String id) {
        Minecraft mc = Minecraft.getInstance();
        ResourceLocation rl = ResourceLocation.tryParse(id);
        // Returns null for an unparsable id or when no level is loaded.
        if (rl == null || mc.level == null) return null;
        try {
            Entity e = BuiltInRegistries.ENTITY_TYPE.getOptional(rl)
                    .map(t -> t.create(mc.level))
                    .orElse(null);
            if (e instanceof LivingEntity living) {
                living.setSilent(true); // never plays the real mob's sounds
                // No AI, so the copy's own tick() can't move or retarget it.
                if (living instanceof Mob m) m.setNoAi(true);
                return living;
            }
            // A non-living entity can't be used as a model; it is discarded, and of() then records
            // the id as failed.
            if (e != null) e.discard();
            return null;
        } catch (Throwable t) {
            NexNPC.LOGGER.warn("Cannot use {} as NPC model", id, t);
            return null;
        }
    }

    // The NPC's cached disguise, recreated when its model changes. A failed
    // id is remembered too, so it isn't retried until the model changes.
    public static LivingEntity of(NexNpc npc) {
        String id = npc.model();
        // Recreates only when the model differs from both the current id and its failed marker.
        if (!id.equals(npc.clientDisguiseId) && !(FAILED + id).equals(npc.clientDisguiseId)) {
            npc.clientDisguiseId = id;
            npc.clientDisguise = create(id);
            // A new instance gets a fresh chance to animate.
            npc.clientDisguiseFrozen = false;
            // makes the next sync tick the new instance
            npc.clientDisguiseTicked = -1;
            if (npc.clientDisguise == null) npc.clientDisguiseId = FAILED + id;
        }
        return npc.clientDisguise;
    }

    // Something broke at render time, not at creation. Keeping the instance
    // would carry on throwing every frame
    public static void fail(NexNpc npc, Throwable t) {
        NexNPC.LOGGER.warn("Cannot render {} as NPC model", npc.model(), t);
        npc.clientDisguise = null;
        // With the marker in place, of() keeps returning null for this model until the model
        // changes.
        npc.clientDisguiseId = FAILED + npc.model();
    }

    // Copies everything the renderer reads, so the mob has the NPC's pose,
    // equipment, animation state and size, then runs the mob's own tick.
    public static void sync(NexNpc npc, LivingEntity d) {
        // Placed before ticking so the tick runs from the NPC's current state.
        place(npc, d);
        // once per tick, not once per frame
        if (!npc.clientDisguiseFrozen && npc.clientDisguiseTicked != npc.tickCount) {
            npc.clientDisguiseTicked = npc.tickCount;
            try {
                // the swing is triggered on the rising edge of the flag
                if (npc.swinging && !npc.clientDisguiseSwung) {
                    d.handleEntityEvent((byte) 4);
                    AttackAnim.trigger(npc, d);
                }
                // Stored every tick so the swing fires once per press, not while the flag stays
                // set.
                npc.clientDisguiseSwung = npc.swinging;
                AttackAnim.tick(npc);
                d.tick();
            } catch (Throwable t) {
                // stop animating this NPC's model, keep the static pose
                npc.clientDisguiseFrozen = true;
                NexNPC.LOGGER.warn("NPC model {} cannot animate, using static pose", npc.model(), t);
            }
            place(npc, d); // the tick may have moved it
        }
        // Runs every frame, outside the once-per-tick gate.
        copyWalk(npc.walkAnimation, d.walkAnimation);
    }

    private static void place(NexNpc npc, LivingEntity d) {
        d.setPos(npc.getX(), npc.getY(), npc.getZ());
        d.setDeltaMovement(npc.getDeltaMovement());
        d.xo = npc.xo;
        d.yo = npc.yo;
        d.zo = npc.zo;
        d.xOld = npc.xOld;
        d.yOld = npc.yOld;
        d.zOld = npc.zOld;
        d.setYRot(npc.getYRot());
        d.yRotO = npc.yRotO;
        d.setXRot(npc.getXRot());
        d.xRotO = npc.xRotO;
        d.yBodyRot = npc.yBodyRot;
        d.yBodyRotO = npc.yBodyRotO;
        d.yHeadRot = npc.yHeadRot;
        d.yHeadRotO = npc.yHeadRotO;
        d.tickCount = npc.tickCount;
        d.hurtTime = npc.hurtTime;
        d.deathTime = npc.deathTime;
        d.attackAnim = npc.attackAnim;
        d.oAttackAnim = npc.oAttackAnim;
        d.swinging = npc.swinging;
        d.swingingArm = npc.swingingArm;
        d.setOnGround(npc.onGround());
        d.setPose(npc.getPose());
        if (d instanceof Mob m) m.setAggressive(npc.isAggressive());
        // copy equipment, except the animal armor slot
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Compared by reference, so setItemSlot runs only when the NPC holds a different stack
            // instance.
            if (slot.getType() != EquipmentSlot.Type.ANIMAL_ARMOR
                    && d.getItemBySlot(slot) != npc.getItemBySlot(slot)) {
                d.setItemSlot(slot, npc.getItemBySlot(slot));
            }
        }
        // match the NPC's scale
        AttributeInstance src = npc.getAttribute(Attributes.SCALE);
        AttributeInstance dst = d.getAttribute(Attributes.SCALE);
        // The NPC's effective scale becomes the copy's base value, written only on change.
        if (src != null && dst != null && dst.getBaseValue() != src.getValue()) {
            dst.setBaseValue(src.getValue());
        }
    }

    // WalkAnimationState's fields are private, so they are copied by
    // reflection to keep the walk cycle in step with the NPC
    private static Field[] walkFields;

    private static void copyWalk(WalkAnimationState from, WalkAnimationState to) {
        try {
            if (walkFields == null) {
                Field[] f = {
                        WalkAnimationState.class.getDeclaredField("speedOld"),
                        WalkAnimationState.class.getDeclaredField("speed"),
                        WalkAnimationState.class.getDeclaredField("position"),
                };
                for (Field x : f) x.setAccessible(true);
                walkFields = f;
            }
            // If the lookup failed, walkFields stays null and the lookup is tried again on every
            // call.
            for (Field f : walkFields) f.setFloat(to, f.getFloat(from));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // settle for a correct speed
            to.setSpeed(from.speed());
        }
    }
}
