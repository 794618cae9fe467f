/*
 * Runs one level of a tile-based game. The constructor queues the images it needs and loads the
 * animation table; update() waits for that load, then loadLevel() reads a tile layer and an object
 * layer and places the player, exits, towers, goal and enemies. Each later tick scrolls the
 * camera, moves the player from held keys, steps towers and either patrolling enemies (playerMode
 * 1) or four respawning pawns (playerMode 0), then checks the clock. A unit jumps to its next tile
 * at once and idleTime holds the pixels still to slide, so every draw and hit test uses (tile<<4)
 * minus the direction offset times idleTime.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld implements GameScreen {
    public static int botSpeed = 1;
    public static int botHits = 2;
    /**
     * In playerMode 0, caps how many pawns may be alive at once; at zero or below, with the player
     * still alive, the level ends on screen 211.
     */
    public static int maxBots = 10;
    /**
     * Spent one per player shot in playerMode 1 and shown as the HUD counter in that mode.
     */
    public static int lives = 3;
    public static int penalty;
    /**
     * A value of -1 makes loadLevel pick a random entry of levelTable for the current mode.
     */
    public static int pathIndex;
    /**
     * Seconds allowed in playerMode 1; updateTimer ends the level once elapsed time exceeds it.
     */
    public static int timeLimit = 180;
    public static int levelType = 0;
    /**
     * Per-levelType values that loadLevel copies into moveStep; they are filled from
     * GameManager.slotCounts in the static block.
     */
    public static final int scoreOne;
    public static final int scoreTwo;
    public static final int scoreFour;
    public static final int scoreThree;
    /**
     * Starting value of the player's hitsLeft in playerMode 0, chosen per levelType.
     */
    public static int moveStep = 4;
    /**
     * Camera scroll step in pixels per tick while the view is 6 or more pixels from its target.
     */
    public static byte moveSpeed = 4;
    /**
     * Selects the rule set: 0 uses the pawns array and exits, 1 uses enemies, towers, goal, lives
     * and the time limit.
     */
    public static int playerMode;
    /**
     * Current screen code written by setMode: 200 while playing, 211 and 212 for the two level-end
     * screens, 213 for the menu.
     */
    public static int screenId;
    /**
     * True from construction until loadLevel has run; update and render show only the loader while
     * it is set.
     */
    public boolean loading = false;
    /**
     * Image ids: the constructor checks and queues them with ImageLoader,
     * and later code reads ImageLoader.images at 6, 7, 8, 23, 42 and 68 from this set.
     */
    public final int[] imageIds = new int[] {
        6, 23, 7, 8, 29, 30, 31, 32, 33, 69, 
        40, 42, 67, 68, 45
    };
    /**
     * One tile wider and taller than the screen, so a partly scrolled view still has a column and
     * row to cover the far edge.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Number of tile columns and rows drawTiles paints each frame.
     */
    public int tileCols;
    public int tileRows;
    /**
     * Camera top-left in world pixels; scrollCamera moves it toward targetPos by velocity each
     * tick.
     */
    public int[] viewPos = new int[2];
    public int[] targetPos = new int[2];
    public int[] velocity = new int[2];
    /**
     * Player's interpolated world pixel position, rebuilt at the end of each updatePlayer pass
     * from tile and idleTime and read by scrollCamera and render.
     */
    public int[] playerPos = new int[2];
    /**
     * Last eight tiles the player stepped into, newest at index 0; -1 marks an empty slot.
     */
    public int[] trailX = new int[8];
    public int[] trailY = new int[8];
    public boolean onTrack = false;
    /**
     * Pixel offset of the first drawn tile, kept between -16 and 0 by scrollCamera; tileStartX and
     * tileStartY are that tile's map indices.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    public int tileStartX = 0;
    public int tileStartY = 0;
    /**
     * The four bots of playerMode 0; playerMode 1 uses enemies instead.
     */
    public Monster[] pawns = new Monster[4];
    public Monster player = new Monster(this, (byte)1);
    /**
     * Set per levelType in loadLevel and read through getDirection.
     */
    public static byte direction = 5;
    /**
     * Animation table from /seq.bin: frames[0], frames[28] and frames[44] hold animation lengths,
     * and each is followed by runs of sprite cells, one run of length+1 per direction.
     */
    public short[] frames;
    /**
     * dx,dy pairs indexed by direction*2: 0 is (0,-1), 1 is (-1,0), 2 is (0,1), 3 is (1,0).
     * Example: direction 3 reads dirOffsets[6]=1 and dirOffsets[7]=0, one tile to the right.
     */
    public int[] dirOffsets = new int[] {0, -1, -1, 0, 0, 1, 1, 0};
    public byte[] dirIndices = new byte[] {0, 1, 2, 3};
    /**
     * Patrol routes: an object-layer value v of 33 or more spawns an enemy that walks
     * spawnTable[v-33], one direction per step.
     */
    public final byte[][] spawnTable = new byte[][] {
        {2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 1, 1, 1, 
            1, 1, 1, 1, 1, 0, 0, 0, 0, 0}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 
            3, 3, 3, 3, 3, 3, 3, 3}, {0, 0, 0, 2, 2, 2}, {2, 2, 2, 2, 2, 1, 1, 
            1, 1, 1, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 
            0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}, {1, 1, 1, 1, 1, 2, 2, 2, 2, 
            2, 0, 0, 0, 0, 0, 3, 3, 3, 3, 3}
    };
    public byte[][] tileMap;
    /**
     * levelTable[mode][path] holds the ids of a tile layer and an object layer; mode 0 has five
     * paths, mode 1 ten.
     */
    public int[][][] levelTable = new int[][][] {
        {{0, 5}, {1, 6}, {2, 7}, {3, 8}, {4, 9}}, {{10, 20}, {11, 21}, {12, 22}, {13, 23}, {14, 24}, {15, 25
        }, {16, 26}, {17, 27}, {18, 28}, {19, 29}}
    };
    /**
     * Tile coordinates {x,y} of every object-layer cell equal to 2; pawns spawn at them in turn,
     * with exitIndex naming the next one.
     */
    public int[][] exits;
    public int exitIndex;
    /**
     * Tile the player must reach in playerMode 1, from object-layer value 4.
     */
    public int[] goalPos = new int[2];
    public Enemy[] towers;
    public int towerIndex;
    public Monster[] enemies;
    public int enemyIndex;
    /**
     * Glyph buffer for the three-digit HUD counter.
     */
    public byte[] scoreDigits = new byte[3];
    /**
     * Passed to GameManager.paintTitle on the end screens; set to 112 when time runs out, 113 when
     * the player reaches state 0, 115 at the goal and 116 when maxBots is used up.
     */
    public int endCode;
    /**
     * Direction from the last held arrow key, or -1 when none is waiting to be used.
     */
    public byte lastDir = -1;
    public static final int[] levelIds;
    
    public GameWorld() {
        super();
        // If any listed image is missing, all images are released and the whole list is queued;
        // update then drives the load through loadStep.
        if(!ImageLoader.isLoaded(this.imageIds)) {
            ImageLoader.releaseAll();
            TwentyFour.uiManager.startLoad(this.imageIds);
        }
        // Example: a 176-pixel screen gives viewWidth 192 and tileCols 12, one more than the 11
        // that fit exactly, so the column half scrolled in is still drawn.
        this.viewWidth = TwentyFour.screenWidth+16;
        this.viewHeight = TwentyFour.screenHeight+16;
        this.tileCols = this.viewWidth/16;
        this.tileRows = this.viewHeight/16;
        for(int idx = 0; idx < this.pawns.length; ++idx)
            this.pawns[idx] = new Monster(this, (byte)0);
        for(int tr = 0; tr < this.trailX.length; ++tr) {
            this.trailX[tr] = -1;
            this.trailY[tr] = -1;
        }
        // Must be loaded before any unit is animated or drawn, since every frameIndex and frame
        // points into this array.
        this.frames = Storage.loadShorts("/seq.bin", 72);
        this.loading = true;
    }
    
    /**
     * Records the screen and lets GameManager react; on screen 211 the player is also put into
     * state 6.
     */
    public final void setMode(final int mode) {
        GameWorld.screenId = mode;
        GameManager.instance.onEvent(mode);
        if(mode == 211)
            this.player.state = 6;
    }
    
    public final int getMode() {
        return GameWorld.screenId;
    }
    
    /**
     * One tick. While loading, it only advances the image load; when loading stops it builds the
     * level, or requests exit if the load did not succeed.
     */
    public final void update() {
        Input.needsClear = true;
        TwentyFour.pauseRequested = false;
        if(this.loading) {
            TwentyFour.uiManager.update();
            if(TwentyFour.uiManager.loading)
                return;
            if(TwentyFour.uiManager.loaded) {
                this.loadLevel();
                this.loading = false;
            } else {
                TwentyFour.requestExit(true);
            }
        } else if(!GameManager.instance.handleInput(this)) {
            // Gameplay runs only when GameManager.handleInput returns false. On either end screen,
            // key mask 131088 instead reloads GameManager's images and hands control back to it.
            if(GameWorld.screenId == 211 || GameWorld.screenId == 212) {
                if(Input.getPressed(131088) != 0) {
                    ImageLoader.releaseAll();
                    TwentyFour.uiManager.startLoad(GameManager.menuIds);
                    GameManager.introActive = true;
                    ImageLoader.preloading = true;
                    TwentyFour.setNextScreen(GameManager.instance, false);
                }
            } else {
                // The camera moves before the player, so it follows the position computed on the
                // previous tick.
                this.scrollCamera(false);
                this.updatePlayer();
                if(GameWorld.playerMode == 1) {
                    for(int i1 = 0; i1 < this.towers.length; ++i1)
                        this.towers[i1].update();
                    for(int i2 = 0; i2 < this.enemies.length; ++i2)
                        this.updatePawn(this.enemies[i2]);
                } else
                    for(int i2 = 0; i2 < 4; ++i2)
                        this.updatePawn(this.pawns[i2]);
                this.updateTimer();
            }
        }
    }
    
    /**
     * Builds the level: picks per-levelType values, loads both layers, counts object cells to size
     * exits, towers and enemies, then fills them in a second pass. tileMap must be set before the
     * player cell is met, because scrollCamera clamps against its size.
     */
    private final void loadLevel() {
        byte landClass = 2;
        byte scrollSpeed = 4;
        // levelType sets direction, the player's starting hit counter and the camera scroll speed;
        // any other value, including the default 0, gives direction 4, moveStep 4 and moveSpeed 4.
        if(GameWorld.levelType == 1) {
            GameWorld.direction = 5;
            GameWorld.moveStep = scoreOne;
            scrollSpeed = 4;
        } else if(GameWorld.levelType == 2) {
            GameWorld.direction = 1;
            GameWorld.moveStep = scoreTwo;
            scrollSpeed = 2;
        } else if(GameWorld.levelType == 4) {
            GameWorld.direction = 3;
            GameWorld.moveStep = scoreFour;
            scrollSpeed = 2;
        } else if(GameWorld.levelType == 3) {
            GameWorld.direction = 2;
            GameWorld.moveStep = scoreThree;
            scrollSpeed = 2;
        } else {
            GameWorld.direction = 4;
            GameWorld.moveStep = 4;
            scrollSpeed = 4;
        }
        GameWorld.moveSpeed = scrollSpeed;
        int modeIndex = GameWorld.playerMode == 0?0:1;
        // Math.abs keeps the pick in 0..length-1, since the remainder of a negative nextInt() is
        // negative. Example: a remainder of -7 with 10 paths gives path 7.
        if(GameWorld.pathIndex == -1) {
            GameWorld.pathIndex = Math.abs(TwentyFour.random.nextInt()%this.levelTable[modeIndex].length);
        }
        this.tileMap = Storage.loadLevel(this.levelTable[modeIndex][GameWorld.pathIndex][0]);
        byte[][] objects = Storage.loadLevel(this.levelTable[modeIndex][GameWorld.pathIndex][1]);
        int exitCount = 0;
        int towerCount = 0;
        int enemyCount = 0;
        int i1;
        // The first pass only counts, so each array gets its exact length before the second pass
        // fills it by index.
        for(i1 = 0; i1 < objects.length; ++i1)
            for(int i2 = 0; i2 < objects[i1].length; ++i2)
                if(objects[i1][i2] == landClass)
                    ++exitCount;
                else if(objects[i1][i2] == 3)
                    ++towerCount;
                else if(objects[i1][i2] >= 33)
                    ++enemyCount;
        this.exits = new int[exitCount][2];
        this.exitIndex = 0;
        this.towers = new Enemy[towerCount];
        this.towerIndex = 0;
        this.enemies = new Monster[enemyCount];
        this.enemyIndex = 0;
        for(int i1a = 0; i1a < objects.length; ++i1a)
            for(int i2 = 0; i2 < objects[i1a].length; ++i2)
                switch(objects[i1a][i2]) {
                    // Player start: the camera is aimed at the player and snapped there at once,
                    // since scrollCamera(true) loops until the view reaches its target.
                    case 1: {
                        this.player.tileY = (byte)i1a;
                        this.player.tileX = (byte)i2;
                        this.playerPos[0] = this.player.tileX<<4;
                        this.playerPos[1] = this.player.tileY<<4;
                        this.centerCamera();
                        this.scrollCamera(true);
                        break;
                    }
                    case 2: {
                        this.exits[this.exitIndex][1] = i1a;
                        this.exits[this.exitIndex][0] = i2;
                        ++this.exitIndex;
                        break;
                    }
                    case 3: {
                        this.towers[this.towerIndex] = new Enemy(this, i2, i1a);
                        ++this.towerIndex;
                        break;
                    }
                    case 4: {
                        this.goalPos[1] = i1a;
                        this.goalPos[0] = i2;
                        break;
                    }
                    default: {
                        if(objects[i1a][i2] >= 33) {
                            this.enemies[this.enemyIndex] = new Monster(this, (byte)0);
                            // The cell value minus 33 selects the patrol route, so values 33 to 38
                            // map to the six routes.
                            this.enemies[this.enemyIndex].placeAt(i2, i1a, this.spawnTable[objects[i1a][i2]-33]);
                            ++this.enemyIndex;
                        }
                    }
                }
        // In playerMode 0 up to four pawns start at the exits in order, wrapping to exit 0; this
        // needs at least one exit cell in the object layer.
        if(GameWorld.playerMode == 0) {
            this.exitIndex = 0;
            for(int i1b = 0; i1b < Math.min(GameWorld.maxBots, 4); ++i1b) {
                this.pawns[i1b].spawnAt(this.exits[this.exitIndex][0], this.exits[this.exitIndex][1], this.exitIndex);
                ++this.exitIndex;
                if(this.exitIndex >= this.exits.length)
                    this.exitIndex = 0;
            }
        }
        // The player's hitsLeft counts hits it can still take: one in playerMode 1, moveStep in
        // mode 0; render draws one icon per hit left.
        this.player.setState(2);
        this.player.hitsLeft = GameWorld.playerMode == 1?1:GameWorld.moveStep;
        // Starts the clock that updateTimer reads, then enters play screen 200.
        Storage.startTimer();
        this.setMode(200);
    }
    
    /**
     * Per-tick player logic in order: end check, damage, dying countdown, then key input,
     * stepping, shooting, shot flight, camera lead and animation. moveDir starts as the current
     * facing and becomes the direction used for the step and for the shot.
     */
    private final void updatePlayer() {
        int moveDir = this.player.facing;
        boolean busy = false;
        // State 0 means the player is gone, so the level is lost with endCode 113.
        if(this.player.state == 0) {
            this.endCode = 113;
            GameManager.penalty = GameWorld.penalty;
            this.setMode(212);
        } else if(this.player.active && this.player.state != 1 && this.player.state != 0) {
            this.player.active = false;
            --this.player.hitsLeft;
            if(this.player.hitsLeft <= 0) {
                this.player.setState(1);
            }
        } else {
            // Dying counts cooldown down past zero, then moves to state 0 so the next tick ends
            // the level.
            if(this.player.state == 1) {
                --this.player.cooldown;
                if(this.player.cooldown < 0)
                    this.player.setState(0);
            } else {
                boolean dirChanged = false;
                // Held-key masks 4, 8, 1 and 2 map to directions 1, 3, 0 and 2; dirChanged records
                // whether the direction changed so the camera can lead the new way.
                if(Input.getHeld(4) != 0) {
                    dirChanged = this.lastDir != 1;
                    this.lastDir = 1;
                } else if(Input.getHeld(8) != 0) {
                    dirChanged = this.lastDir != 3;
                    this.lastDir = 3;
                } else if(Input.getHeld(1) != 0) {
                    dirChanged = this.lastDir != 0;
                    this.lastDir = 0;
                } else if(Input.getHeld(2) != 0) {
                    dirChanged = this.lastDir != 2;
                    this.lastDir = 2;
                } else if(Input.getHeld(16) != 0) {
                    // Mask 16 fires only in playerMode 1 with lives left and no shot already in
                    // flight (state 3); the shot starts at the player's tile with health 0 as its
                    // sub-tile offset.
                    if((GameWorld.playerMode == 1) && (GameWorld.lives > 0) && (this.player.state != 3)) {
                        --GameWorld.lives;
                        TwentyFour.soundPlayer.play(13);
                        this.player.health = 0;
                        this.player.homeX = this.player.tileX;
                        this.player.homeY = this.player.tileY;
                        this.player.setState(3);
                    }
                }
                if(this.player.state == 2 || this.player.state == 6) {
                    // idleTime below speed means the previous slide has finished, so a new move is
                    // decided; otherwise the slide continues by speed pixels.
                    if(this.player.idleTime < this.player.speed) {
                        if(GameWorld.playerMode == 1) {
                            // Tile values 16 to 21 under the player count as track in playerMode
                            // 1.
                            if(this.player.tileX < this.tileMap[0].length && this.tileMap[this.player.tileY][this.player.tileX] < 22 && this.player.tileY < this.tileMap.length && this.tileMap[this.player.tileY][this.player.tileX] >= 16) {
                                this.player.resetTargets();
                            } else {
                                this.onTrack = false;
                            }
                            if(this.player.tileX == this.goalPos[0] && this.player.tileY == this.goalPos[1]) {
                                this.endCode = 115;
                                this.setMode(211);
                                return;
                            }
                        }
                        // A waiting key is used once, overriding facing for this step only.
                        boolean hasKey = false;
                        if(this.lastDir != -1) {
                            hasKey = true;
                            moveDir = this.lastDir;
                            this.lastDir = -1;
                        }
                        // With no key and a target in line, the player fires automatically with
                        // the animation whose length is frames[28]; its frames start at 29 plus
                        // (length+1) per direction.
                        if(this.player.canReachPlayer() && !hasKey) {
                            this.player.setState(3);
                            this.player.animLength = this.frames[28];
                            this.player.frameIndex = 29+(this.player.animLength+1)*moveDir;
                            this.player.animDelay = 4;
                            this.player.idleTime = 0;
                            this.player.health = 0;
                            this.player.homeX = this.player.tileX;
                            this.player.homeY = this.player.tileY;
                        } else if(!hasKey && GameWorld.playerMode == 1) {
                            // In playerMode 1 the player moves only on a key press; state 6 marks
                            // it waiting.
                            this.player.setState(6);
                            return;
                        } else if(this.player.canMove(moveDir)) {
                            this.player.facing = moveDir;
                            this.player.idleTime = 0;
                            // The tile changes at once and idleTime becomes 16-speed, so drawing
                            // slides the sprite in. With speed 4, idleTime runs 12, 8, 4, 0,
                            // drawing the sprite that many pixels behind the new tile before the
                            // next step. If frames[0] were 3, direction 2 would give frameIndex
                            // 1+4*2=9.
                            if(!this.player.isOccupied(moveDir)) {
                                this.player.tileX += this.dirOffsets[(moveDir<<1)];
                                this.player.tileY += this.dirOffsets[(moveDir<<1)+1];
                                this.player.animLength = this.frames[0];
                                this.player.frameIndex = 1+(this.player.animLength+1)*moveDir;
                                this.player.animDelay = 4;
                                this.player.stepCount = 0;
                                this.player.idleTime = (byte) (16-this.player.speed);
                                this.shiftTrail();
                            }
                        } else if(this.player.canMove(this.player.facing)) {
                            // Without a key, playerMode 0 keeps walking in the current facing;
                            // playerMode 1 only waits.
                            if(GameWorld.playerMode == 0) {
                                this.player.idleTime = 0;
                                if(!this.player.isOccupied(this.player.facing)) {
                                    this.player.tileX += this.dirOffsets[(this.player.facing<<1)];
                                    this.player.tileY += this.dirOffsets[(this.player.facing<<1)+1];
                                    this.player.animLength = this.frames[0];
                                    this.player.frameIndex = 1+(this.player.animLength+1)*this.player.facing;
                                    this.player.animDelay = 4;
                                    this.player.stepCount = 0;
                                    this.player.idleTime = (byte) (16-this.player.speed);
                                }
                            } else
                                this.player.idleTime = 0;
                        } else{
                            // Blocked both ways: busy stops the animation from advancing this
                            // tick.
                            busy = true;
                            this.player.idleTime = 0;
                        }
                    } else
                        this.player.idleTime-=this.player.speed;
                } else if((this.player.state == 3) || (this.player.state == 1)) {
                    // Shot flight. The shot sits at (homeX<<4) minus the direction offset times
                    // health; below 5 it has reached its tile and either hits or advances one tile
                    // with health 11, then 6, then 1. It moves 5 pixels a tick: from 16h to 16h+5,
                    // +10, +15, then +21.
                    if(this.player.health < 5) {
                        if(GameWorld.playerMode == 1) {
                            for(int i1 = 0; i1 < this.enemies.length; ++i1) {
                                // The shot point, offset (8,4) into its tile, hits when it lies
                                // inside the box at a live target's drawn position; the target is
                                // only flagged active and takes the damage in its own update.
                                if(overlaps(((this.player.homeX<<4)-this.dirOffsets[(this.player.shotDir<<1)]*this.player.health)+8, ((this.player.homeY<<4)-this.dirOffsets[((this.player.shotDir<<1)+1)]*this.player.health)+4, ((this.enemies[i1].tileX<<4)-this.dirOffsets[(this.enemies[i1].facing<<1)]*this.enemies[i1].idleTime), ((this.enemies[i1].tileY<<4)-this.dirOffsets[((this.enemies[i1].facing<<1)+1)]*this.enemies[i1].idleTime)) && this.enemies[i1].state != 1 && this.enemies[i1].state != 0) {
                                    this.enemies[i1].active = true;
                                    this.player.setState(2);
                                    return;
                                }
                            }
                        } else {
                            for(int i1 = 0; i1 < this.pawns.length; ++i1) {
                                if(overlaps(((this.player.homeX<<4)-this.dirOffsets[(this.player.shotDir<<1)]*this.player.health)+8, ((this.player.homeY<<4)-this.dirOffsets[((this.player.shotDir<<1)+1)]*this.player.health)+4, ((this.pawns[i1].tileX<<4)-this.dirOffsets[(this.pawns[i1].facing<<1)]*this.pawns[i1].idleTime), ((this.pawns[i1].tileY<<4)-this.dirOffsets[((this.pawns[i1].facing<<1)+1)]*this.pawns[i1].idleTime)) && this.pawns[i1].state != 1 && this.pawns[i1].state != 0) {
                                    this.pawns[i1].active = true;
                                    this.player.setState(2);
                                    return;
                                }
                            }
                        }
                        // A tile the shot cannot enter ends it; only state 3 returns to state 2,
                        // so a shot fired while dying does not revive the player.
                        if(!this.player.canEnter(moveDir)) {
                            if(this.player.state == 3)
                                this.player.setState(2);
                        } else {
                            this.player.homeX += this.dirOffsets[(moveDir<<1)];
                            this.player.homeY += this.dirOffsets[(moveDir<<1)+1];
                            this.player.health = 11;
                        }
                    } else
                        this.player.health -= 5;
                }
                // Drawn position from tile and remaining slide, the same formula used for hit
                // tests.
                this.playerPos[0] = (this.player.tileX<<4)-(this.dirOffsets[(this.player.facing<<1)]*this.player.idleTime);
                this.playerPos[1] = (this.player.tileY<<4)-(this.dirOffsets[((this.player.facing<<1)+1)]*this.player.idleTime);
                // Camera lead on a direction change: moving left puts the player at three quarters
                // of the screen width, moving right at one quarter, and vertical moves do the same
                // with screenHeight. Example: width 176 and player x 400 moving left give target
                // 268, so the player draws at 132. A key used at once has left lastDir for moveDir.
                if(dirChanged)
                    switch(this.lastDir != -1?this.lastDir:moveDir) {
                        case 0: {
                            this.targetPos[0] = this.viewPos[0];
                            this.targetPos[1] = this.playerPos[1]-(TwentyFour.screenHeight>>1)-(TwentyFour.screenHeight>>2);
                            break;
                        }
                        case 1: {
                            this.targetPos[0] = this.playerPos[0]-(TwentyFour.screenWidth>>1)-(TwentyFour.screenWidth>>2);
                            this.targetPos[1] = this.viewPos[1];
                            break;
                        }
                        case 2: {
                            this.targetPos[0] = this.viewPos[0];
                            this.targetPos[1] = this.playerPos[1]-(TwentyFour.screenHeight>>2);
                            break;
                        }
                        case 3: {
                            this.targetPos[0] = this.playerPos[0]-(TwentyFour.screenWidth>>2);
                            this.targetPos[1] = this.viewPos[1];
                        }
                    }
            }
            // The frame advances every animDelay ticks and wraps at animLength.
            if(!busy) {
                this.player.stepCount++;
                if(this.player.stepCount >= this.player.animDelay) {
                    this.player.stepCount = 0;
                    this.player.frame++;
                    if(this.player.frame >= this.player.animLength)
                        this.player.frame = 0;
                }
            }
        }
    }
    
    /**
     * Aims the camera without regard to facing; + binds before >>, so each test compares with
     * (viewPos+screen size)>>1. Positions above it get the quarter-screen lead, positions below it
     * the three-quarter lead, and equality leaves the target unchanged.
     */
    private final void centerCamera() {
        if(this.playerPos[0] > (this.viewPos[0]+TwentyFour.screenWidth>>1))
            this.targetPos[0] = this.playerPos[0]-(TwentyFour.screenWidth>>2);
        else if(this.playerPos[0] < (this.viewPos[0]+TwentyFour.screenWidth>>1))
            this.targetPos[0] = this.playerPos[0]-(TwentyFour.screenWidth>>1)-(TwentyFour.screenWidth>>2);
        if(this.playerPos[1] > (this.viewPos[1]+TwentyFour.screenHeight>>1))
            this.targetPos[1] = this.playerPos[1]-(TwentyFour.screenHeight>>2);
        else if(this.playerPos[1] < (this.viewPos[1]+TwentyFour.screenHeight>>1))
            this.targetPos[1] = this.playerPos[1]-(TwentyFour.screenHeight>>1)-(TwentyFour.screenHeight>>2);
    }
    
    /**
     * Moves the view toward targetPos, x first, then y. The target is only retargeted when the
     * player faces the way it is past the midpoint, then clamped to 0..mapWidth*16-screenWidth so
     * the view stays on the map.
     */
    private final void scrollCamera(final boolean smooth) {
        if(this.player.facing == 3 && this.playerPos[0] > (this.viewPos[0]+(TwentyFour.screenWidth>>1)))
            this.targetPos[0] = this.playerPos[0]-(TwentyFour.screenWidth>>2);
        else if(this.player.facing == 1 && this.playerPos[0] < (this.viewPos[0]+(TwentyFour.screenWidth>>1)))
            this.targetPos[0] = this.playerPos[0]-(TwentyFour.screenWidth>>1)-(TwentyFour.screenWidth>>2);
        if(this.targetPos[0] < 0)
            this.targetPos[0] = 0;
        if(this.targetPos[0] > this.tileMap[0].length*16-TwentyFour.screenWidth)
            this.targetPos[0] = this.tileMap[0].length*16-TwentyFour.screenWidth;
        // without smoothing only one step is taken per call
        for(boolean stepAgain = true; stepAgain && this.viewPos[0] != this.targetPos[0]; stepAgain = smooth) {
            int gap;
            // The step is moveSpeed for a gap of 6 or more and 1 pixel below that. Example:
            // moveSpeed 4 closes a 14-pixel gap as 4, 4, 4, 1, 1.
            if(Math.abs(gap = this.viewPos[0]-this.targetPos[0]) < 6)
                this.velocity[0] = gap < 0?1:-1;
            else
                this.velocity[0] = gap < 0?moveSpeed:-moveSpeed;
            this.viewPos[0]+=this.velocity[0];
            // offsetX mirrors the view inside the first drawn tile. Scrolling right from view 12
            // to 16 takes offsetX from -12 to -16, which wraps to 0 with tileStartX one higher; at
            // the first and last column the offset is pinned at 0 or -16 instead.
            this.offsetX -= this.velocity[0];
            if(this.offsetX > 0) {
                if(this.tileStartX == 0) {
                    this.offsetX = 0;
                } else {
                    this.offsetX -= 16;
                    this.tileStartX--;
                }
            } else if(this.offsetX <= -16) {
                if(this.tileStartX == this.tileMap[0].length-this.tileCols) {
                    this.offsetX = -16;
                } else {
                    this.offsetX += 16;
                    this.tileStartX++;
                }
            }
        }
        // Same as x, using facing 2 and 0 and the screen height screenHeight.
        if(this.player.facing == 2 && this.playerPos[1] > (this.viewPos[1]+(TwentyFour.screenHeight>>1)))
            this.targetPos[1] = this.playerPos[1]-(TwentyFour.screenHeight>>2);
        else if(this.player.facing == 0 && this.playerPos[1] < (this.viewPos[1]+(TwentyFour.screenHeight>>1)))
            this.targetPos[1] = this.playerPos[1]-(TwentyFour.screenHeight>>1)-(TwentyFour.screenHeight>>2);
        if(this.targetPos[1] < 0)
            this.targetPos[1] = 0;
        if(this.targetPos[1] > this.tileMap.length*16-TwentyFour.screenHeight)
            this.targetPos[1] = this.tileMap.length*16-TwentyFour.screenHeight;
        for(boolean stepAgain = true; stepAgain && this.viewPos[1] != this.targetPos[1]; stepAgain = smooth) {
            int gap;
            if(Math.abs(gap = this.viewPos[1]-this.targetPos[1]) < 6)
                this.velocity[1] = gap < 0?1:-1;
            else
                this.velocity[1] = gap < 0?moveSpeed:-moveSpeed;
            this.viewPos[1]+=this.velocity[1];
            this.offsetY -= this.velocity[1];
            if(this.offsetY > 0) {
                if(this.tileStartY == 0) {
                    this.offsetY = 0;
                } else {
                    this.offsetY -= 16;
                    this.tileStartY--;
                }
            } else if(this.offsetY <= -16) {
                if(this.tileStartY == this.tileMap.length-this.tileRows) {
                    this.offsetY = -16;
                } else {
                    this.offsetY += 16;
                    this.tileStartY++;
                }
            }
        }
    }
    
    /**
     * True when point (a1,b1) lies in the box from (a2,b2) to (a2+16,b2+16), edges included.
     * Example: (108,84) against (96,80) is inside; (113,84) is not.
     */
    private static boolean overlaps(final int a1, final int b1, final int a2, final int b2) {
        return a1 >= a2 && b1 >= b2 && a1 <= a2+16 && b1 <= b2+16;
    }
    
    /**
     * Per-tick logic for one pawn or enemy: respawn and death countdowns, then damage, then, once
     * its slide ends, the state machine (7 patrol, 8 return to start, 2 chase, 3 shoot, 6 pause),
     * then its shot and its animation.
     */
    private final void updatePawn(final Monster pawn) {
        if(pawn.state == 0) {
            if(GameWorld.playerMode != 1) {
                // A dead pawn in playerMode 0 respawns at the next exit once cooldown passes zero,
                // if fewer than maxBots pawns are alive; exitIndex is shared with loadLevel, so
                // spawns keep rotating.
                if(pawn.cooldown < 0) {
                    int aliveCount = 0;
                    for(int i1 = 0; i1 < this.pawns.length; ++i1)
                        if(this.pawns[i1].state != 0) {
                            ++aliveCount;
                        }
                    if(GameWorld.maxBots > aliveCount) {
                        pawn.spawnAt(this.exits[this.exitIndex][0], this.exits[this.exitIndex][1], this.exitIndex);
                        ++this.exitIndex;
                        if(this.exitIndex >= this.exits.length)
                            this.exitIndex = 0;
                    }
                    // maxBots at zero or below with the player alive wins the level with endCode
                    // 116; this is checked only while a dead pawn's cooldown is spent.
                    if(GameWorld.maxBots <= 0 && this.player.state != 1 && this.player.state != 0) {
                        this.endCode = 116;
                        this.setMode(211);
                        return;
                    }
                } else
                    --pawn.cooldown;
            } else if(pawn.cooldown < 0) {
                // In playerMode 1 a dead enemy waits out cooldown, then respawnTimer, and reset()
                // restores it.
                if(pawn.respawnTimer < 0)
                    pawn.reset();
                else
                    --pawn.respawnTimer;
            } else
                --pawn.cooldown;
        }
        // Dying lasts until cooldown passes zero; enemies in playerMode 1 then wait 500 ticks
        // before reset.
        if(pawn.state == 1) {
            --pawn.cooldown;
            if(pawn.cooldown < 0) {
                pawn.setState(0);
                if(GameWorld.playerMode == 1)
                    pawn.respawnTimer = 500;
            }
        }
        // Hit handling as for the player: hitsLeft counts down, and mode 0 plays a sound when a
        // pawn goes down.
        if(pawn.active && pawn.state != 1 && pawn.state != 0) {
            pawn.active = false;
            --pawn.hitsLeft;
            if(pawn.hitsLeft <= 0) {
                if(GameWorld.playerMode == 0)
                    TwentyFour.soundPlayer.play(10);
                pawn.setState(1);
            }
        } else {
            if(pawn.state == 6) {
                --pawn.cooldown;
                if(pawn.cooldown < 0)
                    pawn.setState(2);
            }
            if(pawn.idleTime < pawn.speed) {
                int fromX = pawn.tileX;
                int fromY = pawn.tileY;
                int dir = pawn.facing;
                // Patrol: each step reads the next route direction, wrapping at the route's end;
                // -1 stands still for a step with the frames[44] animation.
                if(pawn.state == 7) {
                    if(pawn.cooldown < 0) {
                        dir = pawn.pathData[pawn.pathStep];
                        ++pawn.pathStep;
                        if(pawn.pathStep >= pawn.pathData.length)
                            pawn.pathStep = 0;
                        if(dir!=-1) {
                            pawn.facing = dir;
                            pawn.setState(7);
                            pawn.tileX += this.dirOffsets[(dir<<1)];
                            pawn.tileY += this.dirOffsets[(dir<<1)+1];
                            pawn.idleTime = (byte) (16-pawn.speed);
                        } else { 
                            pawn.cooldown = 1;
                            pawn.idleTime = 0;
                            pawn.animLength = this.frames[44];
                            pawn.frameIndex = 45;
                            pawn.animDelay = 5;
                            pawn.frame = 0;
                        }
                    } else {
                        --pawn.cooldown;
                    }
                    // An enemy that notices the player alerts every unalerted enemy within 3 tiles
                    // of its tile before the step, and all of them switch to chasing with
                    // targetIndex 50.
                    pawn.frozen = pawn.isNearPlayer();
                    if(pawn.frozen) {
                        for(int i1 = 0; i1 < this.enemies.length; ++i1)
                            if(!this.enemies[i1].frozen && (Math.abs(fromX-this.enemies[i1].tileX) < 4) && (Math.abs(fromY-this.enemies[i1].tileY) < 4)) {
                                this.enemies[i1].frozen = true;
                                this.enemies[i1].targetIndex = 50;
                                this.enemies[i1].setState(2);
                            }
                        pawn.targetIndex = 50;
                        pawn.setState(2);
                    }
                }
                // Returning: at its start tile it resumes the route from step 0. Otherwise it goes
                // straight while cooldown lasts and the way is open, waits facing the same way
                // when only occupied, and re-aims at the start tile when blocked or out of
                // cooldown.
                if(pawn.state == 8) {    
                    if(pawn.tileX == pawn.startTileX && pawn.tileY == pawn.startTileY) {
                        pawn.pathStep = 0;
                        pawn.setState(7);
                    } else {
                        pawn.frozen = pawn.isNearPlayer();
                        if(pawn.frozen) {
                            pawn.targetIndex = 50;
                            pawn.setState(2);
                        }
                        if(!pawn.canMove(dir) || pawn.isOccupied(dir) || pawn.cooldown <= 0) {
                            if(pawn.canMove(dir) && pawn.isOccupied(dir) && pawn.cooldown > 0)
                                pawn.facing = dir;
                            else {
                                pawn.chaseTarget(pawn.startTileX, pawn.startTileY);
                                pawn.setState(8);
                            }
                        } else if(!pawn.isOccupied(dir)) {
                            pawn.tileX += this.dirOffsets[(dir<<1)];
                            pawn.tileY += this.dirOffsets[(dir<<1)+1];
                            pawn.idleTime = (byte)(16-pawn.speed);
                            pawn.cooldown--;
                        }
                    }
                }
                // Chasing: in playerMode 1 targetIndex counts ticks without the player near; below
                // zero the enemy either re-alerts or heads back to its start.
                if(pawn.state == 2) {
                    if(GameWorld.playerMode == 1) {
                        if(!pawn.isNearPlayer())
                            --pawn.targetIndex;
                        if(pawn.targetIndex < 0) {
                            pawn.frozen = pawn.isNearPlayer();
                            if(pawn.frozen) {
                                pawn.targetIndex = 50;
                                pawn.setState(2);
                            } else
                                pawn.setState(8);
                        }
                    }
                    // A clear line to the player turns chasing into shooting; otherwise it walks
                    // straight while cooldown lasts and the tile is free, else re-aims at the
                    // player's tile.
                    if(pawn.state == 2 && pawn.canReachPlayer())
                        pawn.setState(3);
                    else if(!pawn.canMove(dir) || pawn.isOccupied(dir) || pawn.cooldown <= 0)
                        pawn.chaseTarget(this.player.tileX, this.player.tileY);
                    else if(!pawn.isOccupied(dir)) {
                        pawn.tileX += this.dirOffsets[(dir<<1)];
                        pawn.tileY += this.dirOffsets[(dir<<1)+1];
                        pawn.idleTime = (byte)(16-pawn.speed);
                        --pawn.cooldown;
                    }
                } else if((pawn.state == 3) || (pawn.state == 1) || pawn.state == 0) {
                    // Starts a shot once cooldown is spent and none is in flight; homeX and homeY
                    // both 0 mean no shot. The frameIndex check keeps the shoot animation from
                    // being restarted in the same direction.
                    if(pawn.cooldown <= 0) {
                        if(pawn.state == 3 && pawn.homeX == 0 && pawn.homeY == 0 && pawn.frameIndex != 29+(pawn.animLength+1)*dir) {
                            pawn.animLength = this.frames[28];
                            pawn.frameIndex = 29+(pawn.animLength+1)*dir;
                            pawn.animDelay = 2;
                            pawn.homeX = pawn.tileX;
                            pawn.homeY = pawn.tileY;
                            pawn.shotDir = dir;
                            pawn.health = 0;
                        }
                    } else {
                        --pawn.cooldown;
                    }
                }
            } else
                pawn.idleTime-=pawn.speed;
            // Shot flight, 5 pixels a tick as for the player's shot. A hit only sets
            // player.active, and updatePlayer applies the damage; the shot is then cleared.
            if((pawn.homeX != 0 || pawn.homeY != 0)) {
                if(pawn.health < 5) {
                    if(overlaps(((pawn.homeX<<4)-this.dirOffsets[(pawn.shotDir<<1)]*pawn.health)+8, ((pawn.homeY<<4)-this.dirOffsets[((pawn.shotDir<<1)+1)]*pawn.health)+4, ((this.player.tileX<<4)-this.dirOffsets[(this.player.facing<<1)]*this.player.idleTime), ((this.player.tileY<<4)-this.dirOffsets[((this.player.facing<<1)+1)]*this.player.idleTime))) {
                        this.player.active = true;
                        if(pawn.state == 3 && pawn.cooldown <= 0)
                            pawn.setState(2);
                    }
                    if(!pawn.canEnter(pawn.shotDir) || this.player.active) {
                        pawn.homeX=0;
                        pawn.homeY=0;
                        if(pawn.state == 3)
                            pawn.setState(2);
                    } else {
                        pawn.homeX += this.dirOffsets[(pawn.shotDir<<1)];
                        pawn.homeY += this.dirOffsets[(pawn.shotDir<<1)+1];
                        pawn.health = 11;
                    }
                } else
                    pawn.health -= 5;
            }
            // When the shoot animation wraps with a shot still flying, the unit returns to
            // chasing.
            pawn.stepCount++;
            if(pawn.stepCount >= pawn.animDelay) {
                pawn.stepCount = 0;
                pawn.frame++;
                if(pawn.frame >= pawn.animLength) {
                    pawn.frame = 0;
                    if(pawn.state == 3 && (pawn.homeX != 0 || pawn.homeY != 0))
                        pawn.setState(2);
                }
            }
        }
    }
    
    /**
     * Draws one unit at its interpolated world position minus viewPos, the same position
     * updatePawn uses for hit tests.
     */
    private void drawPawn(final Graphics g1, final Monster pawn) {
        Image img = ImageLoader.images[6];
        int dir = pawn.facing;
        int slideX = this.dirOffsets[(dir<<1)]*pawn.idleTime;
        int slideY = this.dirOffsets[(dir<<1)+1]*pawn.idleTime;
        int screenX = (pawn.tileX<<4)-slideX-this.viewPos[0];
        int screenY = (pawn.tileY<<4)-slideY-this.viewPos[1];
        if(GameWorld.playerMode == 1 && (pawn.state == 7 || pawn.state == 8)) {
            // sight triangle in front of a patrolling enemy
            int centreX = screenX+8;
            int centreY = screenY+8;
            int tipX1;
            int tipX2;
            int tipY1;
            int tipY2;
            // Facing left or right puts a 32-pixel-wide base 64 pixels (four tiles) ahead along x,
            // with the apex at the sprite centre; facing up or down swaps the axes.
            if(dir != 0 && dir != 2) {
                tipY2 = centreY+16;
                tipY1 = centreY-16;
                tipX1 = tipX2 = centreX+this.dirOffsets[(dir<<1)]*64;
            } else {
                tipX1 = centreX+16;
                tipX2 = centreX-16;
                tipY2 = tipY1 = centreY+this.dirOffsets[((dir<<1)+1)]*64;
            }
            g1.setColor(16737792);
            g1.drawLine(centreX, centreY, tipX1, tipY2);
            g1.drawLine(tipX1, tipY2, tipX2, tipY1);
            g1.drawLine(centreX, centreY, tipX2, tipY1);
        }
        // Only a unit with a shot in flight draws it, at the same (8,4) offset overlaps uses.
        if(pawn.homeX != 0 || pawn.homeY != 0) {
            int shotOffX = this.dirOffsets[(pawn.shotDir<<1)]*pawn.health;
            int shotOffY = this.dirOffsets[(pawn.shotDir<<1)+1]*pawn.health;
            int shotX = (pawn.homeX<<4)-shotOffX-this.viewPos[0];
            int shotY = (pawn.homeY<<4)-shotOffY-this.viewPos[1];
            g1.setColor(16776960);
            g1.fillRect(shotX+8, shotY+4, 2, 2);
        }
        // Skipped only when wholly off screen; partial overlap still draws.
        if(screenX <= TwentyFour.screenWidth && screenX+16 >= 0 && screenY <= TwentyFour.screenHeight && screenY+16 >= 0) {
            // A frame value encodes a sprite-sheet cell: value>>3 is the row and value&7 the
            // column, 16 pixels each. Example: 19 gives row 2, column 3, so the sheet is drawn 32
            // pixels up and 48 left under a 16x16 clip.
            int sheetY = (16*(this.frames[pawn.frame+pawn.frameIndex]>>3));
            int sheetX = (16*(this.frames[pawn.frame+pawn.frameIndex]&7));
            // Dead units use the fixed cell at row 4, column 3, and are drawn only outside
            // playerMode 0.
            if(pawn.state == 0) {
                sheetY = 64;
                sheetX = 48;
            }
            if(pawn.state != 0 || GameWorld.playerMode != 0) {
                g1.setClip(screenX, screenY, 16, 16);
                // Anchor 20 is TOP|LEFT in MIDP Graphics; the full-screen clip is restored right
                // after.
                g1.drawImage(img, screenX-sheetX, screenY-sheetY, 20);
                g1.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
            }
            // frozen marks an alerted unit with two small rectangles above its sprite.
            if(pawn.frozen && pawn.state != 1 && pawn.state != 0) {
                g1.setColor(16711680);
                g1.fillRect((screenX+8)-1, (screenY-16)+4, 2, 6);
                g1.fillRect((screenX+8)-1, (screenY-16)+12, 2, 2);
            }
        }
    }
    
    /**
     * Shifts the eight-slot history back by one, dropping the oldest, and records the player's
     * current tile in slot 0.
     */
    private final void shiftTrail() {
        for(int i = 7; i > 0; --i) {
            this.trailX[i] = this.trailX[i-1];
            this.trailY[i] = this.trailY[i-1];
        }
        this.trailX[0] = this.player.tileX;
        this.trailY[0] = this.player.tileY;
    }
    
    /**
     * Returns the opposite direction: 3 and 1 swap, 0 gives 2, and anything else gives 0. Example:
     * 1 (dx -1) maps to 3 (dx +1).
     */
    private static byte mapDirection(final int dir) {
        return (byte) (dir == 3?1:(dir == 1?3:(dir == 0?2:0)));
    }
    
    /**
     * Advances GameManager.elapsedClock and reads index 1 as minutes and 2 as seconds. Example:
     * timeLimit 180 and 1:05 elapsed leave 115 seconds, formatted as 1 and 55.
     */
    private final void updateTimer() {
        Storage.advanceClock(GameManager.elapsedClock);
        int elapsedSeconds = GameManager.elapsedClock[1]*60+GameManager.elapsedClock[2];
        if(GameWorld.playerMode == 1) {
            // Only strictly more than timeLimit loses; at exactly the limit the countdown shows
            // zero.
            if(elapsedSeconds > GameWorld.timeLimit) {
                this.endCode = 112;
                GameManager.penalty = GameWorld.penalty;
                this.setMode(212);
                return;
            }
            Input.menuFont.formatMinutesSeconds((GameWorld.timeLimit-elapsedSeconds)/60, (GameWorld.timeLimit-elapsedSeconds)%60, Storage.scratchBuffer, 0);
        }
    }
    
    /**
     * While loading only the loader is drawn. Otherwise the order is tiles, goal marker, units,
     * player, player shot, aiming frame, HUD and then any end or menu overlay, so later items
     * cover earlier ones.
     */
    public final void render(final Graphics g) {
        if(this.loading) {
            TwentyFour.uiManager.render(g);
        } else {
            this.drawTiles(g);
            // drawTiles leaves a 16x16 clip behind, so the full-screen clip is restored first.
            g.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
            Image img = ImageLoader.images[6];
            int goalX;
            int goalY;
            if(GameWorld.playerMode == 1) {
                goalX = (this.goalPos[0]<<4)-this.viewPos[0];
                goalY = (this.goalPos[1]<<4)-this.viewPos[1];
                if(goalX <= TwentyFour.screenWidth && goalX+16 >= 0 && goalY <= TwentyFour.screenHeight && goalY+16 >= 0) {
                    g.setColor(65280);
                    g.drawRect(goalX, goalY, 16, 16);
                }
                for(int tmp2 = 0; tmp2 < this.enemies.length; ++tmp2)
                    this.drawPawn(g, this.enemies[tmp2]);
                for(int tmp2 = 0; tmp2 < this.towers.length; ++tmp2)
                    this.towers[tmp2].render(g);
            } else
                for(int tmp2 = 0; tmp2 < 4; ++tmp2)
                    this.drawPawn(g, this.pawns[tmp2]);
            // Same cell encoding as drawPawn.
            int sheetY = (16*(this.frames[this.player.frame+this.player.frameIndex]>>3));
            int sheetX = (16*(this.frames[this.player.frame+this.player.frameIndex]&7));
            int playerX = this.playerPos[0]-this.viewPos[0];
            int playerY = this.playerPos[1]-this.viewPos[1];
            g.setClip(playerX, playerY, 16, 16);
            g.drawImage(img, playerX-sheetX, playerY-sheetY, 20);
            g.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
            // The player's shot is shown only while in state 3.
            if(this.player.state == 3) {
                int dir = this.player.facing;
                int shotOffX = this.dirOffsets[(dir<<1)]*this.player.health;
                int shotOffY = this.dirOffsets[(dir<<1)+1]*this.player.health;
                int shotX = (this.player.homeX<<4)-shotOffX-this.viewPos[0];
                int shotY = (this.player.homeY<<4)-shotOffY-this.viewPos[1];
                g.setColor(16776960);
                g.fillRect(shotX+8, shotY+4, 2, 2);
            }
            // A 21-pixel frame centred on the player, with lines from its sides to the screen
            // edges and from its top and bottom edges vertically; the upward line starts at y 22.
            int centreX = playerX+8;
            int centreY = playerY+8;
            g.setColor(16777215);
            g.drawRect((centreX-10), (centreY-10), 21, 21);
            g.fillRect(0, centreY, ((centreX-10)-0), 1);
            g.fillRect(((centreX+21)-10), centreY, TwentyFour.screenWidth-((centreX+21)-10), 1);
            g.fillRect(centreX, 22, 1, ((centreY-10)-22));
            g.fillRect(centreX, ((centreY+21)-10), 1, TwentyFour.screenHeight-((centreY+21)-10));
            img = ImageLoader.images[8];
            g.drawImage(img, 0, 0, 20);
            img = ImageLoader.images[7];
            int barHeight = img.getHeight();
            g.drawImage(img, 0, TwentyFour.screenHeight-barHeight, 20);
            img = ImageLoader.images[42];
            int iconX = 0;
            // One icon per hit left, 10 pixels apart starting at x 5.
            for(int i = 0; i < this.player.hitsLeft; ++i) {
                g.drawImage(img, 5+iconX, 12, 20);
                iconX += 10;
            }
            GameManager.paintCountdown(g, GameWorld.levelType);
            // HUD counter on the play screen: maxBots in playerMode 0, lives plus the score bar in
            // mode 1.
            if(GameWorld.screenId == 200) {
                if(GameWorld.playerMode == 0) {
                    Input.menuFont.formatInt(GameWorld.maxBots, this.scoreDigits, 0);
                    Input.menuFont.drawGlyphs(g, 60, 4, this.scoreDigits, this.scoreDigits.length);
                } else {
                    Input.menuFont.formatInt(GameWorld.lives, this.scoreDigits, 0);
                    Input.menuFont.drawGlyphs(g, 60, 4, this.scoreDigits, this.scoreDigits.length);
                    g.drawImage(ImageLoader.images[68], 70, 6, 20);
                    GameManager.paintScoreBar(g);
                }
            }
            // End screens and the menu draw over the finished scene.
            if(GameWorld.screenId == 211 || GameWorld.screenId == 212)
                GameManager.paintTitle(g, GameWorld.screenId, this.endCode);
            else if(GameWorld.screenId == 213) {
                GameManager.paintMenu(g);
                if(GameManager.objectiveOpen)
                    GameManager.instance.paintOverlay(g);
            }
        }
    }
    
    /**
     * Draws tileRows by tileCols map tiles from tileStartX/tileStartY, starting at offsetX/offsetY
     * so the grid scrolls pixel by pixel; tile values use the same row/column cell encoding on
     * image 23.
     */
    private final void drawTiles(final Graphics g1) {
        Image img = ImageLoader.images[23];
        int sheetY = 0;
        int sheetX = 0;
        int x = this.offsetX;
        int y = this.offsetY;
        // A map with fewer rows than the view is pushed down. Example: viewHeight 224 gives
        // tileRows 14, and a 10-row map starts 0 + 16*(14-10-1) = 48 pixels lower.
        if(this.tileMap.length < this.tileRows)
            y = y+this.viewHeight%16+16*(this.tileRows-this.tileMap.length-1);
        for(int row = 0; row < this.tileRows; ++row) {
            // Rows and columns past the map's size are skipped, but the x cursor still advances
            // per column.
            if(row < this.tileMap.length)
                for(int col = 0; col < this.tileCols; ++col) {
                    if(col < this.tileMap[0].length) {
                        sheetY = (16*(this.tileMap[this.tileStartY+row][this.tileStartX+col]>>3));
                        sheetX = (16*(this.tileMap[this.tileStartY+row][this.tileStartX+col]&7));
                        g1.setClip(x, y, 16, 16);
                        g1.drawImage(img, x-sheetX, y-sheetY, 20);
                    }
                    x += 16;
                }
            x = this.offsetX;
            y += 16;
        }
    }

    public static short[] getFrames(GameWorld gameWorld) {
        return gameWorld.frames;
    }

    public static byte getMoveSpeed() {
        return moveSpeed;
    }

    public static byte getDirection() {
        return direction;
    }

    /**
     * The world argument is not used; the result depends only on dir.
     */
    public static byte getMappedDirection(GameWorld gameWorld, int dir) {
        return mapDirection(dir);
    }

    static {
        // penalty is copied into GameManager.penalty when the level is lost.
        penalty = 2;
        pathIndex = 0;
        // Per-levelType starting hit counts for the player, read once at class initialisation, so
        // GameManager.slotCounts must already hold them.
        scoreOne = GameManager.slotCounts[1][1];
        scoreTwo = GameManager.slotCounts[2][1];
        scoreFour = GameManager.slotCounts[4][1];
        scoreThree = GameManager.slotCounts[3][1];
        playerMode = 1;
        levelIds = new int[] {1, 2, 3};
    }
}
