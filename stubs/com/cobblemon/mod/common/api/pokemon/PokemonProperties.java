// Stand-in for Cobblemon's PokemonProperties: parses "species key=value ..." strings, takes setters, creates a Pokemon.
package com.cobblemon.mod.common.api.pokemon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.resources.ResourceLocation;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.IVs;
import com.cobblemon.mod.common.pokemon.Nature;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

public class PokemonProperties {
    public static final Companion Companion = new Companion();

    private String species;
    private Integer level;
    private Boolean shiny;
    private Gender gender;
    private String nature;
    private String ability;
    private String form;
    private String heldItem;
    private IVs ivs;
    private Integer minPerfectIVs;
    private List<String> moves;

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setShiny(Boolean shiny) {
        this.shiny = shiny;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public void setNature(String nature) {
        this.nature = nature;
    }

    public void setAbility(String ability) {
        this.ability = ability;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public void setHeldItem(String heldItem) {
        this.heldItem = heldItem;
    }

    public void setIvs(IVs ivs) {
        this.ivs = ivs;
    }

    public void setMinPerfectIVs(Integer minPerfectIVs) {
        this.minPerfectIVs = minPerfectIVs;
    }

    public void setMoves(List<String> moves) {
        this.moves = moves;
    }

    /** Throws IllegalArgumentException when the species is missing or unknown. */
    public Pokemon create() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        ResourceLocation id = species == null ? null
                : ResourceLocation.tryParse(species.contains(":") ? species : "cobblemon:" + species);
        Species s = id == null ? null : PokemonSpecies.getByIdentifier(id);
        if (s == null) throw new IllegalArgumentException("Unknown species: " + species);
        FormData f = s.getStandardForm();
        if (form != null)
            for (FormData candidate : s.getForms())
                if (candidate.getName().equalsIgnoreCase(form)) f = candidate;
        Nature n = nature == null ? null : Natures.getNature(nature);
        if (n == null) n = new ArrayList<>(Natures.all()).get(random.nextInt(Natures.all().size()));
        // Without a known ability, this always takes the first ability in the form's pool;
        // Cobblemon picks among the form's abilities at random.
        String a = ability != null && Abilities.get(ability) != null ? Abilities.get(ability).getName()
                : f.getAbilities().iterator().next().getTemplate().getName();
        IVs values = ivs;
        if (values == null) {
            values = new IVs();
            List<Stats> stats = new ArrayList<>(List.of(Stats.values()));
            Collections.shuffle(stats);
            int perfect = minPerfectIVs == null ? 0 : minPerfectIVs;
            for (int i = 0; i < stats.size(); i++) values.set(stats.get(i), i < perfect ? 31 : random.nextInt(32));
        }
        List<MoveTemplate> known = new ArrayList<>();
        if (moves != null) {
            for (String m : moves) {
                MoveTemplate t = Moves.getByName(m);
                if (t != null && known.size() < 4 && !known.contains(t)) known.add(t);
            }
        } else {
            // Takes the first four moves in the form's list whatever the level; Cobblemon chooses
            // from the level-up moves the Pokemon could have learned by its level.
            Iterator<MoveTemplate> it = f.getMoves().getAllLegalMoves().iterator();
            while (it.hasNext() && known.size() < 4) known.add(it.next());
        }
        // Gender is a coin flip here for every species; Cobblemon follows each species' male ratio
        // and has genderless species.
        return new Pokemon(s, f, Math.max(1, Math.min(100, level == null ? 1 : level)), shiny != null && shiny,
                gender != null ? gender : random.nextBoolean() ? Gender.MALE : Gender.FEMALE, n, a,
                heldItem == null ? "" : heldItem, values, known);
    }

    public static final class Companion {
        private Companion() {
        }

        /** Bare words: species (first), "shiny", "male"/"female"; key=value: level/lvl, shiny, gender, nature,
         *  ability, form, held_item, species. Unknown tokens are ignored. */
        public PokemonProperties parse(String string) {
            PokemonProperties p = new PokemonProperties();
            for (String token : string.trim().split("\\s+")) {
                if (token.isEmpty()) continue;
                int eq = token.indexOf('=');
                String key = (eq < 0 ? token : token.substring(0, eq)).toLowerCase(Locale.ROOT);
                String value = eq < 0 ? null : token.substring(eq + 1);
                if (value == null) {
                    if (key.equals("shiny")) p.shiny = true;
                    else if (key.equals("male")) p.gender = Gender.MALE;
                    else if (key.equals("female")) p.gender = Gender.FEMALE;
                    else if (p.species == null) p.species = key;
                    continue;
                }
                switch (key) {
                    case "level", "lvl", "l" -> {
                        try {
                            p.level = Integer.parseInt(value);
                        } catch (NumberFormatException ignored) {
                            // left unset
                        }
                    }
                    case "shiny" -> p.shiny = value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
                    case "gender" -> p.gender = value.equalsIgnoreCase("male") ? Gender.MALE
                            : value.equalsIgnoreCase("female") ? Gender.FEMALE : null;
                    case "nature" -> p.nature = value;
                    case "ability" -> p.ability = value;
                    case "form" -> p.form = value;
                    case "held_item", "helditem", "item" -> p.heldItem = value;
                    case "species" -> p.species = value.toLowerCase(Locale.ROOT);
                    default -> {
                    }
                }
            }
            return p;
        }
    }
}
