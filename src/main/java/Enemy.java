import javax.microedition.lcdui.Graphics;

/**
 * Enemy objects turn around on their spot with a simple line of sight.
 * They get alerted if they have seen the player and alert the
 * patrolling enemies around them.
 */
public final class Enemy
{
    // Enemy position
    public int tileX;
    public int tileY;

    // Direction enemy is facing
    public int facing;

    // Animation frame
    public int frame;

    // Delay between animations
    public int cooldown;

    // Animation step
    public int frameStep;

    // Has the enemy spotted the player?
    public boolean alerted;

    // Reference to the game level
    public final GameWorld world;

    /**
     * Creates the enemy and places it at given coordinates.
     *
     * @param level reference to the level where enemy exists
     * @param x x coordinate of the enemy in tile units
     * @param y y coordinate of the enemy in tile units
     */
    public Enemy( GameWorld level, int x, int y )
    {
        world = level;
        tileX = x;
        tileY = y;
    }

    /**
     * Updates the enemy.
     */
    public final void update()
    {
        if(cooldown < 0)				// Check animation timer
        {
            frame += frameStep;			// Step animation
            // The frame ping-pongs over 0..4; frames 0, 2 and 4 map through world.dirIndices
            // entries 0 to 2.
            if(frame >= 4)frameStep = -1;
            if(frame <= 0)frameStep = 1;

            if((frame & 1) == 0)		// Reset timer when facing one of the main directions
            {
                // The long pause is on main facings and the short one between them.
                cooldown = 50;
                facing = world.dirIndices[frame>>1];
            }
            else cooldown = 10;			// Pause every other frame
        }
        else cooldown--;				// Decrease animation timer

        if( alerted )					// Enemy is alerted?
        {
            // While alerted the cooldown runs down twice per update, once above and once here, so
            // the alert of 40 lasts about 20 updates.
            cooldown--;
            if(cooldown<0)
            {
                alerted = false;
                return;
            }

            // Alert nearby patrols
            for( int n=0;n<world.enemies.length;n++ )
            {
                // Dead and dying patrols (states 0 and 1) are skipped, and so are alerted ones so
                // their chase timer is not reset.
                if( world.enemies[n].frozen==false && world.enemies[n].state != 1 && world.enemies[n].state != 0 )
                {
                    // Patrols less than 4 tiles away on each axis, a 7x7 square around the tower,
                    // are alerted.
                    if( Math.abs( tileX - world.enemies[n].tileX ) < 4 && Math.abs( tileY - world.enemies[n].tileY ) < 4 )
                    {
                        world.enemies[n].frozen = true;
                        world.enemies[n].targetIndex = 50;
                        world.enemies[n].setState(2);
                    }
                }
            }
        }
        else
        {
            alerted = canSeePlayer();

            // Play the alert sound if player is spotted
            if( alerted )
            {
                TwentyFour.soundPlayer.play(8);
                // This cooldown now times the alert, which also changes when the next animation
                // step happens.
                cooldown = 40;
            }
        }
    }

    /**
     * Test if player has been spotted by the enemy.
     *
     * @return boolean true if player is spotted, false if not
     */
    private boolean canSeePlayer()
    {
        // Look only in the direction the enemy is facing
        int ex = world.dirOffsets[(facing<<1)];
        int ey = world.dirOffsets[(facing<<1)+1];

        // Sight reaches 3 tiles on main facings and only 1 on the in-between frames.
        int range = ((frame & 1) == 0) ? 3 : 1;

        // Test tile by tile
        for( int i=1;i<=range;i++ )
        {
            int x = tileX+((ex==-1)?-i:(ex==1)?i:0);
            int y = tileY+((ey==-1)?-i:(ey==1)?i:0);

            // A grid value of 22 or above blocks sight.
            if( x < 0 || y < 0 ) return false;			// Not a tile
            else if( x >= world.tileMap[0].length || world.tileMap[tileY][x] >= 22 ) return false;		// Wall is blocking the sight
            else if( y >= world.tileMap.length || world.tileMap[y][tileX] >= 22 ) return false;			// Wall is blocking the sight
            else if( world.player.tileX == x && world.player.tileY == y ) return true;		// Spotted player!
        }

        return false;								// Didn't see anyone
    }

    /**
     * Draws the enemy sprite.
     */
    public final void render( Graphics g )
    {
        int x = ((tileX-world.tileStartX)<<4)+world.offsetX;
        // Sprites are 16 pixels square; the net -4 lifts the sprite above the tile.
        int y = ((tileY-world.tileStartY)<<4)-8+world.offsetY+4;

        if(!(x<=TwentyFour.screenWidth && x+16>=0 && y<=TwentyFour.screenHeight && y+16>=0)) return;

        g.setClip( x, y, 16, 16 );
        // The image is a strip of 16-pixel frames; the clip shows only the current frame.
        g.drawImage( ImageLoader.images[67], x-frame*16, y, Graphics.LEFT|Graphics.TOP );
        g.setClip( 0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight );

        // If enemy is alerted, draw exclamation mark
        if( alerted )
        {
            g.setColor( 0xFF0000 );
            g.fillRect( x+7, y-4-8, 2, 6 );
            g.fillRect( x+7, y-4, 2, 2 );
        }
    }
}
