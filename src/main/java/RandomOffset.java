/**
 * Holds a position plus a random offset of -2 or 2 on each axis, chosen when constructed.
 */
public final class RandomOffset {
	public int posX, posY;
	
	// random direction offsets, each -2 or 2
	public int offsetX, offsetY;
	
	public byte step;
	
	public RandomOffset(GameScreen2 game) {
		// The low bit of a fresh random int picks the sign: 0 gives -2, 1 gives 2.
		offsetX = ((TwentyFour.random.nextInt() & 1) == 0) ? -2 : 2;
		offsetY = ((TwentyFour.random.nextInt() & 1) == 0) ? -2 : 2;
	}
}
