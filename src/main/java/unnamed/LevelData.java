package unnamed;

/** One mission of the level file: 100 brick types and the time limit in ms. */
public final class LevelData {
    public final byte[] brickTypes;
    public final int timeLimit;

    /**
     * The array is kept as given, not copied.
     */
    public LevelData(byte[] brickTypes, int timeLimit) {
        this.brickTypes = brickTypes;
        this.timeLimit = timeLimit;
    }
}
