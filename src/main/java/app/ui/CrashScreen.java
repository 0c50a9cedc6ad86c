/*
 * Shows crash details on a full-window stage: a title, a wrapping hint, the text in a vertically
 * scrolling panel, and Copy and Close buttons. Ctrl+C and Escape do the same from the keyboard.
 * show() creates the stage and a skin built in code from four 1x1 solid-colour textures, so resize
 * and render depend on show having run first. The textures are held in fields and freed in dispose
 * along with the stage and skin, each release in its own try so one failure does not stop the
 * others.
 */
package app.ui;

import app.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

public final class CrashScreen extends BaseScreen {
   public final Game game;
   public final String details;
   public Stage stage;
   public Skin skin;
   public Texture blackTex;
   public Texture panelTex;
   public Texture btnUpTex;
   public Texture btnDownTex;

   public CrashScreen(Game game, String details) {
      this.game = game;
      // A null details string becomes a placeholder, so the label and the clipboard always receive
      // text.
      this.details = details != null ? details : "(no crash details)";
   }

   /**
    * The caller owns the returned texture and must dispose it.
    */
   public static Texture solidTexture(Color color) {
      Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
      pm.setColor(color);
      pm.fill();
      Texture tex = new Texture(pm);
      // The texture was already created from the pixmap, so the pixmap can be released at once.
      pm.dispose();
      return tex;
   }

   public final void buildSkin() {
      this.skin = new Skin();
      this.blackTex = solidTexture(Color.BLACK);
      this.panelTex = solidTexture(new Color(0.95F, 0.95F, 0.95F, 1.0F));
      this.btnUpTex = solidTexture(new Color(0.2F, 0.2F, 0.2F, 1.0F));
      this.btnDownTex = solidTexture(new Color(0.12F, 0.12F, 0.12F, 1.0F));
      // The drawables only wrap the textures and the skin does not own them, which is why dispose
      // frees each texture separately.
      this.skin.add("bg", new TextureRegionDrawable(this.blackTex), Drawable.class);
      this.skin.add("panel", new TextureRegionDrawable(this.panelTex), Drawable.class);
      this.skin.add("btnUp", new TextureRegionDrawable(this.btnUpTex), Drawable.class);
      this.skin.add("btnDown", new TextureRegionDrawable(this.btnDownTex), Drawable.class);
      // Falls back to the library default font when no shared UI font has been loaded. Only that
      // fallback goes into the skin, whose dispose() frees it; the shared font stays loaded.
      BitmapFont f = Assets.uiFont != null ? Assets.uiFont : new BitmapFont();
      if (f != Assets.uiFont) {
         this.skin.add("font", f);
      }
      // These style names are the ones show() passes to its labels.
      this.skin.add("title", new Label.LabelStyle(f, Color.BLACK));
      this.skin.add("hint", new Label.LabelStyle(f, new Color(0.15F, 0.15F, 0.15F, 1.0F)));
      this.skin.add("content", new Label.LabelStyle(f, Color.BLACK));
      ScrollPane.ScrollPaneStyle sps = new ScrollPane.ScrollPaneStyle();
      sps.background = this.skin.getDrawable("panel");
      // Registered as "default" so new ScrollPane(content, skin) picks it up without a style name.
      this.skin.add("default", sps, ScrollPane.ScrollPaneStyle.class);
      TextButton.TextButtonStyle tbs = new TextButton.TextButtonStyle();
      tbs.up = this.skin.getDrawable("btnUp");
      tbs.down = this.skin.getDrawable("btnDown");
      tbs.font = f;
      tbs.fontColor = Color.WHITE;
      this.skin.add("btn", tbs);
   }

   @Override
   public void show() {
      int W = this.game.getDisplayConfig().getWidth();
      int H = this.game.getDisplayConfig().getHeight();
      // Scaling.none keeps the world at the configured display size instead of stretching it to
      // the window, so the stage width and height read below equal W and H.
      this.stage = new Stage(new ScalingViewport(Scaling.none, W, H));
      // The stage must be the input processor for the buttons and the key listener to fire.
      Gdx.input.setInputProcessor(this.stage);
      this.buildSkin();
      Table root = new Table();
      root.setFillParent(true);
      root.setBackground(this.skin.getDrawable("bg"));
      root.pad(24.0F);
      this.stage.addActor(root);
      Table panel = new Table();
      panel.setBackground(this.skin.getDrawable("panel"));
      panel.pad(16.0F);
      Label title = new Label("An unexpected error occurred", this.skin, "title");
      title.setAlignment(Align.left);
      Label hint = new Label("Copy the details below and send them to support/dev.", this.skin, "hint");
      hint.setAlignment(Align.left);
      // Wrapped, the hint takes the panel's width instead of widening it past a portrait screen.
      hint.setWrap(true);
      Label content = new Label(this.details, this.skin, "content");
      content.setWrap(true);
      // Top-left, so wrapped text starts at the top of the pane.
      content.setAlignment(Align.topLeft);
      ScrollPane scroll = new ScrollPane(content, this.skin);
      scroll.setFadeScrollBars(false);
      // Horizontal scrolling is off and vertical is on, so the wrapped content only scrolls up and
      // down.
      scroll.setScrollingDisabled(true, false);
      scroll.setOverscroll(false, false);
      TextButton copyBtn = new TextButton("Copy", this.skin, "btn");
      TextButton closeBtn = new TextButton("Close", this.skin, "btn");
      copyBtn.addListener(new ClickListener() {
         @Override
         public void clicked(InputEvent event, float x, float y) {
            try {
               // Clipboard errors are swallowed so that a failing copy cannot raise a new error
               // from the crash screen itself.
               Gdx.app.getClipboard().setContents(details);
            } catch (Throwable ignored) {
            }

         }
      });
      closeBtn.addListener(new ClickListener() {
         @Override
         public void clicked(InputEvent event, float x, float y) {
            try {
               Gdx.app.exit();
            } catch (Throwable ignored) {
            }

         }
      });
      Table buttons = new Table();
      buttons.add(copyBtn).height(42.0F).width(160.0F).padRight(12.0F);
      buttons.add(closeBtn).height(42.0F).width(160.0F);
      float sw = this.stage.getWidth();
      float sh = this.stage.getHeight();
      // The pane size is the preferred size capped by margins. At 1280x720 the cap is 1200x500,
      // giving 920x500; at 800x480 it gives 720x260.
      float maxW = sw - 80.0F;
      float maxH = sh - 220.0F;
      float preferredW = 920.0F;
      float preferredH = 560.0F;
      float w = Math.min(preferredW, maxW);
      float h = Math.min(preferredH, maxH);
      panel.add(title).growX().left().row();
      panel.add(hint).growX().left().padTop(6.0F).row();
      // The wrapped content label lays out against this pane width.
      panel.add(scroll).width(w).height(h).padTop(12.0F).growX().row();
      panel.add(buttons).padTop(12.0F).left();
      root.add(panel).center();
      // A ClickListener is used here only for its keyDown, which the stage delivers while it is
      // the input processor.
      this.stage.addListener(new ClickListener() {
         @Override
         public boolean keyDown(InputEvent event, int keycode) {
            // Ctrl+C copies the details, Escape closes the app
            if ((Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT)) && keycode == Input.Keys.C) {
               try {
                  Gdx.app.getClipboard().setContents(details);
               } catch (Throwable ignored) {
               }

               return true;
            } else {
               if (keycode == Input.Keys.ESCAPE) {
                  try {
                     Gdx.app.exit();
                  } catch (Throwable ignored) {
                  }

                  return true;
               } else {
                  // Returning false leaves every other key unhandled by this listener.
                  return false;
               }
            }
         }
      });
   }

   @Override
   public void resize(int width, int height) {
      // The true argument recentres the camera on the world.
      this.stage.getViewport().update(width, height, true);
   }

   @Override
   public void dispose() {
      // The stage is released first, then the skin, then the textures that the skin's drawables
      // wrapped.
      try {
         if (this.stage != null) {
            this.stage.dispose();
         }
      } catch (Throwable ignored) {
      }

      try {
         if (this.skin != null) {
            this.skin.dispose();
         }
      } catch (Throwable ignored) {
      }

      try {
         if (this.blackTex != null) {
            this.blackTex.dispose();
         }
      } catch (Throwable ignored) {
      }

      try {
         if (this.panelTex != null) {
            this.panelTex.dispose();
         }
      } catch (Throwable ignored) {
      }

      try {
         if (this.btnUpTex != null) {
            this.btnUpTex.dispose();
         }
      } catch (Throwable ignored) {
      }

      try {
         if (this.btnDownTex != null) {
            this.btnDownTex.dispose();
         }
      } catch (Throwable ignored) {
      }

   }

   @Override
   public void render(float delta) {
      Gdx.gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
      // The screen is cleared to black every frame before the stage draws.
      Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
      // act runs before draw so that actor actions advance before the frame is drawn.
      this.stage.act(delta);
      this.stage.draw();
   }
}
