package unnamed;

/**
 * Groups a Vector3, a Triplet and a mode byte, all created at construction with mode 0.
 */
public final class SessionState
{
    public final Vector3 options;
    public final Triplet normal;
    public byte mode;
    
    public SessionState() {
        super();
        this.options = new Vector3();
        this.normal = new Triplet();
        this.mode = 0;
    }
}
