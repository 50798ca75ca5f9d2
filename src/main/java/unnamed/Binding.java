/*
 * Holds a status byte, a bitmap request and a listener/target pair; bind stores the pair only when
 * both arguments are non-null and returns whether it did.
 */
package unnamed;

public final class Binding
{
    public byte status;
    public Bitmap request;
    public PairTable listener;
    public ShortArray target;
    
    public Binding() {
        super();
        this.status = 0;
        this.request = null;
        this.listener = null;
        this.target = null;
    }
    
    public final boolean bind(final PairTable listener, final ShortArray target) {
        if (null == listener || null == target) {
            return false;
        }
        this.listener = listener;
        this.target = target;
        return true;
    }
}
