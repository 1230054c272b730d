/*
 * Shows a scrolling, wrapping tile map with OpenGL ES 1.0. A fixed square of MapScreenTile cells,
 * the substrate, mirrors a window of the world; chunk data arriving through processChunk fills it,
 * and present draws it layer by layer from one texture atlas. The camera is a pixel offset (xPos,
 * yPos) fed to an orthographic projection. Dragging moves the camera, and once the view drifts far
 * from the substrate center the substrate is recentered and every cell is reset to new world
 * coordinates. Tapping a tile selects it: this picks a popup kind, renders the popup text into a
 * second texture and may start an Animator that scrolls the popup into view, and tapping the popup
 * then opens a village page or sends troops. Calls into the activity, such as chunk requests,
 * location updates and page requests, are posted to the UI thread through small Runnable classes,
 * and the static tile sizes must be set from screen density before any model is built.
 */
package com.brimevio.valor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLUtils;
import android.util.DisplayMetrics;

import com.badlogic.androidgames.framework.Input;
import com.badlogic.androidgames.framework.Screen;
import com.badlogic.androidgames.framework.gl.BindableVertices;
import com.badlogic.androidgames.framework.gl.Texture;
import com.badlogic.androidgames.framework.impl.GLGame;
import com.badlogic.androidgames.framework.impl.GLGraphics;
import com.brimevio.valor_utils.Translator;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class MapScreen extends Screen {
    private static final int DISPLAY_CHECK_INTERVAL = 10;
    /**
     * Seconds of arrow animation accumulated in present; divided by 0.2 and taken modulo 5 it
     * picks the arrow frame.
     */
    private float animationTimer;
    /**
     * Pixel edge of one tile, shared by all instances and by other code that reads
     * MapScreen.TILE_SIZE. initializeTileSizes sets it to 60 on HD screens and 45 otherwise; the
     * 60 written here only feeds the static initializer below.
     */
    public static float TILE_SIZE = 60.0f;
    /**
     * Popup frame sizes in tiles: every popup is five tiles wide, and three tiles high for the
     * barbarian and normal kinds or four for the guild kind, as built into detailModels and sized
     * in renderDetailTextBitmap.
     */
    public static final int DETAIL_ATLAS_WIDTH = 5;
    public static final int SMALL_DETAIL_ATLAS_HEIGHT = 3;
    public static final int LARGE_DETAIL_ATLAS_HEIGHT = 4;
    /**
     * Layer ids only choose which MapScreenTile field shouldDraw reads. The order in which layers
     * appear on screen comes from the call order in present, not from these values.
     */
    public static final int TERRAIN_LAYER = 7;
    public static final int DIVIDER_LAYER = 8;
    public static final int TRUCE_LAYER = 9;
    public static final int BEGINNERS_LAYER = 10;
    public static final int GRASS_LAYER = 0;
    public static final int SELECTOR_LAYER = 1;
    public static final int BUILDING_LAYER = 2;
    public static final int FLAG_LAYER = 3;
    public static final int RALLY_LAYER = 4;
    public static final int MOUNTAIN_LAYER = 5;
    public static final int DETAIL_LAYER = 6;
    /**
     * Popup kinds are stored in MapScreenTile.selector. They serve as the index into detailModels
     * and as the key for popup height and text layout; a selector of -1 means the tile is not
     * selected.
     */
    public static final int BARBARIAN_DETAIL = 0;
    public static final int NORMAL_DETAIL = 1;
    public static final int GUILD_DETAIL = 2;
    /**
     * Atlas size in pixels, used to turn cell positions into texture coordinates. A cell spans
     * TILE_SIZE atlas pixels, so with 60-pixel tiles one cell covers 60/1024, about 0.0586, of the
     * width.
     */
    private static float atlasWidth = 1024.0f;
    private static float atlasHeight = 1024.0f;
    /**
     * Pixel size of the whole square substrate. Tile rows are laid out downward from this value,
     * so substrate row 0 sits at the top of the pixel space.
     */
    private static float SUBSTRATE_PIXEL_SIZE;
    /**
     * World tile rectangle covered by the substrate. left/top are the world coordinates of
     * substrate cell (0,0); right/bottom may run past the world size, and convertWorldToSubstrate
     * uses that overrun to handle wrapping.
     */
    private final Rect mSubstrateWorldBounds;
    /**
     * Substrate cells in row-major order, index = row * TILES_ON_SIDE_OF_SUBSTRATE + column. Once
     * populated, cells are reset or modified in place; destroyTiles sets the array to null.
     */
    public MapScreenTile[] mPlaces;
    /**
     * One quad per atlas cell. Each model's id equals its array index and is compared with the
     * tile value that shouldDraw returns for the layer.
     */
    private final BindableVertices[] buildingModels;
    private final BindableVertices[] grassModels;
    private final BindableVertices flagModel;
    private final BindableVertices beginnersModel;
    private final BindableVertices[] rallyModels;
    private final BindableVertices truceModel;
    private final BindableVertices selectorModel;
    private final BindableVertices[] detailModels;
    private final BindableVertices[] terrainModels;
    private final BindableVertices[] dividerModels;
    private final BindableVertices[] arrowModels;
    /**
     * Pixel position of the view's bottom-left corner in substrate pixel space, used as the left
     * and bottom of the orthographic projection. Pixel y grows upward.
     */
    public int xPos;
    public int yPos;
    /**
     * Pixels dragged since the last centerScreen. When either value passes half the substrate
     * minus a screen dimension, update recenters the substrate.
     */
    public int xCenterOffset;
    public int yCenterOffset;
    /**
     * True only while the tutorial is between its map step and its rally point step; it enables
     * tracking of the nearest barbarian tile, which present marks with an arrow.
     */
    private boolean showArrow;
    /**
     * Squared tile distance from (firstX, firstY) to barbarian, kept so later candidates can be
     * compared against it.
     */
    private float barbDistance;
    private MapScreenTile barbarian;
    /**
     * A drag counts as a move once traveled passes a quarter tile. Both fields reset when the last
     * pointer lifts.
     */
    private boolean moved;
    private double traveled;
    /**
     * Tile whose popup is shown, or null. While selected, its selector field holds the popup kind.
     */
    private MapScreenTile selected;
    Animator animator;
    /**
     * Stays -1 until the first popup upload generates the GL texture that holds popup text; after
     * that the same texture is reused.
     */
    private int mDetailTextureId;
    /**
     * Frame counter. When no animation is running, every tenth frame triggers displayCheck.
     */
    private int tick;
    private GLGraphics glGraphics;
    final MapGLGame mActivity;
    /**
     * Texture coordinates for unit 1 that stretch the whole popup text texture across the popup
     * quad.
     */
    final FloatBuffer mTextureVertices;
    private Texture tileTexture;
    /**
     * Last event seen for each pointer id, used as the base for drag deltas. The entry is removed
     * on release.
     */
    private HashMap<Integer, Input.TouchEvent> previousTouch;
    /**
     * World tile the view was last centered on by the constructor or updateCenterPoint; it is the
     * origin for the nearest-barbarian search.
     */
    private int firstX;
    private int firstY;
    /**
     * Set after a popup tap opens something, so later touches are ignored until resume clears the
     * flag.
     */
    private boolean enteringNextPage;
    /**
     * World origins of chunks already applied to the substrate. processChunk skips these and
     * displayCheck does not request them; the set is emptied on every recenter.
     */
    HashSet<Point> displayedChunks;
    /**
     * Point thresholds passed to MapScreenTile.setPointMap. The five built-in values apply unless
     * the constructor receives a mapping.
     */
    private int[] villagePointMapping;
    private boolean isHD;

    static {
        // Computed from the default tile size. The constructor's initializeTileSizes call replaces
        // it before any tile is laid out.
        SUBSTRATE_PIXEL_SIZE = MapScreen.TILE_SIZE * MapConstants.TILES_ON_SIDE_OF_SUBSTRATE;
    }

    public MapScreen(final MapGLGame game, final int x, final int y, final HashMap<String, Integer> inPointMapping) {
        super(game);
        this.animationTimer = 0.0f;
        this.showArrow = false;
        this.barbDistance = 0.0f;
        this.barbarian = null;
        this.moved = false;
        this.traveled = 0.0;
        this.selected = null;
        this.animator = null;
        this.mDetailTextureId = -1;
        this.tick = 0;
        this.villagePointMapping = new int[] { 0, 1500, 4000, 10000, 40000 };
        this.firstX = x;
        this.firstY = y;
        final int currentStep = Tutorial.getCurrentStep();
        // The arrow is shown only while the tutorial is unfinished and its current step lies
        // between TUTORIAL_MAP and TUTORIAL_RALLY_POINT, both inclusive.
        this.showArrow = (!Tutorial.isComplete() && currentStep >= Tutorial.TUTORIAL_MAP && currentStep <= Tutorial.TUTORIAL_RALLY_POINT);
        this.previousTouch = new HashMap<Integer, Input.TouchEvent>();
        this.glGraphics = game.getGLGraphics();
        this.mActivity = game;
        // The starting location is handed to the activity on the UI thread through UpdateLocation.
        this.mActivity.runOnUiThread(new UpdateLocation(new Point(x, y)));
        final DisplayMetrics dm = this.mActivity.getResources().getDisplayMetrics();
        // HD needs both more than 160 dpi and a GL surface at least 480 pixels wide. For example,
        // a 240-dpi screen with a 320-pixel surface still uses 45-pixel tiles.
        this.isHD = (dm.densityDpi > 160 && this.glGraphics.getWidth() >= 480);
        // Must run before centerScreen and before any getModelAtIndex call, because both read
        // TILE_SIZE and SUBSTRATE_PIXEL_SIZE.
        initializeTileSizes(this.isHD);
        this.mSubstrateWorldBounds = new Rect();
        // Sets mSubstrateWorldBounds and xPos/yPos; populateModelWithBlanks below depends on those
        // bounds.
        this.centerScreen(x, y);
        (this.buildingModels = new BindableVertices[55])[0] = this.getModelAtIndex(5, 0, 0);
        this.buildingModels[1] = this.getModelAtIndex(0, 4, 1);
        this.buildingModels[2] = this.getModelAtIndex(5, 3, 2);
        this.buildingModels[3] = this.getModelAtIndex(5, 2, 3);
        this.buildingModels[4] = this.getModelAtIndex(3, 1, 4);
        this.buildingModels[5] = this.getModelAtIndex(4, 0, 5);
        this.buildingModels[6] = this.getModelAtIndex(4, 2, 6);
        this.buildingModels[7] = this.getModelAtIndex(0, 5, 7);
        this.buildingModels[8] = this.getModelAtIndex(1, 5, 8);
        this.buildingModels[9] = this.getModelAtIndex(1, 4, 9);
        this.buildingModels[10] = this.getModelAtIndex(3, 5, 10);
        this.buildingModels[11] = this.getModelAtIndex(4, 1, 11);
        this.buildingModels[12] = this.getModelAtIndex(4, 3, 12);
        this.buildingModels[13] = this.getModelAtIndex(4, 4, 13);
        this.buildingModels[14] = this.getModelAtIndex(5, 1, 14);
        this.buildingModels[15] = this.getModelAtIndex(9, 1, 15);
        this.buildingModels[16] = this.getModelAtIndex(9, 0, 16);
        this.buildingModels[17] = this.getModelAtIndex(8, 0, 17);
        this.buildingModels[18] = this.getModelAtIndex(8, 1, 18);
        this.buildingModels[19] = this.getModelAtIndex(7, 0, 19);
        this.buildingModels[20] = this.getModelAtIndex(5, 5, 20);
        this.buildingModels[21] = this.getModelAtIndex(5, 4, 21);
        this.buildingModels[22] = this.getModelAtIndex(6, 0, 22);
        this.buildingModels[23] = this.getModelAtIndex(6, 1, 23);
        this.buildingModels[24] = this.getModelAtIndex(7, 1, 24);
        this.buildingModels[25] = this.getModelAtIndex(3, 2, 25);
        this.buildingModels[26] = this.getModelAtIndex(3, 0, 26);
        this.buildingModels[27] = this.getModelAtIndex(4, 5, 27);
        this.buildingModels[28] = this.getModelAtIndex(2, 4, 28);
        this.buildingModels[29] = this.getModelAtIndex(2, 5, 29);
        this.buildingModels[30] = this.getModelAtIndex(14, 0, 30);
        this.buildingModels[31] = this.getModelAtIndex(14, 1, 31);
        this.buildingModels[32] = this.getModelAtIndex(14, 2, 32);
        this.buildingModels[33] = this.getModelAtIndex(14, 3, 33);
        this.buildingModels[34] = this.getModelAtIndex(14, 4, 34);
        this.buildingModels[35] = this.getModelAtIndex(16, 0, 35);
        this.buildingModels[36] = this.getModelAtIndex(16, 1, 36);
        this.buildingModels[37] = this.getModelAtIndex(16, 2, 37);
        this.buildingModels[38] = this.getModelAtIndex(16, 3, 38);
        this.buildingModels[39] = this.getModelAtIndex(16, 4, 39);
        this.buildingModels[40] = this.getModelAtIndex(14, 5, 40);
        this.buildingModels[41] = this.getModelAtIndex(14, 6, 41);
        this.buildingModels[42] = this.getModelAtIndex(14, 7, 42);
        this.buildingModels[43] = this.getModelAtIndex(14, 8, 43);
        this.buildingModels[44] = this.getModelAtIndex(14, 9, 44);
        this.buildingModels[45] = this.getModelAtIndex(15, 5, 45);
        this.buildingModels[46] = this.getModelAtIndex(15, 6, 46);
        this.buildingModels[47] = this.getModelAtIndex(15, 7, 47);
        this.buildingModels[48] = this.getModelAtIndex(15, 8, 48);
        this.buildingModels[49] = this.getModelAtIndex(15, 9, 49);
        this.buildingModels[50] = this.getModelAtIndex(15, 0, 50);
        this.buildingModels[51] = this.getModelAtIndex(15, 1, 51);
        this.buildingModels[52] = this.getModelAtIndex(15, 2, 52);
        this.buildingModels[53] = this.getModelAtIndex(15, 3, 53);
        this.buildingModels[54] = this.getModelAtIndex(15, 4, 54);
        (this.grassModels = new BindableVertices[2])[0] = this.getModelAtIndex(2, 3, 0);
        this.grassModels[1] = this.getModelAtIndex(0, 3, 1);
        this.flagModel = this.getModelAtIndex(1, 3, 0);
        this.beginnersModel = this.getModelAtIndex(7, 11, 0);
        (this.rallyModels = new BindableVertices[5])[0] = this.getModelAtIndex(3, 3, 0);
        this.rallyModels[1] = this.getModelAtIndex(3, 4, 1);
        this.rallyModels[2] = this.getModelAtIndex(4, 6, 2);
        this.rallyModels[3] = this.getModelAtIndex(5, 6, 3);
        this.rallyModels[4] = this.getModelAtIndex(5, 11, 4);
        this.truceModel = this.getModelAtIndex(6, 11, 0);
        // Three tiles wide and one high. present draws it one tile left of the selected tile, so
        // it covers that tile and one neighbor on each side.
        this.selectorModel = this.getModelAtIndex(0, 6, 3, 1, 0);
        (this.detailModels = new BindableVertices[3])[0] = this.getModelAtIndex(0, 7, 5, 3, 0);
        this.detailModels[1] = this.getModelAtIndex(5, 7, 5, 3, 1);
        this.detailModels[2] = this.getModelAtIndex(6, 3, 5, 4, 2);
        (this.terrainModels = new BindableVertices[12])[0] = this.getModelAtIndex(5, 10, 0);
        this.terrainModels[1] = this.getModelAtIndex(3, 6, 1);
        this.terrainModels[2] = this.getModelAtIndex(6, 10, 2);
        this.terrainModels[3] = this.getModelAtIndex(7, 10, 3);
        this.terrainModels[4] = this.getModelAtIndex(0, 0, 3, 3, 4);
        this.terrainModels[5] = this.getModelAtIndex(9, 10, 3, 3, 5);
        this.terrainModels[6] = this.getModelAtIndex(0, 12, 3, 3, 6);
        this.terrainModels[7] = this.getModelAtIndex(3, 12, 3, 3, 7);
        this.terrainModels[8] = this.getModelAtIndex(11, 3, 3, 3, 8);
        this.terrainModels[9] = this.getModelAtIndex(6, 12, 3, 3, 9);
        this.terrainModels[10] = this.getModelAtIndex(11, 6, 3, 3, 10);
        this.terrainModels[11] = this.getModelAtIndex(11, 0, 3, 3, 11);
        (this.dividerModels = new BindableVertices[3])[0] = this.getModelAtIndex(6, 2, 2);
        this.dividerModels[1] = this.getModelAtIndex(7, 2, 1);
        this.dividerModels[2] = this.getModelAtIndex(8, 2, 0);
        (this.arrowModels = new BindableVertices[5])[0] = this.getModelAtIndex(0, 10, 1, 2, 0);
        this.arrowModels[1] = this.getModelAtIndex(1, 10, 1, 2, 1);
        this.arrowModels[2] = this.getModelAtIndex(2, 10, 1, 2, 2);
        this.arrowModels[3] = this.getModelAtIndex(3, 10, 1, 2, 3);
        this.arrowModels[4] = this.getModelAtIndex(4, 10, 1, 2, 4);
        // Corner order matches the quad vertices built by getModelAtIndex: bottom-left,
        // bottom-right, top-right, top-left.
        final float[] squareTextureVertices = { 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f };
        // GL reads client arrays from direct buffers in native byte order; the buffer holds 4
        // bytes per float.
        final ByteBuffer tbb = ByteBuffer.allocateDirect(squareTextureVertices.length * 4);
        tbb.order(ByteOrder.nativeOrder());
        this.mTextureVertices = tbb.asFloatBuffer();
        this.mTextureVertices.put(squareTextureVertices);
        ((Buffer) this.mTextureVertices).flip();
        // Keys are read as "1" to "n", with key "k" filling index k-1. A missing key unboxes null
        // and throws. Without a mapping, the five built-in thresholds stay in use.
        if (inPointMapping != null) {
            this.villagePointMapping = new int[inPointMapping.size()];
            for (int i = 0; i < inPointMapping.size(); ++i) {
                this.villagePointMapping[i] = (int) inPointMapping.get(Integer.toString(i + 1));
            }
        }
        MapScreenTile.setPointMap(this.villagePointMapping);
        // Fills every substrate cell before the first chunk request, so processChunk always finds
        // a tile to modify.
        this.populateModelWithBlanks();
        this.displayedChunks = new HashSet<Point>();
        this.requestTilesOnScreen();
    }

    /**
     * Creates a blank tile for every substrate cell, wrapping its world coordinate with
     * normalizeInt. Row y is placed at pixel SUBSTRATE_PIXEL_SIZE - y * TILE_SIZE, so with
     * 60-pixel tiles row 2 sits 120 pixels below the top. An existing array is reused, but every
     * cell gets a new tile.
     */
    private void populateModelWithBlanks() {
        if (this.mPlaces == null) {
            this.mPlaces = new MapScreenTile[MapConstants.NUMBER_OF_TILES_IN_SUBSTRATE];
        }
        for (int y = 0; y < MapConstants.TILES_ON_SIDE_OF_SUBSTRATE; ++y) {
            final float y2 = MapScreen.SUBSTRATE_PIXEL_SIZE - y * MapScreen.TILE_SIZE;
            final int yChunk = y * MapConstants.TILES_ON_SIDE_OF_SUBSTRATE;
            for (int x = 0; x < MapConstants.TILES_ON_SIDE_OF_SUBSTRATE; ++x) {
                final Point worldCoord = new Point(this.mSubstrateWorldBounds.left + x, this.mSubstrateWorldBounds.top + y);
                final MapModel mapModel = ValorApplication.getApplication().getMapModel();
                final int width = ((Number) mapModel.getProperty("mWorldWidth")).intValue();
                final int height = ((Number) mapModel.getProperty("mWorldHeight")).intValue();
                worldCoord.x = MapConstants.normalizeInt(worldCoord.x, width);
                worldCoord.y = MapConstants.normalizeInt(worldCoord.y, height);
                final MapScreenTile old = new MapScreenTile(worldCoord.x, worldCoord.y);
                old.x = x * MapScreen.TILE_SIZE;
                old.y = y2;
                this.mPlaces[yChunk + x] = old;
            }
        }
    }

    /**
     * Releases each tile and sets the array to null; populateModelWithBlanks can build it again.
     */
    public void destroyTiles() {
        for (final MapScreenTile tile : this.mPlaces) {
            tile.destroyTile();
        }
        this.mPlaces = null;
    }

    /**
     * Applies one chunk of server tiles to the substrate. It ignores empty data and
     * already-applied origins, converts the chunk's world origin to substrate coordinates, and
     * copies the tiles in row by row. While the arrow is active, it also tracks the nearest
     * barbarian tile.
     */
    public void processChunk(final MapTile[] data, final Point chunkOrigin) {
        if (data == null || data.length == 0) {
            return;
        }
        if (this.displayedChunks.contains(chunkOrigin)) {
            return;
        }
        // The origin is recorded before the range check, so a chunk rejected below is also skipped
        // on later calls until the set is cleared.
        this.displayedChunks.add(chunkOrigin);
        final Point substrateOrigin = new Point(chunkOrigin);
        final Point point = MapConstants.getChunkSize(substrateOrigin);
        this.convertWorldToSubstrate(substrateOrigin);
        final int width = point.x;
        final int height = point.y;
        // A chunk is applied only if it lies wholly inside the substrate; a chunk that only partly
        // overlaps is dropped.
        if (substrateOrigin.x < 0 || substrateOrigin.x + width > MapConstants.TILES_ON_SIDE_OF_SUBSTRATE || substrateOrigin.y < 0 || substrateOrigin.y + height > MapConstants.TILES_ON_SIDE_OF_SUBSTRATE) {
            return;
        }
        int count = 0;
        // data is read in the chunk's own row-major order, so chunk cell (x, y) takes data[y *
        // width + x].
        for (int y = 0; y < height; ++y) {
            final int yChunk = (substrateOrigin.y + y) * MapConstants.TILES_ON_SIDE_OF_SUBSTRATE;
            for (int x = 0; x < width; ++x) {
                final int s = substrateOrigin.x + x + yChunk;
                final MapScreenTile old = this.mPlaces[s];
                old.modifyTile(data[count]);
                // Uses squared distance to avoid a square root. A barbarian 3 columns right and 4
                // rows down gives 25 and replaces any earlier candidate scoring more than 25; a
                // tie keeps the earlier tile.
                if (this.showArrow && old.isBarbarian()) {
                    final int xDist = old.getWorldCoordX() - this.firstX;
                    final int yDist = old.getWorldCoordY() - this.firstY;
                    final float distance = xDist * xDist + yDist * yDist;
                    if (this.barbarian == null || distance < this.barbDistance) {
                        this.barbDistance = distance;
                        this.barbarian = old;
                    }
                }
                ++count;
            }
        }
    }

    /**
     * Recenters the map on a new world tile. It wraps the point, rebuilds the substrate window
     * around it, resets every cell to its new world coordinate, forgets applied chunks, requests
     * the visible ones and reports the new location.
     */
    public void updateCenterPoint(final int x, final int y) {
        this.firstX = x;
        this.firstY = y;
        final Point inPoint = new Point(x, y);
        final MapModel mapModel = ValorApplication.getApplication().getMapModel();
        final int width = ((Number) mapModel.getProperty("mWorldWidth")).intValue();
        final int height = ((Number) mapModel.getProperty("mWorldHeight")).intValue();
        inPoint.x = MapConstants.normalizeInt(inPoint.x, width);
        inPoint.y = MapConstants.normalizeInt(inPoint.y, height);
        // The tracked barbarian is forgotten because its tile object is about to be reset to
        // another world coordinate; later chunks pick a new one.
        this.barbarian = null;
        this.centerScreen(inPoint.x, inPoint.y);
        for (int pointY = 0; pointY < MapConstants.TILES_ON_SIDE_OF_SUBSTRATE; ++pointY) {
            final int yChunk = pointY * MapConstants.TILES_ON_SIDE_OF_SUBSTRATE;
            for (int pointX = 0; pointX < MapConstants.TILES_ON_SIDE_OF_SUBSTRATE; ++pointX) {
                final Point worldCoord = new Point(this.mSubstrateWorldBounds.left + pointX, this.mSubstrateWorldBounds.top + pointY);
                worldCoord.x = MapConstants.normalizeInt(worldCoord.x, width);
                worldCoord.y = MapConstants.normalizeInt(worldCoord.y, height);
                this.mPlaces[pointX + yChunk].reset(worldCoord.x, worldCoord.y);
            }
        }
        // Cleared so that chunks for the new window are applied even if the same origins were
        // applied before.
        this.displayedChunks.clear();
        this.updateCamera();
        this.requestTilesOnScreen();
        this.mActivity.runOnUiThread(new UpdateLocation(new Point(inPoint.x, inPoint.y)));
    }

    /**
     * Projects the screen-sized pixel window whose bottom-left corner is (xPos, yPos). Every quad
     * is drawn at z 0, which lies inside the near and far range of 1 and -1.
     */
    private void updateCamera() {
        final GL10 gl = this.glGraphics.getGL();
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof((float) this.xPos, (float) (this.xPos + this.glGraphics.getWidth()), (float) this.yPos, (float) (this.yPos + this.glGraphics.getHeight()), 1.0f, -1.0f);
    }

    /**
     * Picks a substrate origin 30 tiles lower in both world coordinates than (x, y), wraps it and
     * snaps it with convertTileToChunk, then places the view so that the tile's pixel lies at
     * screen center plus (xAdd, yAdd). The drag offsets are reset because the view now sits at the
     * substrate's chosen position.
     */
    private void centerScreen(final int x, final int y, final int xAdd, final int yAdd) {
        final Point substrateOrigin = new Point(x - 30, y - 30);
        final MapModel mapModel = ValorApplication.getApplication().getMapModel();
        final int width = ((Number) mapModel.getProperty("mWorldWidth")).intValue();
        final int height = ((Number) mapModel.getProperty("mWorldHeight")).intValue();
        substrateOrigin.x = MapConstants.normalizeInt(substrateOrigin.x, width);
        substrateOrigin.y = MapConstants.normalizeInt(substrateOrigin.y, height);
        MapConstants.convertTileToChunk(substrateOrigin);
        this.mSubstrateWorldBounds.left = substrateOrigin.x;
        this.mSubstrateWorldBounds.top = substrateOrigin.y;
        this.mSubstrateWorldBounds.right = substrateOrigin.x + MapConstants.TILES_ON_SIDE_OF_SUBSTRATE;
        this.mSubstrateWorldBounds.bottom = substrateOrigin.y + MapConstants.TILES_ON_SIDE_OF_SUBSTRATE;
        final Point pixel = new Point(x, y);
        // The converted pixel is the bottom-left corner of tile (x, y) within the new substrate.
        this.convertWorldToPixel(pixel);
        this.xPos = pixel.x - this.glGraphics.getWidth() / 2 + xAdd;
        this.yPos = pixel.y - this.glGraphics.getHeight() / 2 + yAdd;
        this.xCenterOffset = 0;
        this.yCenterOffset = 0;
        this.updateCamera();
    }

    public void centerScreen(final int x, final int y) {
        // Adds half a tile on both axes because converted pixels are a tile's bottom-left corner;
        // this puts the middle of the tile at screen center. With 60-pixel tiles that is 30
        // pixels.
        this.centerScreen(x, y, (int) MapScreen.TILE_SIZE / 2, (int) MapScreen.TILE_SIZE / 2);
    }

    /**
     * Reverses the pixel layout: the column is x / TILE_SIZE, and the row counts down from the top
     * edge. With 60-pixel tiles, a pixel 150 below the top gives row 2.
     */
    private static void convertPixelToSubstrate(final Point ioCoord) {
        ioCoord.x /= (int) MapScreen.TILE_SIZE;
        ioCoord.y = ((int) MapScreen.SUBSTRATE_PIXEL_SIZE - ioCoord.y) / (int) MapScreen.TILE_SIZE;
    }

    private void convertPixelToWorld(final Point ioCoord) {
        convertPixelToSubstrate(ioCoord);
        convertSubstrateToWorld(ioCoord);
    }

    /**
     * The result can exceed the world size where the substrate runs past the world edge; callers
     * that need a real world coordinate apply normalizeInt.
     */
    private void convertSubstrateToWorld(final Point ioCoord) {
        ioCoord.x += this.mSubstrateWorldBounds.left;
        ioCoord.y += this.mSubstrateWorldBounds.top;
    }

    /**
     * Gives the bottom-left pixel of the tile, the same spot where populateModelWithBlanks places
     * it.
     */
    public void convertWorldToPixel(final Point ioCoord) {
        convertWorldToSubstrate(ioCoord);
        ioCoord.x = (int) (ioCoord.x * MapScreen.TILE_SIZE);
        ioCoord.y = (int) MapScreen.SUBSTRATE_PIXEL_SIZE - ioCoord.y * (int) MapScreen.TILE_SIZE;
    }

    /**
     * Handles wrapping when the substrate runs past the world edge. In a 500-wide world with
     * bounds starting at 480 and right beyond 500, a column below right - 500, such as 5, becomes
     * 505 and then substrate column 25. Columns not in that overrun only have left subtracted.
     */
    public void convertWorldToSubstrate(final Point ioCoord) {
        final MapModel mapModel = ValorApplication.getApplication().getMapModel();
        final int width = ((Number) mapModel.getProperty("mWorldWidth")).intValue();
        final int height = ((Number) mapModel.getProperty("mWorldHeight")).intValue();
        if (this.mSubstrateWorldBounds.right > width && ioCoord.x < this.mSubstrateWorldBounds.right - width) {
            ioCoord.x += width;
        }
        if (this.mSubstrateWorldBounds.bottom > height && ioCoord.y < this.mSubstrateWorldBounds.bottom - height) {
            ioCoord.y += height;
        }
        ioCoord.x -= this.mSubstrateWorldBounds.left;
        ioCoord.y -= this.mSubstrateWorldBounds.top;
    }

    /**
     * Asks for the chunks between the top-left and bottom-right visible tiles, widened by six
     * tiles to the left and six below the visible area.
     */
    private void requestTilesOnScreen() {
        final Point minTile = new Point(this.xPos - (int) MapScreen.TILE_SIZE * 6, this.yPos + this.glGraphics.getHeight());
        this.convertPixelToWorld(minTile);
        final Point maxTile = new Point(this.xPos + this.glGraphics.getWidth(), this.yPos - (int) MapScreen.TILE_SIZE * 6);
        this.convertPixelToWorld(maxTile);
        this.mActivity.runOnUiThread(new ChunkRunnable(minTile, maxTile));
    }

    /**
     * HD heights are the SD heights times about 4/3, the same factor as the text density in
     * renderDetailTextBitmap. Any other selector, such as -1, gives 0.
     */
    private int getSelectionDetailsHeight(final int selectorNumber) {
        int height = 0;
        switch (selectorNumber) {
            case MapScreen.BARBARIAN_DETAIL: {
                height = (this.isHD ? 120 : 90);
                break;
            }
            case MapScreen.NORMAL_DETAIL: {
                height = (this.isHD ? 147 : 110);
                break;
            }
            case MapScreen.GUILD_DETAIL: {
                height = (this.isHD ? 174 : 130);
                break;
            }
        }
        return height;
    }

    @Override
    public void update(final float deltaTime) {
        this.updateCamera();
        final List<Input.TouchEvent> touchEvents = this.game.getInput().getTouchEvents();
        // In tutorial mode every touch of this frame is dropped, so the map neither scrolls nor
        // selects.
        if (ValorApplication.getApplication().getTutorialManager().tutorialMode) {
            touchEvents.clear();
        }
        for (final Input.TouchEvent event : touchEvents) {
            final Integer pointer = new Integer(event.pointer);
            // Released and unknown events are not remembered and skip the popup check.
            switch (event.type) {
                case 1: {
                    this.previousTouch.remove(pointer);
                    // After a popup tap that opens a page, input is ignored until resume() clears the
                    // flag.
                    if (this.enteringNextPage) {
                        continue;
                    }
                    // A release after a drag only requests the newly exposed tiles; a release
                    // without a drag counts as a tap.
                    if (this.moved) {
                        this.requestTilesOnScreen();
                    } else {
                        // Screen y grows downward and pixel y upward, so the touch is flipped
                        // against the screen height before the camera offset is added. For
                        // example, a tap at y 100 on an 800-pixel screen with yPos 0 becomes pixel
                        // y 700.
                        final int touchX = this.xPos + event.x;
                        final int touchY = this.yPos + (this.glGraphics.getHeight() - event.y);
                        final Point touchPoint = new Point(touchX, touchY);
                        convertPixelToSubstrate(touchPoint);
                        // Tile row r covers pixels from S - rT up to S - rT + T, so (S - y) / T
                        // gives r - 1 for points inside it; adding one row gives the tapped row.
                        final MapScreenTile tile = this.mPlaces[(touchPoint.y + 1) * MapConstants.TILES_ON_SIDE_OF_SUBSTRATE + touchPoint.x];
                        this.selectTile(tile);
                    }
                    // Drag state resets only when no pointer is still down, so lifting one of two
                    // fingers keeps the drag going.
                    if (this.previousTouch.isEmpty()) {
                        this.traveled = 0.0;
                        this.moved = false;
                    }
                    continue;
                }
                case 2: {
                    // Ignored while an animation runs or when this pointer has no earlier event.
                    // break still stores the event, so the next move has a base.
                    if (this.animator != null || !this.previousTouch.containsKey(pointer)) {
                        break;
                    }
                    final Input.TouchEvent oldEvent = this.previousTouch.get(pointer);
                    // x change is old minus new, so dragging right moves the camera left. y uses
                    // new minus old because screen y runs opposite to pixel y.
                    final int xChange = oldEvent.x - event.x;
                    this.xPos += xChange;
                    this.xCenterOffset += xChange;
                    final int yChange = event.y - oldEvent.y;
                    this.yPos += yChange;
                    this.yCenterOffset += yChange;
                    // The world tile at the screen center, after wrapping, is reported to the
                    // activity as the current location.
                    final Point location = new Point(this.xPos + this.glGraphics.getWidth() / 2, this.yPos + this.glGraphics.getHeight() / 2);
                    this.convertPixelToWorld(location);
                    final MapModel mapModel = ValorApplication.getApplication().getMapModel();
                    final int width = ((Number) mapModel.getProperty("mWorldWidth")).intValue();
                    final int height = ((Number) mapModel.getProperty("mWorldHeight")).intValue();
                    location.x = MapConstants.normalizeInt(location.x, width);
                    location.y = MapConstants.normalizeInt(location.y, height);
                    this.mActivity.runOnUiThread(new UpdateLocation(location));
                    // Recenters once the drag offset leaves less than a screen's width or height
                    // of room between the view and the edge of the substrate window.
                    if (Math.abs(this.yCenterOffset) > MapScreen.SUBSTRATE_PIXEL_SIZE / 2.0f - this.glGraphics.getHeight() || Math.abs(this.xCenterOffset) > MapScreen.SUBSTRATE_PIXEL_SIZE / 2.0f - this.glGraphics.getWidth()) {
                        this.barbarian = null;
                        // Converting the camera corner to a tile and back gives that tile's corner
                        // pixel, so xAdd and yAdd hold the sub-tile remainder. Passing them on
                        // keeps the view from jumping by part of a tile when the substrate moves.
                        final Point oldCenterPoint = new Point(this.xPos, this.yPos);
                        this.convertPixelToWorld(oldCenterPoint);
                        this.convertWorldToPixel(oldCenterPoint);
                        final int xAdd = this.xPos - oldCenterPoint.x;
                        final int yAdd = this.yPos - oldCenterPoint.y;
                        this.centerScreen(location.x, location.y, xAdd, yAdd);
                        for (int y = 0; y < MapConstants.TILES_ON_SIDE_OF_SUBSTRATE; ++y) {
                            final int yChunk = y * MapConstants.TILES_ON_SIDE_OF_SUBSTRATE;
                            for (int x = 0; x < MapConstants.TILES_ON_SIDE_OF_SUBSTRATE; ++x) {
                                final Point worldCoord = new Point(this.mSubstrateWorldBounds.left + x, this.mSubstrateWorldBounds.top + y);
                                worldCoord.x = MapConstants.normalizeInt(worldCoord.x, width);
                                worldCoord.y = MapConstants.normalizeInt(worldCoord.y, height);
                                this.mPlaces[x + yChunk].reset(worldCoord.x, worldCoord.y);
                            }
                        }
                        this.displayedChunks.clear();
                    }
                    // Path length accumulates until it passes a quarter tile, which is 15 pixels
                    // at 60-pixel tiles. After that, moved stays true until every pointer lifts.
                    if (!this.moved) {
                        this.traveled += Math.sqrt(xChange * xChange + yChange * yChange);
                        this.moved = (this.traveled > MapScreen.TILE_SIZE / 4.0f);
                    }
                    // With no movement, the camera and chunk state are left alone.
                    if (xChange == 0 && yChange == 0) {
                        break;
                    }
                    this.updateCamera();
                    this.displayCheck();
                    break;
                }
                // A press only records the event as the drag base and goes on to the popup check
                // below.
                case 0: {
                    break;
                }
                default: {
                    continue;
                }
            }
            // Only press and drag events are stored here; release events were removed and skipped
            // above.
            this.previousTouch.put(pointer, event);
            // A touch inside the shown popup opens something, and any touch outside it deselects.
            // The check runs on both press and drag events.
            if (!this.enteringNextPage && this.selected != null) {
                final int touchX2 = this.xPos + event.x;
                final int touchY2 = this.yPos + (this.glGraphics.getHeight() - event.y);
                final Rect popupRect = this.getRectangleOfPopup();
                if (!this.enteringNextPage && popupRect.contains(touchX2, touchY2)) {
                    this.enteringNextPage = true;
                    this.mActivity.onClick(null);
                    // The jump zone is the popup's first 40 pixels (HD) or 30 pixels above its
                    // lower edge, nearest the tile; with 60-pixel tiles it runs from tile.y + 90
                    // to tile.y + 130. A tap there jumps to the player's own city or sends troops
                    // to any other city, while a tap elsewhere in the popup calls
                    // callVillageForEnter.
                    final Rect jumpZone = new Rect(popupRect);
                    jumpZone.bottom = jumpZone.top;
                    jumpZone.bottom += (this.isHD ? 40 : 30);
                    final String targetCoordinate = this.selected.getStringCoords();
                    final MapCityModel cm = ValorApplication.getApplication().getMapModel().cityModelForCoordinate(targetCoordinate);
                    boolean isAbandoned = false;
                    if (cm != null) {
                        isAbandoned = (Boolean) cm.getProperty("mIsAbandoned");
                    }
                    if (!isAbandoned) {
                        if (jumpZone.contains(touchX2, touchY2)) {
                            final CityModel myCity = ValorApplication.getApplication().getCityModel();
                            if (targetCoordinate.equals(myCity.getProperty("mCoords"))) {
                                this.mActivity.runOnUiThread(new CallJumpToVillageRunnable(this.selected));
                            } else {
                                this.mActivity.runOnUiThread(new CallVillageRunnable(this.selected, true));
                            }
                        } else {
                            this.mActivity.runOnUiThread(new CallVillageRunnable(this.selected, false));
                        }
                    }
                    // Nothing opens for an abandoned city, so taps go on.
                    this.enteringNextPage = !isAbandoned;
                    // Leaves the event loop, so the remaining touches of this frame are not
                    // handled.
                    break;
                }
                // Reached for any press or drag outside the popup, including a drag that scrolls
                // the map.
                this.deselectTile();
            }
        }
        // Selecting again every frame refreshes the popup kind and text texture from the latest
        // models, and starts a scroll animation if the popup has left the view.
        if (this.selected != null) {
            this.selectTile(this.selected);
        }
        ++this.tick;
        // While an animation runs, it drives the camera instead of touch input; chunks are checked
        // once it finishes.
        if (this.animator != null) {
            this.animator.update(deltaTime);
            this.xPos = (int) this.animator.getCurrentX();
            this.yPos = (int) this.animator.getCurrentY();
            this.updateCamera();
            if (this.animator.isDone()) {
                this.animator = null;
                this.displayCheck();
            }
        }
        else if (this.tick % 10 == 0) {
            this.displayCheck();
        }
    }

    /**
     * Turns substrate pixels into screen pixels with y pointing down; this reverses the tap
     * conversion in update. With yPos 0 on an 800-pixel screen, pixel y 700 becomes screen y 100.
     */
    public void convertToScreenPixels(final Point fromSubstrate) {
        fromSubstrate.x -= this.xPos;
        fromSubstrate.y = -fromSubstrate.y + this.yPos + this.glGraphics.getHeight();
    }

    /**
     * The rectangle uses substrate pixels with y up, so Rect's top is its lower edge. It spans
     * from two tiles left to three tiles right of the tile, and from 1.5 tiles to one tile plus
     * the popup height above the tile's corner. Example: 60-pixel tiles, tile at (600, 1200), HD
     * normal popup of 147 gives (480, 1290, 780, 1407). When nothing is selected the rectangle is
     * empty.
     */
    public Rect getRectangleOfPopup() {
        Rect popupRect;
        if (this.selected == null) {
            popupRect = new Rect(0, 0, 0, 0);
        }
        else {
            final int windowHeight = this.getSelectionDetailsHeight(this.selected.selector);
            popupRect = new Rect((int) (this.selected.x - 2.0f * MapScreen.TILE_SIZE), (int) (this.selected.y + 1.5 * MapScreen.TILE_SIZE), (int) (this.selected.x + 3.0f * MapScreen.TILE_SIZE), (int) (this.selected.y + MapScreen.TILE_SIZE + windowHeight));
        }
        return popupRect;
    }

    /**
     * Forgets all applied chunks and asks the activity directly, not through runOnUiThread, for
     * every chunk in the visible range, without the six-tile margin that requestTilesOnScreen
     * adds.
     */
    public void refreshScreen() {
        this.displayedChunks = new HashSet<Point>();
        final Point minTile = new Point(this.xPos, this.yPos + this.glGraphics.getHeight());
        this.convertPixelToWorld(minTile);
        final Point maxTile = new Point(this.xPos + this.glGraphics.getWidth(), this.yPos);
        this.convertPixelToWorld(maxTile);
        this.mActivity.processChunksBetweenTiles(minTile, maxTile);
    }

    /**
     * Walks the visible world range in steps of 6 tiles, starting from the chunk origin of the
     * top-left tile, and posts a one-chunk request for every origin not yet applied.
     */
    private void displayCheck() {
        final MapModel mapModel = ValorApplication.getApplication().getMapModel();
        final int width = ((Number) mapModel.getProperty("mWorldWidth")).intValue();
        final int height = ((Number) mapModel.getProperty("mWorldHeight")).intValue();
        final Point minTile = new Point(this.xPos, this.yPos + this.glGraphics.getHeight());
        this.convertPixelToWorld(minTile);
        final Point maxTile = new Point(this.xPos + this.glGraphics.getWidth(), this.yPos);
        this.convertPixelToWorld(maxTile);
        MapConstants.convertTileToChunk(minTile);
        int yMinTile = minTile.y;
        int yMaxTile = maxTile.y;
        // When a row passes the world height, it restarts at 0 and the end of the range shrinks by
        // the height, so the walk continues across the wrap. Columns do the same with the world
        // width.
        for (int y = yMinTile; y <= yMaxTile; y += 6) {
            if (y > height) {
                y = 0;
                yMaxTile -= height;
            }
            int xMinTile = minTile.x;
            int xMaxTile = maxTile.x;
            for (int x = xMinTile; x <= xMaxTile; x += 6) {
                if (x > width) {
                    x = 0;
                    xMaxTile -= width;
                }
                final Point p = new Point(x, y);
                // A chunk counts as applied only once processChunk accepts it, so until its data
                // arrives each check requests it again.
                if (!this.displayedChunks.contains(p)) {
                    this.mActivity.runOnUiThread(new ChunkRunnable(p));
                }
            }
        }
    }

    /**
     * If the tile's abandoned-status check returns true, the visible chunks are requested again
     * before the selection is cleared.
     */
    private void deselectTile() {
        if (this.selected != null) {
            if (this.selected.checkAbandonedStatus()) {
                this.refreshScreen();
            }
            this.selected.selector = -1;
            this.selected = null;
        }
    }

    /**
     * Called for taps and again on every frame for the current selection, so it must stay cheap
     * when the tile has not changed.
     */
    public void selectTile(final MapScreenTile tile) {
        // A negative building value means the tile has no building, so the selection is cleared
        // instead.
        if (tile.building < 0) {
            this.deselectTile();
        }
        else {
            final ValorApplication valApp = ValorApplication.getApplication();
            final MapModel mapModel = valApp.getMapModel();
            // City info is requested only when the selection changes, and not while the map model
            // reports the old map.
            if (tile != this.selected && !mapModel.isOldMap()) {
                this.mActivity.runOnUiThread(new CityInfoRunnable(tile));
            }
            if (this.selected != tile) {
                this.mActivity.onClick(null);
                this.selected = tile;
            }
            // The owner comes from the tile's chunk data (the old map) unless a city model holds it.
            int uid = tile.getMapTile() == null ? 0 : tile.getMapTile().getUserId();
            boolean bar = tile.isBarbarian();
            boolean guild = tile.hasGuild();
            boolean abandoned = false;
            final MapCityModel cm = mapModel.cityModelForCoordinate(tile.getStringCoords());
            if (cm != null) {
                abandoned = (Boolean) cm.getProperty("mIsAbandoned");
                bar = (Boolean) cm.getProperty("mIsBarbarian");
                final String uidString = (String) cm.getProperty("mOwnersUserId");
                uid = Integer.parseInt(uidString);
                final MapPlayerModel pm = mapModel.playerModelForUserId(uidString);
                if (pm != null) {
                    guild = pm.hasGuild();
                }
            }
            // Abandoned, barbarian and ownerless (user id 0) tiles get the shortest popup; guild
            // members get the tallest.
            if (abandoned || bar || uid == 0) {
                tile.selector = MapScreen.BARBARIAN_DETAIL;
            }
            else if (guild) {
                tile.selector = MapScreen.GUILD_DETAIL;
            }
            else {
                tile.selector = MapScreen.NORMAL_DETAIL;
            }
            // The text texture is redrawn on every call, so the popup always shows the newest
            // model data.
            this.renderDetailText(tile, this.glGraphics.getGL());
            // Scrolls horizontally so the five-tile popup fits on screen. Example: 60-pixel tiles,
            // xPos 0 and tile.x 60 give a left edge of -60, so newX becomes -60 and the popup's
            // left edge lines up with the screen.
            float newX = this.xPos;
            if (tile.x - 2.0f * MapScreen.TILE_SIZE < this.xPos) {
                newX = tile.x - 2.0f * MapScreen.TILE_SIZE;
            }
            else if (tile.x + 3.0f * MapScreen.TILE_SIZE > this.xPos + this.glGraphics.getWidth()) {
                newX = tile.x + 3.0f * MapScreen.TILE_SIZE - this.glGraphics.getWidth();
            }
            float newY = this.yPos;
            // Vertically, the view keeps 10 pixels free above the popup's far edge; if the tile
            // itself lies below the view, the view scrolls down so the tile's corner sits on the
            // bottom edge.
            if (tile.y + MapScreen.TILE_SIZE + this.getSelectionDetailsHeight(tile.selector) + 10.0f > this.yPos + this.glGraphics.getHeight()) {
                newY = tile.y + MapScreen.TILE_SIZE + this.getSelectionDetailsHeight(tile.selector) + 10.0f - this.glGraphics.getHeight();
            }
            else if (tile.y < this.yPos) {
                newY = tile.y;
            }
            if (newX != this.xPos || newY != this.yPos) {
                // Animator receives the target and current positions and a 0.2 argument; update
                // then copies its current values into xPos and yPos on each frame until isDone.
                this.animator = new Animator(newX, this.xPos, newY, this.yPos, 0.2f);
            }
        }
    }

    /**
     * Draws from back to front: grass, dividers, terrain, selection marker, buildings, flags,
     * rally points, truce, beginner protection, then the popup and the arrow. With blending
     * enabled in resume, each later layer covers the earlier ones.
     */
    @Override
    public void present(final float deltaTime) {
        final GL10 gl = this.glGraphics.getGL();
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        // Each model pass walks every visible tile and draws that model only on tiles whose value
        // for the layer equals the model's id.
        BindableVertices[] grassModels;
        for (int length = (grassModels = this.grassModels).length, i = 0; i < length; ++i) {
            final BindableVertices model = grassModels[i];
            this.drawModel(model, MapScreen.GRASS_LAYER);
        }
        BindableVertices[] dividerModels;
        for (int length2 = (dividerModels = this.dividerModels).length, j = 0; j < length2; ++j) {
            final BindableVertices model = dividerModels[j];
            this.drawModel(model, MapScreen.DIVIDER_LAYER);
        }
        BindableVertices[] terrainModels;
        for (int length3 = (terrainModels = this.terrainModels).length, k = 0; k < length3; ++k) {
            final BindableVertices model = terrainModels[k];
            this.drawModel(model, MapScreen.TERRAIN_LAYER);
        }
        // The marker is drawn before buildings, so a building sits on top of it.
        if (this.selected != null) {
            this.selectorModel.bind();
            this.drawModelAtTile(this.selected, this.selectorModel, MapScreen.SELECTOR_LAYER, -MapScreen.TILE_SIZE, 0.0f);
            this.selectorModel.unbind();
        }
        BindableVertices[] buildingModels;
        for (int length4 = (buildingModels = this.buildingModels).length, l = 0; l < length4; ++l) {
            final BindableVertices model = buildingModels[l];
            this.drawModel(model, MapScreen.BUILDING_LAYER);
        }
        this.drawModel(this.flagModel, MapScreen.FLAG_LAYER);
        BindableVertices[] rallyModels;
        for (int length5 = (rallyModels = this.rallyModels).length, n = 0; n < length5; ++n) {
            final BindableVertices model = rallyModels[n];
            this.drawModel(model, MapScreen.RALLY_LAYER);
        }
        this.drawModel(this.truceModel, MapScreen.TRUCE_LAYER);
        this.drawModel(this.beginnersModel, MapScreen.BEGINNERS_LAYER);
        if (this.selected != null) {
            // The popup is drawn two tiles left of and one tile above the selected tile's corner,
            // the same offsets used inside drawDetailModel.
            this.drawDetailModel(this.selected, gl, -2.0f * MapScreen.TILE_SIZE, MapScreen.TILE_SIZE);
            // The arrow sits two tiles above the barbarian when its popup is open and one tile
            // above it otherwise.
            if (this.selected == this.barbarian) {
                this.animationTimer += deltaTime;
                // Each frame lasts 0.2 seconds and the five frames repeat every second: 0.9
                // seconds gives frame 4, and 1.05 seconds gives 5 % 5, which is frame 0.
                final int cell = (int)(this.animationTimer / 0.2) % 5;
                final BindableVertices arrowAnim = this.arrowModels[cell];
                arrowAnim.bind();
                this.forceDrawModelAtTile(this.barbarian, arrowAnim, 0.0f, 2.0f * MapScreen.TILE_SIZE);
                arrowAnim.unbind();
            }
        }
        else if (this.barbarian != null) {
            this.animationTimer += deltaTime;
            final int cell = (int)(this.animationTimer / 0.2) % 5;
            final BindableVertices arrowAnim = this.arrowModels[cell];
            arrowAnim.bind();
            this.forceDrawModelAtTile(this.barbarian, arrowAnim, 0.0f, MapScreen.TILE_SIZE);
            arrowAnim.unbind();
        }
    }

    /**
     * Builds a quad of tilesWide by tilesHigh tiles with x, y, u, v for each of its four vertices
     * (16 floats) and two triangles. Texture v grows downward in the atlas, so the bottom vertices
     * use row yCell + tilesHigh. Example: cell (5, 0) with 60-pixel tiles gives u from 300/1024 to
     * 360/1024, and v from 60/1024 at the bottom to 0 at the top.
     */
    private BindableVertices getModelAtIndex(final int xCell, final int yCell, final int tilesWide, final int tilesHigh, final int id) {
        final BindableVertices model = new BindableVertices(this.glGraphics, 4, 12, false, true);
        final float[] vertices = { 0.0f, 0.0f, xCell * MapScreen.TILE_SIZE / MapScreen.atlasWidth, (yCell + tilesHigh) * MapScreen.TILE_SIZE / MapScreen.atlasHeight, MapScreen.TILE_SIZE * tilesWide, 0.0f, (xCell + tilesWide) * MapScreen.TILE_SIZE / MapScreen.atlasWidth, (yCell + tilesHigh) * MapScreen.TILE_SIZE / MapScreen.atlasHeight, MapScreen.TILE_SIZE * tilesWide, MapScreen.TILE_SIZE * tilesHigh, (xCell + tilesWide) * MapScreen.TILE_SIZE / MapScreen.atlasWidth, yCell * MapScreen.TILE_SIZE / MapScreen.atlasHeight, 0.0f, MapScreen.TILE_SIZE * tilesHigh, xCell * MapScreen.TILE_SIZE / MapScreen.atlasWidth, yCell * MapScreen.TILE_SIZE / MapScreen.atlasHeight };
        model.setVertices(vertices, 0, 16);
        final short[] indices = { 0, 1, 2, 2, 3, 0 };
        model.setIndices(indices, 0, 6);
        model.id = id;
        return model;
    }

    private BindableVertices getModelAtIndex(final int xCell, final int yCell, final int id) {
        return this.getModelAtIndex(xCell, yCell, 1, 1, id);
    }

    private void drawModel(final BindableVertices model, final int layerID) {
        this.drawModel(model, layerID, 0.0f, 0.0f);
    }

    /**
     * Binds the model once, then draws it on every tile of the visible substrate range widened by
     * three tiles on each side. The margin keeps quads that are anchored off-screen but reach into
     * view, such as 3 by 3 terrain, on screen.
     */
    private void drawModel(final BindableVertices model, final int layerID, final float xOffset, final float yOffset) {
        model.bind();
        final Point minTile = new Point(this.xPos, this.yPos + this.glGraphics.getHeight());
        convertPixelToSubstrate(minTile);
        final Point maxTile = new Point(this.xPos + this.glGraphics.getWidth(), this.yPos);
        convertPixelToSubstrate(maxTile);
        final int tilesPerRowInSubstrate = MapConstants.TILES_ON_SIDE_OF_SUBSTRATE;
        for (int y = minTile.y - 3; y < maxTile.y + 3; ++y) {
            for (int x = minTile.x - 3; x < maxTile.x + 3; ++x) {
                final int index = x + tilesPerRowInSubstrate * y;
                // Indexes outside the array are skipped, which covers rows above or below the
                // substrate.
                if (index >= 0) {
                    if (index < this.mPlaces.length) {
                        final MapScreenTile tile = this.mPlaces[index];
                        this.drawModelAtTile(tile, model, layerID, xOffset, yOffset);
                    }
                }
            }
        }
        model.unbind();
    }

    /**
     * Draws regardless of any layer value; the caller binds and unbinds the model.
     */
    private void forceDrawModelAtTile(final MapScreenTile tile, final BindableVertices model, final float xOffset, final float yOffset) {
        final GL10 gl = this.glGraphics.getGL();
        gl.glLoadIdentity();
        gl.glTranslatef(tile.x + xOffset, tile.y + yOffset, 0.0f);
        model.draw(GL10.GL_TRIANGLES, 0, 6);
    }

    /**
     * Resets the modelview matrix and translates to the tile's bottom-left pixel plus the offset,
     * so each tile draws its quad with no leftover translation.
     */
    private void drawModelAtTile(final MapScreenTile tile, final BindableVertices model, final int layerID, final float xOffset, final float yOffset) {
        final GL10 gl = this.glGraphics.getGL();
        if (this.shouldDraw(tile, layerID) == model.id) {
            gl.glLoadIdentity();
            gl.glTranslatef(tile.x + xOffset, tile.y + yOffset, 0.0f);
            model.draw(GL10.GL_TRIANGLES, 0, 6);
        }
    }

    /**
     * breakText counts the characters that fit. If not all of them fit, room for "..." is reserved
     * and the text is cut there. Example: a 180-pixel limit with a 12-pixel ellipsis keeps the
     * characters fitting in 168 pixels and then adds "...".
     */
    private String ellipsifyString(final String inString, final float maxWidth, final Paint paint) {
        String outString = inString;
        final int numChars = paint.breakText(inString, true, maxWidth, (float[])null);
        if (numChars < inString.length()) {
            final float ellipsisSize = paint.measureText("...");
            final int charsForEllipsis = paint.breakText(inString, true, maxWidth - ellipsisSize, (float[])null);
            outString = String.valueOf(inString.substring(0, charsForEllipsis)) + "...";
        }
        return outString;
    }

    /**
     * Draws the popup text for a tile into a bitmap the size of its popup frame. It picks city,
     * player and guild data from the player's own city, then from the map's city model, then from
     * the tile's chunk data, and lays out the lines by popup kind. The result is scaled to 512 by
     * 512 and flipped for upload.
     */
    public Bitmap renderDetailTextBitmap(final MapScreenTile tile) {
        // The popup kind is read from the current selection. A kind outside detailModels gives
        // null, and then no texture update happens.
        final int i = this.shouldDraw(this.selected, MapScreen.DETAIL_LAYER);
        Bitmap ret = null;
        if (i >= 0) {
            if (i < this.detailModels.length) {
                final BindableVertices model = this.detailModels[i];
                // HD layout values are the SD ones times 4/3, so xBuffer 13 becomes 17, yBuffer 17
                // becomes 22, xBuffer2 25 becomes 33 and the text limit 135 becomes 180.
                final float density = this.isHD ? 1.3333334f : 1.0f;
                final int xBuffer = (int)(13.0f * density);
                final int yBuffer = (int)(17.0f * density);
                final int xBuffer2 = (int)(25.0f * density);
                final float maximumWidth = 135.0f * density;
                int width = 5;
                int height = 3;
                if (model.id == 2) {
                    height = 4;
                }
                // The bitmap is the frame size in pixels: 300 by 180 for HD barbarian and normal
                // popups and 300 by 240 for the guild popup; with 45-pixel tiles these are 225 by
                // 135 and 225 by 180.
                width = (int)(width * MapScreen.TILE_SIZE);
                height = (int)(height * MapScreen.TILE_SIZE);
                final Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                final Canvas c = new Canvas(b);
                // Starts fully transparent, so in decal mode only the drawn text covers the frame.
                b.eraseColor(0);
                final Paint textPaint = new Paint();
                final float triadFontSize = density * 13.0f;
                textPaint.setTextSize(triadFontSize);
                textPaint.setTypeface(ValorTypeface.getTrebuchet());
                textPaint.setAntiAlias(true);
                textPaint.setARGB(255, 0, 0, 0);
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPaint.setSubpixelText(true);
                final int xPosition = xBuffer;
                int xColPosition = xBuffer;
                final MapTile mapTile = tile.getMapTile();
                final Point coord = mapTile.getCoords();
                String cString = "0,0";
                // Without coordinates the string stays "0,0", which is also the key used for the
                // city model lookup below.
                if (coord != null) {
                    cString = String.valueOf(coord.x) + "," + coord.y;
                }
                final ValorApplication valApp = ValorApplication.getApplication();
                final MapModel mapModel = valApp.getMapModel();
                final CityModel myCity = valApp.getCityModel();
                final MapCityModel cm = mapModel.cityModelForCoordinate(cString);
                String cityName = mapTile.getVillageName();
                mapTile.getVillageId();
                int continent = mapTile.getContinent();
                int cityPoints = mapTile.getVillagePoints();
                String playerName = mapTile.getLogin();
                String guildName = mapTile.getGuildName();
                if (guildName == null) {
                    guildName = "";
                }
                int playerPoints = mapTile.getUserPoints();
                int guildPoints = mapTile.getGuildPoints();
                // The player's own city takes its data from the city model and the user,
                // overriding the chunk data; other cities use the map's city, player and guild
                // models when those exist.
                final boolean ourCity = cString.equals(myCity.getProperty("mCoords"));
                boolean isAbandoned = false;
                if (ourCity) {
                    cityName = (String) myCity.getProperty("mCityName");
                    Integer.parseInt((String) myCity.getProperty("mVID"));
                    continent = Integer.parseInt((String) myCity.getProperty("mContinent"));
                    cityPoints = Integer.parseInt((String) myCity.getProperty("mPoints"));
                    final User me = valApp.getUser_2();
                    playerName = me.getLogin();
                    playerPoints = (Integer) valApp.getDatalist().get("total_points");
                    final GuildModel guildModel = me.getGuildModel();
                    if (guildModel != null) {
                        final String guildNameString = guildModel.getGuildName();
                        if (guildNameString != null) {
                            guildName = guildModel.getGuildName();
                            guildPoints = guildModel.getGuildPoints();
                        }
                    }
                }
                else if (cm != null) {
                    isAbandoned = (Boolean) cm.getProperty("mIsAbandoned");
                    cityName = (String) cm.getProperty("mCityName");
                    Integer.parseInt((String) cm.getProperty("mVID"));
                    continent = Integer.parseInt((String) cm.getProperty("mContinent"));
                    cityPoints = Integer.parseInt((String) cm.getProperty("mPoints"));
                    final String userId = (String) cm.getProperty("mOwnersUserId");
                    final MapPlayerModel pm = mapModel.playerModelForUserId(userId);
                    if (pm != null) {
                        playerName = (String) pm.getProperty("mLogin");
                        playerPoints = ((Number) pm.getProperty("mTotalPoints")).intValue();
                        final String guildId = (String) pm.getProperty("mGuildId");
                        final MapGuildModel mg = mapModel.guildModelForGuildId(guildId);
                        if (mg != null) {
                            guildName = (String) mg.getProperty("mGuildName");
                            guildPoints = (Integer) mg.getProperty("mTotalPoints");
                        }
                    }
                }
                // A city counts as loaded only if it is not abandoned and has a non-empty name;
                // otherwise only the title, grid line and any action line are drawn.
                boolean loaded = !isAbandoned && cityName != null && cityName.length() > 0;
                int gridPosition = 0;
                int troopPosition = 0;
                boolean playerLine = false;
                boolean guildLine = false;
                // Each popup kind sets the baseline of the title and of the action line. For an HD
                // guild popup, the title sits at 86 and the action at 197.
                switch (tile.selector) {
                    case MapScreen.BARBARIAN_DETAIL: {
                        gridPosition = (int)(60.0f * density);
                        troopPosition = (int)(103.0f * density);
                        break;
                    }
                    case MapScreen.NORMAL_DETAIL: {
                        gridPosition = (int)(40.0f * density);
                        troopPosition = (int)(103.0f * density);
                        playerLine = true;
                        break;
                    }
                    case MapScreen.GUILD_DETAIL: {
                        gridPosition = (int)(65.0f * density);
                        troopPosition = (int)(148.0f * density);
                        playerLine = true;
                        guildLine = true;
                        break;
                    }
                }
                // Each following line sits one yBuffer lower; under an HD guild title at 86 they
                // fall at 108, 130 and 152.
                int populationPosition = gridPosition + yBuffer;
                int playerPosition = gridPosition + yBuffer * 2;
                int guildPosition = gridPosition + yBuffer * 3;
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPaint.setFakeBoldText(true);
                // A city that is not loaded shows a translated placeholder title: one text for
                // abandoned cities and another while data is pending.
                if (!loaded) {
                    if (isAbandoned) {
                        cityName = Translator.translate("abandoned_city");
                    }
                    else {
                        cityName = Translator.translate("map_floater_pending");
                    }
                }
                if (cityName != null) {
                    c.drawText(cityName, xPosition, gridPosition, textPaint);
                }
                // Abandoned cities get no action line. The player's own city gets the go-to text
                // and any other city the send-troops text.
                if (!isAbandoned) {
                    if (ourCity) {
                        c.drawText(Translator.translate("map_go_to_my_city"), xPosition, troopPosition, textPaint);
                    }
                    else {
                        c.drawText(Translator.translate("map_send_troops"), xPosition, troopPosition, textPaint);
                    }
                }
                textPaint.setFakeBoldText(false);
                // Gives text such as "(120,45) R3": the coordinates followed by the continent
                // number.
                final String gridString = String.format("(%s) R%d", cString, continent);
                c.drawText(gridString, xPosition, populationPosition, textPaint);
                if (loaded) {
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    // Point values are right-aligned at the width minus xBuffer2, which is 300 -
                    // 33 = 267 on an HD popup.
                    c.drawText(TextFormatting.addCommaForThousands(Integer.toString(cityPoints)), width - xBuffer2, gridPosition + yBuffer, textPaint);
                }
                textPaint.setTextAlign(Paint.Align.LEFT);
                if (loaded) {
                    if (playerLine) {
                        String writtenText = String.valueOf(Translator.translate("map_player")) + ": " + playerName;
                        writtenText = this.ellipsifyString(writtenText, maximumWidth, textPaint);
                        c.drawText(writtenText, xColPosition, playerPosition, textPaint);
                        textPaint.setTextAlign(Paint.Align.RIGHT);
                        c.drawText(TextFormatting.addCommaForThousands(Integer.toString(playerPoints)), width - xBuffer2, playerPosition, textPaint);
                        textPaint.setTextAlign(Paint.Align.LEFT);
                    }
                    if (guildLine) {
                        String writtenText = String.valueOf(Translator.translate("map_guild")) + ": " + guildName;
                        writtenText = this.ellipsifyString(writtenText, maximumWidth, textPaint);
                        c.drawText(writtenText, xColPosition, guildPosition, textPaint);
                        textPaint.setTextAlign(Paint.Align.RIGHT);
                        c.drawText(TextFormatting.addCommaForThousands(Integer.toString(guildPoints)), width - xBuffer2, guildPosition, textPaint);
                        textPaint.setTextAlign(Paint.Align.LEFT);
                    }
                }
                // Scales to 512 by 512 and flips vertically, because texImage2D puts the bitmap's
                // first row at t = 0, which unit 1's coordinates map to the bottom of the quad.
                // Example: 300 by 240 scales by 1.707 and -2.133.
                final Matrix m = new Matrix();
                m.postScale(512.0f / width, -512.0f / height);
                ret = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, false);
            }
        }
        return ret;
    }

    /**
     * Uploads the popup bitmap to texture unit 1 (33985), into one texture created on first use
     * and then reused. It uses nearest filtering (9728), repeat wrap (10497) and decal (8449).
     */
    private void renderDetailText(final MapScreenTile tile, final GL10 gl) {
        final Bitmap b = this.renderDetailTextBitmap(tile);
        if (b != null) {
            // The texture name is generated once and reused on every later upload.
            if (this.mDetailTextureId == -1) {
                final int[] textures = new int[1];
                gl.glGenTextures(1, textures, 0);
                this.mDetailTextureId = textures[0];
            }
            gl.glActiveTexture(GL10.GL_TEXTURE1);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, this.mDetailTextureId);
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_DECAL);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b, 0);
            // The bitmap is recycled right after texImage2D copies it into GL, so it must not be
            // used again.
            b.recycle();
            // Unit 1 is switched off again and the atlas is rebound on unit 0, leaving the state
            // that present expects.
            gl.glActiveTexture(GL10.GL_TEXTURE1);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glActiveTexture(GL10.GL_TEXTURE0);
            this.tileTexture.bind();
        }
    }

    /**
     * Draws the popup frame with two texture units. Unit 0 replaces (7681) with the atlas frame,
     * and unit 1 lays the text texture over it in decal mode (8449) across the whole quad.
     */
    private void drawDetailModel(final MapScreenTile tile, final GL10 gl, final float xOffset, final float yOffset) {
        final int i = this.shouldDraw(this.selected, MapScreen.DETAIL_LAYER);
        if (i >= 0) {
            if (i < this.detailModels.length) {
                final BindableVertices model = this.detailModels[i];
                gl.glActiveTexture(GL10.GL_TEXTURE1);
                gl.glEnable(GL10.GL_TEXTURE_2D);
                gl.glBindTexture(GL10.GL_TEXTURE_2D, this.mDetailTextureId);
                gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_DECAL);
                // Client texture unit 1 gets the full-quad coordinates; position(0) rewinds the
                // buffer before GL reads it.
                gl.glClientActiveTexture(GL10.GL_TEXTURE1);
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                ((Buffer) this.mTextureVertices).position(0);
                gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, (Buffer)this.mTextureVertices);
                gl.glActiveTexture(GL10.GL_TEXTURE0);
                this.tileTexture.bind();
                gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
                // Client unit 0 is made active again before drawModel binds the popup model.
                gl.glClientActiveTexture(GL10.GL_TEXTURE0);
                this.drawModel(model, MapScreen.DETAIL_LAYER, -2.0f * MapScreen.TILE_SIZE, MapScreen.TILE_SIZE);
                // Unit 1 is disabled afterwards so that later draws use only the atlas.
                gl.glActiveTexture(GL10.GL_TEXTURE1);
                gl.glDisable(GL10.GL_TEXTURE_2D);
            }
        }
    }

    /**
     * Returns the model id a tile wants on a layer, or -1 for none. The selector and truce layers
     * each have a single model, so they return 0 when active.
     */
    private int shouldDraw(final MapScreenTile tile, final int drawLayer) {
        int id = -1;
        switch (drawLayer) {
            case MapScreen.GRASS_LAYER: {
                id = tile.grass;
                break;
            }
            case MapScreen.SELECTOR_LAYER: {
                if (tile.selector != -1) {
                    id = 0;
                    break;
                }
                break;
            }
            case MapScreen.BUILDING_LAYER: {
                id = tile.building;
                break;
            }
            case MapScreen.FLAG_LAYER: {
                id = tile.flag;
                break;
            }
            case MapScreen.RALLY_LAYER: {
                id = tile.rally;
                break;
            }
            case MapScreen.DETAIL_LAYER: {
                id = tile.selector;
                break;
            }
            case MapScreen.TERRAIN_LAYER: {
                id = tile.mTerrain;
                break;
            }
            case MapScreen.DIVIDER_LAYER: {
                id = tile.regionDivider;
                break;
            }
            case MapScreen.TRUCE_LAYER: {
                if (tile.truce) {
                    id = 0;
                    break;
                }
                break;
            }
            case MapScreen.BEGINNERS_LAYER: {
                id = tile.beginnersProtection;
                break;
            }
        }
        return id;
    }

    @Override
    public void pause() {
        // Leaving the screen cancels the activity's open connections.
        this.mActivity.cancelConnections();
    }

    @Override
    public void resume() {
        // Sets all GL state up again: clear color, projection, alpha blending, tile sizes, a fresh
        // atlas texture, the popup text and the texture environment of unit 0.
        final GL10 gl = this.glGraphics.getGL();
        gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        this.updateCamera();
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        final DisplayMetrics dm = this.mActivity.getResources().getDisplayMetrics();
        this.isHD = (dm.densityDpi > 160 && this.glGraphics.getWidth() >= 480);
        initializeTileSizes(this.isHD);
        // The atlas file follows isHD, so its cells match the tile size that initializeTileSizes
        // has just set.
        this.tileTexture = new Texture((GLGame) this.game, this.isHD ? "atlas-hd.png" : "atlasBackup.png");
        // The popup text is uploaded again if a tile was still selected.
        if (this.selected != null) {
            this.renderDetailText(this.selected, this.glGraphics.getGL());
        }
        gl.glClientActiveTexture(GL10.GL_TEXTURE0);
        gl.glActiveTexture(GL10.GL_TEXTURE0);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        this.tileTexture.bind();
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
        // Fetches and discards the queued touch events, so touches made before resuming are not
        // handled.
        this.game.getInput().getTouchEvents();
        this.enteringNextPage = false;
    }

    /**
     * 45-pixel tiles are three quarters of 60, the same ratio as the text density in
     * renderDetailTextBitmap.
     */
    private void initializeTileSizes(final boolean isHD) {
        MapScreen.TILE_SIZE = (isHD ? 60.0f : 45.0f);
        MapScreen.atlasWidth = 1024.0f;
        MapScreen.SUBSTRATE_PIXEL_SIZE = MapScreen.TILE_SIZE * MapConstants.TILES_ON_SIDE_OF_SUBSTRATE;
    }

    @Override
    public void dispose() {
    }

    /**
     * Asks the activity, on the UI thread, for all chunks between two world tiles; the one-point
     * form passes the same point twice and so covers a single chunk.
     */
    private class ChunkRunnable implements Runnable
    {
        private Point mMinTile;
        private Point mMaxTile;
        
        public ChunkRunnable(final Point inMinTile) {
            this.mMinTile = inMinTile;
            this.mMaxTile = inMinTile;
        }
        
        public ChunkRunnable(final Point inMinTile, final Point inMaxTile) {
            this.mMinTile = inMinTile;
            this.mMaxTile = inMaxTile;
        }
        
        @Override
        public void run() {
            MapScreen.this.mActivity.processChunksBetweenTiles(this.mMinTile, this.mMaxTile);
        }
    }
    
    /**
     * Prefers the city model's village id and barbarian flag over the tile's own values, then
     * either sends troops or opens the village page.
     */
    protected class CallVillageRunnable implements Runnable
    {
        private MapScreenTile mTile;
        private boolean mSendTroops;
        
        public CallVillageRunnable(final MapScreenTile inTile, final boolean sendTroops) {
            this.mTile = inTile;
            this.mSendTroops = sendTroops;
        }
        
        @Override
        public void run() {
            final MapModel mapModel = ValorApplication.getApplication().getMapModel();
            final String coords = this.mTile.getStringCoords();
            int vid = this.mTile.getVillageID();
            boolean bar = this.mTile.isBarbarian();
            final MapCityModel cm = mapModel.cityModelForCoordinate(coords);
            if (cm != null) {
                vid = Integer.parseInt((String) cm.getProperty("mVID"));
                bar = (Boolean) cm.getProperty("mIsBarbarian");
            }
            if (this.mSendTroops) {
                MapScreen.this.mActivity.sendTroops(coords, bar);
            }
            else {
                MapScreen.this.mActivity.callVillageForEnter(coords, vid);
            }
        }
    }
    
    /**
     * Hands a world tile location to the activity; it is posted with runOnUiThread.
     */
    public class UpdateLocation implements Runnable
    {
        private Point location;
        
        public UpdateLocation(final Point loc) {
            this.location = loc;
        }
        
        @Override
        public void run() {
            MapScreen.this.mActivity.updateLocation(this.location);
        }
    }
    
    /**
     * Asks the activity to jump to the village of the given tile; it is posted for the player's
     * own city.
     */
    protected class CallJumpToVillageRunnable implements Runnable
    {
        private MapScreenTile mTile;
        
        public CallJumpToVillageRunnable(final MapScreenTile inTile) {
            this.mTile = inTile;
        }
        
        @Override
        public void run() {
            MapScreen.this.mActivity.callJumpToVillage(this.mTile);
        }
    }
    
    /**
     * Asks the activity for city info using the tile's coordinate string and village id.
     */
    protected class CityInfoRunnable implements Runnable
    {
        private MapScreenTile mTile;
        
        public CityInfoRunnable(final MapScreenTile inTile) {
            this.mTile = inTile;
        }
        
        @Override
        public void run() {
            MapScreen.this.mActivity.callVillageForInfo(this.mTile.getStringCoords(), this.mTile.getVillageID());
        }
    }
}
