import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All state is static. Sprites live in parallel arrays indexed by slot, and findFreeSlot scans
 * slots 0 to 49, so each of those arrays needs at least 50 entries.
 */
public class AppScreen extends FullCanvas implements Runnable {
    public static final String[] resourceFiles = {"pack", "font"};
    public static final byte[] resourceIds = {0, 1};
    public static final String[] imageNames = {"logop2m", "logocom", "portada", "loading", "menu", "mano", "final", "metro"};
    private static long time1 = 0L;
    private static Random mRand;
    public static byte game_status = 15;
    private static short[] valueTable;
    private static boolean[] optionFlags;
    public static Graphics mGraphics;
    private static byte informacion = -1;
    private static byte estoysaliendo = -1;
    private static byte language;
    private static byte subState = 0;
    public static byte[] p_offset_jump_table;
    private static Image mPaintImg;
    public static Sprite_Info[] manager;
    public static byte count_manager;
    public static byte selectedOption;
    public static boolean stateChanged;
    private static final String[] menuLabels;
    public static boolean needsRepaint;
    private static int count;
    private static long time2;
    private static long time3;
    public static boolean[] saltoasomar;
    public static boolean[] movepermit;
    private static Player[] players;
    public static RecordStore recordStore;
    public static byte[] settings;
    public static final byte[] defaultSettings;
    private static boolean inmenu;
    private static boolean mensagem;
    private static byte val;
    private static byte cursor;
    private static Font font;
    public static final String[] menuRows;
    public static String[] rows;
    public static final String[] storyRows;
    public static final String[] priceRows;
    public static final String[] counterRows;
    public static final String[] extraRows;
    public static final byte[] rowLengths;
    public static int offsetX;
    public static int offsetY;
    private static int cameraX;
    private static int cameraY;
    public static final int[] dirDeltaX;
    public static final int[] dirDeltaY;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapDepth;
    public static int layerStride;
    public static byte[] cells;
    public static int scrollX;
    public static int scrollY;
    public static byte[] tileFlags;
    public static byte[] typeOffsetX;
    public static byte[] typeOffsetY;
    public static byte[] typeWidth;
    public static byte[] typeDepth;
    public static short[] typeGraphic;
    public static byte[] typeGraphicFlags;
    public static short[] spriteGraphic;
    public static byte[] spriteGraphicFlags;
    public static byte[] spriteAnim;
    public static byte[] spriteFrame;
    public static byte[] spriteFlags;
    public static short[] unitX;
    public static short[] unitY;
    public static short[] objectZ;
    public static byte[] spriteWidth;
    public static byte[] spriteDepth;
    public static byte[] spriteHeight;
    public static byte[] spriteOffsetX;
    public static byte[] spriteOffsetY;
    public static byte[] spriteState;
    private static boolean mapReady;
    public static int cursorX;
    public static int cursorY;
    public static int cursorZ;
    public static int newTileX;
    public static int newTileY;
    public static int newTileZ;
    public static int screenX;
    public static int screenY;
    private static byte[] animData;
    private static short[] animSprite;
    private static short[] animAction;
    private static byte[] animFrameIndex;
    private static byte[] animVariant;
    private static byte[] animDelay;
    private static byte[] animCountdown;
    private static boolean[] animLoop;
    private static int followSprite;
    private static byte followMode;
    private static int targetX;
    private static int targetY;
    private static int targetZ;
    private static int cameraPosX;
    private static int cameraPosY;
    private static int cameraGoalX;
    private static int cameraGoalY;
    public static final int[] barColors;
    public static final int[] barShadeColors;
    private static final byte[] menuItemCounts;
    private static final byte[] menuFlags;
    private static byte menuCursor;
    private static Graphics bufferGraphics;
    private static Image loadingImage;
    private static byte loadingProgress;
    private static boolean menuChanged;

  // Isometric projection of world coordinates onto the screen.
  public static void worldToScreen(int worldX, int worldY)
  {
    // Splitting off the tile part leaves the result unchanged: screenX is always 2 * (worldX -
    // worldY) and screenY is worldX + worldY. World (22, 11) gives (22, 33).
    int tileX = worldX / 11 * 11;
    int tileY = worldY / 11 * 11;
    int fracX = worldX - tileX;
    int fracY = worldY - tileY;

    screenX = (tileX * 2 - tileY * 2 + fracX * 2 - fracY * 2);
    screenY = (tileX + tileY + fracX + fracY);
  }

  public static void screenToTileCoords(int entsX, int entsY)
  {
    // Diamond tiles are 44 pixels wide and 22 high, so doubling y puts both axes on the same
    // scale. Screen (22, 11), the origin of tile (1, 0), gives cursorX 1 and cursorY 0.
    int i = entsY * 2;

    cursorX = ((entsX + i) / 44);
    cursorY = ((entsX - i) / -44);

    // Java division truncates toward zero, so a negative sum would land in tile 0. This moves it
    // one tile further negative.
    if ((cursorX <= 0) && (entsX + i < 0)) {
      cursorX -= 1;
    }

    if ((cursorY <= 0) && (i - entsX < 0))
      cursorY -= 1;
  }

  public static void tileToScreen(int tileX, int tileY)
  {
    // Same scale as worldToScreen with 11 world units per tile: tile (1, 0) and world (11, 0) both
    // map to (22, 11).
    screenX = (tileX * 22 - tileY * 22);
    screenY = (tileX * 11 + tileY * 11);
  }

  public static void snapToTile(int slot)
  {
    worldToTile(unitX[slot], unitY[slot], objectZ[slot]);
  }

  public static void worldToTile(int worldX, int worldY, int worldZ)
  {
    // Tiles are 11 world units on every axis. Only x and y get the negative correction below; z is
    // plain truncation.
    cursorX = (worldX / 11);
    cursorY = (worldY / 11);
    cursorZ = (worldZ / 11);

    if (worldX < 0)
      cursorX -= 1;
    if (worldY < 0)
      cursorY -= 1;
  }

  public static void tileToWorld(int i, int j, int k)
  {
    newTileX = (i * 11);
    newTileY = (j * 11);
    newTileZ = (k * 11);
  }

  public static void updateScreenPos(int i) {
    worldToScreen(unitX[i], unitY[i]);
    screenX += spriteOffsetX[i];
    screenY += spriteOffsetY[i];
    // Sizes are stored as (value - 128), so adding 128 recovers them. A box of width 11 and depth
    // 11 shifts screenX by 0 and screenY by 5 + 5 + 1 = 11.
    screenX += (spriteWidth[i] + 128 - (spriteDepth[i] + 128));
    screenY += (spriteWidth[i] + 128 >> 1) + (spriteDepth[i] + 128 >> 1);
    if ((spriteWidth[i] + 128 & 0x1) > 0) {
      screenY += 1;
    }
    screenX += offsetX;
    screenY += offsetY;
    // Height raises the sprite on screen.
    screenY -= objectZ[i];
  }

  // Cells store (value - 128) so the full 0..255 range fits in a byte.
  public static void setCellTile(int counter2, int cx, int cy, int cz) {
    cells[cellIndex(cx, cy, cz)] = (byte)(counter2 - 128);
    // The tile value indexes tileFlags. With bit 0x10 set, the low three bits give the height in
    // cells, and the cells above the base are marked 254 until an occupied one is met.
    counter2 = tileFlags[counter2];
    if ((counter2 & 0x10) == 0)
      return;
    fillEmptyCells(cx, cy, cz + 1, (byte)(counter2 & 0x7) - 1, 254);
  }

  public static void fillCells(int cx, int cy, int cz, int count, int nv)
  {
    int i = cellIndex(cx, cy, cz);

    // Clamps count so the fill never runs past the top layer of this column. With cz >= mapDepth
    // nothing is written.
    int j = mapDepth - cz;

    if (count <= j)
      j = count;

    for (int k = i; k < i + j; k++) {
      cells[k] = (byte)(nv - 128);
    }
  }

  // Like fillCells, but stops at the first cell that is already occupied.
  private static void fillEmptyCells(int cx, int cy, int cz, int count, int nv)
  {
    int i = cellIndex(cx, cy, cz);

    int j = mapDepth - cz;

    if (count <= j)
      j = count;

    for (int k = i; k < i + j; k++) {
      // Stored 125, 126 and 127 are values 253, 254 and 255. Only those are overwritten, and any
      // lower value ends the fill.
      if (cells[k] < 125) {
        return;
      }
      cells[k] = (byte)(nv - 128);
    }
  }

  private static boolean inBounds(int cx, int cy, int cz)
  {
    return (cx >= 0) && (cx < mapWidth) && (cy >= 0) && (cy < mapHeight) && (cz >= 0) && (cz < mapDepth);
  }

  public static int spawnSprite(int type, int entsX, int entsY, int entsZ)
  {
    // findFreeSlot returns -1 when all 50 slots are taken, and the writes below then throw
    // ArrayIndexOutOfBoundsException, so a slot must be free.
    int slot = findFreeSlot();

    spriteGraphic[slot] = typeGraphic[type];
    spriteGraphicFlags[slot] = typeGraphicFlags[type];
    spriteWidth[slot] = typeWidth[type];
    spriteDepth[slot] = typeDepth[type];
    spriteOffsetX[slot] = typeOffsetX[type];
    spriteOffsetY[slot] = typeOffsetY[type];
    spriteAnim[slot] = 0;
    spriteFrame[slot] = 0;

    objectZ[slot] = (short)(entsZ * 11);

    spriteState[slot] = 0;

    // Centres the box in the tile: tile 2 with width 6 gives 2 * 11 + 5 - 3 = 24.
    unitX[slot] = (short)(entsX * 11 + 5 - (typeWidth[type] + 128 >> 1));
    unitY[slot] = (short)(entsY * 11 + 5 - (typeDepth[type] + 128 >> 1));

    byte flags = tileFlags[type];

    // Bit 0x10 marks the slot in use for findFreeSlot. The low two bits take the top two bits of
    // the tile flags.
    spriteFlags[slot] = (byte)(0x10 | flags >> 6 & 0x3);

    spriteHeight[slot] = (byte)(flags & 0x7);

    if ((flags & 0x10) > 0) {
      // Solid types reserve their column with 254 so isBlocked sees them.
      fillCells(entsX, entsY, entsZ, spriteHeight[slot], 254);
    }

    return slot;
  }

  public static int findFreeSlot()
  {
    for (int i = 0; i < 50; i++) {
      if ((spriteFlags[i] & 0x10) == 0)
        return i;
    }
    return -1;
  }

  public static void removeSprite(int i)
  {
    // Clears the in-use bit as well. Cells marked 254 by spawnSprite stay as they are.
    spriteFlags[i] = 0;
  }

  public static void moveSprite(int i, int dx, int dy, int dz)
  {
    unitX[i] += dx;
    unitY[i] += dy;
    objectZ[i] += dz;
  }

  // Directions: 0 = -y, 1 = -x, 2 = +y, 3 = +x, 4 = up, otherwise down.
  public static void moveSpriteDir(int i, int d, int count)
  {
    if (d == 0)
    {
      moveSprite(i, 0, -count, 0);
    }
    else if (d == 2)
    {
      moveSprite(i, 0, count, 0);
    }
    else if (d == 3)
    {
      moveSprite(i, count, 0, 0);
    }
    else if (d == 1)
    {
      moveSprite(i, -count, 0, 0);
    }
    else if (d == 4)
    {
      moveSprite(i, 0, 0, count);
    }
    else moveSprite(i, 0, 0, -count);
  }

  public static int cellIndex(int cx, int cy, int cz)
  {
    // Layout: z varies fastest, then x, then y. indexToTile reverses this only when layerStride
    // equals mapWidth * mapDepth.
    return cy * layerStride + cx * mapDepth + cz;
  }

  public static void indexToTile(int i)
  {
    cursorZ = (i % mapDepth);
    i /= mapDepth;
    cursorX = (i % mapWidth);
    cursorY = (i / mapWidth);
  }

  public static boolean isBlocked(int cx, int cy, int cz)
  {
    // Positions outside the map sideways or below it are blocked. Above the top, the top layer is
    // tested instead.
    if ((cx < 0) || (cy < 0) || (cz < 0) || (cx >= mapWidth) || (cy >= mapHeight))
    {
      return true;
    }
    if (cz >= mapDepth)
      cz = mapDepth - 1;
    byte b;
    // Stored 126 and 125 (values 254 and 253) block and 127 (255) is open. Any other value blocks
    // when its tileFlags entry has bit 0x10.
    if (((b = cells[cellIndex(cx, cy, cz)]) == 126) || (b == 125))
    {
      return true;
    }
    if ((b != 127) && ((tileFlags[(b + 128)] & 0x10) > 0))
    {
      return true;
    }
    return false;
  }

  // Returns 253 for coordinates outside the map.
  public static int cellValue(int cx, int cy, int cz)
  {
    if ((cx < 0) || (cy < 0) || (cz < 0) || (cx >= mapWidth) || (cy >= mapHeight) || (cz >= mapDepth))
    {
      return 253;
    }
    return cells[cellIndex(cx, cy, cz)] + 128;
  }

  public static void offsetByDir(int cx, int cy, int d)
  {
    // z is unchanged, and d indexes dirDeltaX and dirDeltaY.
    cursorX = (cx + dirDeltaX[d]);
    cursorY = (cy + dirDeltaY[d]);
  }

  public static boolean canMoveSprite(int i) {
    // Direction 5 tests the layer just below the sprite.
    return canMoveInDir(i, 5);
  }

  // Checks the one-unit-thick slab next to the sprite's box in the given direction.
  public static boolean canMoveInDir(int slot, int d)
  {
    int ax = unitX[slot];
    int ay = unitY[slot];
    int az = objectZ[slot];
    // Width and depth are stored as (value - 128), so ax + width + 127 is the last unit inside the
    // box. bz is likewise the top unit.
    int bx = ax + spriteWidth[slot] + 127;
    int by = ay + spriteDepth[slot] + 127;
    int bz = az + spriteHeight[slot] * 11 - 1;

    // Each case collapses the box to the one-unit layer just outside the face in that direction.
    // Case 5 is below.
    switch (d)
    {
    case 0:
      by = --ay;
      break;
    case 1:
      bx = --ax;
      break;
    case 2:
      ay = ++by;
      break;
    case 3:
      ax = ++bx;
      break;
    case 4:
      az = ++bz;
      break;
    case 5:
      bz = --az;
    }

    worldToTile(ax, ay, az);
    int axc = cursorX; int ayc = cursorY; int azc = cursorZ;
    worldToTile(bx, by, bz);

    for (; axc <= cursorX; axc++) {
      for (; ayc <= cursorY; ayc++) {
        for (; azc <= cursorZ; azc++) {
          // Any blocked cell in that layer forbids the move.
          if (isBlocked(axc, ayc, azc))
            return false;
        }
      }
    }
    return true;
  }

  // Returns how many units the sprite could move, leaving its position unchanged.
  public static int countMovable(int slot, int dir, int distance)
  {
    // Picks the coordinate the direction changes so it can be restored afterwards. Directions 4, 5
    // and any other value use objectZ.
    short[] buffer = objectZ;

    switch (dir)
    {
    case 1:
    case 3:
      buffer = unitX;
      break;
    case 0:
    case 2:
      buffer = unitY;
      break;
    case 4:
    }
    short i = buffer[slot];
    // Probes one unit at a time. A sprite blocked after three steps of a requested five returns 3.
    for (int s = 1; s <= distance; s++) {
      if (!canMoveInDir(slot, dir)) {
        buffer[slot] = i;
        return s - 1;
      }

      moveSpriteDir(slot, dir, 1);
    }

    buffer[slot] = i;
    return distance;
  }

  public static int moveSpriteSteps(int slot, int distance)
  {
    // A negative distance probes downward and returns a negative count. The sprite is not moved.
    if (distance < 0)
      return -countMovable(slot, 5, -distance);
    return countMovable(slot, 4, distance);
  }

  // Moves the sprite; when blocked, nudges it sideways around a corner.
  public static void trySlide(int slot, int dir, int distance)
  {
    int aux;
    if ((aux = countMovable(slot, dir, distance)) > 0)
    {
      moveSpriteDir(slot, dir, aux);
      return;
    }

    short worldX = unitX[slot];
    short worldY = unitY[slot];

    // The origin of an 11-unit footprint centred on the sprite. The two probe points lie past its
    // leading edge, at its two side corners.
    int wx = worldX + (spriteWidth[slot] + 128 >> 1) - 5;
    int wy = worldY + (spriteDepth[slot] + 128 >> 1) - 5;

    int[] dirs = new int[2];
    int elemy;
    int elemx;
    if (dir == 0)
    {
      elemx = wx + 11;
      wy--;
      elemy = wy;
      dirs[0] = 1;
      dirs[1] = 3;
    }
    else if (dir == 1)
    {
      wx--;
      elemx = wx;
      elemy = wy + 11;
      dirs[0] = 0;
      dirs[1] = 2;
    }
    else if (dir == 2)
    {
      elemx = wx + 11;
      wy += 12;
      elemy = wy;
      dirs[0] = 1;
      dirs[1] = 3;
    }
    else
    {
      // Any direction other than 0, 1 or 2 is treated as +x.
      wx += 12;
      elemx = wx;
      elemy = wy + 11;
      dirs[0] = 0;
      dirs[1] = 2;
    }

    worldToTile(wx, wy, objectZ[slot]);
    // If the first corner is open, the sprite is nudged one unit towards that side. The second
    // corner is tried only when the first is blocked, and if both are blocked the sprite stays
    // put.
    if (!isBlocked(cursorX, cursorY, cursorZ))
    {
      if (canMoveInDir(slot, dirs[0]))
      {
        moveSpriteDir(slot, dirs[0], 1);
      }
      return;
    }

    worldToTile(elemx, elemy, objectZ[slot]);
    if (!isBlocked(cursorX, cursorY, cursorZ))
    {
      if (canMoveInDir(slot, dirs[1]))
      {
        moveSpriteDir(slot, dirs[1], 1);
      }
      return;
    }
  }

  public static void setCameraTarget(int tx, int ty)
  {
    cameraX = tx;
    cameraY = ty;
  }

  public static final void initSprites(int count)
  {
    animData = loadPackData(0);
    animSprite = new short[count];
    animAction = new short[count];
    animFrameIndex = new byte[count];
    animVariant = new byte[count];
    animDelay = new byte[count];
    animCountdown = new byte[count];
    animLoop = new boolean[count];

    // -1 marks a free animation slot.
    for (int i = 0; i < count; i++)
      animSprite[i] = -1;
  }

  public static final int allocSlot(int id)
  {
    for (int i = 0; i < animSprite.length; i++) {
      if (animSprite[i] == -1) {
        animSprite[i] = (short)id;
        animAction[i] = -1;
        animFrameIndex[i] = 0;
        animVariant[i] = 0;
        animDelay[i] = 0;
        animCountdown[i] = 0;
        animLoop[i] = false;
        return i;
      }
    }
    return -1;
  }

  public static final void freeSlot(int slot)
  {
    animSprite[slot] = -1;
  }

  public static final void setSlotTarget(int slot, int frameOffset, int cycleAction, int delay, boolean loop)
  {
    // frameOffset points at a header in animData. It holds a big-endian word giving the image
    // table, then one giving the frame list.
    animAction[slot] = (short)frameOffset;
    animFrameIndex[slot] = 0;
    animVariant[slot] = (byte)cycleAction;
    animDelay[slot] = (byte)delay;
    animCountdown[slot] = (byte)delay;
    animLoop[slot] = loop;
    // Shows the first frame now instead of on the next update.
    refreshSlot(slot);
  }

  public static final void updateSlot(int slot)
  {
    if (animAction[slot] == -1) {
      return;
    }
    int frame = animFrameIndex[slot];

    int action_addr = readTableOffset(animAction[slot]);
    int delay = animDelay[slot];
    int countdown = animCountdown[slot];
    if (countdown > 0) countdown--;
    // A delay of 3 advances every third call, and a delay of 0 never advances. The frame count
    // must not be 0, or the modulo throws ArithmeticException.
    if ((countdown <= 0) && (delay > 0))
    {
      // The byte just before the frame list holds the frame count.
      if ((frame = (frame + 1) % animData[(action_addr - 1)]) == 0) {
        if (!animLoop[slot]) {
          // A one-shot animation stops on wrap without refreshing, so the sprite keeps its last
          // frame.
          animAction[slot] = -1;
          return;
        }
      }
      animCountdown[slot] = animDelay[slot];
      animFrameIndex[slot] = (byte)frame;
      refreshSlot(slot);
      return;
    }
    animCountdown[slot] = (byte)countdown;
    animFrameIndex[slot] = (byte)frame;
    refreshSlot(slot);
  }

  public static final int getSlotType(int slot)
  {
    return animVariant[slot];
  }

  public static final void setSlotType(int slot, int type)
  {
    animVariant[slot] = (byte)type;
  }

  public static final void setSlotDelay(int slot, int delay)
  {
    animDelay[slot] = (byte)delay;
    animCountdown[slot] = (byte)delay;
  }

  public static final boolean isSlotReady(int slot)
  {
    // True only while an animation is running with a nonzero delay.
    if ((animAction[slot] != -1) && (animDelay[slot] != 0))
      return true;
    return false;
  }

  public static final int getSlotFrame(int slot)
  {
    if (animAction[slot] == -1)
      return -1;
    return animFrameIndex[slot];
  }

  public static final void setSlotFrame(int slot, int frame)
  {
    if (animAction[slot] == -1)
      return;
    int action_addr = readTableOffset(animAction[slot]);

    animFrameIndex[slot] = (byte)(frame % animData[(action_addr - 1)]);
  }

  public static final int getSlotImage(int slot)
  {
    if (animAction[slot] == -1)
      return -1;
    int image_data_base_addr = readTableWord(animAction[slot]);

    int enemy_index = image_data_base_addr + animVariant[slot];

    // Masked so image indices 128 to 255 stay positive.
    int image = animData[enemy_index] & 0xFF;
    return image;
  }

  public static final void refreshSlot(int slot)
  {
    int image = getSlotImage(slot);

    // animSprite holds the sprite slot this animation drives.
    short i = animSprite[slot];
    spriteGraphic[i] = typeGraphic[image];
    spriteGraphicFlags[i] = typeGraphicFlags[image];
    setSpriteMirror(i, isTypeMirrored(image));
    setSpriteOffsetX(i, getTypeOffsetX(image));
    setSpriteOffsetY(i, getTypeOffsetY(image));
    spriteFrame[i] = animData[(readTableOffset(animAction[slot]) + animFrameIndex[slot])];
  }

  public static final void updateAllSlots()
  {
    for (int i = 0; i < animSprite.length; i++)
      if (animSprite[i] != -1)
        updateSlot(i);
  }

  private static int readTableWord(int table_offset)
  {
    return readU16(animData, table_offset);
  }

  private static int readTableOffset(int table_offset)
  {
    return readU16(animData, table_offset + 2);
  }

  // Big-endian unsigned 16-bit value.
  private static int readU16(byte[] buf, int offset)
  {
    return (buf[offset] & 0xFF) << 8 | buf[(offset + 1)] & 0xFF;
  }

  private static final void startPath(int item, int dir)
  {
    followSprite = item;
    followMode = 0;

    // Places the camera at once, without easing, one tile ahead of the sprite and 22 units (two
    // tiles) above its base.
    worldToScreen(unitX[item] + dirDeltaX[dir] * 11, unitY[item] + dirDeltaY[dir] * 11);
    cameraPosX = (cameraGoalX = screenX);
    cameraPosY = (cameraGoalY = screenY - objectZ[item] - 22);
    setCameraTarget(cameraGoalX, cameraGoalY);
  }

  // Eases the camera towards a point ahead of the followed sprite.
  private static void stepPath(int dir)
  {
    int i = dirDeltaX[dir] * 11;
    int j = dirDeltaY[dir] * 11;
    if (followMode == 1) {
      // Mode 1 looks three tiles ahead instead of one.
      i *= 3;
      j *= 3;
    }
    targetX = unitX[followSprite] + i;
    targetY = unitY[followSprite] + j;
    targetZ = objectZ[followSprite] + 22;
    worldToScreen(targetX, targetY);

    cameraGoalX = screenX;
    cameraGoalY = (screenY - targetZ);

    int distX = cameraGoalX - cameraPosX;
    int distY = cameraGoalY - cameraPosY;
    int max = Math.max(Math.abs(distX), Math.abs(distY));
    // A quarter of the larger axis distance, so 40 pixels gives a step of 10. Under 4 pixels the
    // step is 0 and the camera stays put.
    int step = max * 64 >> 8;
    if (step != 0) {
      int[] pos = new int[]{0, 0};
      stepTowards(pos, cameraPosX, cameraPosY, cameraGoalX, cameraGoalY, step);
      cameraPosX = pos[0];
      cameraPosY = pos[1];
    }
    setCameraTarget(cameraPosX, cameraPosY);
  }

  private static final Image loadImage(int picId)
  {
    Image img = null;
    try {
      // Loads "/name.png" from the jar root. A missing file yields null.
      img = Image.createImage(new StringBuffer().append("/").append(imageNames[picId]).append(".png").toString());
    }
    catch (IOException e) {
    }
    return img;
  }

  private static final void drawLoadingBar()
  {
    // Progress is a percentage of the 132-pixel bar, so 50 gives 66.
    int barWidth = 132 * loadingProgress / 100;

    bufferGraphics.setColor(0);

    bufferGraphics.fillRect(0, 0, 176, 208);

    // Anchor 20 is TOP | LEFT. The screen is taken as 176 by 208.
    bufferGraphics.drawImage(loadingImage, 176 - loadingImage.getWidth() >> 1, 208 - loadingImage.getHeight() >> 1, 20);

    // The gap above the image is half the free height, so a quarter puts the text and bar near the
    // middle of the top and bottom gaps.
    int margin = (208 - loadingImage.getHeight()) / 4;
    int textY = margin - 6;
    int barY = 208 - margin - 6;

    setTextStyle((byte)1, (byte)0);

    drawTextAt((176 - measureLine(16)) / 2, textY, 16);

    int y = barY;
    bufferGraphics.setColor(16777215);
    // A white frame with a 2-pixel border surrounds three 3-pixel stripes. Each stripe shows its
    // shade across the full width and its colour up to the progress.
    bufferGraphics.fillRect(20, y - 2, 136, 13);
    for (int i = 0; i < 3; i++) {
      bufferGraphics.setColor(barShadeColors[i]);
      bufferGraphics.fillRect(22, y, 132, 3);
      bufferGraphics.setColor(barColors[i]);
      bufferGraphics.fillRect(22, y, barWidth, 3);
      y += 3;
    }
  }

  // Moves the menu cursor; returns the chosen action or -1.
  private static final byte handleKey(byte menu) {
    // game_status holds the last input code here. Menus with flag bit 0 move the cursor with codes
    // 2 and 3 instead of 0 and 1.
    byte flags = menuFlags[menu];
    int upKey = 0;
    int downKey = 1;
    if ((flags & 0x1) > 0) {
      upKey = 2;
      downKey = 3;
    }

    if (game_status == upKey) {
      // Menu 0 does not wrap at either end, while other menus do.
      if (menuCursor == 0) {
        if (menu != 0) menuCursor = (byte)(menuItemCounts[menu] - 1);
      }
      else
        menuCursor = (byte)(menuCursor - 1);

      // In menu 0, item 0 is skipped when settings[0] is -1, but only when moving up.
      if ((menu == 0) && (menuCursor == 0) && (settings[0] == -1)) {
        menuCursor = 1;
      }
      menuChanged = true;
    } else if (game_status == downKey) {
      if (menuCursor == menuItemCounts[menu] - 1) {
        if (menu != 0) menuCursor = 0;
      } else {
        menuCursor = (byte)(menuCursor + 1);
      }
      menuChanged = true;
    } else {
      // Codes 4, 12 and 13 return actions 2, 0 and 1.
      if (game_status == 4) {
        return 2;
      }
      if (game_status == 12) {
        return 0;
      }
      if (game_status == 13) {
        return 1;
      }
    }
    return -1;
  }

}
