// Stand-in for Minecraft's Block: a registered block kind with its default state and vanilla block tags.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour implements ItemLike {
    private BlockState defaultBlockState;
    /** Stand-in: the vanilla block tags given at registration (see Blocks). */
    final Set<ResourceLocation> tags = new HashSet<>();

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public final BlockState defaultBlockState() {
        if (defaultBlockState == null) defaultBlockState = createDefaultState();
        return defaultBlockState;
    }

    /** Stand-in hook: how the default state is made (crops make one state per age). */
    protected BlockState createDefaultState() {
        return new BlockState(this, 0);
    }

    /** Stand-in tag membership, which BlockState.is(TagKey) asks. */
    public boolean hasTag(TagKey<Block> tag) {
        return tags.contains(tag.location());
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath();
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public Item asItem() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return BuiltInRegistries.ITEM.get(id);
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? super.toString() : id.toString();
    }
}
