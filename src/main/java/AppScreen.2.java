import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class AppScreen extends FullCanvas implements Runnable {
	public static final String[] resourceDirs = {
		"pack", "font"
	};
	public static final byte[] bytePair = {
		0, 1
	};
	public static final String[] imageNames = {
		"logop2m", "logocom", "portada", "loading", "menu", "mano", "final", "metro"
	};
	public static long fps;
	private static int frames = 0;
	private static long lastTime = 0L;
	private static long currentTime = 0L;
	private static Random random;
	public static byte gameState = 15;
	private static boolean[] enabledFlags;
	private static short[] keyHoldTime;
	private static boolean[] cellFlags;
	public static boolean isRunning = false;
	public static Graphics graphics;
	private static Graphics offscreenGraphics;
	private static byte pendingKey = -1;
	private static byte counter3 = 0;
	public static byte[] dataBuffer;
	private static int[] drawState;
	public static ImageSlot[] slots;
	private static final String[] labels;
	private static final int[] durations;
	private static byte[] dataBuf;
	public static boolean[] blocked;
	public static boolean[] checkedFlags;
	private static Player[] players;
	public static final byte[] dataTable;
	private static boolean inSubMenu;
	private static boolean cheatActivated;
	private static byte cursorPos;
	private static byte selectedIndex;
	private static Font font;
	private static int counter2;
	public static final String[] debugLabels;
	public static final boolean[] debugToggles;
	public static String[] textLines;
	public static final String[] hintTexts;
	public static final String[] mainMenuItems;
	public static final String[] dialogTexts;
	public static final String[] helpTexts;
	public static final String[] cellNames;
	public static final byte[] itemCosts;
	private static long deadline;
	private static long lastUpdateTime;
	public static int offsetX;
	public static int offsetY;
	private static int activeItem;
	private static int cameraY;
	private static boolean autoCenter;
	private static int pageIndex;
	public static byte[] cells;
	private static int scrollMode;
	public static byte[] tileFlags;
	public static byte[] objectMap;
	public static byte[] animData;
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
	private static byte[] hudData;
	private static short[] hitBoxes;
	private static short[] sortedX;
	private static short[] enemyData;
	private static int clipSrcX;
	private static int clipSrcY;
	private static int clipW;
	private static int bufW;
	private static int bufH;
	private static boolean inGame;
	private static int offX;
	private static int offY;
	private static int bonusCount;
	private static int coins;
	private static int ammo;
	private static int clipY;
	private static int clipW2;
	private static int damage;
	private static int clipH;
	private static int clipRight;
	private static int delay;
	private static int cooldown;
	private static int hW;
	private static int distance;
	private static int hDstY;
	private static boolean hasSecondClip;
	private static boolean hasThirdClip;
	private static boolean hasFourthClip;
	private static int frameStart;
	private static int frameEnd;
	private static int lastOffsetX;
	private static int lastOffsetY;
	private static Image backBuffer;
	private static Graphics backGraphics;
	private static int queuedCount;
	private static byte[] pendingX;
	private static byte[] pendingY;
	private static byte[] fontData;
	private static byte[] iconData;
	private static byte[] cursorData;
	private static boolean initialized;
	public static int cursorX;
	public static int cursorY;
	public static int cursorZ;
	public static int screenX;
	public static int screenY;
	public static int[] highScores;
	private static int[] fillColor;
	private static int spriteBufferTemp;
	private static int pauseFrames;
	private static int bufferWidth;
	private static int bufferHeight;
	private static final int[] iconIds;
	public static int[] spriteParams;
	public static int cameraX;
	
	// Moves the debug menu cursor, or opens and leaves menu pages.
	private static final void handleMenuKey() {
		int itemCount = getItemCount();
		// gameState holds the last key code. 0 and 1 move the cursor with wrap-around, 2 and 13 go
		// back, and 3, 4 and 12 select.
		switch (gameState) {
			case 0:
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = (byte) (itemCount - 1);
				}
				return;
			case 1:
				selectedIndex++;
				if (selectedIndex >= itemCount) {
					selectedIndex = 0;
				}
				return;
			case 2:
			case 13:
				if (cursorPos == 0) {
					inSubMenu = false;
				} else if (cursorPos == 5 || cursorPos == 6) {
					cursorPos -= 2;
				} else {
					cursorPos = 0;
				}
				selectedIndex = 0;
				return;
			case 3:
			case 4:
			case 12:
				if (cursorPos == 0) {
					// Selecting on the main page opens the page numbered one past the chosen item.
					cursorPos = (byte) (selectedIndex + 1);
				} else if (cursorPos == 1) {
					debugToggles[selectedIndex] = !debugToggles[selectedIndex];
					// Toggling returns early, so the cursor stays on the toggled line.
					return;
				} else if (cursorPos == 3 || cursorPos == 4) {
					cursorPos += 2;
				}
				selectedIndex = 0;
				return;
		}
	}
	
	private static final void paintScreen() {
		if (inSubMenu) {
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, 176, 208);
			graphics.setColor(0xFFFFFF);
			graphics.drawString(hintTexts[cursorPos], (176 - font.stringWidth(hintTexts[cursorPos])) >> 1, 0, 20);
			graphics.drawString(cellNames[0], 5, 208 - counter2, 20);
			graphics.drawString(cellNames[1], 171 - font.stringWidth(cellNames[1]), 208 - counter2, 20);
			int itemCount = getItemCount();
			for (int i = 0; i < itemCount; i++) {
				drawItemName(i, i == selectedIndex);
				drawItemValue(i, i == selectedIndex);
			}
			return;
		}
		int counter = 0;
		for (int i = 0; i < debugLabels.length; i++) {
			if (debugToggles[i]) {
				counter++;
			}
		}
		if (counter == 0) {
			return;
		}
		// Collects garbage first so the free figure excludes garbage that can be reclaimed. Row 0
		// shows total minus free.
		System.gc();
		Runtime runtime = Runtime.getRuntime();
		lastUpdateTime = runtime.freeMemory();
		deadline = runtime.totalMemory();
		graphics.setColor(0xFFFFFF);
		// White band of one line height (counter2) per enabled row.
		graphics.fillRect(0, 0, 176, counter * counter2);
		int y = 0;
		graphics.setColor(0x000000);
		long value = 0;
		for (int i = 0; i < debugLabels.length; i++) {
			if (debugToggles[i]) {
				graphics.drawString(debugLabels[i], 0, y, 20);
				String text = null;
				switch (i) {
					case 0:
						value = deadline - lastUpdateTime;
						break;
					case 1:
						value = lastUpdateTime;
						break;
					case 2:
						value = deadline;
						break;
					case 3:
						value = fps;
						break;
				}
				text = String.valueOf(value);
				graphics.drawString(text, 176 - font.stringWidth(text), y, 20);
				y += counter2;
			}
		}
	}

	// Advances through the key sequence in dataTable; a full match toggles the debug menu.
	private static final void checkCheatCode() {
		// selectedIndex counts matched keys. A wrong key does not reset the count. A full match
		// flips the flag and restarts the count.
		if (dataTable[selectedIndex] == gameState) {
			selectedIndex++;
			if (selectedIndex == dataTable.length) {
				cheatActivated = !cheatActivated;
				selectedIndex = 0;
			}
		}
		// While the code is active, key 11 opens the menu on the main page and calls
		// setKeysEnabled(false).
		if (cheatActivated && gameState == 11) {
			inSubMenu = true;
			cursorPos = 0;
			selectedIndex = 0;
			setKeysEnabled(false);
		}
	}
	
	private static final int getItemCount() {
		switch (cursorPos) {
			case 0:
				return mainMenuItems.length;
			case 1:
				return debugLabels.length;
			case 2:
				return textLines != null ? textLines.length : 0;
			case 3:
			case 4:
				return labels.length;
			case 5:
				return dialogTexts.length;
			case 6:
				return helpTexts.length;
		}
		// An unknown page yields -1, so the draw loops show no rows.
		return -1;
	}
	
	private static final void drawItemName(int index, boolean selected) {
		// Highlighting applies only on pages whose itemCosts entry has a bit in 0x6 set.
		selected = (itemCosts[cursorPos] & 0x6) > 0 && selected;
		String text = null;
		switch (cursorPos) {
			case 0:
				text = mainMenuItems[index];
				break;
			case 1:
				text = debugLabels[index];
				break;
			case 2:
				text = textLines != null ? textLines[index] : "";
				break;
			case 3:
				text = resourceDirs[index];
				break;
			case 4:
				text = labels[index];
				break;
			case 5:
				text = dialogTexts[index];
				break;
			case 6:
				text = helpTexts[index];
				break;
		}
		// Rows start two line heights down, below the title. With counter2 12, row 3 sits at 24 +
		// 36 = 60.
		int y = (counter2 << 1) + counter2 * index;
		graphics.setColor(selected ? 0x00FF00 : 0xFFFFFF);
		graphics.drawString(text, 5, y, 20);
	}

	private static final void drawItemValue(int index, boolean selected) {
		// Bit 0x1 marks a page with no right-hand value column.
		if ((itemCosts[cursorPos] & 0x1) > 0) {
			return;
		}
		selected = (itemCosts[cursorPos] & 0x6) > 0 && selected;
		String text = null;
		switch (cursorPos) {
			case 1:
				text = debugToggles[index] ? cellNames[0x2] : cellNames[0x3];
				break;
			case 3:
				text = slots[index].loaded ? cellNames[0x4] : cellNames[0x5];
				break;
			case 4:
				text = players[index] != null ? cellNames[0x4] : cellNames[0x5];
				break;
			case 5:
				if (index == 0) {
					text = resourceDirs[selectedIndex];
				} else if (index == 1) {
					text = String.valueOf(slots[selectedIndex].frames[slots[selectedIndex].frameIndex].getWidth());
				} else if (index == 2) {
					text = String.valueOf(slots[selectedIndex].frameCount) + " / " + String.valueOf(bytePair[selectedIndex]);
				}
				break;
			case 6:
				if (index == 0) {
					text = labels[selectedIndex];
				} else if (index == 1) {
					text = String.valueOf(dataBuf[selectedIndex]);
				} else if (index == 0x2) {
					text = blocked[selectedIndex] ? "SI" : "NO";
				} else if (index == 0x3) {
					text = checkedFlags[selectedIndex] ? "SI" : "NO";
				} else if (index == 0x4) {
					text = String.valueOf(durations[selectedIndex]);
				}
				break;
		}
		int y = (counter2 << 1) + counter2 * index;
		graphics.setColor(selected ? 0x00FF00 : 0xFFFFFF);
		graphics.drawString(text, 171 - font.stringWidth(text), y, 20);
	}

	public static final int randomRange(int min, int max) {
		// Yields min to max inclusive. The unsigned shift keeps nextInt() non-negative before the
		// modulo. For example, min 2 and max 5 give n % 4 + 2, which is in 2..5. max must be at
		// least min, because max == min - 1 divides by zero.
		return (random.nextInt() >>> 1) % (max + 1 - min) + min;
	}

	public static void initSprites() {
		frameDurations = new short[50];
		itemCounts = new byte[50];
		animFrames = new byte[50];
		animTimers = new byte[50];
		imageData = new byte[50];
		unitX = new short[50];
		unitY = new short[50];
		objectZ = new short[50];
		itemFlags = new byte[50];
		colorData = new byte[50];
		heightLevels = new byte[50];
		itemExtras = new byte[50];
		collisionFlags = new byte[50];
		langData = new byte[50];
		hudData = new byte[50];
		hitBoxes = new short[50];
		sortedX = new short[50];
		enemyData = new short[50];
		pendingX = new byte[50];
		pendingY = new byte[50];
		fontData = new byte[50];
		iconData = new byte[50];
		cursorData = new byte[50];
		loadTileData();
		bufferWidth = 10;
		bufferHeight = 10;
		autoCenter = true;
		pageIndex = 88;
		lastOffsetX = offsetX;
		lastOffsetY = offsetY;
		clearSpriteFlags();
	}
	
	public static void clearSpriteFlags() {
		for (int index = 0; index < 50; index++) {
			imageData[index] = 0;
		}
	}
	
	public static void setTranslation(int x, int y) {
		spriteBufferTemp = x;
		pauseFrames = y;
	}

	public static void setBufferSize(int width, int height) {
		bufferWidth = width;
		bufferHeight = height;
	}
	
	public static void resetView() {
		offsetX = offsetY = activeItem = cameraY = 0;
		lastOffsetX = offsetX;
		lastOffsetY = offsetY;
		// The back buffer is created only once, at the size set at that moment. Later
		// setBufferSize calls do not resize it.
		if (backBuffer == null) {
			backBuffer = Image.createImage(bufferWidth, bufferHeight);
			backGraphics = backBuffer.getGraphics();
			backGraphics.setColor(0, 0, 0);
		}
	}

	public static void setScrollMode(int mode) {
		scrollMode = mode;
	}

	// Redraws the uncovered strips of the wrapping back buffer, then blits it in up to four pieces.
	public static void renderFrame(Graphics graphics) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int width = bufferWidth;
		int height = bufferHeight;
		centerView(width, height);
		if (initialized) {
			resetClip();
		}
		setGraphics(backGraphics);
		// From here until the matching call below, cells hold the hudData values of the marked
		// sprites.
		swapSpritesAtCursor();
		int startX = frameStart;
		int startY = frameEnd;
		if (inGame) {
			// A non-zero frameEnd means the buffer rows are rotated. Each full-height strip is
			// then drawn in two parts around the wrap row.
			if (frameEnd == 0) {
				drawTiles(backGraphics, clipSrcX, clipSrcY, bufH, 0, clipW, bufW);
			} else {
				drawTiles(backGraphics, clipSrcX, startY, bufH, 0, clipW, height - startY);
				drawTiles(backGraphics, clipSrcX, 0, bufH, height - startY, clipW, startY);
			}
		}
		if (hasSecondClip) {
			if (frameEnd == 0) {
				drawTiles(backGraphics, offX, offY, ammo, 0, bonusCount, coins);
			} else {
				drawTiles(backGraphics, offX, startY, ammo, 0, bonusCount, height - startY);
				drawTiles(backGraphics, offX, 0, ammo, height - startY, bonusCount, startY);
			}
		}
		if (hasThirdClip) {
			if (frameStart == 0) {
				drawTiles(backGraphics, clipY, clipW2, 0, clipRight, damage, clipH);
			} else {
				drawTiles(backGraphics, startX, clipW2, 0, clipRight, width - startX, clipH);
				drawTiles(backGraphics, 0, clipW2, width - startX, clipRight, startX, clipH);
			}
		}
		if (hasFourthClip) {
			if (frameStart == 0) {
				drawTiles(backGraphics, delay, cooldown, 0, hDstY, hW, distance);
			} else {
				drawTiles(backGraphics, startX, cooldown, 0, hDstY, width - startX, distance);
				drawTiles(backGraphics, 0, cooldown, width - startX, hDstY, startX, distance);
			}
		}
		// After resetClip the whole buffer is redrawn anyway, so any queued sprite redraws are
		// dropped instead of drawn.
		if (initialized) {
			initialized = false;
			queuedCount = 0;
		} else {
			drawPendingSprites(width, height);
		}
		restoreGraphics();
		// Offset set by setTranslation. It is undone before the caller's clip is restored.
		graphics.translate(spriteBufferTemp, pauseFrames);
		graphics.setClip(0, 0, width, height);
		// The buffer is a ring whose origin is (frameStart, frameEnd). It is blitted as 1, 2 or 4
		// pieces so that the origin lands at the top-left of the view.
		if (frameStart == 0) {
			if (frameEnd == 0) {
				graphics.drawImage(backBuffer, 0, 0, 20);
			} else {
				graphics.drawImage(backBuffer, 0, -startY, 20);
				graphics.drawImage(backBuffer, 0, height - startY, 20);
			}
		} else {
			if (frameEnd == 0) {
				graphics.drawImage(backBuffer, -startX, 0, 20);
				graphics.drawImage(backBuffer, width - startX, 0, 20);
			} else {
				graphics.drawImage(backBuffer, -startX, -startY, 20);
				graphics.setClip(width - startX, 0, startX, height - startY);
				graphics.drawImage(backBuffer, width - startX, -startY, 20);
				graphics.setClip(0, height - startY, width - startX, startY);
				graphics.drawImage(backBuffer, -startX, height - startY, 20);
				graphics.setClip(width - startX, height - startY, startX, startY);
				graphics.drawImage(backBuffer, width - startX, height - startY, 20);
			}
		}
		graphics.setClip(0, 0, width, height);
		sortObjects();
		drawObjects(graphics, width, height);
		// This second swap undoes the one made before the tile redraw, so cells ends the frame as
		// it began.
		swapSpritesAtCursor();
		graphics.translate(-spriteBufferTemp, -pauseFrames);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// Redraws a screen rectangle into the back buffer, splitting it where it wraps around the edges.
	private static void drawClipped(int x, int y, int w, int h, int limitX, int limitY) {
		// Converts the view rectangle to buffer coordinates and clamps it to 0..limit. It returns
		// early when nothing is left.
		int px = x + offsetX;
		int py = y + offsetY;
		if (px < 0) {
			if (px + w <= 0) {
				return;
			}
			w += px;
			px = 0;
		}
		if (py < 0) {
			if (py + h <= 0) {
				return;
			}
			h += py;
			py = 0;
		}
		if (px + w > limitX) {
			if (px >= limitX) {
				return;
			}
			w = limitX - px;
		}
		if (py + h > limitY) {
			if (py >= limitY) {
				return;
			}
			h = limitY - py;
		}
		if (w <= 0 || h <= 0) {
			return;
		}
		// Shifts by the ring origin. Parts past limitX or limitY wrap to the start of the buffer.
		int sx = px + frameStart;
		int sy = py + frameEnd;
		// The rectangle straddles the right edge. It is split in two, or in four if it also
		// straddles the bottom edge.
		if (sx + w > limitX && sx < limitX) {
			if (sy + h <= limitY || (sy >= limitY)) {
				int dy = sy;
				int srcY = sy - frameEnd;
				if (sy >= limitY) {
					dy = sy - limitY;
				}
				drawTiles(backGraphics, sx, dy, sx - frameStart, srcY, limitX - sx, h);
				drawTiles(backGraphics, 0, dy, limitX - frameStart, srcY, sx + w - limitX, h);
				return;
			}
			drawTiles(backGraphics, sx, sy, sx - frameStart, sy - frameEnd, limitX - sx, limitY - sy);
			drawTiles(backGraphics, 0, sy, limitX - frameStart, sy - frameEnd, sx + w - limitX, limitY - sy);
			drawTiles(backGraphics, sx, 0, sx - frameStart, limitY - frameEnd, limitX - sx, sy + h - limitY);
			drawTiles(backGraphics, 0, 0, limitX - frameStart, limitY - frameEnd, sx + w - limitX, sy + h - limitY);
			return;
		}
		int dx = sx;
		int srcX = sx - frameStart;
		// The rectangle lies wholly past the right edge, so it is drawn wrapped to the left.
		if (sx >= limitX) {
			dx = sx - limitX;
		}
		if (sy + h <= limitY) {
			drawTiles(backGraphics, dx, sy, srcX, sy - frameEnd, w, h);
		} else {
			if (sy < limitY) {
				drawTiles(backGraphics, dx, sy, srcX, sy - frameEnd, w, limitY - sy);
				drawTiles(backGraphics, dx, 0, srcX, limitY - frameEnd, w, sy + h - limitY);
			} else {
				drawTiles(backGraphics, dx, sy - limitY, srcX, sy - frameEnd, w, h);
			}
		}
	}
	
	private static void drawPendingSprites(int maxX, int maxY) {
		for (int i = 0; i < queuedCount; i++) {
			byte item;
			// Queued ids are stored shifted by -128 to fit a byte.
			if ((item = iconData[i]) < 125) {
				// Undoes the shift: a stored -118 gives index 10. Ids 253 to 255 are stored as 125
				// to 127 and never pass the check above, so they are never redrawn.
				int index = item + 128;
				if (frameIndices[index] >= 0) {
					tileToScreen(pendingX[i], pendingY[i]);
					int sx = screenX + objectMap[index];
					// Each row level lifts the sprite by 11 pixels.
					int sy = screenY + 11 + animData[index] - fontData[i] * 11;
					spriteParams[0] = frameIndices[index];
					spriteParams[1] = cursorData[i];
					byte flags = tileFlags[index];
					int extraFlags = 0;
					if ((flags & 0x40) > 0) {
						extraFlags = 8192;
						sx += 2;
					}
					if ((flags & 0x80) > 0) {
						extraFlags |= 16384;
						sy++;
					}
					spriteParams[2] = extraFlags;
					spriteParams[3] = -1;
					setFrame(frameSequence[index], (byte) 0);
					getSpriteBounds(spriteParams, highScores);
					int w = highScores[0];
					int h = highScores[1];
					int dx = sx - highScores[2];
					int dy = sy - highScores[3];
					// Only rectangles that overlap the visible area after the view offset are
					// redrawn into the back buffer.
					if (dx + offsetX <= maxX && dy + offsetY <= maxY && dx + offsetX + w >= 0 && dy + offsetY + h >= 0) {
						drawClipped(dx, dy, w, h, maxX, maxY);
					}
				}
			}
		}
		// The queue is drained on every pass, including entries that were skipped.
		queuedCount = 0;
	}

	// Works out which strips of the wrapping back buffer a scroll by (dx, dy) leaves to be redrawn.
	private static void computeWrapClip(int dx, int dy) {
		int absDx = dx < 0 ? -dx : dx;
		int absDy = dy < 0 ? -dy : dy;
		int width = backBuffer.getWidth();
		int height = backBuffer.getHeight();
		int startX = frameStart;
		int startY = frameEnd;
		inGame = hasSecondClip = hasThirdClip = hasFourthClip = false;
		// A scroll of a full buffer width or height leaves nothing reusable. The ring origin
		// resets to 0,0 and the whole buffer is marked for redraw.
		if (absDx >= width || absDy >= height) {
			frameStart = 0;
			frameEnd = 0;
			clipSrcY = 0;
			clipSrcX = 0;
			clipW = width;
			bufW = height;
			bufH = 0;
			inGame = true;
			return;
		}
		if (dx > 0) {
			// Wrapping case. Example: width 176, startX 170, dx 10. The first strip is 6 columns
			// at 170. The second strip is 4 columns at 0. The new origin is 4.
			if (startX + dx >= width) {
				clipSrcX = startX;
				clipSrcY = 0;
				clipW = width - startX;
				bufW = height;
				bufH = width - dx;
				inGame = true;
				// Landing exactly on the width needs no second strip, and the origin returns to 0.
				if (startX + dx > width) {
					offX = offY = 0;
					bonusCount = dx - clipW;
					coins = height;
					hasSecondClip = true;
					ammo = bufH + clipW;
					frameStart = bonusCount;
				} else {
					frameStart = 0;
				}
			} else {
				clipSrcX = startX;
				clipSrcY = 0;
				clipW = dx;
				bufW = height;
				inGame = true;
				frameStart = startX + dx;
				bufH = width - dx;
			}
		} else if (dx < 0) {
			// Example: startX 3, dx -10. The second strip is the 7 columns at 169. If startX is
			// not 0, the first 3 columns are redrawn as well. The origin moves to 169.
			if (startX + dx < 0) {
				bonusCount = absDx - startX;
				offX = width - bonusCount;
				offY = 0;
				coins = height;
				ammo = 0;
				hasSecondClip = true;
				if (startX != 0) {
					clipSrcX = 0;
					clipSrcY = 0;
					clipW = startX;
					bufW = height;
					bufH = bonusCount;
					inGame = true;
				}
				frameStart = offX;
			} else {
				clipSrcX = startX + dx;
				clipSrcY = 0;
				clipW = absDx;
				bufW = height;
				inGame = true;
				bufH = 0;
				frameStart = clipSrcX;
			}
		}
		// Horizontal strips were set above. The vertical ones are added here, so a diagonal scroll
		// can mark up to four regions.
		if (dy > 0) {
			if (startY + dy >= height) {
				clipY = 0;
				clipW2 = startY;
				damage = width;
				clipH = height - startY;
				clipRight = height - dy;
				hasThirdClip = true;
				if (startY + dy > height) {
					delay = 0;
					cooldown = 0;
					hW = width;
					distance = dy - clipH;
					hDstY = clipRight + clipH;
					hasFourthClip = true;
					frameEnd = distance;
					return;
				}
				frameEnd = 0;
				return;
			}
			clipY = 0;
			clipW2 = startY;
			damage = width;
			clipH = dy;
			hasThirdClip = true;
			clipRight = height - dy;
			frameEnd = startY + dy;
			return;
		}
		if (dy < 0) {
			if (startY + dy < 0) {
				delay = 0;
				distance = absDy - startY;
				cooldown = height - distance;
				hW = width;
				hDstY = 0;
				hasFourthClip = true;
				if (startY != 0) {
					clipY = 0;
					clipW2 = 0;
					damage = width;
					clipH = startY;
					clipRight = distance;
					hasThirdClip = true;
				}
				frameEnd = cooldown;
				return;
			}
			clipY = 0;
			clipW2 = startY + dy;
			damage = width;
			clipH = absDy;
			hasThirdClip = true;
			clipRight = 0;
			frameEnd = clipW2;
			return;
		}
	}

	/**
	 * Marks the whole buffer for redraw with the origin at 0,0, and drops any queued sprites.
	 */
	public static void resetClip() {
		clipSrcX = 0;
		clipW = backBuffer.getWidth();
		clipSrcY = 0;
		bufW = backBuffer.getHeight();
		bufH = 0;
		inGame = true;
		frameStart = frameEnd = 0;
		hasThirdClip = hasSecondClip = hasFourthClip = false;
		lastOffsetX = offsetX;
		lastOffsetY = offsetY;
		queuedCount = 0;
	}

	/**
	 * At most 50 entries fit before drawPendingSprites or resetClip empties the queue. x, y, row
	 * and cursor are cast to byte, so they must fit in -128..127.
	 */
	public static void queueSprite(int index, int cursor, int x, int y, int row) {
		pendingX[queuedCount] = (byte) x;
		pendingY[queuedCount] = (byte) y;
		fontData[queuedCount] = (byte) row;
		iconData[queuedCount] = (byte) (index - 128);
		cursorData[queuedCount] = (byte) cursor;
		queuedCount++;
	}

	public static void updateSprite(int index, int value, int mode) {
		snapToTile(index);
		if (mode == 0) {
			queueSprite(value, 0, cursorX, cursorY, cursorZ);
			setObjectFlipped(index, true);
			// Stored with the same -128 shift used by the queue.
			hudData[index] = (byte) (value - 128);
		}
		setObjectVisible(index, false);
	}

	public static void updateSpriteAlt(int index, int value, int mode) {
		snapToTile(index);
		if (mode == 0) {
			queueSprite(value, 0, cursorX, cursorY, cursorZ);
			setObjectFlipped(index, false);
		}
		setObjectVisible(index, true);
	}

	private static void swapSpritesAtCursor() {
		for (int index = 0; index < 50; index++) {
			// A byte that is at most 0 with bit 0x10 set has both 0x80 and 0x10 set. Only such
			// sprites are swapped.
			if ((imageData[index] & 0x10) != 0 && imageData[index] <= 0) {
				snapToTile(index);
				if (inBounds(cursorX, cursorY, cursorZ)) {
					int cell = cellIndex(cursorX, cursorY, cursorZ);
					byte temp = hudData[index];
					hudData[index] = cells[cell];
					cells[cell] = temp;
				}
			}
		}
	}
}
