// Stand-in for NeoForge's RegisterGuiLayersEvent: inserts HUD layers into the ordered layer list.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class RegisterGuiLayersEvent extends Event {
    /**
     * Only the hotbar is seeded, so registerAbove accepts only it or layers added earlier;
     * NeoForge's event starts from every vanilla layer.
     */
    private static final List<ResourceLocation> ORDER = new ArrayList<>(List.of(VanillaGuiLayers.HOTBAR));
    private static final Map<ResourceLocation, LayeredDraw.Layer> LAYERS = new HashMap<>();

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        int at = ORDER.indexOf(other);
        if (at < 0) throw new IllegalArgumentException("Attempted to order against an unregistered layer " + other);
        add(at + 1, id, layer);
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        add(ORDER.size(), id, layer);
    }

    private static void add(int index, ResourceLocation id, LayeredDraw.Layer layer) {
        if (ORDER.contains(id)) throw new IllegalArgumentException("Layer already registered: " + id);
        ORDER.add(index, id);
        LAYERS.put(id, layer);
    }

    /** Stand-in: layer ids bottom to top with their layers (vanilla ones map to null, drawn by the host). */
    public static Map<ResourceLocation, LayeredDraw.Layer> layers() {
        Map<ResourceLocation, LayeredDraw.Layer> out = new LinkedHashMap<>();
        for (ResourceLocation id : ORDER) out.put(id, LAYERS.get(id));
        return out;
    }
}
