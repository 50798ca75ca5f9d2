package unnamed;

/**
 * Receives frame numbers and text commands from an animation it is attached to.
 */
public interface InputListener
{
    void onFrame(final short frame);
    
    void onCommand(final String p0);
}
