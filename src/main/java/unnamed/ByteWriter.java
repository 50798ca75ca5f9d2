/*
 * Forwards play and vibrate calls to the SoundManager given at construction.
 */
package unnamed;

public final class ByteWriter {

    private SoundManager sink;

    public ByteWriter(SoundManager sm)
    {
        sink = sm;
    }

    public final void play(byte value)
    {
        // Negative values are dropped silently, and sound_play goes through the same check.
        if (value < 0)
           return;
        sink.play(value);
    }

    public final void vibrate()
    {
        sink.vibrate();
    }

    public final void sound_play(byte value)
    {
        play(value);
    }
}
