// Stand-in for GeckoLib's BakedAnimations: the animations of one .animation.json file, by name, in file order.
package software.bernie.geckolib.loading.object;

import java.util.Map;

import software.bernie.geckolib.animation.Animation;

public record BakedAnimations(Map<String, Animation> animations) {
}
