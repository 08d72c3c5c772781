// Stand-in for Minecraft's AnimationState: started/stopped with the tick it started at.
package net.minecraft.world.entity;

public class AnimationState {
    private long startTick = Long.MAX_VALUE;

    public void start(int tickCount) {
        startTick = tickCount;
    }

    public void stop() {
        startTick = Long.MAX_VALUE;
    }
}
