/*
 * Runs one scrolling lane level. The constructor requests its images, and update stays in a title
 * phase until the loader finishes; then initLevel builds the pre-rendered tile buffer and the
 * sprites. Each later update checks the end conditions, advances the clock and input, moves the
 * player, then the rival or the distance count, moves and respawns the enemies, and resolves
 * collisions. render draws the repeated tile buffer, shadows, sprites, the rival corner brackets,
 * the player crosshair and the HUD. Sprites read and write this screen's scroll counters,
 * animFrame and tileMap, so initLevel must run before any Sprite.update.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen3 implements GameScreen {
    /**
     * Current mode value, written only through setMode; update treats 211 and 212 as end modes,
     * and render also checks 200 and 213.
     */
    public static int state;
    /**
     * Limit in seconds; checkTime compares it against elapsed minutes times 60 plus seconds.
     */
    public static int timeLimit = 60;
    /**
     * Only used when twoPlayer is 0: distance gains player.speed per update and exceeding this
     * ends in mode 211; it is also the divisor of the progress bar width, so it must not be zero.
     */
    public static int distanceGoal = 10000;
    public static int level = 0;
    /**
     * Overwritten by initLevel for each level, so this initial value is only a default.
     */
    public static int maxHits = 3;
    /**
     * Copied into GameManager.penalty when the level ends in mode 212, by hits or by time.
     */
    public static int penalty = 2;
    /**
     * When true there are 7 enemies in lanes 16 pixels apart, otherwise 4 enemies 32 pixels apart.
     */
    public static boolean narrowSpacing = false;
    /**
     * Read by Sprite.update to let kind 3 sprites take random sideways turns; kind 2 turns
     * regardless.
     */
    public static boolean chaseEnabled = false;
    /**
     * 1 adds a rival whose hits decide the win; 0 makes the win a distance race. The code tests
     * only these two values.
     */
    public static int twoPlayer = 1;
    /**
     * Recomputed by initLevel from narrowSpacing; it is the length of enemies and the bound of
     * every enemy loop.
     */
    public static int spriteCount = 7;
    /**
     * Rival hits needed for mode 211; render also draws one icon per hit still missing.
     */
    public static int rivalGoal = 5;
    public int originX;
    public int originY;
    /**
     * Upper limit for the player's y, 64 pixels below the map origin; Sprite.update clamps to it
     * while the player is fast.
     */
    public int hudY;
    /**
     * Lower limit for the player's y while slow, at the bottom edge of one map copy.
     */
    public int mapBottom;
    /**
     * Sub-row scroll offset; Sprite.update leaves it in -16..-1 and moves whole rows into
     * scrollRow.
     */
    public int scrollPixels;
    public int scrollRow;
    /**
     * Counts updates with no speed key held; each time it drops below zero the speed falls by 1
     * and it resets to 4, so the speed decays by one step every 6 updates.
     */
    public int idleTimer;
    /**
     * Shared 0..3 counter advanced whenever any sprite is clamped at a side wall; Sprite.paint
     * uses it to shift the wall effect image.
     */
    public int animFrame;
    /**
     * The rival is neither updated nor drawn until this reaches zero, 10 updates after initLevel.
     */
    public int startDelay;
    /**
     * Can go below zero, because spawnEnemy decrements it on every declined call.
     */
    public int spawnCooldown;
    /**
     * After a player hit, further player hits are ignored for 20 updates; rivalCooldown does the
     * same for the rival.
     */
    public int hitCooldown;
    public int rivalCooldown;
    public int distance;
    /**
     * Passed to GameManager.paintTitle: 112 for time out, 113 for too many hits, 120 for rival
     * beaten, 121 for distance reached.
     */
    public int resultReason;
    /**
     * Counts from 16 to 0 while the bracket corners slide onto the rival.
     */
    public int blendSteps;
    /**
     * Four corners as [x, y], in the order top-left, top-right, bottom-left, bottom-right, drawn
     * as brackets by render.
     */
    public int[][] hitBox;
    /**
     * Screen corners in the same order as hitBox, the start points of the slide.
     */
    public int[][] targetCorners;
    /**
     * True until loading has finished and initLevel has run; update and render use only the loader
     * UI while it holds.
     */
    public boolean inTitle;
    public Sprite player;
    public Sprite rival;
    public Sprite[] enemies;
    public byte[][] tileMap;
    /**
     * Image ids to load; the code later indexes ImageLoader.images directly with these ids, so
     * they must all be loaded before initLevel.
     */
    public int[] frameIds;
    /**
     * Maps a sprite's frame, 0 to 3, to an image id; frame 0 is the player's, and spawnEnemy picks
     * only 1 to 3.
     */
    public final int[] playerFrames;
    /**
     * One copy of the whole tile map at 16 pixels per tile, stacked vertically by render to fill
     * the screen.
     */
    public Image buffer;
    public Graphics bufferGraphics;
    /**
     * True while the rival is between the HUD bars and the bracket slide has started.
     */
    public boolean blending;
    
    public GameScreen3() {
        this.inTitle = true;
        this.frameIds = new int[] { 7, 9, 8, 10, 24, 40, 69, 45, 46, 54, 55, 56, 57, 58, 59, 42, 43, 77 };
        this.playerFrames = new int[] { 54, 55, 56, 57 };
        this.hitBox = new int[4][2];
        this.targetCorners = new int[][] { { 0, 0 }, { TwentyFour.screenWidth, 0 }, { 0, TwentyFour.screenHeight }, { TwentyFour.screenWidth, TwentyFour.screenHeight } };
        // If any of the ids are missing, everything is released and a load of this set is started;
        // update then waits in the title phase.
        if (!ImageLoader.isLoaded(this.frameIds)) {
            ImageLoader.releaseAll();
            TwentyFour.uiManager.startLoad(this.frameIds);
        }
    }
    
    private void initLevel() {
        // Per level: 1 gives 5 hits and chase, 2 gives 3 hits and chase, 3 gives 3 hits and narrow
        // lanes, 4 gives 4 hits and narrow lanes, any other level 3 hits and neither. The flags
        // are set here only in one-player mode.
        if (level == 1) {
            maxHits = 5;
            if (twoPlayer == 0) {
                GameScreen3.chaseEnabled = true;
                narrowSpacing = false;
            }
        }
        else if (level == 2) {
            maxHits = 3;
            if (twoPlayer == 0) {
                GameScreen3.chaseEnabled = true;
                narrowSpacing = false;
            }
        }
        else if (level == 4) {
            maxHits = 4;
            if (twoPlayer == 0) {
                GameScreen3.chaseEnabled = false;
                narrowSpacing = true;
            }
        }
        else if (level == 3) {
            maxHits = 3;
            if (twoPlayer == 0) {
                GameScreen3.chaseEnabled = false;
                narrowSpacing = true;
            }
        }
        else {
            maxHits = 3;
            if (twoPlayer == 0) {
                GameScreen3.chaseEnabled = false;
                narrowSpacing = false;
            }
        }
        // Two-player mode overrides the flags: lanes are never narrow and chase is on only for
        // levels 2 and 3.
        if (twoPlayer == 1) {
            narrowSpacing = false;
            GameScreen3.chaseEnabled = (level == 3 || level == 2);
        }
        // With 7 enemies at spacing 16, spawnEnemy places slots at originX+16 up to originX+112;
        // with 4 at spacing 32 the lanes are 16, 48, 80 and 112, so both cover the same span.
        GameScreen3.spriteCount = (narrowSpacing ? 7 : 4);
        this.enemies = new Sprite[GameScreen3.spriteCount];
        Storage.startTimer();
        this.tileMap = Storage.loadLevel(77);
        // The buffer is exactly map width by map height in 16-pixel tiles, which is also the step
        // render uses to repeat it.
        this.buffer = Image.createImage(this.tileMap[0].length * 16, this.tileMap.length * 16);
        this.bufferGraphics = this.buffer.getGraphics();
        this.originX = (TwentyFour.screenWidth - this.tileMap[0].length * 16) / 2;
        // Centres the map vertically in the height left over by the two bar images that render
        // draws at the top and bottom of the screen.
        this.originY = (TwentyFour.screenHeight - ImageLoader.images[8].getHeight() - ImageLoader.images[7].getHeight() - this.tileMap.length * 16) / 2;
        this.hudY = this.originY + 64;
        this.mapBottom = this.originY + this.tileMap.length * 16;
        this.paintTiles(this.bufferGraphics);
        this.scrollPixels = 0;
        this.scrollRow = 0;
        (this.player = new Sprite(this)).x = 120;
        this.player.y = this.mapBottom;
        this.player.speed = 12;
        this.player.kind = 1;
        if (twoPlayer == 1) {
            (this.rival = new Sprite(this)).x = 120;
            // Starting far below the 270 limit makes the first rival update clamp it to 270 and
            // raise its speed by 2.
            this.rival.y = 3000;
            this.rival.frame = 2;
            // abs(nextInt() % 6) is 0..5, so the rival speed is 16..21, faster than the player's
            // starting 12, and it moves up the screen.
            this.rival.speed = 16 + Math.abs(TwentyFour.random.nextInt() % 6);
            this.rival.kind = 2;
            this.startDelay = 10;
        }
        else {
            this.distance = 0;
        }
        for (int idx = 0; idx < GameScreen3.spriteCount; ++idx) {
            (this.enemies[idx] = new Sprite(this)).y = -3000;
        }
        // Mode 200 is the running mode, in which render draws the one-player progress bar.
        this.setMode(200);
    }
    
    /**
     * The state is mirrored into GameManager so that the shared HUD and result code reads the same
     * value.
     */
    public final void setMode(final int value) {
        GameScreen3.state = value;
        GameManager.instance.onEvent(value);
    }
    
    public final int getMode() {
        return GameScreen3.state;
    }
    
    @Override
    public final void update() {
        TwentyFour.pauseRequested = false;
        Input.needsClear = true;
        if (this.inTitle) {
            TwentyFour.uiManager.update();
            // The level is built only after the loader reports ready, because initLevel reads
            // image sizes from ImageLoader.
            if (!TwentyFour.uiManager.loading) {
                // A finished load that did not succeed asks for exit instead of building the
                // level.
                if (TwentyFour.uiManager.loaded) {
                    this.initLevel();
                    this.inTitle = false;
                }
                else {
                    TwentyFour.requestExit(true);
                }
            }
            return;
        }
        // When GameManager reports it handled the update, the level does not advance this frame.
        if (GameManager.instance.handleInput(this)) {
            return;
        }
        if (this.getMode() == 211 || this.getMode() == 212) {
            // In an end mode, only a press matters: it releases the level images, starts loading
            // the menu set and hands control back to GameManager.
            if (Input.getPressed(131088) != 0) {
                ImageLoader.releaseAll();
                TwentyFour.uiManager.startLoad(GameManager.menuIds);
                ImageLoader.preloading = true;
                GameManager.introActive = true;
                TwentyFour.setNextScreen(GameManager.instance, false);
            }
            return;
        }
        if (this.hitCooldown > 0) {
            --this.hitCooldown;
        }
        if (this.rivalCooldown > 0) {
            --this.rivalCooldown;
        }
        // Hits are checked before the win conditions, so losing wins a tie when both hold in the
        // same update.
        if (this.player.hits >= GameScreen3.maxHits) {
            this.resultReason = 113;
            GameManager.penalty = GameScreen3.penalty;
            this.setMode(212);
            return;
        }
        if (twoPlayer == 1) {
            if (this.rival.hits >= GameScreen3.rivalGoal) {
                this.resultReason = 120;
                this.setMode(211);
                return;
            }
        }
        else if (this.distance > GameScreen3.distanceGoal) {
            this.resultReason = 121;
            this.setMode(211);
            return;
        }
        // If the clock has run out, checkTime switches to mode 212 but the rest of this update
        // still runs; update returns early only from the next call.
        this.checkTime();
        this.handleInput();
        this.player.update();
        if (twoPlayer == 1) {
            if (this.startDelay <= 0) {
                this.rival.update();
                this.updateRivalBox();
            }
            else {
                --this.startDelay;
            }
        }
        else {
            // At the minimum speed 12 the distance passes the default goal of 10000 after 834
            // updates, reaching 10008.
            this.distance += this.player.speed;
        }
        for (int idx = 0; idx < GameScreen3.spriteCount; ++idx) {
            this.enemies[idx].update();
            // An enemy past -50 respawns at the bottom edge 270, and one past 270 respawns at -50.
            // A declined respawn leaves it off-screen to be tried again next update.
            if (this.enemies[idx].y < -50) {
                this.spawnEnemy(idx, 270);
            }
            if (this.enemies[idx].y > 270) {
                this.spawnEnemy(idx, -50);
            }
        }
        this.resolveCollisions();
    }
    
    private void checkTime() {
        Storage.advanceClock(GameManager.elapsedClock);
        final int elapsed;
        // Indices 1 and 2 of the clock are read as minutes and seconds; for example 1:05 gives 65,
        // which exceeds the default limit of 60.
        if ((elapsed = GameManager.elapsedClock[1] * 60 + GameManager.elapsedClock[2]) > GameScreen3.timeLimit) {
            this.resultReason = 112;
            GameManager.penalty = GameScreen3.penalty;
            this.setMode(212);
            return;
        }
        // Writes the remaining time, such as 0:15 after 45 seconds of a 60-second limit, into the
        // shared scratch buffer.
        Input.menuFont.formatMinutesSeconds((GameScreen3.timeLimit - elapsed) / 60, (GameScreen3.timeLimit - elapsed) % 60, Storage.scratchBuffer, 0);
    }
    
    private void updateRivalBox() {
        final int hudBottom = ImageLoader.images[8].getHeight();
        final int hudTop = TwentyFour.screenHeight - ImageLoader.images[7].getHeight();
        // Outside the band between the bars the box snaps back to the screen corners and blending
        // stops, so the next entry restarts the slide from 16.
        if (this.rival.y <= hudBottom || this.rival.y >= hudTop) {
            this.blending = false;
            this.hitBox[2][0] = 0;
            this.hitBox[1][1] = 0;
            this.hitBox[0][1] = 0;
            this.hitBox[0][0] = 0;
            this.hitBox[1][0] = (this.hitBox[3][0] = TwentyFour.screenWidth);
            this.hitBox[3][1] = (this.hitBox[2][1] = TwentyFour.screenHeight);
            return;
        }
        // On the first update inside the band only the counter is set; the corners start moving on
        // the next call.
        if (!this.blending) {
            this.blendSteps = 16;
            this.blending = true;
            return;
        }
        final int height = ImageLoader.images[this.playerFrames[this.rival.frame]].getHeight();
        final int width = ImageLoader.images[this.playerFrames[this.rival.frame]].getWidth();
        // The box reaches 2 pixels beyond the image on every side; the byte cast keeps these sizes
        // correct only for images up to 125 pixels.
        final byte spriteWidth = (byte)(width + 2);
        final byte spriteHeight = (byte)(height + 2);
        if (this.blendSteps <= 0) {
            this.hitBox[0][0] = (this.hitBox[2][0] = this.rival.x - 2);
            this.hitBox[0][1] = (this.hitBox[1][1] = this.rival.y - 2);
            this.hitBox[1][0] = (this.hitBox[3][0] = this.rival.x + spriteWidth);
            this.hitBox[3][1] = (this.hitBox[2][1] = this.rival.y + spriteHeight);
            return;
        }
        // corners slide from the screen corners onto the rival over 16 steps
        this.hitBox[0][0] = this.rival.x - 2 + (this.blendSteps * (this.targetCorners[0][0] - (this.rival.x - 2)) >> 4);
        this.hitBox[0][1] = this.rival.y - 2 + (this.blendSteps * (this.targetCorners[0][1] - (this.rival.y - 2)) >> 4);
        this.hitBox[1][0] = this.rival.x + spriteWidth + (this.blendSteps * (this.targetCorners[1][0] - (this.rival.x + spriteWidth)) >> 4);
        this.hitBox[1][1] = this.rival.y - 2 + (this.blendSteps * (this.targetCorners[1][1] - (this.rival.y - 2)) >> 4);
        this.hitBox[2][0] = this.rival.x - 2 + (this.blendSteps * (this.targetCorners[2][0] - (this.rival.x - 2)) >> 4);
        this.hitBox[2][1] = this.rival.y + spriteHeight + (this.blendSteps * (this.targetCorners[2][1] - (this.rival.y + spriteHeight)) >> 4);
        this.hitBox[3][0] = this.rival.x + spriteWidth + (this.blendSteps * (this.targetCorners[3][0] - (this.rival.x + spriteWidth)) >> 4);
        this.hitBox[3][1] = this.rival.y + spriteHeight + (this.blendSteps * (this.targetCorners[3][1] - (this.rival.y + spriteHeight)) >> 4);
        --this.blendSteps;
    }
    
    private void handleInput() {
        // Holding one side changes vx by 1 per update up to a magnitude of 8; with neither held,
        // vx decays toward 0 by 1 per update.
        if (Input.getHeld(4) != 0) {
            --this.player.vx;
            if (this.player.vx < -8) {
                this.player.vx = -8;
            }
        }
        else if (Input.getHeld(8) != 0) {
            ++this.player.vx;
            if (this.player.vx > 8) {
                this.player.vx = 8;
            }
        }
        else if (this.player.vx != 0) {
            this.player.vx += ((this.player.vx < 0) ? 1 : -1);
        }
        // Speed rises by 1 per update to 25 or falls to 12 while a key is held; with no key held
        // it decays through idleTimer, never below 12.
        if (Input.getHeld(1) != 0) {
            ++this.player.speed;
            if (this.player.speed > 25) {
                this.player.speed = 25;
            }
        }
        else if (Input.getHeld(2) != 0) {
            --this.player.speed;
            if (this.player.speed < 12) {
                this.player.speed = 12;
            }
        }
        else {
            if (this.idleTimer < 0) {
                --this.player.speed;
                if (this.player.speed < 12) {
                    this.player.speed = 12;
                }
                this.idleTimer = 4;
            }
            else {
                --this.idleTimer;
            }
        }
    }
    
    private void resolveCollisions() {
        for (int a = 0; a < GameScreen3.spriteCount; ++a) {
            if (this.enemies[a].overlaps(this.player)) {
                this.enemies[a].bounce(this.player);
                // Contact always bounces, but a hit is counted only once the 20-update cooldown
                // has run out.
                if (this.hitCooldown <= 0) {
                    ++this.player.hits;
                    this.hitCooldown = 20;
                }
            }
            if (twoPlayer == 1 && this.enemies[a].overlaps(this.rival)) {
                this.enemies[a].bounce(this.rival);
            }
            // Each pair is tested from both sides, so a pair still overlapping after the first
            // bounce is bounced again in the same update.
            for (int b = 0; b < GameScreen3.spriteCount; ++b) {
                if (a != b && this.enemies[a].overlaps(this.enemies[b])) {
                    this.enemies[a].bounce(this.enemies[b]);
                }
            }
        }
        if (twoPlayer == 1 && this.player.overlaps(this.rival)) {
            // A hit needs the sideways speeds to differ by more than 2. The faster mover scores:
            // player vx 8 against rival vx 0 hits the rival, while 3 against -3 is a tie in
            // magnitude and counts against the player.
            if (Math.abs(this.player.vx - this.rival.vx) > 2) {
                if (Math.abs(this.player.vx) > Math.abs(this.rival.vx)) {
                    if (this.rivalCooldown <= 0) {
                        ++this.rival.hits;
                        this.rivalCooldown = 20;
                    }
                }
                else if (this.hitCooldown <= 0) {
                    ++this.player.hits;
                    this.hitCooldown = 20;
                }
            }
            this.player.bounce(this.rival);
        }
    }
    
    private void spawnEnemy(final int slot, final int startY) {
        boolean otherOffscreen = false;
        for (int i = 0; i < GameScreen3.spriteCount; ++i) {
            // True when some other enemy is also off-screen. A respawn happens only then and only
            // once spawnCooldown has run out.
            if (i != slot && (this.enemies[i].y > 270 || this.enemies[i].y < -50)) {
                otherOffscreen = true;
            }
        }
        // A respawn needs another enemy off-screen and the cooldown run out; otherwise only the
        // cooldown moves.
        if (!otherOffscreen || this.spawnCooldown > 0) {
            --this.spawnCooldown;
            return;
        }
        this.spawnCooldown = 10;
        final int roll;
        // The remainder lies in -99..99, so every negative roll also passes. When it fails, the
        // slot keeps its off-screen y and is retried by later updates.
        if ((roll = TwentyFour.random.nextInt() % 100) < 10) {
            this.enemies[slot].speed = 16 + Math.abs(TwentyFour.random.nextInt() % 6);
            this.enemies[slot].x = this.originX + slot * (narrowSpacing ? 16 : 32) + 16;
            // abs(roll % 3) + 1 is 1..3, so enemies never get the player's frame 0; for example
            // roll -7 gives frame 2.
            this.enemies[slot].frame = Math.abs(roll % (this.playerFrames.length - 1)) + 1;
            this.enemies[slot].y = startY;
            this.enemies[slot].kind = 3;
        }
    }
    
    @Override
    public final void render(final Graphics g) {
        if (this.inTitle) {
            TwentyFour.uiManager.render(g);
            return;
        }
        int y;
        // Scroll offset is scrollPixels plus 16 pixels per scrollRow. The first copy starts one
        // map height plus 32 above the scrolled origin, and copies repeat every map height until
        // the screen bottom, so no gap shows at the top.
        for (y = this.originY + (this.scrollPixels + (this.scrollRow << 4)) - (this.tileMap.length << 4) - 32; y < TwentyFour.screenHeight; y += this.tileMap.length * 16) {
            g.drawImage(this.buffer, this.originX, y, 20);
        }
        // All shadows are drawn before any sprite, so no shadow covers a sprite.
        this.player.paintShadow(g);
        if (twoPlayer == 1 && this.startDelay <= 0) {
            this.rival.paintShadow(g);
        }
        for (int drawIdx = 0; drawIdx < GameScreen3.spriteCount; ++drawIdx) {
            this.enemies[drawIdx].paintShadow(g);
        }
        this.player.paint(g);
        if (twoPlayer == 1 && this.startDelay <= 0) {
            this.rival.paint(g);
        }
        for (int drawIdx = 0; drawIdx < GameScreen3.spriteCount; ++drawIdx) {
            this.enemies[drawIdx].paint(g);
        }
        // Draws an L-shaped bracket of two 2-by-6 bars at each hitBox corner while the rival's y
        // is on screen.
        if (twoPlayer == 1 && this.rival.y > 0 && this.rival.y < TwentyFour.screenHeight) {
            g.setColor(16711680);
            g.fillRect(this.hitBox[0][0] - 2, this.hitBox[0][1] - 2, 6, 2);
            g.fillRect(this.hitBox[0][0] - 2, this.hitBox[0][1] - 2, 2, 6);
            g.fillRect(this.hitBox[1][0] - 2, this.hitBox[1][1] - 2, 6, 2);
            g.fillRect(this.hitBox[1][0] + 2, this.hitBox[1][1] - 2, 2, 6);
            g.fillRect(this.hitBox[2][0] - 2, this.hitBox[2][1] - 2, 2, 6);
            g.fillRect(this.hitBox[2][0] - 2, this.hitBox[2][1] + 2, 6, 2);
            g.fillRect(this.hitBox[3][0] - 2, this.hitBox[3][1] + 2, 6, 2);
            g.fillRect(this.hitBox[3][0] + 2, this.hitBox[3][1] - 2, 2, 6);
        }
        // The crosshair uses the image height for both sides: a square spriteHeight+8 wide around
        // the player's centre, plus 1-pixel lines from the square out to each screen edge.
        final int spriteHeight;
        spriteHeight = ImageLoader.images[this.playerFrames[this.player.frame]].getHeight();
        final int spriteWidth = ImageLoader.images[this.playerFrames[this.player.frame]].getWidth();
        final int playerCenterX = this.player.x + (spriteWidth >> 1);
        final int playerCenterY = this.player.y + (spriteHeight >> 1);
        g.setColor(16777215);
        g.drawRect(playerCenterX - (spriteHeight >> 1) - 4, playerCenterY - (spriteHeight >> 1) - 4, spriteHeight + 8, spriteHeight + 8);
        g.fillRect(0, playerCenterY, playerCenterX - (spriteHeight >> 1) - 4, 1);
        g.fillRect(playerCenterX + (spriteHeight >> 1) + 4 + 1, playerCenterY, TwentyFour.screenWidth - (playerCenterX + (spriteHeight >> 1) + 4), 1);
        g.fillRect(playerCenterX, 0, 1, playerCenterY - (spriteHeight >> 1) - 4);
        g.fillRect(playerCenterX, playerCenterY + (spriteHeight >> 1) + 4, 1, TwentyFour.screenHeight - (playerCenterY + (spriteHeight >> 1) + 4));
        // The bars are drawn after the sprites, so they cover any sprite that passes beneath them.
        g.drawImage(ImageLoader.images[8], 0, 0, 20);
        g.drawImage(ImageLoader.images[7], 0, TwentyFour.screenHeight - ImageLoader.images[7].getHeight(), 20);
        int heartOffset = 0;
        // One icon per remaining hit, 10 pixels apart from x 5; for example maxHits 5 with 2 hits
        // draws icons at 5, 15 and 25.
        for (int h = 0; h < GameScreen3.maxHits - this.player.hits; ++h) {
            g.drawImage(ImageLoader.images[42], 5 + heartOffset, 12, 20);
            heartOffset += 10;
        }
        if (twoPlayer == 1) {
            int rivalOffset = 0;
            for (int i = 0; i < GameScreen3.rivalGoal - this.rival.hits; ++i) {
                g.drawImage(ImageLoader.images[43], 120 + rivalOffset, 12, 20);
                rivalOffset += 10;
            }
            // An off-screen rival is marked at its x, pinned just below the top bar or just above
            // the bottom bar.
            if (this.rival.y < 0 || this.rival.y > TwentyFour.screenHeight) {
                int indicatorY;
                if (this.rival.y < 0) {
                    indicatorY = ImageLoader.images[8].getHeight();
                }
                else {
                    indicatorY = TwentyFour.screenHeight - ImageLoader.images[7].getHeight() - ImageLoader.images[77].getHeight();
                }
                g.drawImage(ImageLoader.images[77], this.rival.x, indicatorY, 20);
            }
        }
        if (twoPlayer == 0 && this.getMode() == 200) {
            // Scales the distance to 0..76 pixels inside the 80-pixel frame; for example 5000 of
            // 10000 gives 38.
            final int progressW = this.distance * 76 / GameScreen3.distanceGoal;
            g.setColor(16777215);
            g.drawRect(85, 4, 80, 4);
            g.fillRect(87, 6, progressW, 2);
        }
        GameManager.paintCountdown(g, GameScreen3.level);
        GameManager.paintScoreBar(g);
        if (this.getMode() == 211 || this.getMode() == 212) {
            GameManager.paintTitle(g, this.getMode(), this.resultReason);
        }
        if (this.getMode() == 213) {
            GameManager.paintMenu(g);
            if (GameManager.objectiveOpen) {
                GameManager.instance.paintOverlay(g);
            }
        }
    }
    
    private void paintTiles(final Graphics g) {
        int posX = 0;
        int posY = 0;
        for (int row = 0; row < this.tileMap.length; ++row) {
            for (int col = 0; col < this.tileMap[0].length; ++col) {
                final int tileX;
                // The low 2 bits pick one of four 16-pixel columns in image 24 and the remaining
                // bits pick the row; for example 6 selects x 32, y 16.
                tileX = ((this.tileMap[row][col] & 0x3) << 4);
                final int tileY;
                tileY = (this.tileMap[row][col] >> 2 << 4);
                // The clip limits the sheet to one 16-by-16 cell, and it is reset after each tile
                // so later drawing on this Graphics is not clipped.
                g.setClip(posX, posY, 16, 16);
                g.drawImage(ImageLoader.images[24], posX - tileX, posY - tileY, 20);
                g.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
                posX += 16;
            }
            posX = 0;
            posY += 16;
        }
    }
    
    /**
     * Static accessors read by Sprite.update for the wall and clamp positions.
     */
    public static int getOriginX(final GameScreen3 game) {
        return game.originX;
    }
    
    public static int getMapBottom(final GameScreen3 game) {
        return game.mapBottom;
    }
    
    public static int getHudY(final GameScreen3 game) {
        return game.hudY;
    }
}
