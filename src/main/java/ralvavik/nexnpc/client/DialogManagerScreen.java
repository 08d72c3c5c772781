/*
 * Lists conversations in a category column and a paged list, where they can be searched, created,
 * deleted and opened in DialogCanvasScreen. The screen holds its own list of conversations and
 * patches it both from local actions and from server tags passed to remote(). The static current
 * field lets that server-side path reach the live instance; it is set in the constructor and init
 * and cleared in onClose. Edits, deletes and category renames are sent to the server as DialogData
 * packets.
 */
package ralvavik.nexnpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.dialog.Conversation;
import ralvavik.nexnpc.faction.Faction;
import ralvavik.nexnpc.network.Network;

public class DialogManagerScreen extends Screen {
   private static final int PER_PAGE = 7;

   /**
    * Local list kept in ascending id order by saved(). Rows, category counts and new ids are all
    * derived from it.
    */
   final List<Conversation> conversations = new ArrayList<>();
   final List<Faction> factions;
   final int npc;
   /**
    * Never read or written by the code in this class.
    */
   boolean direct;
   /**
    * Categories that no conversation uses yet. Without this list, a newly added empty category
    * would vanish from categories().
    */
   private final List<String> extraCategories = new ArrayList<>();
   /**
    * Null means "all categories". When a search is active, filtered() ignores it.
    */
   private String category;
   private String search = "";
   private EditBox searchBox;
   private int page;

   public static DialogManagerScreen current;

   public DialogManagerScreen(List<Conversation> conversations, List<Faction> factions, int npc) {
      super(Component.translatable(NexNPC.key("gui.dialogs")));
      this.conversations.addAll(conversations);
      this.factions = factions;
      this.npc = npc;
      // Set here too, because a manager opened straight into the editor is never shown.
      this.minecraft = Minecraft.getInstance();
      current = this;
   }

   Conversation newConversation() {
      // The new id is one past the highest id, so ids {0, 3} give 4 and an empty list gives 0. The
      // name suffix is id + 1, so the first dialog ends with " 1".
      int id = conversations.stream().mapToInt(c -> c.id).max().orElse(-1) + 1;
      return Conversation.create(id, Component.translatable(NexNPC.key("gui.new_dialog_name")).getString() + " " + (id + 1), category == null ? "General" : category);
   }

   @Override
   public void onClose() {
      current = null;
      CompoundTag bye = new CompoundTag();
      bye.putBoolean("close", true);
      PacketDistributor.sendToServer(new Network.DialogData(bye));
      // With an NPC index, super.onClose is skipped. Only the edit action is sent, so this screen
      // stays until another screen replaces it.
      if (npc >= 0) {
         PacketDistributor.sendToServer(new Network.NpcAction(npc, Network.ACTION_EDIT));
      } else {
         super.onClose();
      }
   }

   public void remote(CompoundTag tag) {
      // Ids are remapped before updates are applied. An update with the new id can then replace
      // the remapped entry instead of being added next to it under the old id.
      if (tag.contains("assigned")) {
         int old = tag.getInt("old");
         int id = tag.getInt("assigned");
         for (Conversation c : conversations) {
            if (c.id == old) {
               c.id = id;
            }
         }
         // The conversation open in the canvas is a copy, so its id has to be changed separately
         // from the list.
         if (minecraft.screen instanceof DialogCanvasScreen canvas && canvas.conv.id == old) {
            canvas.conv.id = id;
         }
      }
      for (Conversation c : Network.decodeConversations(tag.get("dialog_update"), minecraft.level.registryAccess())) {
         saved(c);
      }
      if (tag.contains("deleted")) {
         int id = tag.getInt("deleted");
         conversations.removeIf(c -> c.id == id);
      }
      // Widgets are rebuilt only when this screen is showing. Otherwise the next init draws the
      // new state.
      if (minecraft.screen == this) {
         rebuildWidgets();
      }
   }

   /**
    * "General" always comes first, then categories in order of first use, then unused extras, with
    * no duplicates. For example, conversations in B, General and A plus extra C give General, B,
    * A, C.
    */
   List<String> categories() {
      List<String> out = new ArrayList<>();
      out.add("General");
      for (Conversation c : conversations) {
         if (!out.contains(c.category)) {
            out.add(c.category);
         }
      }
      for (String c : extraCategories) {
         if (!out.contains(c)) {
            out.add(c);
         }
      }
      return out;
   }

   /**
    * Blank names are ignored. An existing name is not added again but is still selected, and the
    * page goes back to the first.
    */
   void addCategory(String name) {
      String n = name.trim();
      if (n.isEmpty()) {
         return;
      }
      if (!categories().contains(n)) {
         extraCategories.add(n);
      }
      this.category = n;
      this.page = 0;
   }

   @Override
   protected void init() {
      current = this;
      int x = width / 2 - 70;
      // The category column sits 116 px left of the list column.
      int cx = x - 116;
      List<String> cats = categories();
      Button all = Button.builder(Component.translatable(NexNPC.key("gui.all_categories")), b -> {
         this.category = null;
         this.page = 0;
         rebuildWidgets();
      }).bounds(cx, 30, 110, 18).build();
      all.active = category != null;
      addRenderableWidget(all);
      // Only the first eight categories get buttons; any more cannot be picked from this column.
      int shownCats = Math.min(cats.size(), 8);
      for (int i = 0; i < shownCats; i++) {
         final String cat = cats.get(i);
         long count = conversations.stream().filter(c -> c.category.equals(cat)).count();
         // "General" has no rename tools, so its button takes the full 110 px width.
         boolean fixed = cat.equals("General");
         Button b = Button.builder(Component.literal(cat + " (" + count + ")"), btn -> {
            this.category = cat;
            this.page = 0;
            rebuildWidgets();
         }).bounds(cx, 52 + i * 20, fixed ? 110 : 70, 18).build();
         b.active = !cat.equals(category);
         addRenderableWidget(b);
         if (!fixed) {
            CategoryTools.add(this, cx + 72, 52 + i * 20, cat, (from, to) -> {
               CompoundTag tag = new CompoundTag();
               tag.putString("rename_category", from);
               tag.putString("to", to);
               PacketDistributor.sendToServer(new Network.DialogData(tag));
               for (Conversation c : conversations) {
                  if (c.category.equals(from)) {
                     c.category = to;
                  }
               }
               extraCategories.remove(from);
               // A rename into "General" drops the entry from extras, since categories() always
               // adds "General" anyway.
               if (!to.equals("General") && !extraCategories.contains(to)) {
                  extraCategories.add(to);
               }
               // The selection follows the renamed category so the same conversations stay
               // filtered.
               if (from.equals(category)) {
                  category = to;
               }
            }, widget -> addRenderableWidget(widget));
         }
      }
      addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.new_category")), b -> minecraft.setScreen(new NameScreen(this, Component.translatable(NexNPC.key("gui.new_category")), "", n -> {
         addCategory(n);
         minecraft.setScreen(this);
      }))).bounds(cx, 52 + shownCats * 20 + 4, 110, 18).build());
      // keep the search box across rebuilds so typing isn't lost
      if (searchBox == null) {
         searchBox = new EditBox(font, x, 30, 240, 18, Component.translatable(NexNPC.key("gui.search")));
         searchBox.setHint(Component.translatable(NexNPC.key("gui.search")));
         // rebuildWidgets clears focus, so the box is focused again to keep typing going into it.
         searchBox.setResponder(v -> { search = v; page = 0; rebuildWidgets(); setFocused(searchBox); });
      }
      searchBox.setPosition(x, 30);
      addRenderableWidget(searchBox);
      List<Conversation> shown = filtered();
      // This is ceiling division with at least one page. For 15 conversations, (15 + 6) / 7 = 3
      // pages; for none it gives 1.
      int pages = Math.max(1, (shown.size() + PER_PAGE - 1) / PER_PAGE);
      // Clamps the page after deletes or filter changes shrink the list. For example, page 2 with
      // only 7 entries left becomes page 0.
      page = Math.min(page, pages - 1);
      for (int i = 0; i < PER_PAGE; i++) {
         int index = page * PER_PAGE + i;
         if (index >= shown.size()) break;
         Conversation c = shown.get(index);
         int y = 54 + i * 22;
         // Opens a copy so that leaving the canvas without saving leaves the list entry unchanged.
         // Saved edits come back through saved().
         addRenderableWidget(Button.builder(Component.literal(category == null ? "§7" + c.category + " §r» " + c.name : c.name), b -> minecraft.setScreen(new DialogCanvasScreen(this, c.copy(), -1))).bounds(x, y, 216, 20).build());
         addRenderableWidget(Button.builder(Component.literal("✖"), b -> minecraft.setScreen(new ConfirmScreen(yes -> {
            if (yes) {
               // The entry is removed locally at once, without waiting for the server.
               conversations.remove(c);
               CompoundTag tag = new CompoundTag();
               tag.putInt("delete", c.id);
               PacketDistributor.sendToServer(new Network.DialogData(tag));
            }
            minecraft.setScreen(this);
         }, Component.translatable(NexNPC.key("gui.delete_dialog_confirm")), Component.literal(c.name)))).bounds(x + 220, y, 20, 20).build());
      }
      int by = 214;
      addRenderableWidget(Button.builder(Component.literal("<"), b -> {
         page--;
         rebuildWidgets();
      }).bounds(x, by, 20, 20).build()).active = page > 0;
      addRenderableWidget(Button.builder(Component.literal(">"), b -> {
         page++;
         rebuildWidgets();
      }).bounds(x + 24, by, 20, 20).build()).active = page < pages - 1;
      // Only new dialogs are handed the NPC index; existing ones open with -1.
      addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.new_dialog")), b -> minecraft.setScreen(new DialogCanvasScreen(this, newConversation(), npc))).bounds(x + 48, by, 120, 20).build());
      addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.close")), b -> onClose()).bounds(x + 172, by, 68, 20).build());
   }

   private List<Conversation> filtered() {
      // A non-empty search spans every category and matches names case-insensitively.
      String q = search.toLowerCase(Locale.ROOT).trim();
      if (!q.isEmpty()) {
         return conversations.stream().filter(c -> c.name.toLowerCase(Locale.ROOT).contains(q)).toList();
      }
      if (category == null) {
         // Returns the live list, not a copy.
         return conversations;
      }
      return conversations.stream().filter(c -> c.category.equals(category)).toList();
   }

   void saved(Conversation c) {
      conversations.removeIf(o -> o.id == c.id);
      conversations.add(c);
      // The list is re-sorted by id after each insert, because the replaced entry is appended at
      // the end.
      conversations.sort((a, b) -> Integer.compare(a.id, b.id));
   }

   @Override
   public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
      Ui.screen(g, width, height);
   }

   @Override
   public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
      super.render(g, mouseX, mouseY, partialTick);
      g.drawCenteredString(font, title, width / 2, 12, 0xFFDFE1E5);
      // Shown only when there are no conversations at all, not when a filter or search matches
      // nothing.
      if (conversations.isEmpty()) {
         g.drawCenteredString(font, Component.translatable(NexNPC.key("gui.no_dialogs")), width / 2, 80, 0xFF9DA0A8);
      }
   }

   @Override
   public boolean isPauseScreen() {
      return false;
   }
}
