// Stand-in for Minecraft's AdvancementProgress: whether a player has an advancement (the stand-in's
// advancements have no criteria, so each is done or not as a whole).
package net.minecraft.advancements;

public class AdvancementProgress {
    private boolean done;

    public boolean isDone() {
        return done;
    }

    /** Stand-in for granting every criterion: false when it was already done. */
    public boolean grantProgress() {
        if (done) return false;
        done = true;
        return true;
    }

    /** Stand-in for revoking every criterion: false when it was not done. */
    public boolean revokeProgress() {
        if (!done) return false;
        done = false;
        return true;
    }
}
