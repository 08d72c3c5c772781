// Stand-in for Minecraft's ModelManager: baked block/item models, none here.
package net.minecraft.client.resources.model;

public class ModelManager {
}
