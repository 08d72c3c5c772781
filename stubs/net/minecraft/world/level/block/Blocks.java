// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and the flat stand-in world use,
// registered under their vanilla ids with some of their vanilla block tags.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of()), "air", "replaceable");
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of()),
            "base_stone_overworld", "mineable/pickaxe");
    public static final Block IRON_BARS = register("iron_bars", new Block(BlockBehaviour.Properties.of()),
            "mineable/pickaxe");
    public static final Block VINE = register("vine", new Block(BlockBehaviour.Properties.of()),
            "climbable", "mineable/axe", "replaceable");
    public static final Block WHEAT = register("wheat", new CropBlock(BlockBehaviour.Properties.of()),
            "crops", "bee_growables");

    private Blocks() {}

    private static <T extends Block> T register(String id, T block, String... tagPaths) {
        for (String t : tagPaths) block.tags.add(ResourceLocation.withDefaultNamespace(t));
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
