// Stand-in for Minecraft's CropBlock: a block that grows through ages 0..7.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class CropBlock extends Block {
    public static final int MAX_AGE = 7;
    private BlockState[] states;

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected BlockState createDefaultState() {
        return getStateForAge(0);
    }

    public int getMaxAge() {
        return MAX_AGE;
    }

    public int getAge(BlockState state) {
        return state.age();
    }

    public BlockState getStateForAge(int age) {
        if (states == null) {
            states = new BlockState[getMaxAge() + 1];
            for (int i = 0; i < states.length; i++) states[i] = new BlockState(this, i);
        }
        // Ages outside 0..7 are clamped in this stub, unlike Minecraft, which throws for them.
        return states[Math.max(0, Math.min(age, getMaxAge()))];
    }

    public final boolean isMaxAge(BlockState state) {
        return getAge(state) >= getMaxAge();
    }
}
