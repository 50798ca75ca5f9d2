package unnamed;

public interface InputListener
{
    void onKeyPress(final short p0);
    
    void onCommand(final String p0);
}
