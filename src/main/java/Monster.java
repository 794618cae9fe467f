/**
 * A unit on the tile grid: kind 1 is the player, kind 0 a pawn or enemy. The kinds differ in
 * what canReachPlayer looks for and in monster counting.
 */
public final class Monster {
	/**
	 * Current state number; setState picks speed and animation from it, and units in state 0 or 1
	 * never block canReachPlayer or isOccupiedAt.
	 */
	public int state;

	public int kind;

	public boolean active;

	public int tileX;

	public int tileY;

	/**
	 * Direction 0 to 3; chaseTarget treats 0 as -y, 1 as -x, 2 as +y and 3 as +x, and setState
	 * uses it to pick the walk frame block.
	 */
	public int facing;

	/**
	 * Tile that canEnter steps from; no other Monster method reads homeX or homeY.
	 */
	public int homeX;

	public int homeY;

	public int frameIndex;

	public int frame;

	public boolean frozen = false;

	/**
	 * Chooses where chaseTarget aims: 0 one tile ahead of the player, 1 on the given tile, 2 and 3
	 * one tile behind; spawnAt masks it to 0..3.
	 */
	public int moveMode;

	public int health;

	public int shotDir;

	public int startTileX;

	public int startTileY;

	public byte[] pathData;

	public final GameWorld level;

	public int cooldown;

	public int targetIndex;

	public int pathStep;

	public int stepCount;

	public int idleTime;

	public int animDelay;

	public int animLength;

	public int respawnTimer;

	public int speed;

	public int hitsLeft;

	/**
	 * The type byte becomes kind, and moveMode 1 makes chaseTarget aim straight at the tile it is
	 * given.
	 */
	public Monster(GameWorld lvl, byte type) {
		this.level = lvl;
		this.kind = type;
		this.moveMode = 1;
	}

	/**
	 * Current and start tile are both set here, then state 7 walks at speed 1.
	 */
	public final void placeAt(int x, int y, byte[] path) {
		this.tileX = x;
		this.startTileX = x;
		this.tileY = y;
		this.startTileY = y;
		this.pathData = path;
		this.pathStep = 0;
		setState(7);
	}

	/**
	 * Every state change restarts frame, stepCount and idleTime.
	 */
	public final void setState(int newState) {
		this.state = newState;
		this.frame = 0;
		this.stepCount = 0;

		this.idleTime = 0;

		switch (this.state) {
		case 2:
			// Player units move at GameWorld.getMoveSpeed(); every other kind uses
			// GameWorld.botSpeed.
			this.speed = this.kind == 1 ? GameWorld.getMoveSpeed() : GameWorld.botSpeed;
			this.animLength = GameWorld.getFrames(this.level)[0];
			// Table entry 0 gives the frames per direction, so facing picks a block. With 3 in
			// that entry and facing 2, frameIndex is 1 + 4 * 2 = 9.
			this.frameIndex = 1 + (this.animLength + 1) * this.facing;
			// Faster units wait fewer ticks per frame: speed 2 gives a delay of 4 - 2 = 2.
			this.animDelay = (byte) (4 - this.speed);
			return;

		case 3:
			// States 3 and 6 share the block from frame 45 and differ in animDelay and cooldown.
			this.animLength = GameWorld.getFrames(this.level)[44];
			this.frameIndex = 45;
			this.animDelay = 2;
			this.cooldown = 4;
			return;

		case 0:
			// Each entry into state 0 by a kind 0 monster lowers GameWorld.maxBots by one, so
			// entering it twice counts twice.
			if (this.kind == 0) {
				GameWorld.maxBots--;
			}

			this.cooldown = 10;
			this.animLength = GameWorld.getFrames(this.level)[50];
			this.frameIndex = 51;
			this.animDelay = 3;
			return;

		case 1:
			this.cooldown = 11;
			this.animLength = GameWorld.getFrames(this.level)[46];
			this.frameIndex = 47;
			this.animDelay = 4;
			return;

		case 6:
			this.cooldown = 10;
			this.animLength = GameWorld.getFrames(this.level)[44];
			this.frameIndex = 45;
			this.animDelay = 5;
			return;

		case 7:
		case 8:
			this.speed = 1;
			this.animLength = GameWorld.getFrames(this.level)[0];
			this.frameIndex = 1 + (this.animLength + 1) * this.facing;
			// speed is 1 here, so animDelay is 3.
			this.animDelay = (byte) (4 - this.speed);
			return;

		// Any other state keeps the previous animation fields, though frame, stepCount and
		// idleTime were still cleared above.
		default:
			return;
		}
	}

	/**
	 * Looks up to GameWorld.getDirection() tiles straight ahead. Kind 0 succeeds on the player's
	 * tile and is blocked by any monster not in state 0 or 1. Kind 1 succeeds on a monster in state 2 or 3.
	 * Tile values of 22 or more block.
	 */
	public final boolean canReachPlayer() {
		int dx = this.level.dirOffsets[this.facing << 1];
		int dy = this.level.dirOffsets[(this.facing << 1) + 1];

		for (int step = 1; step <= GameWorld.getDirection(); step++) {
			// Only the sign of each offset is used, so the ray moves step tiles along one axis.
			int nx = tileX + (dx == -1 ? -step : (dx == 1 ? step : 0));
			int ny = tileY + (dy == -1 ? -step : (dy == 1 ? step : 0));

			if (nx < 0 || ny < 0) {
				return false;
			}

			// Each bound is tested before its tileMap read, so the || order keeps indexes in
			// range; walls are read on this monster's row at nx and on its column at ny.
			if (nx >= this.level.tileMap[0].length || level.tileMap[tileY][nx] >= 22 || ny >= this.level.tileMap.length
					|| level.tileMap[ny][tileX] >= 22) {
				return false;
			}

			if (this.kind == 0) {
				for (int i = 0; i < this.level.pawns.length; i++) {
					if (this.level.pawns[i].tileX == nx && this.level.pawns[i].tileY == ny
							&& this.level.pawns[i].state != 0 && this.level.pawns[i].state != 1) {
						return false;
					}
				}
				if (this.level.player.tileX == nx && this.level.player.tileY == ny) {
					return true;
				}
				continue;
			}

			// Kind 1 has no blocker test: a pawn in another state neither stops nor satisfies it,
			// and the scan goes on.
			if (this.kind == 1) {
				for (int i = 0; i < this.level.pawns.length; i++) {
					if (this.level.pawns[i].tileX == nx && this.level.pawns[i].tileY == ny
							&& (this.level.pawns[i].state == 2 || this.level.pawns[i].state == 3)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Enemies are checked when GameWorld.playerMode is 1, pawns otherwise; units in state 0 or 1
	 * never count, while the player on that tile always does.
	 */
	private boolean isOccupiedAt(int tx, int ty) {
		if (GameWorld.playerMode == 1) {
			for (int i = 0; i < this.level.enemies.length; i++) {
				if (this.level.enemies[i].tileX == tx && this.level.enemies[i].tileY == ty
						&& this.level.enemies[i].state != 0 && this.level.enemies[i].state != 1) {
					return true;
				}
			}
		} else {
			for (int i = 0; i < this.level.pawns.length; i++) {
				if (this.level.pawns[i].tileX == tx && this.level.pawns[i].tileY == ty
						&& this.level.pawns[i].state != 0 && this.level.pawns[i].state != 1) {
					return true;
				}
			}
		}

		if (this.level.player.tileX == tx && this.level.player.tileY == ty) {
			return true;
		}

		return false;
	}

	/**
	 * Same wall and bounds test as one step of canReachPlayer; units on the target tile are left
	 * to isOccupied.
	 */
	public final boolean canMove(int dir) {
		int tx = this.tileX + this.level.dirOffsets[dir << 1];
		int ty = this.tileY + this.level.dirOffsets[(dir << 1) + 1];

		if (tx >= 0 && ty >= 0) {
			if (tx >= this.level.tileMap[0].length || this.level.tileMap[this.tileY][tx] >= 22
					|| ty >= this.level.tileMap.length || this.level.tileMap[ty][this.tileX] >= 22) {
				return false;
			}
			return true;
		}

		return false;
	}

	/**
	 * Makes the unit inactive with GameWorld.botHits hits left and puts it in state 8.
	 */
	public final void reset() {
		this.active = false;
		this.speed = GameWorld.botSpeed;
		this.hitsLeft = GameWorld.botHits;
		setState(8);
	}

	public final boolean isOccupied(int dir) {
		return isOccupiedAt(this.tileX + this.level.dirOffsets[dir << 1], this.tileY + this.level.dirOffsets[(dir << 1) + 1]);
	}

	/**
	 * Coordinates are cast to byte, so they must lie within -128..127; moveMode keeps the low two
	 * bits, so dir 5 gives mode 1.
	 */
	public final void spawnAt(int tx, int ty, int dir) {
		this.active = false;
		this.tileY = (byte) ty;
		this.tileX = (byte) tx;
		this.moveMode = dir & 3;
		this.hitsLeft = GameWorld.botHits;
		this.speed = GameWorld.botSpeed;
		setState(2);
	}

	/**
	 * Order of preference: a trail point on or next to this tile, the axis with the larger gap to
	 * the aimed tile, the other axis, then the first open direction in dirIndices.
	 */
	public final void chaseTarget(int px, int py) {
		this.cooldown = 1;
		boolean avoidPlayer = false;

		// The player's facing as a unit step: facing 3 gives dx 1, dy 0, so moveMode 0 with the
		// player at (5, 5) aims at (6, 5).
		int dx = (this.level.player.facing == 3 || this.level.player.facing == 1)
				? (this.level.player.facing == 1 ? -1 : 1)
				: 0;

		int dy = (this.level.player.facing == 0 || this.level.player.facing == 2)
				? (this.level.player.facing == 2 ? 1 : -1)
				: 0;

		// The aimed tile is shifted along the player's facing depending on moveMode.
		int targetX;
		int targetY;
		switch (this.moveMode) {
		case 0:
			targetX = px + dx;
			targetY = py + dy;
			break;
		case 1:
			targetX = px;
			targetY = py;
			break;
		case 3:
			targetX = px - dx;
			targetY = py - dy;
			break;
		case 2:
			targetX = px - dx;
			targetY = py - dy;
			avoidPlayer = true;
			break;
		default:
			targetX = px;
			targetY = py;
			break;
		}

		// A positive diff means the aim lies at smaller coordinates: this tile (8, 3) and aim (5,
		// 4) give diffX 3, diffY -1, so direction 1 is tried first.
		int diffX = this.tileX - targetX;
		int diffY = this.tileY - targetY;
		int absDiffX = Math.abs(diffX);
		int absDiffY = Math.abs(diffY);

		byte newDir = 0;
		boolean moved = false;

		// The horizontal and vertical directions toward the aim; a zero diff still yields 1 or 0.
		int[] fallback = new int[2];
		fallback[0] = diffX < 0 ? 3 : 1;
		fallback[1] = diffY < 0 ? 2 : 0;

		// Look for a target point on or next to this monster's tile.
		int favoriteIndex = -1;
		// The first of the 8 trail entries on this tile or on one of its four neighbours wins.
		for (int i = 0; i < 8; i++) {
			if (this.tileY == this.level.trailY[i] && this.tileX == this.level.trailX[i]) {
				favoriteIndex = i;
				break;
			}
			if (this.tileY - 1 == this.level.trailY[i] && this.tileX == this.level.trailX[i]) {
				favoriteIndex = i;
				break;
			}
			if (this.tileY + 1 == this.level.trailY[i] && this.tileX == this.level.trailX[i]) {
				favoriteIndex = i;
				break;
			}
			if (this.tileY == this.level.trailY[i] && this.tileX - 1 == this.level.trailX[i]) {
				favoriteIndex = i;
				break;
			}
			if (this.tileY == this.level.trailY[i] && this.tileX + 1 == this.level.trailX[i]) {
				favoriteIndex = i;
				break;
			}
		}

		if (GameWorld.playerMode == 0 || this.state == 8) {
			favoriteIndex = -1;
		}

		if (favoriteIndex >= 0) {
			// On the same row it faces 1 if the point lies at smaller x, else 3, also when the
			// point is this tile; otherwise 0 if at smaller y, else 2. No canMove test is made.
			this.facing = (byte) ((this.tileY - this.level.trailY[favoriteIndex]) == 0
					? ((this.tileX - this.level.trailX[favoriteIndex]) > 0 ? 1 : 3)
					: ((this.tileY - this.level.trailY[favoriteIndex]) > 0 ? 0 : 2));
			setState(2);
			return;
		}

		// Equal gaps go to the vertical axis, as the horizontal try needs absDiffX strictly
		// larger.
		if (absDiffX > absDiffY && absDiffX != 0) {
			newDir = (byte) (diffX > 0 ? 1 : 3);
			moved = canMove(newDir);
		}

		if (!moved && absDiffY != 0) {
			newDir = (byte) (diffY > 0 ? 0 : 2);
			moved = canMove(newDir);
		}

		// Only the two directions toward the target are tested. The first index d with canGo set
		// then selects dirIndices[d].
		if (!moved) {
			// dirIndices must hold at most 4 entries, the size of canGo.
			int count = this.level.dirIndices.length;
			boolean[] canGo = new boolean[4];

			for (int f = 0; f < fallback.length; f++) {
				canGo[fallback[f]] = canMove(fallback[f]);
			}

			for (int d = 0; d < count; d++) {
				if (canGo[d]) {
					newDir = this.level.dirIndices[d];
					moved = true;
					break;
				}
				moved = false;
			}
		}

		if (moved) {
			// In moveMode 2, a step equal to the mapped player facing is replaced by the mapped
			// value of that step.
			this.facing = avoidPlayer && newDir == GameWorld.getMappedDirection(this.level, this.level.player.facing)
					? GameWorld.getMappedDirection(this.level, newDir)
					: newDir;
			setState(2);
		} else {
			idleTime = 0;
		}
	}

	/**
	 * Scans a strip three tiles wide, from 0 to 4 tiles ahead. A wall ends only that line, but a
	 * negative coordinate ends the whole search with false. Nothing is seen while level.onTrack
	 * is set.
	 */
	public final boolean isNearPlayer() {
		if (this.level.onTrack) {
			return false;
		}

		int dx = this.level.dirOffsets[this.facing << 1];
		int dy = this.level.dirOffsets[(this.facing << 1) + 1];

		// offset shifts the line only across the facing axis: facing along x, it moves y by -1, 0
		// or 1.
		for (int offset = -1; offset <= 1; offset++) {
			for (int step = 0; step <= 4; step++) {
				int nx = tileX + (dx == -1 ? -step : (dx == 1 ? step : offset));
				int ny = tileY + (dy == -1 ? -step : (dy == 1 ? step : offset));

				if (nx < 0 || ny < 0) {
					return false;
				}

				if (nx >= this.level.tileMap[0].length || ny >= this.level.tileMap.length || level.tileMap[ny][nx] >= 22) {
					break;
				}

				// 16 pixels per tile with inclusive edges, so touching boxes match: a player at
				// tile x 3 gives pRight 64, a scanned tile at x 4 gives tLeft 64, and 64 <= 64
				// holds.
				int pLeft = this.level.player.tileX << 4;
				int pRight = pLeft + 16;
				int pTop = this.level.player.tileY << 4;
				int pBottom = pTop + 16;

				int tLeft = nx << 4;
				int tRight = tLeft + 16;
				int tTop = ny << 4;
				int tBottom = tTop + 16;

				if (pLeft <= tRight && tLeft <= pRight && pTop <= tBottom && tTop <= pBottom) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Setting level.onTrack turns off isNearPlayer for every monster; every enemy's chase ends.
	 */
	public final void resetTargets() {
		this.level.onTrack = true;
		for (int i = 0; i < this.level.enemies.length; i++) {
			this.level.enemies[i].targetIndex = -1;
		}
	}

	/**
	 * Like canMove but from homeX, homeY, and the target's pixel corner must lie in the view,
	 * edges included: with viewPos[0] 32 and tileCols 10, tx may run from 2 to 12.
	 */
	public final boolean canEnter(int dir) {
		int tx = this.homeX + this.level.dirOffsets[dir << 1];
		int ty = this.homeY + this.level.dirOffsets[(dir << 1) + 1];

		if (tx >= 0 && ty >= 0 && tx * 16 >= this.level.viewPos[0]
				&& tx * 16 <= this.level.viewPos[0] + this.level.tileCols * 16 && ty * 16 >= this.level.viewPos[1]
				&& ty * 16 <= this.level.viewPos[1] + this.level.tileRows * 16) {
			if (tx >= this.level.tileMap[0].length || this.level.tileMap[this.homeY][tx] >= 22
					|| ty >= this.level.tileMap.length || this.level.tileMap[ty][this.homeX] >= 22) {
				return false;
			}
			return true;
		}

		return false;
	}
}
