package app.ui; import com.badlogic.gdx.scenes.scene2d.Stage; public interface StageOwner { Stage getStage(); }
