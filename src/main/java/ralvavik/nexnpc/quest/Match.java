/*
 * Static matching rules for quest targets. Display names are compared through a normalized key.
 * Entity and block targets are registry ids or #tags, item stacks compare their components only
 * when the wanted stack has a patch, and targets can be turned into display Components.
 */
package ralvavik.nexnpc.quest;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Shared matching rules for quest objectives and NPC names. */
public final class Match {
    private Match() {}

    /** Display-name comparison key - formatting codes, surrounding whitespace and case stripped. */
    public static String plain(String name) {
        // Strips & or § colour and format codes, case-insensitively, then trims and lowercases.
        // "&6Old §lBob " becomes "old bob"; null becomes "".
        return name == null ? "" : name.replaceAll("(?i)[&§][0-9a-fk-or]", "").trim().toLowerCase(Locale.ROOT);
    }

    public static boolean npc(String want, String name) {
        // A blank wanted name never matches, not even a blank NPC name.
        return !want.isBlank() && plain(want).equals(plain(name));
    }

    /** A type id, or a #tag of entity types. */
    public static boolean entity(String target, EntityType<?> type) {
        // A blank target matches any entity type.
        if (target.isBlank()) return true;
        if (target.startsWith("#")) {
            ResourceLocation rl = ResourceLocation.tryParse(target.substring(1));
            // An id that fails to parse yields false; otherwise the type must belong to the tag,
            // as in "#minecraft:skeletons".
            return rl != null && type.is(TagKey.create(Registries.ENTITY_TYPE, rl));
        }
        // Exact string comparison, so "zombie" without a namespace doesn't equal
        // "minecraft:zombie".
        return target.equals(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
    }

    /** A block id, or a #tag of blocks. */
    public static boolean block(String target, BlockState state) {
        // A blank target matches any block.
        if (target.isBlank()) return true;
        if (target.startsWith("#")) {
            ResourceLocation rl = ResourceLocation.tryParse(target.substring(1));
            return rl != null && state.is(TagKey.create(Registries.BLOCK, rl));
        }
        return target.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
    }

    /** Same item; the components must match too when the wanted stack has any. */
    public static boolean item(ItemStack want, ItemStack got) {
        // An empty wanted stack matches anything, including an empty one.
        if (want.isEmpty()) return true;
        if (!ItemStack.isSameItem(want, got)) return false;
        // A wanted stack with no component patch matches any stack of the same item, for example a
        // renamed one.
        return want.getComponentsPatch().isEmpty() || ItemStack.isSameItemSameComponents(want, got);
    }

    /** Display name for an entity target or #tag. */
    public static Component entityName(String target) {
        // A blank target reads as "any"; a tag or unparsable id is shown literally, and so is an
        // id missing from the registry.
        if (target.isBlank()) return Component.translatable("nexnpc.objective.any");
        if (target.startsWith("#")) return Component.literal(target);
        ResourceLocation rl = ResourceLocation.tryParse(target);
        return rl == null ? Component.literal(target)
                : BuiltInRegistries.ENTITY_TYPE.getOptional(rl)
                .map(EntityType::getDescription).orElse(Component.literal(target));
    }

    public static Component blockName(String target) {
        // Uses the same fallbacks as entityName, resolved against the block registry.
        if (target.isBlank()) return Component.translatable("nexnpc.objective.any");
        if (target.startsWith("#")) return Component.literal(target);
        ResourceLocation rl = ResourceLocation.tryParse(target);
        return rl == null ? Component.literal(target)
                : BuiltInRegistries.BLOCK.getOptional(rl)
                .map(b -> b.getName()).orElse(Component.literal(target));
    }
}
