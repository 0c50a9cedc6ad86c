/*
 * Answers movement questions about the tile one step from a position in a given direction. Each
 * check finds the neighbor with offsetPosition, fetches its MapTile from the GameScreen and scans
 * the tile's ids. canMove, canClimb and isSolid read TileDefinition flags from Assets.tileLoader,
 * while touchesHazard and touchesClimbable test the static id sets. If no tile exists there, every
 * check returns false. The neighbor is written into one shared scratch TilePos, so each
 * offsetPosition call overwrites the previous result, and one instance must not serve several
 * threads at once.
 */
package app.ui;

import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntSet;

public class MovementChecker {
    public static final IntSet hazardBlockIds = new IntSet();
    public static final IntSet climbBlockIds = new IntSet();

    static {
        // The touches* methods test these fixed id sets. canMove and the other checks use
        // TileDefinition flags instead.
        hazardBlockIds.addAll(2586, 2588, 2590, 2592, 2594, 6965, 5583, 6312, 6058, 5570, 6148, 6966);
        climbBlockIds.addAll(2587, 2589, 2591, 2593, 6967);
    }

    public final GameScreen world;
    /**
     * Reused by offsetPosition to avoid allocating; copy it before the next check if it is needed
     * afterwards.
     */
    public final TilePos scratchPosition = new TilePos(0, 0, 0);
    public MovementChecker(GameScreen world) {
        this.world = world;
    }

    /**
     * The order of the loops sets precedence: any solid id returns true first, then any climbable
     * id, and only then does a hazard id refuse the move. For example ids {solid, hazard} give
     * true, {hazard} alone gives false, and only undefined or plain ids give true.
     */
    public boolean canMove(TilePos current, byte direction) {
        TilePos neighbor = offsetPosition(current, direction);
        MapTile tile = world.getTileAt(neighbor.getX(), neighbor.getY(), neighbor.getZ());
        // No tile at the neighbor means the move is refused.
        if (tile == null) {
            return false;
        }

        IntArray tileIds = tile.getTileIds();
        for (int i = 0; i < tileIds.size; i++) {
            // Ids with no TileDefinition are ignored in every check.
            TileDefinition info = Assets.tileLoader.getTile(tileIds.get(i));
            if (info != null && info.isSolid()) {
                return true;
            }
        }
        for (int i = 0; i < tileIds.size; i++) {
            TileDefinition info = Assets.tileLoader.getTile(tileIds.get(i));
            if (info != null && info.isClimbable()) {
                return true;
            }
        }
        for (int i = 0; i < tileIds.size; i++) {
            TileDefinition info = Assets.tileLoader.getTile(tileIds.get(i));
            if (info != null && info.isHazard()) {
                return false;
            }
        }
        return true;
    }

    public boolean canClimb(TilePos current, byte direction) {
        TilePos neighbor = offsetPosition(current, direction);
        MapTile tile = world.getTileAt(neighbor.getX(), neighbor.getY(), neighbor.getZ());
        if (tile == null) {
            return false;
        }

        IntArray tileIds = tile.getTileIds();
        for (int i = 0; i < tileIds.size; i++) {
            TileDefinition info = Assets.tileLoader.getTile(tileIds.get(i));
            if (info != null && info.isClimbable()) {
                return true;
            }
        }
        return false;
    }

    public boolean isSolid(TilePos current, byte direction) {
        TilePos neighbor = offsetPosition(current, direction);
        MapTile tile = world.getTileAt(neighbor.getX(), neighbor.getY(), neighbor.getZ());
        if (tile == null) {
            return false;
        }

        IntArray tileIds = tile.getTileIds();
        for (int i = 0; i < tileIds.size; i++) {
            TileDefinition info = Assets.tileLoader.getTile(tileIds.get(i));
            if (info != null && info.isSolid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches raw ids against hazardBlockIds only, so an id flagged as a hazard in TileDefinition
     * but absent from the set does not count here.
     */
    public boolean touchesHazard(TilePos current, byte direction) {
        TilePos neighbor = offsetPosition(current, direction);
        MapTile tile = world.getTileAt(neighbor.getX(), neighbor.getY(), neighbor.getZ());
        if (tile == null) {
            return false;
        }

        IntArray tileIds = tile.getTileIds();
        for (int i = 0; i < tileIds.size; i++) {
            if (hazardBlockIds.contains(tileIds.get(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean touchesClimbable(TilePos current, byte direction) {
        TilePos neighbor = offsetPosition(current, direction);
        MapTile tile = world.getTileAt(neighbor.getX(), neighbor.getY(), neighbor.getZ());
        if (tile == null) {
            return false;
        }

        IntArray tileIds = tile.getTileIds();
        for (int i = 0; i < tileIds.size; i++) {
            if (climbBlockIds.contains(tileIds.get(i))) {
                return true;
            }
        }
        return false;
    }

    // Direction codes 100..103 step one tile; any other code keeps the base position
    public final TilePos offsetPosition(TilePos base, byte direction) {
        int x = base.getX();
        int y = base.getY();
        int z = base.getZ();
        switch (direction) {
            // 103 decreases x, 101 increases x, 102 increases y and 100 decreases y, and z never
            // changes: from (5,5,0), code 102 yields (5,6,0).
            case 103 -> {
                scratchPosition.set(x - 1, y, z);
                return scratchPosition;
            }
            case 101 -> {
                scratchPosition.set(x + 1, y, z);
                return scratchPosition;
            }
            case 102 -> {
                scratchPosition.set(x, y + 1, z);
                return scratchPosition;
            }
            case 100 -> {
                scratchPosition.set(x, y - 1, z);
                return scratchPosition;
            }
            default -> {
                // Returns the caller's own object, not the scratch, so an unknown direction makes
                // the checks examine the current tile itself.
                return base;
            }
        }
    }

}
