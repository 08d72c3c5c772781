package ralvavik.nexnpc.compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import ralvavik.nexnpc.client.ListPickerScreen;

/**
 * <p>Client half of the Cobblemon compat surface. Builds the species/forms/abilities/moves/natures lists for the
 * list pickers from live Cobblemon data: the implemented species, each species' forms, and the ability pool and
 * legal-move list for the selected form.</p>
 */
public final class CobbleClient {
    private CobbleClient() {}

    /** Every implemented species as a "#num Name" entry (national pokedex order), with the species' item as icon. */
    public static List<ListPickerScreen.Entry> species() {
        List<com.cobblemon.mod.common.pokemon.Species> all = new ArrayList<>(
                com.cobblemon.mod.common.api.pokemon.PokemonSpecies.getImplemented());
        all.sort(java.util.Comparator.comparingInt(com.cobblemon.mod.common.pokemon.Species::getNationalPokedexNumber));
        List<ListPickerScreen.Entry> out = new ArrayList<>();
        for (var s : all)
            out.add(new ListPickerScreen.Entry(s.getResourceIdentifier().toString(),
                    net.minecraft.network.chat.Component.literal("#" + s.getNationalPokedexNumber() + " ")
                            .append(s.getTranslatedName()),
                    icon(s)));
        return out;
    }

    /** The Pokemon item for a species, used as its picker sprite; empty if it can't be built. */
    private static net.minecraft.world.item.ItemStack icon(com.cobblemon.mod.common.pokemon.Species s) {
        try {
            return com.cobblemon.mod.common.item.PokemonItem.Companion.from(s, new String[0]);
        } catch (RuntimeException ignored) {
            return net.minecraft.world.item.ItemStack.EMPTY;
        }
    }

    /** Sprite stack for an already-picked species id (cheap: looks up by resource id, no entry-list build). */
    public static net.minecraft.world.item.ItemStack icon(String id) {
        var s = find(id);
        return s == null ? net.minecraft.world.item.ItemStack.EMPTY : icon(s);
    }

    /** Localized species name for an already-picked id (cheap lookup). */
    public static net.minecraft.network.chat.Component name(String id) {
        var s = find(id);
        return s == null ? net.minecraft.network.chat.Component.literal(id) : s.getTranslatedName();
    }

    private static com.cobblemon.mod.common.pokemon.Species find(String id) {
        if (id == null || id.isBlank()) return null;
        var rl = ResourceLocation.tryParse(id.contains(":") ? id : "cobblemon:" + id);
        return rl == null ? null : com.cobblemon.mod.common.api.pokemon.PokemonSpecies.getByIdentifier(rl);
    }

    /** The form data for a picked form name, falling back to the species' standard form. */
    private static com.cobblemon.mod.common.pokemon.FormData form(com.cobblemon.mod.common.pokemon.Species s, String form) {
        if (form != null && !form.isBlank())
            for (var f : s.getForms())
                if (f.getName().equalsIgnoreCase(form)) return f;
        return s.getStandardForm();
    }

    /** The selected species' forms, each a plain (no-sprite) entry keyed by its form name. */
    public static List<ListPickerScreen.Entry> forms(String id) {
        List<ListPickerScreen.Entry> out = new ArrayList<>();
        var s = find(id);
        if (s == null) return out;
        for (var f : s.getForms())
            out.add(new ListPickerScreen.Entry(f.getName(), net.minecraft.network.chat.Component.literal(f.getName()),
                    net.minecraft.world.item.ItemStack.EMPTY));
        return out;
    }

    /** The selected form's ability pool without duplicates, keyed by ability name. */
    public static List<ListPickerScreen.Entry> abilities(String id, String formName) {
        List<ListPickerScreen.Entry> out = new ArrayList<>();
        var s = find(id);
        if (s == null) return out;
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (var a : form(s, formName).getAbilities()) {
            String name = a.getTemplate().getName();
            if (seen.add(name))
                out.add(new ListPickerScreen.Entry(name,
                        net.minecraft.network.chat.Component.translatable(a.getTemplate().getDisplayName()),
                        net.minecraft.world.item.ItemStack.EMPTY));
        }
        return out;
    }

    /** Localized display name for an ability key (cheap lookup). */
    public static net.minecraft.network.chat.Component abilityName(String name) {
        var t = com.cobblemon.mod.common.api.abilities.Abilities.get(name);
        return t == null ? net.minecraft.network.chat.Component.literal(name)
                : net.minecraft.network.chat.Component.translatable(t.getDisplayName());
    }

    /** The selected form's legal moves sorted by display name, each a plain entry keyed by its move name. */
    public static List<ListPickerScreen.Entry> moves(String id, String formName) {
        List<ListPickerScreen.Entry> out = new ArrayList<>();
        var s = find(id);
        if (s == null) return out;
        List<com.cobblemon.mod.common.api.moves.MoveTemplate> all = new ArrayList<>(
                form(s, formName).getMoves().getAllLegalMoves());
        all.sort(java.util.Comparator.comparing(m -> m.getDisplayName().getString()));
        for (var m : all)
            out.add(new ListPickerScreen.Entry(m.getName(), m.getDisplayName(), net.minecraft.world.item.ItemStack.EMPTY));
        return out;
    }

    /** Localized display name for a move key (cheap lookup). */
    public static net.minecraft.network.chat.Component moveName(String name) {
        var m = com.cobblemon.mod.common.api.moves.Moves.getByName(name);
        return m == null ? net.minecraft.network.chat.Component.literal(name) : m.getDisplayName();
    }

    /** All natures as plain entries keyed by their identifier path, sorted by label. */
    public static List<ListPickerScreen.Entry> natures() {
        List<ListPickerScreen.Entry> out = new ArrayList<>();
        for (var n : com.cobblemon.mod.common.api.pokemon.Natures.all())
            out.add(new ListPickerScreen.Entry(n.getName().getPath(),
                    net.minecraft.network.chat.Component.translatable(n.getDisplayName()),
                    net.minecraft.world.item.ItemStack.EMPTY));
        out.sort(java.util.Comparator.comparing(e -> e.label().getString()));
        return out;
    }

    /** Localized name for a nature key. */
    public static net.minecraft.network.chat.Component natureName(String name) {
        for (var n : com.cobblemon.mod.common.api.pokemon.Natures.all())
            if (n.getName().getPath().equals(name))
                return net.minecraft.network.chat.Component.translatable(n.getDisplayName());
        return net.minecraft.network.chat.Component.literal(name);
    }

}
