package unnamed;

/**
 * One corner of the green's height grid around the ball (TerrainGrid.fillCorners).
 */
public final class CornerSample {
    /**
     * Plain holder: every field is public and is written by whoever fills it.
     */
    public int height;
    public int column;
    public int row;
    public int worldX;
    public int worldZ;
}
