// Working replacement for Minecraft's RandomSource: a random number source (java.util.Random underneath).
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create() {
        return new JavaRandomSource(new java.util.Random());
    }

    static RandomSource create(long seed) {
        return new JavaRandomSource(new java.util.Random(seed));
    }

    int nextInt();

    int nextInt(int bound);

    /** A value from origin (inclusive) to bound (exclusive). */
    default int nextInt(int origin, int bound) {
        if (origin >= bound) throw new IllegalArgumentException("bound - origin is non positive");
        return origin + nextInt(bound - origin);
    }

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();
}
