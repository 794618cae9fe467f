/**
 * Public fields only, with hidden defaulting to false; the constructor does nothing with its
 * GameManager argument.
 */
public final class LevelSlot {
    public int spacing;
    public int posX;
    public int posY;
    public int labelId;
    public int stars;
    public int slot;
    public boolean hidden = false;
    public Tile[] cells;

    public LevelSlot(GameManager gm) {
    }
}
