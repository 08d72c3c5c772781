/*
 * Models a dialog tree as a list of numbered nodes, where each option on a node points to another
 * node by id, and defines Mojang codecs to save and load it. Conversation holds the nodes and the
 * start id, each Node holds its options, and each Option holds condition and action rules. The
 * codecs nest the same way: Conversation.CODEC uses Node.CODEC, which uses Option.CODEC, which
 * uses Rule.codec. The copy methods follow the same chain down to each rule's item stack. node()
 * and nextNodeId() both scan the whole node list.
 */
package ralvavik.nexnpc.dialog;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import ralvavik.nexnpc.entity.NpcSettings;

/** One dialog tree: a start node plus all nodes; nodes reference each other by id. */
public final class Conversation {

    /**
     * One choice on a node: target holds a node id, and -1 is the default both here and when the
     * codec finds no target field.
     */
    public static final class Option {
        public String text = "";
        public int target = -1;
        public List<Rule<ConditionType>> conditions = new ArrayList<>();
        public List<Rule<ActionType>> actions = new ArrayList<>();

        public Option() {
        }

        /**
         * Used by the codec and by copy(). The lists are rewrapped in ArrayList because
         * Stream.toList and decoded lists may be unmodifiable, and this keeps the public list
         * fields editable.
         */
        Option(String text, int target, List<Rule<ConditionType>> conditions, List<Rule<ActionType>> actions) {
            this.text = text;
            this.target = target;
            this.conditions = new ArrayList<>(conditions);
            this.actions = new ArrayList<>(actions);
        }

        /**
         * Each rule is copied through Rule.copy, so the copy shares no item stacks with the
         * original.
         */
        public Option copy() {
            return new Option(text, target,
                conditions.stream().map(Rule::copy).toList(), actions.stream().map(Rule::copy).toList());
        }

        /**
         * Every field is optional and falls back to the same default as the no-argument
         * constructor, so an empty object decodes to a blank option with target -1.
         */
        static final Codec<Option> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("text", "").forGetter(o -> o.text),
            Codec.INT.optionalFieldOf("target", -1).forGetter(o -> o.target),
            Rule.codec(ConditionType.CODEC).listOf().optionalFieldOf("conditions", List.of())
                .forGetter(o -> o.conditions),
            Rule.codec(ActionType.CODEC).listOf().optionalFieldOf("actions", List.of())
                .forGetter(o -> o.actions)
        ).apply(i, Option::new));
    }

    public static final class Node {
        public int id;
        public int x;
        public int y;
        public String speaker = "";
        public String text = "";
        public String sound = "";
        public Kind kind = Kind.DIALOG;
        public List<Option> options = new ArrayList<>();

        public Node(int id, int x, int y) {
            this.id = id;
            this.x = x;
            this.y = y;
        }

        /**
         * RecordCodecBuilder passes decoded fields in group order, so this parameter order must
         * match Node.CODEC: id, x, y, speaker, text, options, sound, kind.
         */
        Node(int id, int x, int y, String speaker, String text, List<Option> options, String sound, Kind kind) {
            this(id, x, y);
            this.kind = kind;
            this.speaker = speaker;
            this.text = text;
            this.sound = sound;
            this.options = new ArrayList<>(options);
        }

        public Node copy() {
            return new Node(id, x, y, speaker, text,
                options.stream().map(Option::copy).toList(), sound, kind);
        }

        /**
         * Only id is required, so decoding a node without one fails. x and y default to 0.
         */
        static final Codec<Node> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("id").forGetter(n -> n.id),
            Codec.INT.optionalFieldOf("x", 0).forGetter(n -> n.x),
            Codec.INT.optionalFieldOf("y", 0).forGetter(n -> n.y),
            Codec.STRING.optionalFieldOf("speaker", "").forGetter(n -> n.speaker),
            Codec.STRING.optionalFieldOf("text", "").forGetter(n -> n.text),
            Option.CODEC.listOf().optionalFieldOf("options", List.of()).forGetter(n -> n.options),
            Codec.STRING.optionalFieldOf("sound", "").forGetter(n -> n.sound),
            Kind.CODEC.optionalFieldOf("kind", Kind.DIALOG).forGetter(n -> n.kind)
        ).apply(i, Node::new));
    }

    public int id;
    public String name;
    public int start;
    public List<Node> nodes;
    public List<Rule<ConditionType>> requires;
    public String category;
    public Style style;
    public String theme;

    /**
     * Normalizes input. A null style becomes CLASSIC, a null or blank theme becomes "dark", and a
     * null or blank category becomes "General". The name is stored as given, and both lists are
     * copied into mutable ArrayLists.
     */
    public Conversation(int id, String name, int start, List<Node> nodes, List<Rule<ConditionType>> requires,
                        String category, Style style, String theme) {
        this.style = style == null ? Style.CLASSIC : style;
        this.theme = theme == null || theme.isBlank() ? "dark" : theme;
        this.id = id;
        this.name = name;
        this.category = category == null || category.isBlank() ? "General" : category;
        this.start = start;
        this.nodes = new ArrayList<>(nodes);
        this.requires = new ArrayList<>(requires);
    }

    /**
     * Builds a conversation with one empty node, id 0 at position 0,0, which is also the start id.
     * This keeps start pointing at an existing node.
     */
    public static Conversation create(int id, String name, String category) {
        Node first = new Node(0, 0, 0);
        return new Conversation(id, name, 0, List.of(first), List.of(), category, Style.CLASSIC, "dark");
    }

    /**
     * Style and the strings are immutable and are shared. The node and rule lists are rebuilt
     * element by element.
     */
    public Conversation copy() {
        return new Conversation(id, name, start,
            nodes.stream().map(Node::copy).toList(),
            requires.stream().map(Rule::copy).toList(),
            category, style, theme);
    }

    /**
     * Linear search that returns the first node with the id. If ids are duplicated, later nodes
     * with that id are unreachable here. Returns null when there is no match, so callers must
     * check the result.
     */
    public Node node(int nodeId) {
        for (Node n : nodes) {
            if (n.id == nodeId) {
                return n;
            }
        }
        return null;
    }

    /**
     * Returns one more than the highest id and does not reuse gaps. For ids 0, 3 and 5 it returns
     * 6, and an empty list gives 0. If the highest id is Integer.MAX_VALUE, the sum wraps to a
     * negative value.
     */
    public int nextNodeId() {
        int max = -1;
        for (Node n : nodes) {
            max = Math.max(max, n.id);
        }
        return max + 1;
    }

    /**
     * Only id is required. A missing name decodes as "Dialog", and the decoded values still pass
     * through the constructor's normalization.
     */
    public static final Codec<Conversation> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.INT.fieldOf("id").forGetter(c -> c.id),
        Codec.STRING.optionalFieldOf("name", "Dialog").forGetter(c -> c.name),
        Codec.INT.optionalFieldOf("start", 0).forGetter(c -> c.start),
        Node.CODEC.listOf().optionalFieldOf("nodes", List.of()).forGetter(c -> c.nodes),
        Rule.codec(ConditionType.CODEC).listOf().optionalFieldOf("requires", List.of())
            .forGetter(c -> c.requires),
        Codec.STRING.optionalFieldOf("category", "General").forGetter(c -> c.category),
        Style.CODEC.optionalFieldOf("style", Style.CLASSIC).forGetter(c -> c.style),
        Codec.STRING.optionalFieldOf("theme", "dark").forGetter(c -> c.theme)
    ).apply(i, Conversation::new));

    /**
     * Encodes a whole set of conversations as one array.
     */
    public static final Codec<List<Conversation>> LIST_CODEC = CODEC.listOf();

    /** How a conversation's dialogue is presented. */
    public enum Style implements NpcSettings.Labeled {
        CLASSIC,
        NOVEL,
        CINEMATIC,
        CHAT;

        /**
         * Builds the codec from the constants returned by values().
         */
        public static final Codec<Style> CODEC = net.minecraft.util.StringRepresentable.fromEnum(Style::values);

        public String group() {
            return "style";
        }
    }

    /**
     * One shape serves both conditions and actions, with T as the type enum. ref, amount, item and
     * text are generic parameters. Fields a given type does not set keep 0, ItemStack.EMPTY or "".
     */
    public static final class Rule<T> {
        public T type;
        public int ref;
        public int amount;
        public net.minecraft.world.item.ItemStack item = net.minecraft.world.item.ItemStack.EMPTY;
        public String text = "";

        public Rule(T type) {
            this.type = type;
        }

        Rule(T type, int ref, int amount, net.minecraft.world.item.ItemStack item, String text) {
            this.type = type;
            this.ref = ref;
            this.amount = amount;
            this.item = item;
            this.text = text;
        }

        public Rule<T> copy() {
            // ItemStack is mutable, so it is copied to keep edits on a copy from changing the
            // original rule.
            return new Rule<>(type, ref, amount, item.copy(), text);
        }

        /**
         * Builds a new codec for each element type. type is required, so a rule whose type string
         * the given codec rejects fails to decode.
         */
        public static <T> Codec<Rule<T>> codec(Codec<T> typeCodec) {
            return RecordCodecBuilder.create(i -> i.group(
                typeCodec.fieldOf("type").forGetter(r -> r.type),
                Codec.INT.optionalFieldOf("ref", 0).forGetter(r -> r.ref),
                Codec.INT.optionalFieldOf("amount", 0).forGetter(r -> r.amount),
                net.minecraft.world.item.ItemStack.OPTIONAL_CODEC.optionalFieldOf("item", net.minecraft.world.item.ItemStack.EMPTY).forGetter(r -> r.item),
                Codec.STRING.optionalFieldOf("text", "").forGetter(r -> r.text)
            ).apply(i, Rule::new));
        }
    }

    /**
     * DIALOG is the default for new nodes and for nodes decoded without a kind field.
     */
    public enum Kind implements NpcSettings.Labeled {
        DIALOG,
        CONDITION;

        public static final Codec<Kind> CODEC = net.minecraft.util.StringRepresentable.fromEnum(Kind::values);

        public String group() {
            return "kind";
        }
    }

    public enum ConditionType implements NpcSettings.Labeled {
        HAS_ITEM,
        FACTION_AT_LEAST,
        FACTION_BELOW,
        DIALOG_READ,
        DIALOG_NOT_READ,
        IS_DAY,
        IS_NIGHT,
        QUEST_CAN_START,
        QUEST_ACTIVE,
        QUEST_READY,
        QUEST_DONE,
        QUEST_NOT_STARTED,
        ADVANCEMENT_DONE,
        ADVANCEMENT_NOT_DONE,
        HAS_TAG,
        NOT_TAG,
        TRAINER_BEATEN,
        TRAINER_NOT_BEATEN;

        public static final Codec<ConditionType> CODEC =
            net.minecraft.util.StringRepresentable.fromEnum(ConditionType::values);

        public String group() {
            return "condition";
        }
    }

    public enum ActionType implements NpcSettings.Labeled {
        GIVE_ITEM,
        TAKE_ITEM,
        FACTION_ADD,
        COMMAND,
        QUEST_START,
        QUEST_COMPLETE,
        QUEST_ABANDON,
        DIALOG_UNREAD,
        DIALOG_MARK_READ,
        OPEN_SHOP,
        START_BATTLE;

        public static final Codec<ActionType> CODEC =
            net.minecraft.util.StringRepresentable.fromEnum(ActionType::values);

        public String group() {
            return "action";
        }
    }
}
