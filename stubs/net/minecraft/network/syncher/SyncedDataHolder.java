// Stand-in for Minecraft's SyncedDataHolder: told when a synched data value changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> key);
}
