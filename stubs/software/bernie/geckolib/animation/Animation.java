// Stand-in for GeckoLib's Animation: a baked animation's name, length in ticks and loop type (no keyframes).
package software.bernie.geckolib.animation;

public record Animation(String name, double length, LoopType loopType) {
    public enum LoopType {
        PLAY_ONCE,
        HOLD_ON_LAST_FRAME,
        LOOP
    }
}
