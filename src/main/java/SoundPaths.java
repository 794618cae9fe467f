// Resource paths of the sound files, looked up by index.

public final class SoundPaths {
    /**
     * The order sets each sound's index, so play(11) means the entry at position 11; new entries
     * go at the end.
     */
    public static final String[] paths = {
        "/animation",
        "/theme",
        "/selection sound1",
        "/selection sound2",
        "/success sound1",
        "/success sound2",
        "/error sound1",
        "/error sound2",
        "/error sound3",
        "/gunshot1",
        "/dying groan1",
        "/menu window grow2",
        "/menu window grow3",
        "/menu window shrink3",
        "/boopbeep"
    };
}
