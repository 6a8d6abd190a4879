import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp builds what the game code expects to exist (the global node, the screen
 * Surface and its Canvas, the root with the app state, and the main view; the root's start script
 * then loads the saved games and runs the distribution check of kind 36), then runs the game loop
 * on its own thread: it takes the queued events out of eventQueue, advances the nodes and draws.
 */
public class simcitymetropolis extends MIDlet implements Runnable
{
    public boolean quitting;
    public boolean hasUrl;
    public String url;
    public boolean paused;
    public boolean interrupted;
    public boolean destroyed;
    public boolean ignoreInput;
    public boolean wasActive;
    public int lastEventType;
    public int eventCount;
    // Each entry is code & 0xFFFFFFFF | type << 32; the array is also the queue's lock.
    public long[] eventQueue = new long[8];

    private MainCanvas canvas;
    private Thread loop;

    protected void startApp()
    {
        if (loop != null)
        {
            // Resumed (after pauseApp): the Canvas is shown again, which ends the pause.
            canvas.showNotify();
            return;
        }
        CityRules.midlet = this;
        CityRules.activeMidlet = this;
        Node global = new Node(33);
        global.slots[5] = this;
        global.counters[0] = (int) System.currentTimeMillis();
        CityRules.global = global;

        canvas = new MainCanvas(this);
        CityRules.canvas = canvas;
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        Surface screen = new Surface(Image.createImage(width, height));
        screen.canvas = canvas;
        CityRules.surface = screen;
        Cell.defaultRect = new short[] { 0, 0, (short) width, (short) height };

        // Kind 50 makes itself the root while it builds the app state (kind 37) in its slots[10].
        CityRules.root = new Node(50);
        CityRules.initMainView(CityRules.root);
        // The root's own pushFront came before initMainView made its clock (the front layer,
        // slots[6]): it joins it now, and leaves it at the end of its start script.
        CityRules.pushFront(CityRules.root);

        Display.getDisplay(this).setCurrent(canvas);
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp()
    {
        // Queued as a hide event, type 2, the same one hideNotify sends.
        CityRules.queueEvent(0, 2, this);
    }

    protected void destroyApp(boolean unconditional)
    {
        // Type 4 is the one event type a pause still lets through.
        CityRules.queueEvent(0, 4, this);
    }

    public void run()
    {
        long last = System.currentTimeMillis();
        long[] events = new long[8];
        // Checked once per pass, so a quit takes effect only after the current frame and its
        // sleep.
        while (!destroyed && !quitting)
        {
            int count;
            // Events are copied out under the lock and handled outside it, so key handling never
            // keeps the Canvas thread from queueing. events has the same 8 entries as eventQueue.
            synchronized (eventQueue)
            {
                count = eventCount;
                System.arraycopy(eventQueue, 0, events, 0, count);
                eventCount = 0;
            }
            for (int i = 0; i < count; i++)
            {
                // Splits an entry back into its halves: 0x1FFFFFFFA gives type 1 and code -6.
                dispatch((int) (events[i] >> 32), (int) events[i]);
            }
            long now = System.currentTimeMillis();
            // Milliseconds since the previous pass, the sleep included.
            int dt = (int) (now - last);
            last = now;
            if (!paused && !destroyed)
            {
                // While paused, events are still drained but nothing advances or is drawn.
                CityRules.loadQueued();
                ((Node) CityRules.root.slots[6]).update(0, dt);
                Surface screen = CityRules.surface;
                // The whole screen is cleared every frame before the root is painted over it.
                screen.fill(0, 0, screen.clipWidth, screen.clipHeight, 0x203060);
                CityRules.paintClipped(screen, (Node) CityRules.global.slots[0]);
                // serviceRepaints blocks until paint has run, so the frame is on screen before the
                // next one starts.
                canvas.repaint();
                canvas.serviceRepaints();
            }
            try
            {
                // Aims at a 66 ms frame, about 15 frames a second, less the time this frame took,
                // but always sleeps at least 10 ms.
                Thread.sleep(Math.max(10, 66 - (System.currentTimeMillis() - now)));
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    // Key presses go to CityRules.pressKey, releases to the current screen's handleKeyRelease.
    private void dispatch(int type, int code)
    {
        // Only presses and releases reach the game from here; types 2 and above stop here.
        if (type > 1)
        {
            return;
        }
        int key = canvas.toGameKey(code);
        if (key == 0)
        {
            // Keys the game does not use are dropped.
            return;
        }
        if (type == 0)
        {
            CityRules.pressKey(key);
        }
        else if (CityRules.getScreen() != null)
        {
            CityRules.getScreen().handleKeyRelease(key);
        }
    }
}
