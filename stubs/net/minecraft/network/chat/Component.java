// Working replacement for Minecraft's Component: chat text (literal or translated) with style and siblings.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import java.util.List;
import java.util.Locale;
import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;

public interface Component extends Message, FormattedText {
    @Override
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    static MutableComponent empty() {
        return new MutableComponent("", null, null, new Object[0]);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return new MutableComponent(null, key, fallback, new Object[0]);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args);
    }

    /** JSON form of components: vanilla's field names (text, translate, fallback, with, color, extra...). */
    class Serializer {
        private Serializer() {
        }

        /**
         * The registries argument is ignored here, while Minecraft encodes through a codec given a
         * serialization context built from it.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) {
            return toJsonTree(component).toString();
        }

        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            if (json == null) return null;
            JsonElement element = JsonParser.parseString(json);
            return element == null || element.isJsonNull() ? null : fromJsonTree(element);
        }

        /**
         * Only text, translation, color, the five format flags, run-command clicks, show-text
         * hovers and siblings are written; Minecraft's serializer also covers insertion, fonts and
         * other event kinds.
         */
        static JsonElement toJsonTree(Component component) {
            JsonObject obj = new JsonObject();
            if (component instanceof MutableComponent m && m.key != null) {
                obj.addProperty("translate", m.key);
                if (m.fallback != null) obj.addProperty("fallback", m.fallback);
                if (m.args.length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : m.args) {
                        if (arg instanceof Component c) with.add(toJsonTree(c));
                        else if (arg instanceof Number n) with.add(n);
                        else if (arg instanceof Boolean b) with.add(b);
                        else with.add(String.valueOf(arg));
                    }
                    obj.add("with", with);
                }
            } else {
                obj.addProperty("text", component instanceof MutableComponent m ? m.text : component.getString());
            }
            Style style = component.getStyle();
            if (style.getColor() != null) obj.addProperty("color", style.getColor().serialize());
            if (style.rawBold() != null) obj.addProperty("bold", style.rawBold());
            if (style.rawItalic() != null) obj.addProperty("italic", style.rawItalic());
            if (style.rawUnderlined() != null) obj.addProperty("underlined", style.rawUnderlined());
            if (style.rawStrikethrough() != null) obj.addProperty("strikethrough", style.rawStrikethrough());
            if (style.rawObfuscated() != null) obj.addProperty("obfuscated", style.rawObfuscated());
            if (style.getClickEvent() != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", style.getClickEvent().getAction().name().toLowerCase(Locale.ROOT));
                click.addProperty("value", style.getClickEvent().getValue());
                obj.add("clickEvent", click);
            }
            Component hoverText = style.getHoverEvent() == null ? null
                    : style.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
            if (hoverText != null) {
                JsonObject hover = new JsonObject();
                hover.addProperty("action", HoverEvent.Action.SHOW_TEXT.getName());
                hover.add("contents", toJsonTree(hoverText));
                obj.add("hoverEvent", hover);
            }
            if (!component.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.getSiblings()) extra.add(toJsonTree(sibling));
                obj.add("extra", extra);
            }
            return obj;
        }

        static MutableComponent fromJsonTree(JsonElement element) {
            if (element.isJsonPrimitive()) return literal(element.getAsString());
            if (element.isJsonArray()) {
                MutableComponent result = null;
                for (JsonElement part : element.getAsJsonArray()) {
                    MutableComponent c = fromJsonTree(part);
                    if (result == null) result = c;
                    else result.append(c);
                }
                return result == null ? empty() : result;
            }
            JsonObject obj = element.getAsJsonObject();
            MutableComponent result;
            if (obj.has("translate")) {
                Object[] args = new Object[0];
                if (obj.has("with")) {
                    JsonArray with = obj.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) args[i] = argFromJson(with.get(i));
                }
                String fallback = obj.has("fallback") ? obj.get("fallback").getAsString() : null;
                result = new MutableComponent(null, obj.get("translate").getAsString(), fallback, args);
            } else {
                result = literal(obj.has("text") ? obj.get("text").getAsString() : "");
            }
            Style style = Style.EMPTY;
            if (obj.has("color")) style = style.withColor(parseColor(obj.get("color").getAsString()));
            if (obj.has("bold")) style = style.withBold(obj.get("bold").getAsBoolean());
            if (obj.has("italic")) style = style.withItalic(obj.get("italic").getAsBoolean());
            if (obj.has("underlined")) style = style.withUnderlined(obj.get("underlined").getAsBoolean());
            if (obj.has("strikethrough")) style = style.withStrikethrough(obj.get("strikethrough").getAsBoolean());
            if (obj.has("obfuscated")) style = style.withObfuscated(obj.get("obfuscated").getAsBoolean());
            if (obj.has("clickEvent")) {
                JsonObject click = obj.getAsJsonObject("clickEvent");
                // Action names other than run_command match nothing, so such a click event is
                // dropped here, while Minecraft parses its other action names.
                for (ClickEvent.Action action : ClickEvent.Action.values()) {
                    if (action.name().equalsIgnoreCase(click.get("action").getAsString())) {
                        style = style.withClickEvent(new ClickEvent(action, click.get("value").getAsString()));
                    }
                }
            }
            if (obj.has("hoverEvent")) {
                JsonObject hover = obj.getAsJsonObject("hoverEvent");
                if (HoverEvent.Action.SHOW_TEXT.getName().equals(hover.get("action").getAsString()) && hover.has("contents")) {
                    style = style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, fromJsonTree(hover.get("contents"))));
                }
            }
            result.setStyle(style);
            if (obj.has("extra")) {
                for (JsonElement sibling : obj.getAsJsonArray("extra")) result.append(fromJsonTree(sibling));
            }
            return result;
        }

        private static Object argFromJson(JsonElement element) {
            if (element.isJsonPrimitive()) {
                JsonPrimitive p = element.getAsJsonPrimitive();
                if (p.isBoolean()) return p.getAsBoolean();
                if (p.isNumber()) return number(p.getAsString());
                return p.getAsString();
            }
            return fromJsonTree(element);
        }

        private static Number number(String text) {
            if (text.contains(".") || text.contains("e") || text.contains("E")) return Double.parseDouble(text);
            long value = Long.parseLong(text);
            return value == (int) value ? (Number) (int) value : (Number) value;
        }

        private static TextColor parseColor(String value) {
            if (value.startsWith("#")) return TextColor.fromRgb(Integer.parseInt(value.substring(1), 16));
            ChatFormatting format = ChatFormatting.getByName(value);
            return format == null ? null : TextColor.fromLegacyFormat(format);
        }
    }
}
