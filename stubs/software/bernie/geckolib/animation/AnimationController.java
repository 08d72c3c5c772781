// Stand-in for GeckoLib's AnimationController: runs its state handler and keeps the animation it asked for.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected int transitionLength;
    protected RawAnimation currentRawAnimation;
    protected State animationState = State.STOPPED;
    protected boolean needsAnimationReload;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public String getName() {
        return name;
    }

    public void setAnimation(RawAnimation rawAnimation) {
        if (rawAnimation == null || rawAnimation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        // GeckoLib queues the baked stages here, stops if one is missing, and enters
        // TRANSITIONING; this stub goes straight to RUNNING.
        if (needsAnimationReload || !rawAnimation.equals(currentRawAnimation) || animationState == State.STOPPED) {
            currentRawAnimation = rawAnimation;
            animationState = State.RUNNING;
            needsAnimationReload = false;
        }
    }

    public void forceAnimationReset() {
        needsAnimationReload = true;
    }

    public void stop() {
        animationState = State.STOPPED;
    }

    /** Runs the state handler once (the renderer calls this each frame); STOP stops the controller. */
    public PlayState handleAnimationState(AnimationState<T> state) {
        state.withController(this);
        PlayState result = stateHandler.handle(state);
        if (result == PlayState.STOP) stop();
        return result;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    /**
     * GeckoLib's enum also has TRANSITIONING and PAUSED.
     */
    public enum State {
        RUNNING,
        STOPPED
    }
}
