/*
 * Holds one moving object of GameScreen3: kind 1 is the player, kind 2 the rival and kind 3 an
 * enemy, and any kind other than 2 or 3 takes the player path. update keeps x inside the side
 * walls. Kinds 2 and 3 then move vertically relative to the player's speed with random turns,
 * while the player drifts within hudY..mapBottom and advances the screen's scroll counters.
 * overlaps and bounce provide the collision test and response used by GameScreen3, and the draw
 * methods pick images through game.playerFrames.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
    public int x;
    /**
     * Sideways pixels per update; decays by 1 toward 0 for kinds 2 and 3, and is driven by keys
     * for the player.
     */
    public int vx;
    public int y;
    /**
     * For kinds 2 and 3, y changes by player speed minus this each update, so a sprite faster than
     * the player rises on screen.
     */
    public int speed;
    public int frame;
    public int kind;
    /**
     * Set when update clamps x at a wall; paint then draws the wall effect.
     */
    public boolean atEdge;
    public int hits;
    public int cooldown;
    public final GameScreen3 game;
    
    public Sprite(final GameScreen3 gs) {
        this.game = gs;
        // Starts at the screen bottom as kind 3; GameScreen3 overwrites position and kind where
        // needed.
        this.y = TwentyFour.screenHeight;
        this.kind = 3;
    }
    
    public final void update() {
        final int spriteWidth = ImageLoader.images[game.playerFrames[this.frame]].getWidth();
        this.atEdge = false;
        this.x += this.vx;
        // The left wall is originX+12 and the right limit for the sprite's right edge is originX +
        // 16*(cols-1) + 4; for example 10 columns give originX+148. Each clamp advances the shared
        // animFrame modulo 4.
        if (this.x < GameScreen3.getOriginX(this.game) + 16 - 4) {
            this.x = GameScreen3.getOriginX(this.game) + 16 - 4;
            this.atEdge = true;
            ++this.game.animFrame;
            this.game.animFrame &= 0x3;
        }
        else if (this.x + spriteWidth >= GameScreen3.getOriginX(this.game) + (16 * (this.game.tileMap[0].length - 1) + 4)) {
            this.x = GameScreen3.getOriginX(this.game) + (16 * (this.game.tileMap[0].length - 1) + 4) - spriteWidth;
            this.atEdge = true;
            ++this.game.animFrame;
            this.game.animFrame &= 0x3;
        }
        if (this.kind == 2 || this.kind == 3) {
            // For example, with the player at 12 and an enemy at 18, the enemy moves 6 pixels up
            // each update.
            this.y += this.game.player.speed - this.speed;
            if (this.y < -50) {
                // Only the rival is held at -50 and 270, and its speed is pushed by 2 back toward
                // the player so it returns; enemies pass beyond and are respawned by GameScreen3.
                if (this.kind == 2) {
                    this.y = -50;
                    this.speed -= 2;
                }
            }
            else if (this.y > 270 && this.kind == 2) {
                this.y = 270;
                this.speed += 2;
            }
            if (this.vx != 0) {
                this.vx += ((this.vx < 0) ? 1 : -1);
            }
            if (this.vx == 0 && (this.kind == 2 || (this.kind == 3 && GameScreen3.chaseEnabled))) {
                if (this.cooldown < 0) {
                    final int turnRoll;
                    // One roll in four turns left and one in four turns right; after any roll, the
                    // next waits 30 updates of standing still sideways.
                    if ((turnRoll = (TwentyFour.random.nextInt() & 0x3)) == 0) {
                        this.vx = -8;
                    }
                    else if (turnRoll == 3) {
                        this.vx = 8;
                    }
                    this.cooldown = 30;
                }
                else {
                    --this.cooldown;
                }
            }
            // Kind 3 sprites that never roll keep cooldown at 0, so their speed gains 0 or 1 on
            // every update within 16..22.
            if (this.cooldown == 0) {
                this.speed += (TwentyFour.random.nextInt() & 0x1);
                if (this.speed < 16) {
                    this.speed = 16;
                }
                else if (this.speed > 22) {
                    this.speed = 22;
                }
            }
        }
        else {
            // Below speed 14 the player sinks 1 pixel per update toward mapBottom and scrolls by
            // its speed; at 14 or more the scroll is capped at 14 and the player climbs toward
            // hudY.
            if (this.speed < 14) {
                ++this.y;
                if (this.y > GameScreen3.getMapBottom(this.game)) {
                    this.y = GameScreen3.getMapBottom(this.game);
                }
            }
            if (this.speed < 14) {
                this.game.scrollPixels += this.speed;
            }
            else {
                this.game.scrollPixels += 14;
                --this.y;
                if (this.y < GameScreen3.getHudY(this.game)) {
                    this.y = GameScreen3.getHudY(this.game);
                }
            }
            // Moves whole rows from scrollPixels into scrollRow, wrapping to the last map row; for
            // example -3 plus 12 gives 9, which becomes -7 with one row stepped back.
            while (this.game.scrollPixels >= 0) {
                this.game.scrollPixels -= 16;
                --this.game.scrollRow;
                if (this.game.scrollRow < 0) {
                    this.game.scrollRow = this.game.tileMap.length - 1;
                }
            }
        }
    }
    
    public final void paint(final Graphics g) {
        final int spriteHeight;
        spriteHeight = ImageLoader.images[this.game.playerFrames[this.frame]].getHeight();
        final int spriteWidth = ImageLoader.images[this.game.playerFrames[this.frame]].getWidth();
        final int drawX = this.x;
        final int drawY = this.y;
        // Drawn only while some part of the image lies between the top and bottom screen edges.
        if (drawY > -spriteHeight && drawY < TwentyFour.screenHeight) {
            g.drawImage(ImageLoader.images[this.game.playerFrames[this.frame]], drawX, drawY, 20);
            if (this.atEdge) {
                // The effect shows in an 8-by-8 clip on the right side when x is past the screen
                // middle, otherwise on the left; image 59 is shifted up by animFrame times 8, so
                // each frame shows a different 8-pixel band.
                g.setClip(this.x + ((this.x > TwentyFour.screenWidth >> 1) ? (spriteWidth - 4) : -4), this.y + (spriteHeight >> 1), 8, 8);
                g.drawImage(ImageLoader.images[59], this.x + ((this.x > TwentyFour.screenWidth >> 1) ? (spriteWidth >> 1) : (-(spriteWidth >> 1))), this.y + (spriteHeight >> 1) - (this.game.animFrame << 3), 20);
                g.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
            }
        }
    }
    
    public final void paintShadow(final Graphics g) {
        if (this.y > 0 && this.y < TwentyFour.screenHeight) {
            // Centres the shadow under the sprite with its bottom edge 3 pixels below the sprite's
            // top y.
            g.drawImage(ImageLoader.images[58], this.x + (ImageLoader.images[this.game.playerFrames[this.frame]].getWidth() >> 1) - (ImageLoader.images[58].getWidth() >> 1), this.y - ImageLoader.images[58].getHeight() + 3, 20);
        }
    }
    
    public final boolean overlaps(final Sprite other) {
        // Each box is inset 1 pixel at left and top and 2 at right and bottom, and edges that
        // touch count; a 16-wide image at x 0 spans 1..14.
        final int leftA;
        leftA = this.x + 1;
        final int topA;
        topA = this.y + 1;
        final int rightA;
        rightA = this.x + ImageLoader.images[this.game.playerFrames[this.frame]].getWidth() - 2;
        final int bottomA;
        bottomA = this.y + ImageLoader.images[this.game.playerFrames[this.frame]].getHeight() - 2;
        final int leftB;
        leftB = other.x + 1;
        final int topB;
        topB = other.y + 1;
        final int rightB;
        rightB = other.x + ImageLoader.images[this.game.playerFrames[other.frame]].getWidth() - 2;
        final int bottomB;
        bottomB = other.y + ImageLoader.images[this.game.playerFrames[other.frame]].getHeight() - 2;
        return leftA <= rightB && leftB <= rightA && topA <= bottomB && topB <= bottomA;
    }
    
    public final void bounce(final Sprite other) {
        // Swaps sideways speeds and moves both by the new values at once to separate them; the one
        // higher on screen gains 3 speed and the other loses 3, and at equal y the other sprite
        // loses.
        final int tmpVx = other.vx;
        other.vx = this.vx;
        this.vx = tmpVx;
        other.x += other.vx;
        this.x += this.vx;
        if (other.y < this.y) {
            other.speed += 3;
            this.speed -= 3;
        }
        else {
            other.speed -= 3;
            this.speed += 3;
        }
    }
}
