// Stand-in for Minecraft's DamageType: a message id plus the damage type tags it belongs to (stand-in: tag ids held here).
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record DamageType(String msgId, float exhaustion, Set<ResourceLocation> tags) {
    public DamageType(String msgId, float exhaustion, String... tagPaths) {
        this(msgId, exhaustion, tagSet(tagPaths));
    }

    private static Set<ResourceLocation> tagSet(String... paths) {
        java.util.HashSet<ResourceLocation> out = new java.util.HashSet<>();
        for (String p : paths) out.add(ResourceLocation.withDefaultNamespace(p));
        return Set.copyOf(out);
    }
}
