// Working replacement for Minecraft's NbtAccounterException: thrown when reading NBT exceeds its quota.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
