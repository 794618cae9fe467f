public final class LevelSlot {
    public int spacing;
    public int offsetX;
    public int offsetY;
    public int cellWidth;
    public int cellHeight;
    public int cellCount;
    public boolean visible = false;
    public Tile[] cells;

    /**
     * The constructor ignores its argument; all fields keep their default values.
     */
    public LevelSlot(GameManager gm) {
    }
}
