/*
 * Keeps the brick board for one level: it loads the tile and hidden-item layers from a resource
 * stream or a generated board, then changes them as balls hit bricks. Ball movement goes through
 * moveAndCollide, which samples the cells under the ball, searches back along the move for the
 * contact point, and sends each touched cell to activateTile. Chain reactions travel through a
 * ring-buffer queue drained by processQueue. Spreading powers, wandering tiles and timed
 * detonations advance on repeated calls. The static dirty flag links every board change to render,
 * which repaints changed cells into the background image. loadLevel must run first, because it
 * sets the board size, origin and arrays that every other method indexes.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Flags {
	/**
	 * Remaining hit points per local cell; only tile 4 starts non-zero (25).
	 */
	static byte[][] hitPoints;
	/**
	 * Set by any board change; render repaints changed cells and clears it.
	 */
	static boolean dirty;
	static SpriteSet spriteSheet;
	static TileAnimation tileSprite;
	int[] quadrantTileX;
	int[] quadrantTileY;
	byte[] quadrantHit;
	/**
	 * Ring buffer of (x, y, counter) byte triples indexed modulo 256; the three spare bytes let a
	 * triple starting at index 255 be written without wrapping.
	 */
	byte[] actionQueue;
	static int tileCount = 0;
	static int solidCount;
	static int occupiedCount;
	static boolean hasTrigger;
	static int queueHead;
	static int queueTail;
	static int cooldown;
	Image background;
	byte[][] tiles;
	byte[][] drawnTiles;
	byte[][] items;
	Image mapCache;
	static int phaseTicks;
	static boolean detonating;
	static boolean fixedSpeed;
	int[][] wanderPositions;
	int[] wanderTimers;
	static int originX;
	static int originY;
	static int width;
	static int height;
	static int levelCode;
	int[] bestTileX;
	int[] bestTileY;
	byte[] bestHit;
	/**
	 * Corner bits of the latest overlap test: 8 top-left, 4 top-right, 2 bottom-left, 1
	 * bottom-right. checkOverlap and sampleCorners both write it.
	 */
	static byte quadrantMask;
	/**
	 * Power index from the tile code minus 20, or -1 when no power is spreading.
	 */
	static byte pendingPower;
	static byte effectRadius;
	static byte effectY;
	static byte effectX;
	byte[] sampleTiles;
	int[] sampleX;
	int[] sampleY;
	byte[] orderA;
	byte[] orderB;
	byte[] orderC;
	byte[] orderD;
	/**
	 * Sample offsets in 1/256-pixel units: the near edge (256), then halfSize and shape, which
	 * sampleCorners fills in for each ball.
	 */
	int[] quadrantOffsets;

	Flags() {
		quadrantTileX = new int[]{0, 0, 0, 0};
		quadrantTileY = new int[]{0, 0, 0, 0};
		quadrantHit = new byte[]{0, 0, 0, 0};
		bestTileX = new int[]{0, 0, 0, 0};
		bestTileY = new int[]{0, 0, 0, 0};
		bestHit = new byte[]{0, 0, 0, 0};
		sampleTiles = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
		sampleX = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
		sampleY = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
		orderA = new byte[]{0, 1, 3, 4};
		orderB = new byte[]{2, 1, 5, 4};
		orderC = new byte[]{6, 7, 3, 4};
		orderD = new byte[]{8, 5, 7, 4};
		quadrantOffsets = new int[]{256, 0, 0};
		// The brick sprite sheet is static and is loaded only by the first instance; later boards
		// reuse it.
		if (spriteSheet == null) {
			spriteSheet = new SpriteSet();
			spriteSheet.loadSpriteWithFlags("/sprite_bricks", true, true, true);
			tileSprite = new TileAnimation(spriteSheet);
		}

		actionQueue = new byte[259];
	}

	void loadLevel(int index) {
		for (int i = 0; i < 4; ++i) {
			Paddle.rightSparkY[i] = Paddle.leftSparkY[i] = -1;
		}

		// Dropping mapCache makes the next render rebuild the cached backdrop and recount the
		// bricks for the new board.
		solidCount = 1;
		pendingPower = -1;
		hasTrigger = false;
		detonating = false;
		phaseTicks = 0;
		mapCache = null;
		System.gc();
		wanderPositions = new int[20][2];
		wanderTimers = new int[20];
		Game.delayBase = 100;

		// A timer of -1 marks a free wanderer slot.
		for (int i = 0; i < 20; ++i) {
			wanderTimers[i] = -1;
		}

		if (!BoardGenerator.initialized) {
			try {
				InputStream data = this.getClass().getResourceAsStream("levels.dat");
				// The level record is found by skipping to an offset built from Game.levelIndex
				// and Game.levelOffsets; the header's five bytes are read as unsigned values.
				data.skip(2 + Game.levelIndex * 4 + Game.levelOffsets[index]);
				byte[] header = new byte[5];
				data.read(header);
				originX = header[0] & 255;
				originY = header[1] & 255;
				width = header[2] & 255;
				height = header[3] & 255;
				levelCode = header[4] & 255;
				// Both layers are stored row by row, x fastest, and are transposed into [x][y]
				// arrays; the same buffer is reused for the item layer.
				byte[] row = new byte[width * height];
				data.read(row);
				tiles = new byte[width][height];
				hitPoints = new byte[width][height];
				tileCount = 0;

				int j;
				for (j = 0; j < height; ++j) {
					for (int i = 0; i < width; ++i) {
						tiles[i][j] = row[i + j * width];
						if (tiles[i][j] != 0) {
							++tileCount;
						}

						// Armoured tile 4 takes 25 hits unless force is set; activateTile counts
						// these down.
						if (tiles[i][j] == 4) {
							hitPoints[i][j] = 25;
						} else {
							hitPoints[i][j] = 0;
						}
					}
				}

				data.read(row);
				items = new byte[width][height];

				for (j = 0; j < height; ++j) {
					for (int ix = 0; ix < width; ++ix) {
						items[ix][j] = row[ix + j * width];
						if (items[ix][j] != 0) {
							++tileCount;
						}

						// Each item 21 sets hasTrigger and shortens Game.delayBase by 10 while it
						// is above 20. From 100, eight such items bring it down to the floor of
						// 20.
						if (items[ix][j] == 21) {
							hasTrigger = true;
							if (Game.delayBase > 20) {
								Game.delayBase -= 10;
							}
						}
					}
				}

				data.close();
			} catch (Exception ex) {
				tiles = null;
			}
		} else {
			BoardGenerator generator = new BoardGenerator();
			// The generated board is 11 by 13, while the arrays are 13 by 13; the generator's flat
			// arrays use a row stride of 11.
			width = 11;
			height = 13;
			tiles = new byte[13][13];
			items = new byte[13][13];
			short brickCount = 0;

			// Regenerate until the board holds at least 30 bricks
			while (brickCount < 30) {
				brickCount = 0;
				hasTrigger = false;
				Game.delayBase = 100;

				generator.generate();

				int jj;
				for (jj = 0; jj < height; ++jj) {
					for (int k = 0; k < width; ++k) {
						items[k][jj] = (byte) generator.items[jj * 11 + k];
						if (items[k][jj] == 21) {
							hasTrigger = true;
							if (Game.delayBase > 20) {
								Game.delayBase -= 10;
							}
						}
					}
				}

				for (jj = 0; jj < height; ++jj) {
					for (int k = 0; k < width; ++k) {
						tiles[k][jj] = (byte) generator.grid[jj * 11 + k];
						brickCount += tiles[k][jj] > 0 ? 1 : 0;
					}
				}
			}

			// Adds the bricks other than 4, 16 and 17 to tileCount.
			for (int j = 0; j < height; ++j) {
				for (int i = 0; i < width; ++i) {
					int tile = tiles[i][j] & 255;
					if (tile > 0 && tile != 4 && tile != 17 && tile != 16) {
						++tileCount;
					}
				}
			}

			generator = null;
		}

		System.gc();
	}

	/**
	 * Enqueues each non-empty, non-armoured cell in the (2*size+1)-square around absolute cell (x,
	 * y), clipped to the board. For example, size 1 checks a 3 by 3 block. Returns true if at
	 * least one cell was newly queued.
	 */
	boolean markNearby(int x, int y, int size) {
		boolean found = false;
		int lx = x - originX;
		int ly = y - originY;

		for (int j = -size; j <= size; ++j) {
			for (int i = -size; i <= size; ++i) {
				if (lx + i >= 0 && lx + i < width && ly + j >= 0 && ly + j < height && tiles[lx + i][ly + j] != 0 && tiles[lx + i][ly + j] != 4) {
					found |= this.enqueueCell(lx + i + originX, ly + j + originY);
				}
			}
		}

		return found;
	}

	/**
	 * Appends an absolute cell with a counter of 2. A cell already present between head and tail
	 * is rejected with false, so repeated calls from a chain reaction queue it only once. An x of
	 * -1, or an empty queue, is appended without the duplicate scan.
	 */
	boolean enqueueCell(int x, int y) {
		if (x == -1 || queueHead == queueTail) {
			actionQueue[queueTail] = (byte) x;
			actionQueue[queueTail + 1] = (byte) y;
			actionQueue[queueTail + 2] = 2;
			// Tail advances three bytes and wraps modulo 256.
			queueTail = queueTail + 3 & 255;
			return true;
		} else {
			int k;
			if (queueHead < queueTail) {
				for (k = queueHead; k < queueTail; k += 3) {
					if (actionQueue[k] == x && actionQueue[k + 1] == y) {
						return false;
					}
				}
			} else {
				for (k = queueHead; k <= 255 + queueTail; k += 3) {
					if (actionQueue[k & 255] == x && actionQueue[k + 1 & 255] == y) {
						return false;
					}
				}
			}

			actionQueue[queueTail] = (byte) x;
			actionQueue[queueTail + 1] = (byte) y;
			actionQueue[queueTail + 2] = 2;
			queueTail = queueTail + 3 & 255;
			return true;
		}
	}

	/**
	 * Drains one batch, from queueHead up to the next -1 marker. A triple whose counter is still 2
	 * destroys its cell, so each call moves a chain reaction one ring outward.
	 */
	void processQueue() {
		boolean done = false;
		boolean spread = false;
		int q = queueHead;

		// Entries are (x, y, ticks) triples in a ring buffer; an x of -1 ends the batch
		for (; actionQueue[q] != -1; q = q + 3 & 255) {
			if (actionQueue[q + 2] == 2) {
				byte cx = actionQueue[q];
				byte cy = actionQueue[q + 1];
				// A chain brick (tile 3) with another chain brick in its 3 by 3 block queues all
				// non-empty neighbours of this cell; duplicates are dropped by enqueueCell.
				if (tiles[cx - originX][cy - originY] == 3) {
					for (int dy = -1; dy <= 1; ++dy) {
						for (int dx = -1; dx <= 1; ++dx) {
							if (cx + dx - originX >= 0 && cx + dx - originX < width && cy + dy - originY >= 0 && cy + dy - originY < height && tiles[cx + dx - originX][cy + dy - originY] == 3) {
								spread |= this.markNearby(cx, cy, 1);
							}
						}
					}
				}

				// Power bricks destroyed by a chain still start their power, centred on this cell.
				if (tiles[cx - originX][cy - originY] == 20 || tiles[cx - originX][cy - originY] == 21 || tiles[cx - originX][cy - originY] == 22) {
					pendingPower = (byte) (tiles[cx - originX][cy - originY] - 20);
					effectX = (byte) (cx - originX);
					effectY = (byte) (cy - originY);
					effectRadius = 1;
				}

				tiles[cx - originX][cy - originY] = 0;
				dirty = true;
				// Absolute cells map to 1/256-pixel positions: 3584 is 14 pixels times 256, 1792
				// is 7 pixels times 256, and 2816 and 7680 are the board's 11 and 30 pixel screen
				// offsets.
				Game.spawnBonus(items[cx - originX][cy - originY], cx * 3584 + 2816 + 1280, (cy + 1) * 1792 + 7680);
				TileAnimation anim = new TileAnimation(Game.spriteSets[5]);
				anim.setPosition(cx * 3584 + 2816, cy * 1792 + 7680);
				Game.addAnimation(anim);
				Game.score += 150 * Game.scoreMultiplier;
				items[cx - originX][cy - originY] = 0;
			}

			--actionQueue[q + 2];
			done |= actionQueue[q + 2] == 0;
		}

		// The head moves past the -1 marker, so the next call starts at the first entry queued in
		// this call.
		queueHead = q + 3 & 255;
		// New cells only get a closing marker when something spread; without it, the next call's
		// scan would have no end.
		if (spread) {
			this.enqueueCell(-1, -1);
		}

	}

	/**
	 * Takes absolute cell coordinates and returns 0 outside the board, so off-board cells act as
	 * empty space in collision tests.
	 */
	byte tileAt(int x, int y) {
		x -= originX;
		y -= originY;
		return x >= 0 && x < width && y >= 0 && y < height ? this.tiles[x][y] : 0;
	}

	void paintCell(int x, int y) {
		Game.tileAnim.setFrame(0);
		Game.tileAnim.setPosition(x * 3584 + 2816, y * 1792 + 7680);
		Game.tileAnim.draw(0, 0, 0, true, false);
	}

	/**
	 * Applies one hit to absolute cell (x, y) and returns a hit weight that moveAndCollide adds to
	 * ball.frame. The weight is 1 for a normal break or damage, 4 for an armoured brick or a
	 * directional brick hit from the wrong side, and 0 for special tiles. side is the quadrant
	 * from quadrantOf, and quiet suppresses tiles 28 and 29.
	 */
	int activateTile(int x, int y, boolean force, int side, boolean quiet, boolean impact) {
		if (impact) {
			// On a ball impact, force is also set by a ball shape of at least 3072 or a positive
			// magnet cooldown, unless Paddle.updating is set.
			force = force || (Game.balls[0].shape >= 3072 || Paddle.magnetCooldown > 0) && !Paddle.updating;
		}

		int hits = 0;
		switch (tiles[x - originX][y - originY]) {
			// Case 6 falls through: it scores 600 here and 300 more below, 900 times the
			// multiplier in total.
			case 6:
				Game.score += 600 * Game.scoreMultiplier;
			case 1:
			case 9:
			case 16:
			case 17:
				if (tiles[x - originX][y - originY] == 16) {
					// Breaking tile 16 places another 16 in an empty cell elsewhere, and both 16
					// and 17 score a flat 15 with no multiplier.
					this.spawnTile(16);
					Game.score += 15L;
				} else if (tiles[x - originX][y - originY] == 17) {
					Game.score += 15L;
				} else {
					Game.score += 300 * Game.scoreMultiplier;
				}

				Game.spawnBonus(items[x - originX][y - originY], x * 3584 + 2816 + 1280, (y + 1) * 1792 + 7680);
				tiles[x - originX][y - originY] = 0;
				items[x - originX][y - originY] = 0;
				dirty = true;
				TileAnimation anim = new TileAnimation(Game.flashSprites);
				anim.setFrame(0);
				anim.setPosition(x * 3584 + 2816, y * 1792 + 7680);
				Game.addAnimation(anim);
				++hits;
				Game.playSound(37, 1);
				break;
			case 2:
			case 11:
			case 23:
				if (force) {
					if (tiles[x - originX][y - originY] == 2) {
						Game.score += 600 * Game.scoreMultiplier;
					} else {
						Game.score += 900 * Game.scoreMultiplier;
					}

					Game.spawnBonus(items[x - originX][y - originY], x * 3584 + 2816 + 1280, (y + 1) * 1792 + 7680);
					items[x - originX][y - originY] = 0;
					tiles[x - originX][y - originY] = 0;
					dirty = true;
					TileAnimation flash = new TileAnimation(Game.flashSprites);
					flash.setFrame(0);
					flash.setPosition(x * 3584 + 2816, y * 1792 + 7680);
					Game.addAnimation(flash);
					++hits;
					Game.playSound(37, 1);
				} else {
					// Without force these bricks weaken instead of breaking: 23 becomes 11, while
					// 2 and 11 become 6, which then breaks on the next hit.
					if (tiles[x - originX][y - originY] == 23) {
						tiles[x - originX][y - originY] = 11;
					} else {
						tiles[x - originX][y - originY] = 6;
					}

					dirty = true;
					++hits;
					Game.playSound(39, 1);
				}
				break;
			case 3:
				// The closing -1 marker makes processQueue destroy this cell on its next call.
				this.enqueueCell(x, y);
				this.enqueueCell(-1, -1);
				++hits;
				break;
			case 4:
				hits += 4;
				--hitPoints[x - originX][y - originY];
				// Armoured bricks start at 25 hit points and show a crack while points remain or
				// Game.capsuleFalling is set; force breaks them on this hit.
				if (!force && (hitPoints[x - originX][y - originY] > 0 || Game.capsuleFalling)) {
					TileAnimation crack = new TileAnimation(spriteSheet);
					crack.setFrame(6);
					crack.setPosition(x * 3584 + 2816, y * 1792 + 7680);
					Game.addAnimation(crack);
				} else {
					Game.spawnBonus(items[x - originX][y - originY], x * 3584 + 2816 + 1280, (y + 1) * 1792 + 7680);
					TileAnimation flash = new TileAnimation(Game.flashSprites);
					flash.setFrame(0);
					flash.setPosition(x * 3584 + 2816, y * 1792 + 7680);
					Game.addAnimation(flash);
					tiles[x - originX][y - originY] = 0;
					items[x - originX][y - originY] = 0;
					dirty = true;
					Game.score += 900 * Game.scoreMultiplier;
				}

				Game.playSound(38, 1);
				break;
			case 12:
			case 13:
			case 14:
			case 15:
				// Directional bricks break only from one side: 12 from the left (bit 0 clear), 13
				// from the right, 14 from above (side 0 or 1), 15 from below. force breaks
				// them from any side.
				if (force || tiles[x - originX][y - originY] == 12 && (side & 1) == 0 || tiles[x - originX][y - originY] == 13 && (side & 1) != 0 || tiles[x - originX][y - originY] == 14 && side < 2 || tiles[x - originX][y - originY] == 15 && side > 1) {
					Game.spawnBonus(items[x - originX][y - originY], x * 3584 + 2816 + 1280, (y + 1) * 1792 + 7680);
					TileAnimation flash = new TileAnimation(Game.flashSprites);
					flash.setFrame(0);
					flash.setPosition(x * 3584 + 2816, y * 1792 + 7680);
					Game.addAnimation(flash);
					tiles[x - originX][y - originY] = 0;
					items[x - originX][y - originY] = 0;
					dirty = true;
					Game.score += 750 * Game.scoreMultiplier;
				} else {
					hits += 4;
				}

				Game.playSound(39, 1);
				break;
			case 18:
				// Tile 18 only turns into 19. render sets detonating once 19s exist and no 18
				// remains, and tickPhase then clears the 19s.
				tiles[x - originX][y - originY] = 19;
				dirty = true;
				Game.playSound(37, 1);
				break;
			case 20:
			case 21:
			case 22:
			case 24:
				// Codes 20, 21, 22 and 24 give powers 0, 1, 2 and 4, each starting at radius 1
				// around this local cell.
				pendingPower = (byte) (tiles[x - originX][y - originY] - 20);
				effectX = (byte) (x - originX);
				effectY = (byte) (y - originY);
				effectRadius = 1;
				Game.spawnBonus(items[x - originX][y - originY], x * 3584 + 2816 + 1280, (y + 1) * 1792 + 7680);
				tiles[x - originX][y - originY] = 0;
				dirty = true;
				TileAnimation flash = new TileAnimation(Game.flashSprites);
				flash.setFrame(0);
				flash.setPosition(x * 3584 + 2816, y * 1792 + 7680);
				Game.addAnimation(flash);
				tiles[x - originX][y - originY] = 0;
				items[x - originX][y - originY] = 0;
				dirty = true;
				Game.playSound(23, 1);
				Game.score += 300 * Game.scoreMultiplier;
				break;
			case 25:
			case 26:
			case 27:
				// Tiles 25 to 27 start a wanderer in the first free slot unless one already runs
				// on this cell. With all 20 slots taken, the hit is ignored.
				for (int i = 0; i < 20; ++i) {
					if (wanderTimers[i] >= 0 && wanderPositions[i][0] == x - originX && wanderPositions[i][1] == y - originY) {
						return hits;
					}
				}

				for (int i = 0; i < 20; ++i) {
					if (wanderTimers[i] < 0) {
						wanderTimers[i] = 0;
						wanderPositions[i][0] = x - originX;
						wanderPositions[i][1] = y - originY;
						return hits;
					}
				}
				break;
			case 28:
				// cooldown is counted down once per render, so the event fires at most once every
				// ten frames.
				if (cooldown == 0 && !quiet) {
					Game.triggerEvent(3, true);
					cooldown = 10;
				}
				break;
			case 29:
				if (!quiet) {
					Game.showMessage();
				}
				break;
			default:
				break;
		}

		return hits;
	}

	/**
	 * Grows the pending power by one step each call. Power 4 clears a horizontal beam; the others
	 * transform cells within a square of the current radius. The power ends once the radius
	 * exceeds both board dimensions.
	 */
	void advancePower() {
		if (pendingPower < 0) {
			return;
		}

		Game.playSound(23, 1);
		int j;
		int i;
		if (pendingPower == 4) {
			// Power 4 clears the two cells at distances radius and radius+1 on each side of the
			// centre row, then advances by 2. It therefore reaches cells 1-2 on the first call and
			// 3-4 on the next.
			if (effectX - effectRadius >= 0) {
				tiles[effectX - effectRadius][effectY] = 0;
			}

			if (effectX - effectRadius - 1 >= 0) {
				tiles[effectX - effectRadius - 1][effectY] = 0;
			}

			if (effectX + effectRadius < width) {
				tiles[effectX + effectRadius][effectY] = 0;
			}

			if (effectX + effectRadius + 1 < width) {
				tiles[effectX + effectRadius + 1][effectY] = 0;
			}

			dirty = true;
			effectRadius = (byte) (effectRadius + 2);
		} else {
			for (j = 0; j < height; ++j) {
				for (i = 0; i < width; ++i) {
					if (Math.abs(effectX - i) <= effectRadius && Math.abs(effectY - j) <= effectRadius) {
						// Each power p owns item codes 30+10p to 30+10p+9, which reveal a tile by
						// offset (offset 8 empties the cell), and 60+10p to 60+10p+3, which turn
						// the cell into tile 9 carrying a new item. For example, for p = 1, item
						// 43 becomes a tile 3 chain brick.
						if (items[i][j] >= 30 + 10 * pendingPower && items[i][j] < 30 + 10 * (pendingPower + 1)) {
							switch (items[i][j] - (30 + 10 * pendingPower)) {
								case 0:
									tiles[i][j] = 1;
									break;
								case 1:
									tiles[i][j] = 2;
									break;
								case 2:
									tiles[i][j] = 23;
									break;
								case 3:
									tiles[i][j] = 3;
									break;
								case 4:
									tiles[i][j] = 12;
									break;
								case 5:
									tiles[i][j] = 13;
									break;
								case 6:
									tiles[i][j] = 14;
									break;
								case 7:
									tiles[i][j] = 15;
									break;
								case 8:
									tiles[i][j] = 0;
							}

							items[i][j] = 0;
							dirty = true;
						} else if (items[i][j] >= 60 + 10 * pendingPower && items[i][j] < 60 + 10 * (pendingPower + 1)) {
							switch (items[i][j] - (60 + 10 * pendingPower)) {
								case 0:
									tiles[i][j] = 9;
									items[i][j] = 14;
									break;
								case 1:
									tiles[i][j] = 9;
									items[i][j] = 13;
									break;
								case 2:
									tiles[i][j] = 9;
									items[i][j] = 8;
									break;
								case 3:
									tiles[i][j] = 9;
									items[i][j] = 6;
							}

							dirty = true;
						}
					}
				}
			}

			effectRadius = (byte) (effectRadius + 1);
		}

		if (effectRadius > width && effectRadius > height) {
			pendingPower = -1;
		}

	}

	/**
	 * Returns a quadrant of point (px, py) relative to (tx, ty): bit 0 is set when the point is to
	 * the right, bit 1 when it is below. For example, a point above-right gives 1.
	 */
	static int quadrantOf(int px, int py, int tx, int ty) {
		int q = 0;
		if (py > ty) {
			q += 2;
		}

		if (px > tx) {
			++q;
		}

		return q;
	}

	/**
	 * Tests the ball's box against a rectangle in board-relative 1/256-pixel units, where the box
	 * runs from 256 to ball.shape past its top-left. It sets a bit in quadrantMask for each box
	 * corner inside the rectangle and reflects the ball off the partial overlap.
	 */
	boolean checkOverlap(Ball ball, int x, int y, int w, int h) {
		int bx = ball.x - ball.halfSize - 2816;
		int by = ball.y - ball.halfSize - 7680;
		int i = 0;
		if (bx + ball.shape >= x && bx + 256 < x + w && by + 256 + ball.shape >= y && by < y + h) {
			int corner = bx + 256 >= x && bx + 256 <= x + w && by + 256 >= y && by + 256 <= y + h ? 1 : 0;
			quadrantMask = (byte) (corner != 0 ? 8 : 0);
			i = bx + ball.shape >= x && bx + ball.shape <= x + w && by + 256 >= y && by + 256 <= y + h ? 1 : 0;
			quadrantMask |= (byte) (i != 0 ? 4 : 0);
			i = bx + 256 >= x && bx + 256 <= x + w && by + ball.shape >= y && by + ball.shape <= y + h ? 1 : 0;
			quadrantMask |= (byte) (i != 0 ? 2 : 0);
			i = bx + ball.shape >= x && bx + ball.shape <= x + w && by + ball.shape >= y && by + ball.shape <= y + h ? 1 : 0;
			quadrantMask |= (byte) (i != 0 ? 1 : 0);
			if (quadrantMask == 0) {
				return false;
			} else if (quadrantMask == 15) {
				// Fully inside: step back along the direction of travel and test again
				i = Game.sqrt(ball.dx * ball.dx + ball.dy * ball.dy);
				// Dividing the velocity shifted by 8 by its length gives a step about 256 long,
				// one pixel, so the ball backs out one pixel per recursive call until it is no
				// longer fully inside.
				int stepX = (ball.dx << 8) / i;
				int stepY = (ball.dy << 8) / i;

				ball.x -= stepX;
				ball.y -= stepY;
				this.checkOverlap(ball, x, y, w, h);
				return true;
			} else {
				ball.reflect(quadrantMask, w, h);
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Samples a 3 by 3 grid of cells under the ball, with dst = row*3 + column and offsets 256,
	 * halfSize and shape. It then finds, for each quadrant, the first non-empty sample and records
	 * its cell and tile code. Results go to quadrantTileX, quadrantTileY, quadrantHit and
	 * quadrantMask.
	 */
	void sampleCorners(Ball ball, int left, int top) {
		quadrantOffsets[1] = ball.halfSize;
		quadrantOffsets[2] = ball.shape;

		int i;
		int j;
		int dst;
		for (i = 0; i < 3; ++i) {
			for (j = 0; j < 3; ++j) {
				dst = i * 3 + j;
				sampleX[dst] = (left + quadrantOffsets[j]) / 3584;
				sampleY[dst] = (top + quadrantOffsets[i]) / 1792;
				sampleTiles[dst] = this.tileAt(sampleX[dst], sampleY[dst]);
			}
		}

		// Each corner sample is replaced by the average of its two neighbouring edge samples' cell
		// indices. This pulls the corners inward, so a grazing corner alone does not register a
		// hit.
		i = sampleX[1] + sampleX[3] >> 1;
		j = sampleY[1] + sampleY[3] >> 1;
		sampleX[0] = i;
		sampleY[0] = j;
		sampleTiles[0] = this.tileAt(sampleX[0], sampleY[0]);
		i = sampleX[1] + sampleX[5] >> 1;
		j = sampleY[1] + sampleY[5] >> 1;
		sampleX[2] = i;
		sampleY[2] = j;
		sampleTiles[2] = this.tileAt(sampleX[2], sampleY[2]);
		i = sampleX[3] + sampleX[7] >> 1;
		j = sampleY[3] + sampleY[7] >> 1;
		sampleX[6] = i;
		sampleY[6] = j;
		sampleTiles[6] = this.tileAt(sampleX[6], sampleY[6]);
		i = sampleX[5] + sampleX[7] >> 1;
		j = sampleY[5] + sampleY[7] >> 1;
		sampleX[8] = i;
		sampleY[8] = j;
		sampleTiles[8] = this.tileAt(sampleX[8], sampleY[8]);
		quadrantMask = 0;

		int src;
		// Each order list tries the quadrant's corner, its two edges and then the centre (4). If
		// all are empty, the quadrant keeps the centre cell with a hit of 0 and its bit stays
		// clear.
		for (i = 0; i < 4; ++i) {
			src = this.orderA[i];
			quadrantTileX[0] = sampleX[src];
			quadrantTileY[0] = sampleY[src];
			dst = sampleTiles[src];
			quadrantHit[0] = (byte) dst;
			if (dst != 0) {
				quadrantMask = 8;
				break;
			}
		}

		for (i = 0; i < 4; ++i) {
			src = this.orderB[i];
			quadrantTileX[1] = sampleX[src];
			quadrantTileY[1] = sampleY[src];
			dst = sampleTiles[src];
			quadrantHit[1] = (byte) dst;
			if (dst != 0) {
				quadrantMask = (byte) (quadrantMask | 4);
				break;
			}
		}

		for (i = 0; i < 4; ++i) {
			src = this.orderC[i];
			quadrantTileX[2] = sampleX[src];
			quadrantTileY[2] = sampleY[src];
			dst = sampleTiles[src];
			quadrantHit[2] = (byte) dst;
			if (dst != 0) {
				quadrantMask = (byte) (quadrantMask | 2);
				break;
			}
		}

		for (i = 0; i < 4; ++i) {
			src = this.orderD[i];
			quadrantTileX[3] = sampleX[src];
			quadrantTileY[3] = sampleY[src];
			dst = sampleTiles[src];
			quadrantHit[3] = (byte) dst;
			if (dst != 0) {
				quadrantMask = (byte) (quadrantMask | 1);
				break;
			}
		}

	}

	/**
	 * Moves the ball against the board and returns true when it touched bricks. It finds the
	 * contact point, hits each distinct touched cell once, and reflects the ball unless it is a
	 * piercing shape.
	 */
	boolean moveAndCollide(Ball ball) {
		int[] backQuadrant = new int[4];
		int left = ball.x - ball.halfSize - 2816;
		int top = ball.y - ball.halfSize - 7680;
		// dx and dy are the movement since the previous call; startX and startY are reset so the
		// next call measures only its own move.
		int dx = ball.x - ball.startX;
		int dy = ball.y - ball.startY;
		ball.startX = ball.x;
		ball.startY = ball.y;
		// Returns early when the ball's box lies wholly outside the board's cells.
		if ((left + ball.shape) / 3584 < originX || (left + 256) / 3584 >= originX + width || (top + 256 + ball.shape) / 1792 < originY || top / 1792 >= originY + height) {
			return false;
		}

		this.sampleCorners(ball, left, top);
		int i;
		int step;
		if (quadrantHit[0] != 0) {
			// Each hit cell's centre is its corner plus half a cell (1792, 896). The quadrant of
			// the ball's previous corner relative to that centre tells activateTile which side the
			// ball came from.
			i = quadrantTileX[0] * 3584 + 1792;
			step = quadrantTileY[0] * 1792 + 896;
			backQuadrant[0] = quadrantOf(left - ball.dx + 256, top - ball.dy + 256, i, step);
		}

		if (quadrantHit[1] != 0) {
			i = quadrantTileX[1] * 3584 + 1792;
			step = quadrantTileY[1] * 1792 + 896;
			backQuadrant[1] = quadrantOf(left - ball.dx + ball.shape, top - ball.dy + 256, i, step);
		}

		if (quadrantHit[2] != 0) {
			i = quadrantTileX[2] * 3584 + 1792;
			step = quadrantTileY[2] * 1792 + 896;
			backQuadrant[2] = quadrantOf(left - ball.dx + 256, top - ball.dy + ball.shape, i, step);
		}

		if (quadrantHit[3] != 0) {
			i = quadrantTileX[3] * 3584 + 1792;
			step = quadrantTileY[3] * 1792 + 896;
			backQuadrant[3] = quadrantOf(left - ball.dx + ball.shape, top - ball.dy + ball.shape, i, step);
		}

		if (quadrantMask == 0) {
			return false;
		} else {
			byte mask = quadrantMask;

			if (ball.shape != 3073 && quadrantMask != 0) {
				// Binary search along the last move for the point where the ball meets the bricks
				while (dx != 0 || dy != 0) {
					step = quadrantMask != 0 ? -1 : 1;
					dx /= 2;
					dy /= 2;
					ball.x += dx * step;
					ball.y += dy * step;
					left += dx * step;
					top += dy * step;
					if (quadrantMask != 0) {
						mask = quadrantMask;

						for (int j = 0; j < 4; ++j) {
							this.bestTileX[j] = this.quadrantTileX[j];
							this.bestTileY[j] = this.quadrantTileY[j];
							this.bestHit[j] = this.quadrantHit[j];
						}
					}

					this.sampleCorners(ball, left, top);
				}
			}

			if (quadrantMask != 0) {
				mask = quadrantMask;

				for (i = 0; i < 4; ++i) {
					this.bestTileX[i] = this.quadrantTileX[i];
					this.bestTileY[i] = this.quadrantTileY[i];
					this.bestHit[i] = this.quadrantHit[i];
				}
			}

			ball.startX = ball.x;
			ball.startY = ball.y;
			if (this.bestHit[0] > 0) {
				ball.frame += this.activateTile(this.bestTileX[0], this.bestTileY[0], false, backQuadrant[0], ball.stuck, true);
			}

			// Skips quadrants that landed on a cell already hit, so a brick under two corners is
			// hit once.
			if (this.bestHit[1] > 0 && (this.bestTileX[0] != this.bestTileX[1] || this.bestTileY[0] != this.bestTileY[1])) {
				ball.frame += this.activateTile(this.bestTileX[1], this.bestTileY[1], false, backQuadrant[1], ball.stuck, true);
			}

			if (this.bestHit[2] > 0 && (this.bestTileX[0] != this.bestTileX[2] || this.bestTileY[0] != this.bestTileY[2])) {
				ball.frame += this.activateTile(this.bestTileX[2], this.bestTileY[2], false, backQuadrant[2], ball.stuck, true);
			}

			if (this.bestHit[3] > 0 && (this.bestTileX[1] != this.bestTileX[3] || this.bestTileY[1] != this.bestTileY[3]) && (this.bestTileX[2] != this.bestTileX[3] || this.bestTileY[2] != this.bestTileY[3])) {
				ball.frame += this.activateTile(this.bestTileX[3], this.bestTileY[3], false, backQuadrant[3], ball.stuck, true);
			}

			// Shapes 3072 and 3073 keep flying through bricks until the accumulated hit weight in
			// ball.frame reaches 4, as an armoured or blocking brick gives at once.
			if ((ball.shape == 3072 || ball.shape == 3073) && ball.frame < 4) {
				return true;
			} else {
				ball.reflect(mask, 3584, 1792);
				return true;
			}
		}
	}

	/**
	 * Starts at a random local cell and widens a square of radius s around it. It fills the first
	 * empty cell met in row-by-row order inside that square, which is not always the nearest one.
	 * If no empty cell lies within the last radius tried, min(width, height) - 1, nothing is
	 * placed.
	 */
	void spawnTile(int value) {
		// Math.abs of the remainder keeps the index within 0 to width-1, since the remainder lies
		// strictly between -width and width.
		int x = Math.abs(Game.random.nextInt() % width);
		int y = Math.abs(Game.random.nextInt() % height);

		for (int s = 0; s < Math.min(height, width); ++s) {
			for (int j = 0; j < height; ++j) {
				for (int i = 0; i < width; ++i) {
					if (Math.abs(x - i) <= s && Math.abs(y - j) <= s && tiles[i][j] == 0) {
						tiles[i][j] = (byte) value;
						dirty = true;
						return;
					}
				}
			}
		}

	}

	void render(Graphics g, boolean full) {
		int armedCount = 0;
		int pendingCount = 0;
		SpriteSet.canvasGraphics = g;
		if (cooldown > 0) {
			--cooldown;
		}

		// A partial redraw leaves the top 25 pixel rows untouched; a full redraw clears
		// Game.redrawAll.
		if (!full && !Game.redrawAll) {
			SpriteSet.canvasGraphics.setClip(0, 25, 176, 195);
			SpriteSet.canvasGraphics.drawImage(background, 0, 0, 0);
		} else {
			SpriteSet.canvasGraphics.setClip(0, 0, 176, 220);
			Game.redrawAll = false;
			SpriteSet.canvasGraphics.drawImage(background, 0, 0, 0);
		}

		int x = originX * 14 + 11;
		int y = originY * 7 + 30;
		int i;
		int j;
		// On the first render after a load, the unbricked background under the board is copied
		// into mapCache, and every brick is then drawn straight into background.
		if (mapCache == null) {
			mapCache = Image.createImage(width * 14, height * 7);
			drawnTiles = new byte[width][height];
			solidCount = 0;
			occupiedCount = 0;
			tileCount = 0;
			SpriteSet.canvasGraphics = background.getGraphics();
			Graphics cache = mapCache.getGraphics();
			cache.setClip(0, 0, width * 14, height * 7);
			cache.drawImage(background, -x, -y, 0);

			for (j = 0; j < height; ++j) {
				for (i = 0; i < width; ++i) {
					int tile = tiles[i][j] & 255;
					if (tile > 0 && tile != 4 && tile != 17 && tile != 16) {
						++solidCount;
						++occupiedCount;
					}

					// Tile codes map to sprite frames: power codes use frame 9, 23 is drawn as 2,
					// 25 to 27 as 20 to 22, 28 and 29 as 9, and other codes as code minus 1.
					if (tile != 20 && tile != 21 && tile != 22 && tile != 24) {
						if (tile == 23) {
							tile = 2;
						} else if (tile != 25 && tile != 26 && tile != 27) {
							if (tile == 28 || tile == 29) {
								tile = 9;
							}
						} else {
							tile -= 5;
						}
					} else {
						tile = 10;
					}

					if (tile > 0) {
						SpriteSet.canvasGraphics.setClip(0, 0, 176, 220);
						tileSprite.setFrame(tile - 1);
						tileSprite.draw(-i * 14 - x, -j * 7 - y, 0, false, false);
					}

					drawnTiles[i][j] = (byte) tile;
				}
			}

			dirty = false;
		} else if (dirty) {
			solidCount = 0;
			occupiedCount = 0;
			SpriteSet.canvasGraphics = background.getGraphics();

			for (j = 0; j < height; ++j) {
				for (i = 0; i < width; ++i) {
					int tile = tiles[i][j] & 255;
					int oldTile = drawnTiles[i][j] & 255;
					if (tile > 0) {
						++occupiedCount;
						if (tile != 4 && tile != 17 && tile != 16) {
							++solidCount;
						}
					}

					if (tile == 19) {
						++armedCount;
					} else if (tile == 18) {
						++pendingCount;
					}

					if (tile != oldTile) {
						drawnTiles[i][j] = (byte) tile;
						if (tile == 0) {
							SpriteSet.canvasGraphics.setClip(x + i * 14, y + j * 7, 14, 7);
							SpriteSet.canvasGraphics.drawImage(mapCache, x, y, 0);
						} else {
							SpriteSet.canvasGraphics.setClip(0, 0, 176, 220);
							if (tile != 20 && tile != 21 && tile != 22 && tile != 24) {
								if (tile == 23) {
									tile = 2;
								} else if (tile != 25 && tile != 26 && tile != 27) {
									if (tile == 28 || tile == 29) {
										tile = 9;
									}
								} else {
									tile -= 5;
								}
							} else {
								tile = 10;
							}

							tileSprite.setFrame(tile - 1);
							tileSprite.draw(-i * 14 - x, -j * 7 - y, 0, true, false);
						}
					}
				}
			}

			dirty = false;
		}

		SpriteSet.canvasGraphics = g;
		// Detonation starts once at least one armed 19 remains and no 18 is left; the counts only
		// come from a dirty pass.
		if (armedCount > 0 && pendingCount == 0) {
			detonating = true;
		}

	}

	/**
	 * Called repeatedly while detonating: the first call shows a crack on each tile 19, calls 2 to
	 * 17 wait, and the 18th destroys every 19 for a flat 300 each, then resets.
	 */
	void tickPhase() {
		TileAnimation crack;
		int j;
		int i;
		if (++phaseTicks == 1) {
			for (j = 0; j < height; ++j) {
				for (i = 0; i < width; ++i) {
					if (tiles[i][j] == 19) {
						crack = new TileAnimation(spriteSheet);
						crack.setFrame(22);
						crack.setPosition((i + originX) * 3584 + 2816, (j + originY) * 1792 + 7680);
						Game.addAnimation(crack);
					}
				}
			}
		} else if (phaseTicks >= 18) {
			for (j = 0; j < height; ++j) {
				for (i = 0; i < width; ++i) {
					if (tiles[i][j] == 19) {
						Game.spawnBonus(items[i][j], (i + originX) * 3584 + 2816 + 1280, (j + originY + 1) * 1792 + 7680);
						items[i][j] = 0;
						tiles[i][j] = 0;
						dirty = true;
						TileAnimation pop = new TileAnimation(Game.spriteSets[5]);
						pop.setPosition((i + originX) * 3584 + 2816, (j + originY) * 1792 + 7680);
						Game.addAnimation(pop);
						Game.score += 300;
					}
				}
			}

			detonating = false;
			phaseTicks = 0;
		}

	}

	/**
	 * Each active wanderer ages one tick per call and changes its face every 2, 4, 6, then 10
	 * ticks in bands of 20 ticks, so it slows down. At tick 80 the slot is freed, and the brick is
	 * destroyed for 1500 only if it stopped on tile 27.
	 */
	void updateWanderers() {
		for (int i = 0; i < 20; ++i) {
			if (wanderTimers[i] >= 0) {
				++wanderTimers[i];
				if (wanderTimers[i] < 20) {
					this.cycleWanderer(i, 2);
				} else if (wanderTimers[i] >= 20 && wanderTimers[i] < 40) {
					this.cycleWanderer(i, 4);
				} else if (wanderTimers[i] >= 40 && wanderTimers[i] < 60) {
					this.cycleWanderer(i, 6);
				} else if (wanderTimers[i] >= 60 && wanderTimers[i] < 80) {
					this.cycleWanderer(i, 10);
				} else {
					wanderTimers[i] = -1;
					if (tiles[wanderPositions[i][0]][wanderPositions[i][1]] == 27) {
						Game.spawnBonus(items[wanderPositions[i][0]][wanderPositions[i][1]], (wanderPositions[i][0] + originX) * 3584 + 2816 + 1280, (wanderPositions[i][1] + originY + 1) * 1792 + 7680);
						tiles[wanderPositions[i][0]][wanderPositions[i][1]] = 0;
						items[wanderPositions[i][0]][wanderPositions[i][1]] = 0;
						dirty = true;
						TileAnimation pop = new TileAnimation(Game.spriteSets[5]);
						pop.setPosition((wanderPositions[i][0] + originX) * 3584 + 2816, (wanderPositions[i][1] + originY) * 1792 + 7680);
						Game.addAnimation(pop);
						Game.score += 1500;
					}
				}
			}
		}

	}

	/**
	 * On ticks that are multiples of step, picks a random face from 25 to 27. A repeat of the
	 * current face moves on to the next one, wrapping 27 to 25, so the face always changes.
	 */
	void cycleWanderer(int idx, int step) {
		if (wanderTimers[idx] % step == 0) {
			byte current = tiles[wanderPositions[idx][0]][wanderPositions[idx][1]];
			int newTile = 25 + Math.abs(Game.random.nextInt() % 3);
			if (newTile == current) {
				newTile = 25 + Math.abs((newTile + 1 - 25) % 3);
			}

			tiles[wanderPositions[idx][0]][wanderPositions[idx][1]] = (byte) newTile;
			dirty = true;
		}

	}
}
