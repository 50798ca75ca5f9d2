package unnamed;

public final class SessionState
{
    public final Vector3 options;
    public final Triplet profile;
    public byte mode;
    
    public SessionState() {
        super();
        this.options = new Vector3();
        this.profile = new Triplet();
        this.mode = 0;
    }
}
