/*
 * Shows one toast-style popup at a time on a stage, with text that can embed icon codes. Message
 * text is parsed into text, icon and newline tokens, then buildMessageTable lays them out in
 * centered rows wrapped to a maximum width. The result goes in a nine-patch box inside a shared
 * overlay group that is kept above every other stage actor. The static overlay and currentPopup
 * fields are shared by all calls. A finished popup removes itself after fading in, holding for
 * three seconds and fading out.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for displaying popup messages on the screen. Shows a message in a popup window with fade animations,
 * replaces a message that is still shown, and draws icon codes in the text as images.
 */
public class PopupMessage
{
   /**
    * Shared group that holds the popups; ensureOverlay creates it lazily and rebuilds it when a
    * different stage is passed.
    */
   public static Group overlay;

   /**
    * The popup currently on screen, or null; showMessage, replacePopup and removeMessage keep at
    * most one tracked at a time.
    */
   public static Actor currentPopup;

   // Third character of an icon code sequence (U+00EE U+0080 <char>) mapped to its icon index
   public static final Map<Character, Integer> iconCodes = new HashMap<>();

   /**
    * Each recognised third character gets its own index into Assets.symbolRegions.
    */
   static
   {
      iconCodes.put('\u0081', 0);
      iconCodes.put('\u0082', 1);
      iconCodes.put('\u0083', 2);
      iconCodes.put('\u0084', 3);
      iconCodes.put('\u0085', 4);
      iconCodes.put('\u0086', 5);
      iconCodes.put('\u0087', 6);
      iconCodes.put('\u0088', 7);
      iconCodes.put('\u0089', 8);
      iconCodes.put('\u008A', 9);
      iconCodes.put('\u008B', 10);
      iconCodes.put('\u008C', 11);
      iconCodes.put('\u008D', 12);
      iconCodes.put('\u008E', 13);
      iconCodes.put('\u008F', 14);
      iconCodes.put('\u0090', 15);
      iconCodes.put('\u0091', 16);
      iconCodes.put('\u0092', 17);
      iconCodes.put('\u0093', 18);
      iconCodes.put('\u0094', 19);
      iconCodes.put('\u0095', 20);
      iconCodes.put('\u0096', 21);
      iconCodes.put('\u0097', 22);
      iconCodes.put('\u0098', 23);
      iconCodes.put('\u0099', 24);
      iconCodes.put('\u009A', 25);
      iconCodes.put('\u009B', 26);
      iconCodes.put('\u009C', 27);
   }

   /**
    * Returns the popup overlay group.
    *
    * @return the overlay group for popups, or null if not initialized.
    */
   public static Group getOverlay()
   {
      return overlay;
   }

   /**
    * Lays out the tokens greedily, with each row its own centered Table added to the container.
    * currentWidth tracks the scaled width used so far, so a word or icon that would push past
    * maxWidth starts a new row. Widths come from measuring each piece with the label font and
    * multiplying by fontScale.
    */
   public static Table buildMessageTable(String text, Label.LabelStyle labelStyle, float maxWidth, float fontScale)
   {
      Table container = new Table();
      container.top().center();
      container.defaults().center();

      GlyphLayout gl = new GlyphLayout();
      Table currentLine = new Table().center();
      currentLine.defaults().center();
      float currentWidth = 0f;

      List<TextToken> tokens = parseTokens(text);
      for (TextToken token : tokens)
      {
         // A newline always closes the row, even an empty one, so two newlines in a row leave a
         // blank row.
         if (token.kind == TextToken.TokenKind.NEWLINE)
         {
            addRow(container, currentLine);
            currentLine = new Table().center();
            currentLine.defaults().center();
            currentWidth = 0f;
            continue;
         }

         if (token.kind == TextToken.TokenKind.ICON)
         {
            // Reserve width for icon
            float iconWidth = 23f; // icon size
            // An icon takes 23 units plus 2 of padding on each side, 27 in all. The currentWidth >
            // 0 test stops an icon at the start of a row from forcing an empty row.
            if (currentWidth > 0f && currentWidth + iconWidth + 4f > maxWidth)
            {
               addRow(container, currentLine);
               currentLine = new Table().center();
               currentLine.defaults().center();
               currentWidth = 0f;
            }

            // If symbolRegions is null or the index is out of range, nothing is drawn for the
            // icon, though the row break above may already have happened.
            TextureRegion iconRegion =
              (Assets.symbolRegions != null && token.iconIndex >= 0 && token.iconIndex < Assets.symbolRegions.length)
                 ? Assets.symbolRegions[token.iconIndex]
                 : null;
            if (iconRegion != null && iconRegion.getTexture() != null)
            {
               // Nearest filtering with Scaling.none draws the icon at its own pixel size without
               // smoothing.
               iconRegion.getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
               iconRegion.getTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);

               Image iconImage = new Image(new TextureRegionDrawable(iconRegion));
               iconImage.setScaling(Scaling.none);
               currentLine.add(iconImage).size(23f).padLeft(2f).padRight(2f).center();
               currentWidth += iconWidth + 4f; // icon plus its left and right padding
            }
            continue;
         }

         // Text token: wrap per word
         String[] parts = token.text.split("(?<=\\s)|(?=\\s)");
         // The split regex breaks before and after every whitespace character, so "go on" becomes
         // "go", " ", "on". Spaces are measured and placed as labels of their own and can start a
         // row.
         for (String part : parts)
         {
            if (part.isEmpty())
            {
               continue;
            }
            gl.setText(labelStyle.font, part);
            float partWidth = gl.width * fontScale;
            // A piece wider than maxWidth on its own is cut by character. The open row is closed
            // first, then characters are appended and measured until the chunk overflows.
            if (partWidth > maxWidth)
            {
               if (currentLine.getChildren().size > 0)
               {
                  addRow(container, currentLine);
                  currentLine = new Table().center();
                  currentLine.defaults().center();
                  currentWidth = 0f;
               }
               StringBuilder chunk = new StringBuilder();
               for (int i = 0; i < part.length(); i++)
               {
                  chunk.append(part.charAt(i));
                  gl.setText(labelStyle.font, chunk);
                  if (gl.width * fontScale > maxWidth)
                  {
                     // The character that caused the overflow is taken off and carried into the
                     // next chunk, so each emitted row fits. For example, with room for three
                     // characters, "abcdef" emits "abc" when adding "d" overflows, then continues
                     // from "d".
                     if (chunk.length() > 1)
                     {
                        char overflow = chunk.charAt(chunk.length() - 1);
                        chunk.setLength(chunk.length() - 1);
                        Label line = new Label(chunk.toString(), labelStyle);
                        line.setFontScale(fontScale);
                        line.setWrap(false);
                        line.setAlignment(Align.center);
                        currentLine.add(line).center();
                        addRow(container, currentLine);
                        currentLine = new Table().center();
                        currentLine.defaults().center();
                        chunk.setLength(0);
                        chunk.append(overflow);
                     }
                     else
                     {
                        // A single character wider than maxWidth cannot be split further, so it
                        // gets a row of its own.
                        Label line = new Label(chunk.toString(), labelStyle);
                        line.setFontScale(fontScale);
                        line.setWrap(false);
                        line.setAlignment(Align.center);
                        currentLine.add(line).center();
                        addRow(container, currentLine);
                        currentLine = new Table().center();
                        currentLine.defaults().center();
                        chunk.setLength(0);
                     }
                     currentWidth = 0f;
                  }
               }
               // The leftover chunk stays on the open row, and its measured width becomes
               // currentWidth, so the pieces that follow wrap against it.
               if (chunk.length() > 0)
               {
                  Label line = new Label(chunk.toString(), labelStyle);
                  line.setFontScale(fontScale);
                  line.setWrap(false);
                  line.setAlignment(Align.center);
                  currentLine.add(line).center();
                  gl.setText(labelStyle.font, chunk);
                  currentWidth = gl.width * fontScale;
               }
            }
            else
            {
               // A fitting piece breaks the row only when something is already on it, so a row's
               // first piece is always placed.
               if (currentWidth > 0f && currentWidth + partWidth > maxWidth)
               {
                  addRow(container, currentLine);
                  currentLine = new Table().center();
                  currentLine.defaults().center();
                  currentWidth = 0f;
               }
               Label label = new Label(part, labelStyle);
               label.setFontScale(fontScale);
               label.setWrap(false);
               label.setAlignment(Align.center);
               currentLine.add(label).center();
               currentWidth += partWidth;
            }
         }
      }
      // Closes the last row unless it is empty, so a trailing newline adds no extra blank row at
      // the end.
      if (currentLine.getChildren().size > 0)
      {
         addRow(container, currentLine);
      }
      return container;
   }

   /**
    * Makes sure the overlay lives on the given stage, removing one left on another stage. It then
    * moves the overlay last among the root's children, so popups draw over every other actor.
    */
   public static void ensureOverlay(Stage stage)
   {
      if (overlay == null || overlay.getStage() != stage)
      {
         if (overlay != null)
         {
            overlay.remove();
         }
         overlay = new Group();
         overlay.setName("PopupMessageOverlay");
         overlay.setTransform(false);
         // Touchable.disabled keeps the overlay and its popups from taking input meant for the
         // actors below.
         overlay.setTouchable(Touchable.disabled);
         stage.addActor(overlay);
      }
      overlay.toFront();
      overlay.setZIndex(stage.getRoot().getChildren().size - 1);
   }

   public static void addRow(Table container, Table line)
   {
      // Each row Table becomes one centered cell followed by row(), so rows stack vertically.
      container.add(line).center().row();
   }

   /**
    * Brings the popup overlay to the front.
    */
   public static void bringOverlayToFront()
   {
      // Does nothing before the overlay exists.
      if (overlay != null)
      {
         overlay.toFront();
      }
   }

   /**
    * Scans the text once, flushing buffered characters as a TEXT token whenever a newline or an
    * icon code interrupts them. For example, "ab\ncd" yields TEXT "ab", NEWLINE, TEXT "cd".
    */
   public static List<TextToken> parseTokens(String text)
   {
      List<TextToken> tokens = new ArrayList<>();
      StringBuilder buffer = new StringBuilder();
      for (int i = 0; i < text.length();)
      {
         char ch = text.charAt(i);
         if (ch == '\n')
         {
            if (buffer.length() > 0)
            {
               tokens.add(TextToken.text(buffer.toString()));
               buffer.setLength(0);
            }
            tokens.add(TextToken.newline());
            i++;
            continue;
         }
         // An icon code needs three characters, so i + 2 must be in range. A prefix cut short at
         // the end, or one whose third character is unmapped, is kept as plain text.
         if (i + 2 < text.length() && text.charAt(i) == '\u00EE' && text.charAt(i + 1) == '\u0080'
             && iconCodes.containsKey(text.charAt(i + 2)))
         {
            if (buffer.length() > 0)
            {
               tokens.add(TextToken.text(buffer.toString()));
               buffer.setLength(0);
            }
            tokens.add(TextToken.icon(iconCodes.get(text.charAt(i + 2))));
            i += 3;
            continue;
         }
         buffer.append(ch);
         i++;
      }
      if (buffer.length() > 0)
      {
         tokens.add(TextToken.text(buffer.toString()));
      }
      return tokens;
   }

   /**
    * One piece of parsed message text. text is null for ICON and NEWLINE tokens, and iconIndex is
    * -1 for every kind but ICON.
    */
   public static class TextToken
   {
      public enum TokenKind { TEXT, ICON, NEWLINE }

      public final TokenKind kind;
      public final String text;
      public final int iconIndex;

      public TextToken(TokenKind kind, String text, int iconIndex)
      {
         this.kind = kind;
         this.text = text;
         this.iconIndex = iconIndex;
      }

      public static TextToken text(String text)
      {
         return new TextToken(TokenKind.TEXT, text, -1);
      }

      public static TextToken icon(int iconIndex)
      {
         return new TextToken(TokenKind.ICON, null, iconIndex);
      }

      public static TextToken newline()
      {
         return new TextToken(TokenKind.NEWLINE, null, -1);
      }
   }

   /**
    * Displays a message on the screen. If a message is already present, it fades it out and displays the new message.
    *
    * @param stage   the stage on which the message is shown.
    * @param message the text message to display.
    */
   public static void show(Stage stage, String message)
   {
      showMessage(stage, message, null);
   }

   /**
    * Entry point for all popups; net is only passed along to replacePopup.
    */
   public static void showMessage(Stage stage, String message, GameSettings net)
   {
      // A popup on a different stage is removed at once, with no fade.
      if (currentPopup != null && currentPopup.getStage() != stage)
      {
         currentPopup.remove();
         currentPopup = null;
      }

      // A popup already shown on this stage has its actions cleared and fades out over 0.35 s.
      // replacePopup then removes it and calls this method again, which now finds no popup.
      // Clearing the actions also drops any replacement queued by an earlier call, so only the
      // latest message appears.
      if (currentPopup != null)
      {
         currentPopup.clearActions();
         currentPopup.addAction(Actions.sequence(Actions.fadeOut(0.35f), Actions.run(() ->
                                                                                    {
                                                                                       replacePopup(stage, message, net);
                                                                                    })));
         return;
      }

      ensureOverlay(stage);

      // Mobile detection: use the play area width as max message width
      boolean isMobile = (Gdx.app.getType() == Application.ApplicationType.Android
                          || Gdx.app.getType() == Application.ApplicationType.iOS);

      // Calculate labelWidth for both mobile and desktop
      float labelWidth;
      // On mobile the width is 90% of the play area width, at least 150; a 400-wide play area
      // gives 360. On desktop it is 90% of the world width clamped to 150..350; 1280 gives 1152,
      // which is clamped to 350.
      if (isMobile)
      {
         labelWidth = Math.max(150f, (GameScreen.playAreaRight - GameScreen.playAreaLeft) * 0.9f);
      }
      else
      {
         labelWidth = Math.max(150f, Math.min(350f, stage.getViewport().getWorldWidth() * 0.9f));
      }

      // The font is chosen for the text without its icon codes
      String plainText = stripIconCodes(message);
      Label.LabelStyle labelStyle = new Label.LabelStyle(Assets.getScaledFont(plainText), Color.WHITE);
      Table messageTable = buildMessageTable(message, labelStyle, labelWidth, 1.0f);
      messageTable.pack();
      messageTable.align(Align.center);

      // Create the outer table (popup window)
      Table popupTable = new Table();
      // Clipping keeps content inside the box. pack sizes the box to the message plus 4 units of
      // table padding and 4 of cell padding on each side.
      popupTable.setBackground(new NinePatchDrawable(Assets.smallBoxPatch));
      popupTable.defaults().center();
      popupTable.setClip(true);
      popupTable.pad(4f);
      popupTable.add(messageTable).pad(4f).center().row();
      popupTable.pack();

      // Position the table
      float stageWidth = stage.getViewport().getWorldWidth(),
        stageHeight = stage.getViewport().getWorldHeight();
      // A positive toastAnchorX sets the horizontal center; zero or below falls back to the middle
      // of the stage.
      float centerX = GameScreen.toastAnchorX > 0 ? GameScreen.toastAnchorX : stageWidth / 2f;
      if (isMobile)
      {
         // Keeps the window between playAreaLeft + 10 and playAreaRight - width - 10; Math.max is
         // applied last, so the left bound wins when the two conflict.
         float x = Math.max(GameScreen.playAreaLeft + 10f, Math.min(centerX - popupTable.getWidth() / 2f,
                                                                 GameScreen.playAreaRight - popupTable.getWidth()
                                                                 - 10f));
         float y = (stageHeight - popupTable.getHeight()) / 2f; // vertical center
         popupTable.setPosition(Math.round(x), Math.round(y));
      }
      else
      {
         // For example, a world height of 720 and a popup 120 high give y = 240.
         float x = centerX - popupTable.getWidth() / 2f;
         float y = (stageHeight - popupTable.getHeight()) * 0.4f; // slightly below center
         popupTable.setPosition(Math.round(x), Math.round(y));
      }

      popupTable.getColor().a = 0f; // Start invisible

      // Add table directly to overlay group
      overlay.addActor(popupTable);
      overlay.toFront();
      popupTable.toFront();
      // Index size - 1 makes this popup the last child of the overlay, drawn above the others. The
      // actions added next run two branches in parallel. One is a timed sequence that shows the
      // popup for 3.7 s in all (0.35 in, 3 held, 0.35 out) and then removes it. The other never
      // ends and keeps the popup on top and placed.
      popupTable.setZIndex(overlay.getChildren().size - 1);

      // Store reference
      currentPopup = popupTable;

      // Fade in, wait, then fade out
      popupTable.addAction(Actions.parallel(
                                Actions.sequence(Actions.fadeIn(0.35f), Actions.delay(3f),
                                                 Actions.fadeOut(0.35f), Actions.run(() -> removeMessage(popupTable))),
                                Actions.forever(new Action()
                                {
                                   // The viewport size when the popup was created; act compares
                                   // against it so the popup is repositioned only when the size
                                   // changes.
                                   private float lastWidth = stage.getViewport().getWorldWidth();
                                   private float lastHeight = stage.getViewport().getWorldHeight();

                                   @Override
                                   public boolean act(float delta)
                                   {
                                      // Each frame the overlay is lifted back to the top of the
                                      // stage root, so actors added later still draw beneath the
                                      // popup.
                                      if (getOverlay() != null && getOverlay().getStage() != null)
                                      {
                                         getOverlay().toFront();
                                         getOverlay().setZIndex(getOverlay().getStage().getRoot().getChildren().size
                                                            - 1);
                                      }
                                      if (popupTable.getParent() != null)
                                      {
                                         popupTable.toFront();
                                         popupTable.setZIndex(popupTable.getParent().getChildren().size - 1);
                                         float width = stage.getViewport().getWorldWidth(),
                                           height = stage.getViewport().getWorldHeight();
                                         // Repeats the placement rules of showMessage using the
                                         // new size and the popup's current width and height.
                                         if (lastWidth != width || lastHeight != height)
                                         {
                                            lastWidth = width;
                                            lastHeight = height;
                                            float centerX = GameScreen.toastAnchorX > 0 ? GameScreen.toastAnchorX : width / 2f;
                                            float popupWidth = popupTable.getWidth(), popupHeight = popupTable.getHeight();
                                            if (isMobile)
                                            {
                                               float x = Math.max(
                                                 GameScreen.playAreaLeft + 10f,
                                                 Math.min(centerX - popupWidth / 2f,
                                                          GameScreen.playAreaRight - popupWidth - 10f));
                                               float y = (height - popupHeight) / 2f;
                                               popupTable.setPosition(Math.round(x), Math.round(y));
                                            }
                                            else
                                            {
                                               float x = centerX - popupWidth / 2f;
                                               float y = (height - popupHeight) * 0.4f;
                                               popupTable.setPosition(Math.round(x), Math.round(y));
                                            }
                                         }
                                      }
                                      // Returning false keeps this action running for as long as
                                      // the popup is acted.
                                      return false;
                                   }
                                })));
   }

   /**
    * Expects currentPopup to be non-null, as it is when showMessage schedules this call after its
    * fade-out.
    */
   public static void replacePopup(Stage stage, String message, GameSettings net)
   {
      currentPopup.remove();
      currentPopup = null;
      showMessage(stage, message, net);
   }

   /**
    * Clears currentPopup only when it still points at this table, so an older popup finishing does
    * not forget a newer one.
    */
   public static void removeMessage(Table popupTable)
   {
      popupTable.remove();
      if (currentPopup == popupTable)
      {
         currentPopup = null;
      }
   }

   /**
    * Null or empty input gives "". Otherwise the same three-character icon codes that parseTokens
    * recognises are dropped, and every other character, newlines included, is kept.
    */
   public static String stripIconCodes(String text)
   {
      if (text == null || text.isEmpty())
      {
         return "";
      }
      StringBuilder sb = new StringBuilder(text.length());
      for (int i = 0; i < text.length();)
      {
         if (i + 2 < text.length() && text.charAt(i) == '\u00EE' && text.charAt(i + 1) == '\u0080'
             && iconCodes.containsKey(text.charAt(i + 2)))
         {
            i += 3;
            continue;
         }
         sb.append(text.charAt(i++));
      }
      return sb.toString();
   }
}
