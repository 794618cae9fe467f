public final class Tile {

	public int id;

	public int hits = 0;

	public int misses = 0;

	public int[] values;

	public boolean selected = false;

	public int score;

	/**
	 * The parent argument is not stored, and all fields start at their defaults.
	 */
	public Tile(GameManager parent) {
	}
}
