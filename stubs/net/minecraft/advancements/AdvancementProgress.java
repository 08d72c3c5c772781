// Stand-in for Minecraft's AdvancementProgress: whether a player has an advancement.
package net.minecraft.advancements;

public class AdvancementProgress {
    private boolean done;

    public boolean isDone() {
        return done;
    }
}
