/*
 * Shows a centred 240×196 panel for editing the category, style, theme and requirements of the
 * conversation open in the canvas. It works on that same Conversation object, so each change takes
 * effect directly and goes through changed() to set the canvas's dirty flag. Categories come from
 * the canvas's manager, and a new one can be added inline through NameScreen. Done and close both
 * return to the canvas rather than closing.
 */
package ralvavik.nexnpc.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.dialog.Conversation;
import ralvavik.nexnpc.entity.NpcSettings;

/** Per-dialog settings: category, style, theme and requirements. */
public class DialogPropsScreen extends Screen {
   private static final int W = 240;
   private static final int H = 196;
   private final DialogCanvasScreen canvas;
   private final Conversation conv;
   private int x0, y0;

   public DialogPropsScreen(DialogCanvasScreen canvas) {
      super(Component.translatable(NexNPC.key("props.title")));
      this.canvas = canvas;
      this.conv = canvas.conv;
   }

   @Override
   protected void init() {
      x0 = (width - W) / 2;
      y0 = (height - H) / 2;
      int x = x0 + 20;
      int y = y0 + 30;
      // category picker + inline add
      List<String> cats = canvas.manager.categories();
      // categories() builds a new list each call, so adding here does not touch the manager. It
      // makes sure the conversation's current category is among the choices.
      if (!cats.contains(conv.category)) cats.add(conv.category);
      addRenderableWidget(CycleButton.builder(Component::literal)
         .withValues(cats).withInitialValue(conv.category)
         .create(x, y, 170, 20, tr("category"), (b, v) -> changed(() -> conv.category = v)));
      addRenderableWidget(Button.builder(Component.literal("+"), b -> minecraft.setScreen(
         new NameScreen(this, Component.translatable(NexNPC.key("gui.new_category")), "", n -> {
            // Blank names are skipped. The name is trimmed here because addCategory stores the
            // trimmed form, so both values match.
            if (!n.isBlank()) {
               canvas.manager.addCategory(n);
               changed(() -> conv.category = n.trim());
            }
            // Returning here runs init again, so the picker now lists the added category.
            minecraft.setScreen(this);
         }))).bounds(x + 174, y, 26, 20)
         .tooltip(Tooltip.create(Component.translatable(NexNPC.key("gui.new_category")))).build());
      // style (hover shows what it does) + preview
      addRenderableWidget(CycleButton.<Conversation.Style>builder(NpcSettings.Labeled::label)
         .withValues(Conversation.Style.values()).withInitialValue(conv.style)
         .withTooltip(style -> Tooltip.create(Component.translatable(NexNPC.key("style." + style.getSerializedName() + ".desc"))))
         .create(x, y + 26, 170, 20, tr("style"), (b, v) -> changed(() -> conv.style = v)));
      // preview a copy so the edited dialog is left untouched
      addRenderableWidget(Button.builder(Component.literal("\u25B6"), b -> {
         Screen s = DialogScreen.preview(conv.copy(), conv.start, this);
         // When preview returns null, the button does nothing.
         if (s != null) minecraft.setScreen(s);
      }).bounds(x + 174, y + 26, 26, 20)
         .tooltip(Tooltip.create(Component.translatable(NexNPC.key("canvas.test")))).build());
      // theme
      List<String> themes = DialogTheme.ids();
      // The current theme is offered even if it is not among the known ids.
      if (!themes.contains(conv.theme)) themes.add(conv.theme);
      addRenderableWidget(CycleButton.builder(DialogTheme::label)
         .withValues(themes).withInitialValue(conv.theme)
         .create(x, y + 52, 200, 20, tr("theme"), (b, v) -> changed(() -> conv.theme = v)));
      // requires
      int req = conv.requires.size();
      addRenderableWidget(Button.builder(
         Component.literal("\u2699 ").append(Component.translatable(NexNPC.key("canvas.requires")))
            .append(req > 0 ? " (" + req + ")" : ""), b -> {
         // The flag is set before opening because the rule screen is handed conv.requires itself
         // and no change callback.
         canvas.dirty = true;
         minecraft.setScreen(new DialogRuleScreen(this, conv.requires, null, canvas.manager.factions, canvas.manager.conversations));
      }).bounds(x, y + 78, 200, 20).build());
      addRenderableWidget(Button.builder(Component.translatable(NexNPC.key("gui.done")), b -> onClose())
         .bounds(x0 + W / 2 - 50, y0 + H - 28, 100, 20).build());
   }

   /**
    * Applies an edit to the shared conversation and marks the canvas as needing a save.
    */
   private void changed(Runnable r) {
      r.run();
      canvas.dirty = true;
   }

   private static Component tr(String key) {
      return Component.translatable(NexNPC.key("canvas." + key));
   }

   @Override
   public void onClose() {
      minecraft.setScreen(canvas);
   }

   @Override
   public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
      renderTransparentBackground(g);
      // Draws a 1 px border, the body, a 22 px header and a separator line below the header.
      g.fill(x0 - 1, y0 - 1, x0 + W + 1, y0 + H + 1, 0xFF393B40);
      g.fill(x0, y0, x0 + W, y0 + H, 0xFF1E1F22);
      g.fill(x0, y0, x0 + W, y0 + 22, 0xFF2B2D30);
      g.fill(x0, y0 + 22, x0 + W, y0 + 23, 0xFF393B40);
   }

   @Override
   public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
      super.render(g, mouseX, mouseY, partialTick);
      g.drawString(font, title, x0 + 8, y0 + 7, 0xFFDFE1E5, false);
      // the chosen style's description, up to two lines
      Component desc = Component.translatable(
         NexNPC.key("style." + conv.style.getSerializedName() + ".desc"));
      // The text wraps at 200 px, and any lines after the second are dropped.
      List<FormattedCharSequence> lines = font.split(desc, 200);
      for (int i = 0; i < Math.min(2, lines.size()); i++) {
         g.drawString(font, lines.get(i), x0 + 20, y0 + 134 + i * 10, 0xFF9DA0A8, false);
      }
   }

   @Override
   public boolean isPauseScreen() {
      return false;
   }
}
