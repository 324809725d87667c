import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AppScreen extends FullCanvas implements Runnable {
	public static final String[] resourceDirs = { "pack", "font" };
	public static final String[] imageNames = { "logop2m", "logocom", "portada", "loading", "menu", "mano", "final", "metro" };
	public static long fps;

	private static int frameCounter = 0;
	private static long startTime = 0L;
	private static long elapsedTime = 0L;

	private static boolean[] enabledFlags;

	public static Graphics graphics;
	private static DirectGraphics directGraphics;
	private static DirectGraphics directGraphics2;
	private static boolean graphicsSaved = false;
	private static byte currentScreen = -1;
	private static byte pendingKey = -1;

	public static final int[] flipFlags = { 0, 90, 24576, 24666, 8192, 16474, 16384, 8282 };

	private static Image backgroundImage;

	public static byte loadStage;
	public static boolean dirty;
	private static final String[] labels;
	public static boolean soundEnabled;
	private static long elapsedTime2;
	public static byte[] saveData;
	public static final byte[] dataTable;
	private static boolean inSubMenu;
	public static final String[] hintTexts;

	public static int offsetX;
	public static int offsetY;
	private static int cameraX;
	private static int cameraY;
	private static boolean autoCenter;
	private static int pageIndex;
	public static int mapWidth;
	public static int mapHeight;
	public static int mapDepth;
	public static int mapY;
	public static int layerStride;
	public static byte[] cells;
	public static int maxX;
	public static int minX;
	public static int levelWidth;
	public static int levelHeight;
	public static int minY;

	private static int animTick;
	private static int animPhase;

	// Tile definitions: bits 0-2 of tileFlags hold the height, 0x20 marks tiles that spawn an object,
	// 0x40 and 0x80 mirror the sprite horizontally and vertically.
	public static byte[] tileFlags;
	public static byte[] objectMap;
	public static byte[] animData;
	public static byte[] bodyWidths;
	public static byte[] bodyHeights;
	public static short[] frameIndices;
	public static byte[] frameSequence;

	public static short[] frameDurations;
	public static byte[] itemCounts;
	public static byte[] animFrames;
	public static byte[] animTimers;
	public static byte[] imageData;
	public static short[] unitX;
	public static short[] unitY;
	public static short[] objectZ;
	public static byte[] itemFlags;
	public static byte[] colorData;
	public static byte[] heightLevels;
	public static byte[] itemExtras;
	public static byte[] collisionFlags;
	public static byte[] langData;

	private static short[] hitBoxes;
	private static short[] sortedX;
	private static short[] enemyData;
	private static short bossHealth;
	private static int lastOffsetX;
	private static int lastOffsetY;
	private static boolean dirty2;
	public static int cursorX;
	public static int cursorY;
	public static int screenX;
	public static int screenY;
	public static int[] highScores;
	private static int[] fillColor;
	private static final int[] iconIds;
	public static int[] spriteParams;
	public static int frameSkip;
	public static final byte[] enemyFlags;

	private static void centerView(int i, int j)
	{
		offsetX = -cameraX + (i >> 1);
		offsetY = -cameraY + (j >> 1);
		if (autoCenter)
		{
			if (i >= maxX - minX)
				offsetX = (i - (maxX - minX) >> 1) - minX;
			else
			{
				int k;
				if ((k = i - (offsetX + maxX)) > 0)
					offsetX += k;
				if ((k = offsetX + minX) > 0)
					offsetX -= k;
			}
			// levelWidth and levelHeight hold the bottom and top screen bounds here. If the level
			// is smaller than the screen it is centered, otherwise the view is clamped so no area
			// past the level shows.
			if (j >= levelWidth - levelHeight)
				offsetY = (j - (levelWidth - levelHeight) >> 1) - levelHeight;
			else
			{
				int l;
				if ((l = j - (offsetY + levelWidth)) > 0)
					offsetY += l;
				if ((l = offsetY + levelHeight) > 0)
					offsetY -= l;
			}
		}

		// Normally only the scroll delta since the last frame is passed on. After a map load the
		// full reset path is taken once.
		if (!dirty2)
		{
			computeWrapClip(-(offsetX - lastOffsetX), -(offsetY - lastOffsetY));
			lastOffsetX = offsetX;
			lastOffsetY = offsetY;
			return;
		}
		else
		{
			resetClip();
			dirty2 = false;
			return;
		}
	}

	public static int getBodyWidth(int i)
	{
		// Sizes are stored with a -128 bias, so a stored byte b means b + 128, in the range 0 to
		// 255.
		return bodyWidths[i] + 128;
	}

	public static int getBodyHeight(int i)
	{
		return bodyHeights[i] + 128;
	}

	public static int getTileHeight(int i)
	{
		return tileFlags[i] & 7;
	}

	public static boolean isTileFlipped(int i)
	{
		if ((tileFlags[i] & 0x40) > 0)
			return true;
		return false;
	}

	public static boolean isTileMarked(int i)
	{
		if ((tileFlags[i] & 0x10) > 0)
			return true;
		return false;
	}

	public static int getItemFlags(int i)
	{
		return itemFlags[i] + 128;
	}

	public static void setItemFlags(int i, int j)
	{
		// j must be 0 to 255 to survive the byte bias.
		itemFlags[i] = (byte) (j - 128);
	}

	public static int getColorData(int i)
	{
		return colorData[i] + 128;
	}

	public static void setColorData(int i, int j)
	{
		colorData[i] = (byte) (j - 128);
	}

	public static void setObjectFlipped(int i, boolean flag)
	{
		if (flag)
		{
			imageData[i] |= 1;
			return;
		}
		imageData[i] &= ~1;
	}

	// Bit 4 marks a hidden object, so it is cleared to make the object visible.
	public static void setObjectVisible(int i, boolean flag)
	{
		if (flag)
		{
			imageData[i] &= ~4;
			return;
		}
		imageData[i] |= 4;
	}

	public static void setFillColor(int r, int g, int b)
	{
		fillColor[0] = r;
		fillColor[1] = g;
		fillColor[2] = b;
	}

	public static void setObjectCustomFrame(int i, boolean flag)
	{
		if (flag)
		{
			imageData[i] |= 8;
			return;
		}
		imageData[i] &= ~8;
	}

	public static void setObjectTileSnapped(int i, boolean flag)
	{
		if (flag)
		{
			imageData[i] |= 0x40;
			return;
		}
		imageData[i] &= ~0x40;
	}

	private static void setObjectMarked(int i, boolean flag)
	{
		if (flag)
		{
			imageData[i] |= 0x80;
			return;
		}
		imageData[i] &= ~0x80;
	}

	public static DataInputStream openDataStream()
	{
		return new DataInputStream(openResource(1));
	}

	private static void loadTileTable()
	{
		try
		{
			DataInputStream datainputstream;
			(datainputstream = openDataStream()).skip(2L);
			int count;
			// The count is biased by 128, giving 0 to 255 tile types after the 2 skipped header
			// bytes.
			tileFlags = new byte[count = datainputstream.readByte() + 128];
			objectMap = new byte[count];
			animData = new byte[count];
			bodyWidths = new byte[count];
			bodyHeights = new byte[count];
			frameIndices = new short[count];
			frameSequence = new byte[count];
			for (int i = 0; i < count; i++)
			{
				tileFlags[i] = datainputstream.readByte();
				objectMap[i] = datainputstream.readByte();
				animData[i] = datainputstream.readByte();
				if ((tileFlags[i] & 0x20) > 0)
				{
					bodyWidths[i] = datainputstream.readByte();
					bodyHeights[i] = datainputstream.readByte();
				}
				else
				{
					// Tiles without their own body size get -117, which reads back as 11.
					bodyWidths[i] = -117;
					bodyHeights[i] = -117;
				}
				frameIndices[i] = datainputstream.readShort();
				// A frame sequence byte follows only when the frame index is 0 or more. A negative
				// index marks a tile with no sprite.
				if (frameIndices[i] >= 0)
					frameSequence[i] = datainputstream.readByte();
				else
					frameSequence[i] = -1;
			}
			datainputstream.close();
			return;
		}
		catch (Exception _ex)
		{
			return;
		}
	}

	public static void updateMapBounds(boolean flag)
	{
		int inset = 0;
		if (flag)
			inset = 22;
		// For mapWidth 16 and no inset, maxX = (8 + 1) * 44 = 396. With mapHeight 16, levelWidth =
		// (15 + 1) * 22 = 352.
		maxX = ((mapWidth >> 1) + 1) * 44 - inset;
		minX = -(((mapHeight >> 1) + 1) * 44 - inset);
		levelWidth = ((mapWidth + mapHeight - 1 >> 1) + 1) * 22;
		minY = -11 * mapDepth;
		levelHeight = minY - pageIndex;
	}

	// Shrinks the scroll bounds to the screen area actually covered by drawable tiles.
	public static void fitMapBounds(boolean flag)
	{
		// If no drawable tile exists, these sentinels stay in place and the bounds come out
		// inverted.
		int left = 32767;
		int right = -32767;
		int top = 32767;
		int bottom = -32767;
		for (int row = 0; row < mapHeight; row++)
		{
			int rowBase = row * layerStride;
			for (int col = 0; col < mapWidth; col++)
			{
				int cellBase = rowBase + col * mapDepth;
				for (int z = 0; z < mapDepth; z++)
				{
					byte tile;
					if ((tile = cells[cellBase + z]) < 125 && frameIndices[tile + 128] >= 0)
					{
						tileToScreen(col, row);
						if (screenX < left)
							left = screenX;
						if (screenX > right)
							right = screenX;
						// Moves to the tile's base, then the top subtracts (layer + tile height) *
						// 11.
						screenY += 22;
						int tileTop;
						if ((tileTop = screenY - (z + getTileHeight(tile + 128)) * 11) < top)
							top = tileTop;
						if (screenY > bottom)
							bottom = screenY;
					}
				}
			}
		}
		// Without the flag, the horizontal bounds are widened by half a tile (22) on each side.
		if (!flag)
		{
			right += 22;
			left -= 22;
		}
		maxX = right;
		minX = left;
		levelWidth = bottom;
		minY = top;
		levelHeight = top - pageIndex;
	}

	public static boolean loadRecord(int i)
	{
		try
		{
			DataInputStream datainputstream;
			datainputstream = openDataStream();
			// The first short is the byte count from after it to the start of the record list.
			datainputstream.skip(datainputstream.readShort());
			boolean flag = readRecord(i, datainputstream);
			datainputstream.close();
			return flag;
		}
		catch (Exception _ex)
		{
			return false;
		}
	}

	public static boolean readRecord(int i, DataInputStream datainputstream)
	{
		try
		{
			do
			{
				short word0;
				// Each record starts with a length short, and a length of 0 ends the list. The
				// length counts the id byte that follows, which is why word0 - 1 bytes are skipped
				// to reach the next record.
				if ((word0 = datainputstream.readShort()) == 0)
					return false;
				if (datainputstream.readByte() + 128 == i)
					break;
				datainputstream.skip(word0 - 1);
			}
			while (true);
			int l;
			// The low nibble is the width and the high nibble the height, both in blocks of 8
			// cells. Depth comes from the next byte shifted right by one.
			int j = (l = datainputstream.readByte()) & 0xf;
			int k = l >> 4 & 0xf;
			l = datainputstream.readByte() >> 1;
			setMapSize(j, k, l);
			int i1;
			// Layers are read in blocks of 4, rounded up. A depth of 6 gives 2 blocks, and a depth
			// of 8 also gives 2.
			if ((l & 3) != 0)
				i1 = (l >> 2) + 1;
			else
				i1 = l >> 2;
			for (int j1 = 0; j1 < k; j1++)
			{
				for (int k1 = 0; k1 < j; k1++)
					for (int l1 = 0; l1 < i1; l1++)
						readTileRecord(datainputstream, k1, j1, l1);

			}

			// This must run after every tile is placed, or columns filled later would stay marked
			// 125.
			fillEmptyRows();
			// Forces the next centerView to take the reset path instead of the scroll-delta path.
			dirty2 = true;
			return true;
		}
		catch (Exception _ex)
		{
			return false;
		}
	}

	private static void readTileRecord(DataInput datainput, int i, int j, int k) throws IOException
	{
		int l = i << 3;
		int i1 = j << 3;
		int j1 = k << 2;
		int k1;
		// The data is a count of tile types, each followed by a count of positions. Each position
		// byte packs x in bits 0-2, y in bits 3-5 and the layer in bits 6-7, all relative to this
		// block.
		for (k1 = datainput.readByte() + 128; k1 > 0; k1--)
		{
			int l1 = datainput.readByte() + 128;
			for (int i2 = datainput.readByte() + 128; i2 > 0; i2--)
			{
				byte byte0;
				int j2 = ((byte0 = datainput.readByte()) & 7) + l;
				int k2 = (byte0 >> 3 & 7) + i1;
				int l2 = (byte0 >> 6 & 3) + j1;
				// Object tiles become sprites and are never written into cells.
				if ((tileFlags[l1] & 0x20) > 0)
				{
					int i3 = spawnSprite(l1, j2, k2, l2);
					handleEvent(i3, l1);
				}
				else
					setCellTile(l1, j2, k2, l2);
			}

		}

	}

	/**
	 * Cells are laid out as row * layerStride + col * mapDepth + z. For 2 by 1 blocks and depth 3,
	 * the map is 16 by 8, layerStride is 48 and cells holds 384 bytes.
	 */
	public static void setMapSize(int i, int j, int k)
	{
		mapWidth = i << 3;
		mapHeight = j << 3;
		mapDepth = k;
		mapY = mapWidth * mapHeight;
		layerStride = mapWidth * mapDepth;
		cells = new byte[mapY * mapDepth];
		clearTiles();
		updateMapBounds(false);
	}

	private static void clearTiles()
	{
		// 127 means empty. Anything 125 or above is skipped when drawing or fitting bounds.
		for (int i = 0; i < cells.length; i++)
			cells[i] = 127;

	}

	// Columns with no tile at any height are marked 125 so drawing can skip them quickly.
	private static void fillEmptyRows()
	{
		int rowBase = 0;
		for (int rowIndex = 0; rowIndex < mapY;)
		{
			boolean isEmpty = true;
			for (int d = 0; d < mapDepth; d++)
			{
				if (cells[rowBase + d] != 127)
				{
					isEmpty = false;
					break;
				}
			}
			if (isEmpty)
			{
				for (int d = 0; d < mapDepth; d++)
				{
					cells[rowBase + d] = 125;
				}
			}

			rowIndex++;
			rowBase += mapDepth;
		}

	}

	private static void drawTiles(Graphics g, int clipX, int clipY, int originX, int originY, int clipW, int clipH)
	{
		byte tileIdx6 = -1;
		g.setClip(clipX, clipY, clipW, clipH);
		g.setColor(fillColor[0], fillColor[1], fillColor[2]);
		g.fillRect(clipX, clipY, clipW, clipH);
		screenToTileCoords(originX - offsetX, originY - offsetY);
		int clipSX = cursorX - animTick - 2;
		int clipEY = cursorY - animTick;

		int clipEXPlus2_y = clipW / 44 + 2 + 2;
		// Extra rows cover tiles raised up to 11 * mapDepth pixels above the clip, plus pageIndex.
		int clipSXMinus2_y = (clipH + 11 * mapDepth + pageIndex) / 11 + 3 + animTick;
		tileToScreen(clipSX, clipEY);
		int ofsX = screenX + offsetX - (originX - clipX);
		int ofsY = screenY + 11 + offsetY - (originY - clipY);


		int rowStartbuffer0x2 = 1;

		int clipRightExtent = clipX + clipW;
		int clipBottomExtent = clipY + clipH;

		int currTileCell = clipSX;
		int currTileRow = clipEY;
		int dispX = ofsX;
		int dispY = ofsY;
		int adjMapDepth = mapDepth - layerStride;


		int rowTileSX = currTileRow * layerStride + currTileCell * mapDepth;
		int tileIdx2 = rowTileSX;

		// Rows of the isometric grid alternate between a half-tile shift to the right and the next row down.
		for(int i = 0; i < clipSXMinus2_y; i++)
		{
			int tileStartX = currTileCell;
			int tileStartY = currTileRow;
			int tileIdx = tileIdx2;
			for(int j = 0; j < clipEXPlus2_y && currTileRow >= 0 && currTileCell < mapWidth; j++)
			{
				if(currTileCell >= 0 && currTileRow < mapHeight)
				{
					for(int tileZ = 0; tileZ < mapDepth; tileZ++)
					{
						byte tile;
						if((tile = cells[tileIdx + tileZ]) >= 125)
							continue;
						int tile2;
						short tile3;
						if((tile3 = frameIndices[(tile2 = 128 + tile)]) < 0)
							continue;
						int adjTilePosZ = tileZ * 11;
						int tileDispX = dispX + objectMap[tile2];
						int tileDispY = dispY + animData[tile2] - adjTilePosZ;
						spriteParams[0] = frameIndices[tile2];
						spriteParams[1] = 0;
						byte tileFlag = tileFlags[tile2];
						int rotateVal = 0;
						if((tileFlag & 0x40) > 0)
						{
							rotateVal = 8192;
							tileDispX += 2;
						}
						if((tileFlag & 0x80) > 0)
						{
							rotateVal |= 0x4000;
							tileDispY++;
						}
						spriteParams[2] = rotateVal;
						spriteParams[3] = -1;
						// The frame set is changed only when it differs from the one last set.
						if(tileIdx6 != frameSequence[tile2])
							setFrame(tileIdx6 = frameSequence[tile2], (byte)0);
						getSpriteBounds(spriteParams, highScores);
						int k12;
						int l12;
						// Sprites whose bounds miss the clip rectangle are skipped.
						if((k12 = tileDispX - highScores[2]) < clipRightExtent && (l12 = tileDispY - highScores[3]) < clipBottomExtent && k12 + highScores[0] > clipX && l12 + highScores[1] > clipY)
						{
							g.setClip(clipX, clipY, clipW, clipH);
							drawSprite(tileDispX, tileDispY, spriteParams);
							continue;
						}
					}

				}
				// Stepping col + 1 and row - 1 moves 44 pixels right, and the index changes by
				// mapDepth - layerStride.
				currTileCell++;
				currTileRow--;
				dispX += 44;
				tileIdx += adjMapDepth;
			}

			rowStartbuffer0x2 = rowStartbuffer0x2 == 0 ? 1 : 0;
			dispY += 11;
			dispX = ofsX;
			if(rowStartbuffer0x2 != 0)
			{
				currTileCell = tileStartX + 1;
				currTileRow = tileStartY;
				tileIdx2 += mapDepth;
			} else
			{
				currTileCell = tileStartX;
				currTileRow = tileStartY + 1;
				tileIdx2 += layerStride;
				dispX -= 22;
			}
		}
	}

	// Collects the visible objects and sorts them into drawing order.
	private static void sortObjects()
	{
		bossHealth = 0;
		// At most 50 object slots are scanned and at most 50 entries collected. An object needs
		// bit 0x10, a frame index of 0 or more, and bit 4 clear.
		for (int i = 0; i < 50 && bossHealth < 50; i++)
			if ((imageData[i] & 0x10) != 0 && frameDurations[i] >= 0 && (imageData[i] & 4) <= 0)
			{
				// Tile-snapped objects are sorted by their snapped tile position, but the loop
				// below puts back their real world position for drawing.
				if ((imageData[i] & 0x40) > 0)
				{
					snapToTile(i);
					tileToScreen(cursorX, cursorY);
					hitBoxes[bossHealth] = (short)i;
					sortedX[bossHealth] = (short)screenX;
					enemyData[bossHealth] = (short)screenY;
					bossHealth++;
				}
				else
				{
					worldToScreen(unitX[i], unitY[i]);
					hitBoxes[bossHealth] = (short)i;
					sortedX[bossHealth] = (short)screenX;
					enemyData[bossHealth] = (short)screenY;
					bossHealth++;
				}
			}

		for (int j = 0; j < bossHealth; j++)
		{
			int k = j;
			for (int l = j + 1; l < bossHealth; l++)
			{
				byte byte0 = langData[hitBoxes[l]];
				byte byte1 = langData[hitBoxes[k]];
				if (byte0 < byte1)
					k = l;
				else if (byte0 == byte1)
				{
					int i1 = enemyData[l] - enemyData[k];
					if ((i1 >= 0 ? i1 : -i1) < 11)
					{
						int i2;
						// When two objects in the same layer are within 11 pixels of each other
						// vertically, height decides the order. A higher object l goes first only
						// if k reaches above l's base. A lower l goes first unless l reaches above
						// k's base. Equal heights fall through to the screen-Y order.
						if ((i2 = objectZ[hitBoxes[l]] - objectZ[hitBoxes[k]]) > 0)
						{
							if (objectZ[hitBoxes[k]] + heightLevels[hitBoxes[k]] * 11 > objectZ[hitBoxes[l]])
								k = l;
							continue;
						}
						if (i2 < 0)
						{
							if (objectZ[hitBoxes[l]] + heightLevels[hitBoxes[l]] * 11 > objectZ[hitBoxes[k]])
								continue;
							k = l;
							continue;
						}
					}
					// Otherwise the smaller screen Y goes first, then the smaller Y plus height,
					// then the lower object index, so the order is always total.
					if (i1 < 0)
					{
						k = l;
					}
					else if (i1 == 0)
						if (enemyData[l] + objectZ[hitBoxes[l]] < enemyData[k] + objectZ[hitBoxes[k]])
							k = l;
						else if (enemyData[l] + objectZ[hitBoxes[l]] == enemyData[k] + objectZ[hitBoxes[k]] && hitBoxes[l] < hitBoxes[k])
							k = l;
				}
			}

			if (k != j)
			{
				short word0 = hitBoxes[j];
				hitBoxes[j] = hitBoxes[k];
				hitBoxes[k] = word0;
				word0 = sortedX[j];
				sortedX[j] = sortedX[k];
				sortedX[k] = word0;
				word0 = enemyData[j];
				enemyData[j] = enemyData[k];
				enemyData[k] = word0;
			}
		}

		for (int j = 0; j < bossHealth; j++)
		{
			short word1;
			if ((imageData[word1 = hitBoxes[j]] & 0x40) > 0)
			{
				worldToScreen(unitX[word1], unitY[word1]);
				sortedX[j] = (short)screenX;
				enemyData[j] = (short)screenY;
			}
		}

	}

	private static void drawObjects(Graphics g, int i, int j)
	{
		for (int k = 0; k < bossHealth; k++)
		{
			short word0 = hitBoxes[k];
			setFrame(itemCounts[word0], animFrames[word0]);
			int l = sortedX[k] + itemExtras[word0] + offsetX;
			int i1 = enemyData[k] + collisionFlags[word0] + offsetY - objectZ[word0];
			int j1 = itemFlags[word0] + 128;
			int k1 = colorData[word0] + 128;
			// With sizes 10 and 6, x moves by 4 and y by 5 + 3 = 8. One more pixel is added to y
			// when the first size is odd.
			l += j1 - k1;
			i1 += (j1 >> 1) + (k1 >> 1);
			if ((j1 & 1) > 0)
				i1++;
			if ((imageData[word0] & 8) > 0)
			{
				prepareItem(word0);
			}
			else
			{
				spriteParams[0] = frameDurations[word0];
				spriteParams[1] = animTimers[word0];
				byte byte0 = imageData[word0];
				int j2 = 0;
				if ((byte0 & 1) > 0)
				{
					j2 = 8192;
					l += 2;
				}
				if ((byte0 & 2) > 0)
				{
					j2 |= 0x4000;
					i1++;
				}
				spriteParams[2] = j2;
				spriteParams[3] = -1;
			}
			getSpriteBounds(spriteParams, highScores);
			int k2 = highScores[0];
			int l2 = highScores[1];
			int i3 = l - highScores[2];
			int j3 = i1 - highScores[3];
			if (i3 < i && j3 < j && i3 + k2 > 0 && j3 + l2 > 0)
			{
				g.setClip(0, 0, i, j);
				drawSprite(l, i1, spriteParams);
				// Objects with flag 0x20 do not get the tiles in front of them redrawn.
				if ((imageData[word0] & 0x20) <= 0)
					drawObjectSprite(g, i, j, i3, j3, k2, l2, unitX[word0], unitY[word0], objectZ[word0], j1, k1, heightLevels[word0] * 11);
			}
		}

	}

	// Redraws the tiles around an object that lie in front of it, clipped to the object's rectangle.
	private static void drawObjectSprite(Graphics g, int screenW, int screenH, int rectX, int rectY, int rectW, int rectH, int objX, int objY, int objZ, int sizeX, int sizeY, int height)
	{
		byte tileIdx4 = -1;
		// Integer division truncates toward zero, so negative coordinates step one more tile down
		// to get the floor. For example, objX = -5 gives -5 / 11 = 0, then -1, then -2.
		int clipSX = objX / 11 - 1;
		int clipEY = objY / 11 + 1;
		if (objX < 0)
			clipSX--;
		if (objY < 0)
			clipEY--;
		// animPhase rows of 3 tiles each are checked around the object.
		int clipSXPlus3_y = animPhase;
		tileToScreen(clipSX, clipEY);
		int ofsX = screenX + offsetX;
		int ofsY = screenY + 11 + offsetY;
		int clipEX = rectX + rectW;
		int clipSY = rectY + rectH;
		int someX = objX + sizeX;
		int someY = objY + sizeY;
		int someZ = objZ + height;
		int rowStartbuffer0x2 = 0;

		int currTileCell = clipSX;
		int currTileRow = clipEY;
		int dispX = ofsX;

		int rowTileSX = currTileRow * layerStride + currTileCell * mapDepth;
		int tileIdx2 = rowTileSX;
		int adjMapDepth = mapDepth - layerStride;


		for(int i = 0; i < clipSXPlus3_y; i++)
		{
			int tileStartX = currTileCell;
			int tileStartY = currTileRow;
			int tileIdx = tileIdx2;


			for(int j = 0; j < 3 && currTileRow >= 0 && currTileCell < mapWidth; j++)
			{
				if(currTileCell >= 0 && currTileRow < mapHeight)
				{
					for(int k = 0; k < mapDepth; k++)
					{
						byte tile;
						if((tile = cells[tileIdx + k]) >= 125)
							continue;
						int tile2;
						// Tiles with flag 8 never cover objects, and neither do tiles with no
						// sprite.
						if(frameIndices[(tile2 = 128 + tile)] < 0 || (tileFlags[tile2] & 8) > 0)
							continue;
						int adjTilePosZ = k * 11;
						int adjZ = adjTilePosZ + (tileFlags[tile2] & 7) * 11;
						int tilePosX = currTileCell * 11;
						int tilePosY = currTileRow * 11;
						// A tile is redrawn over the object only if its top is above the object's
						// base, the tile does not end before the object starts on x or y, and it
						// lies past the object's far edge on at least one axis (x, y or height).
						if(objZ < adjZ && objX < tilePosX + 11 && objY < tilePosY + 11 && (tilePosX >= someX || tilePosY >= someY || adjTilePosZ >= someZ))
						{
							int tileDispX = dispX + objectMap[tile2];
							int tileDispY = ofsY + animData[tile2] - adjTilePosZ;
							spriteParams[0] = frameIndices[tile2];
							spriteParams[1] = 0;
							byte tileFlag = tileFlags[tile2];
							int rotateVal = 0;
							if((tileFlag & 0x40) > 0)
							{
								rotateVal = 8192;
								tileDispX += 2;
							}
							if((tileFlag & 0x80) > 0)
							{
								rotateVal |= 0x4000;
								tileDispY++;
							}
							spriteParams[2] = rotateVal;
							spriteParams[3] = -1;
							if(tileIdx4 != frameSequence[tile2])
								setFrame(tileIdx4 = frameSequence[tile2], (byte)0);
							getSpriteBounds(spriteParams, highScores);
							int k12 = tileDispX - highScores[2];
							int l12 = tileDispY - highScores[3];
							int m12;
							int n12;
							if(k12 < screenW && l12 < screenH && (m12 = k12 + highScores[0]) > 0 && (n12 = l12 + highScores[1]) > 0 && rectX < m12 && k12 < clipEX && rectY < n12 && l12 < clipSY)
							{
								g.setClip(rectX, rectY, rectW, rectH);
								drawSprite(tileDispX, tileDispY, spriteParams);
								continue;
							}
						}
					}

				}
				currTileCell++;
				currTileRow--;
				dispX += 44;
				tileIdx += adjMapDepth;
			}

			rowStartbuffer0x2 = rowStartbuffer0x2 == 0 ? 1 : 0;
			ofsY += 11;
			if(rowStartbuffer0x2 != 0)
			{
				currTileCell = tileStartX + 1;
				currTileRow = tileStartY;
				dispX = ofsX + 22;
				tileIdx2 += mapDepth;
			} else
			{
				currTileCell = tileStartX;
				currTileRow = tileStartY + 1;
				dispX = ofsX;
				tileIdx2 += layerStride;
			}
		}

	}
}
