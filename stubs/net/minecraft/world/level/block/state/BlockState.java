// Stand-in for Minecraft's BlockState: a block plus its (stand-in: age only) property value.
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockState {
    private final Block owner;
    private final int age;

    /** Stand-in: states are made by their block (one per age value), so == compares them. */
    public BlockState(Block owner, int age) {
        this.owner = owner;
        this.age = age;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return owner.hasTag(tag);
    }

    public boolean isAir() {
        return owner == Blocks.AIR;
    }

    /** Stand-in: the single property value the stand-in blocks have (a crop's age). */
    public int age() {
        return age;
    }

    @Override
    public String toString() {
        return "Block{" + owner + "}" + (age != 0 ? "[age=" + age + "]" : "");
    }
}
