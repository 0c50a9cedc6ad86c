/*
 * Shows a full-screen backdrop while assets load, then fades it out and switches to the menu.
 * Loading is queued a few frames in, and the asset manager is polled each frame after that. The
 * exit starts only once loading is done and at least minDuration has passed since construction.
 * The loaded, assetsReady and transitioning flags make each of these steps happen once.
 */
package app.ui;

import app.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

public class SplashScreen extends BaseScreen
{
   public final Stage stage;

   public final Texture background;

   public final Image backgroundImage;

   public final Game game;

   /**
    * Minimum time on screen in milliseconds, compared with TimeUtils.millis() readings.
    */
   public final long minDuration = 2500;

   /**
    * Taken in the constructor, so time spent before the first render counts toward minDuration.
    */
   public long startTime;

   public boolean loaded = false;

   public boolean assetsReady = false;

   public int frameCount = 0;

   public boolean transitioning = false;

   public SplashScreen(Game game)
   {
      this.game = game;
      this.stage = new Stage(new ScreenViewport());
      this.background = new Texture(
        Gdx.files.internal("pack1/backdrop_menu_start.png"));
      this.background.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
      this.backgroundImage = new Image(background);
      this.backgroundImage.setFillParent(true);
      backgroundImage.setScaling(Scaling.fill);
      this.stage.addActor(backgroundImage);
      this.startTime = TimeUtils.millis();
   }

   @Override
   public void resize(int width, int height)
   {
      // Passing true recenters the camera, so the stage origin stays at the bottom-left of the
      // window.
      stage.getViewport().update(width, height, true);
   }

   @Override
   public void dispose()
   {
      stage.dispose();
      background.dispose();
   }

   @Override
   public void render(float delta)
   {
      Gdx.gl.glClearColor(0, 0, 0, 1);
      Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

      stage.act(delta);
      stage.draw();

      // Start loading assets on the fifth rendered frame
      if (++frameCount == 5 && !loaded)
      {
         Assets.queueTextures(game.getSettings());
         if (Assets.packsFileExists())
         {
            Assets.reloadGroups(Assets.ReloadGroup.values(), game.getSettings());
         }
         loaded = true;
      }
      // AssetManager.update advances loading a step each frame and returns true once everything
      // queued has finished.
      if (loaded && !assetsReady && Assets.getAssetManager().update())
      {
         assetsReady = true;
      }
      if (assetsReady && !transitioning && TimeUtils.millis() - startTime >= minDuration)
      {
         transitioning = true;
         Assets.loadGraphics(game.getSettings());

         // The exit is posted, so it runs after this frame's draw and not inside stage.act, which
         // would leave stage.draw to draw the disposed stage and backdrop.
         backgroundImage.addAction(Actions.sequence(Actions.fadeOut(1f),
            Actions.run(() -> Gdx.app.postRunnable(() -> exitToMenu()))));
      }
   }

   /**
    * Sets the menu screen before disposing this one, so the stage and backdrop texture are
    * released only after the game has moved off this screen.
    */
   public final void exitToMenu()
   {
      game.setScreen(new MenuScreen(game));
      dispose();
   }
}
