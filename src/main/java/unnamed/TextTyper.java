package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Plays an animation of a sprite and notifies the registered listeners
 * whenever a new frame is shown.
 */
public final class TextTyper
{

    // Class Methods ---------------------------------------------------------
    // Method:  constructor
    // renderer   -- sprite that holds the animations and draws the frames
    public TextTyper(IglSprite renderer)
    {
        this.renderer = renderer;
    } // TextTyper ---------------------------------------------------------

    // init --------------------------------------------------------------------
    // Method:  create the listener list and load the named animation
    // scriptPath -- name of the animation
    public final boolean init(String scriptPath)
    {
        // The list is replaced on every init, so listeners added before a re-init are dropped.
        listeners = new Vector(2);

        return load(scriptPath);
    }

    // addListener --------------------------------------------------------------------
    // Method:  add a frame listener and send it the current frame
    // listener
    public final void addListener(InputListener listener)
    {
        listeners.addElement(listener);
        // A new listener receives the current frame at once instead of waiting for the next
        // change.
        listener.onFrame(data.frames[index]);
    }

    // advance -----------------------------------------------------------------
    // Method:  update animation frame by dt milliseconds
    public final void advance(int dt)
    {
        // Once finished, time stops advancing until reset.
        if (finished == 1)
            return;

        elapsed += dt;

        // Advance the frame based on elapsed time --
        // and notify the listeners of each new frame
        int newCurr = Math.min(elapsed / data.duration, data.count - 1);
        // Step one frame at a time so listeners see, in order, every frame a large dt passes over.
        while (index < newCurr)
        {
            index++;
            short c = data.frames[index];
            for (int i = 0; i < listeners.size(); i++)
            {
                ((InputListener)listeners.elementAt(i)).onFrame(c);
            }
        }

        // check for the end of data
        int exceeded = elapsed - data.count*data.duration;
        // The animation ends only when elapsed passes count*duration. With duration 100 and count
        // 4, elapsed 430 gives exceeded 30, and elapsed is set back to 400.
        if (exceeded > 0)
        {
        	elapsed -= exceeded;
            finished = 1;
            
            // send in the last frame, unless it is shown already: then the listeners have had it
            for (int i = 0; index != data.count - 1 && i < listeners.size(); i++)
            {
                ((InputListener)listeners.elementAt(i)).onFrame(data.frames[data.count - 1]);
            }
            
            // let's just call advance again with exceeded stored up
            advance(exceeded);
        }
    } // advance ---------------------------------------------------------------

    // paint -------------------------------------------------------------------
    // Method:  paint the current frame
    public final void paint(Graphics g, int x, int y)
    {
        renderer.draw(g, x, y, data.frames[index]);
    }

    public final void reset()
    {
    	// Every listener is sent frame 0, even if it is already showing it.
    	finished = 0;
        index = 0;
        elapsed = 0;

    	short c = data.frames[index];
		for (int i = 0; i < listeners.size(); i++)
	    {
	        ((InputListener)listeners.elementAt(i)).onFrame(c);
	    }
	}
    
    public final boolean load(String name)
    {
        data = renderer.findAnimation(name);
        // On a missing animation data is null and reset is skipped. paint, advance and getDuration
        // all dereference data.
        if (data == null)
            return false;

        reset();
        return true;
    } // load --------------------------------------------------------------------
    
    // getDuration -------------------------------------------------------------
    // Method:  get the total duration of the animation
    public final int getDuration()
    {
        // For example, 4 frames of 100 give 400.
        return data.count*data.duration;
    } 

    

    private short index;
    private byte finished;
    private int elapsed;
    private IglSprite renderer;
    private IglSprite.Entry data;
    private Vector listeners;
} // class TextTyper
