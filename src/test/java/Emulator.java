import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Starts the game once per test run in MicroEmulator's headless host, on the system class loader,
 * so the tests see the same CityRules statics as the running MIDlet.
 */
final class Emulator
{
    private static boolean started;

    static synchronized void start() throws InterruptedException
    {
        // Only the first call starts the host. Later calls just wait for the Canvas.
        if (!started)
        {
            started = true;
            Thread host = new Thread(new Runnable()
            {
                public void run()
                {
                    org.microemu.app.Headless.main(new String[] { "--usesystemclassloader",
                            "--propertiesjad", "src/main/resources/app.jad", "simcitymetropolis" });
                }
            });
            // A daemon thread, so the JVM can exit after the tests while the emulator still runs.
            host.setDaemon(true);
            host.start();
        }
        // startApp ends by making the Canvas current.
        for (int i = 0; i < 100 && (CityRules.canvas == null || !CityRules.canvas.isShown()); i++)
        {
            Thread.sleep(100);
        }
    }

    // The descriptor's Force-Locale reads value (null: none) until it is called with null again.
    private static org.microemu.MicroEmulator host;

    static void forceLocale(final String value)
    {
        if (host == null)
        {
            // The real host is kept from the first call, so null can always restore it even after
            // a proxy was set.
            host = org.microemu.MIDletBridge.getMicroEmulator();
        }
        org.microemu.MIDletBridge.setMicroEmulator(value == null ? host : (org.microemu.MicroEmulator) java.lang.reflect.Proxy
                .newProxyInstance(host.getClass().getClassLoader(), new Class<?>[] { org.microemu.MicroEmulator.class },
                        (proxy, method, args) -> "getAppProperty".equals(method.getName()) && "Force-Locale".equals(args[0])
                                ? value : method.invoke(host, args)));
    }

    // Opens the options from the main menu (its rows: continue, play, options...).
    static Node options() throws InterruptedException
    {
        mainMenu();
        // Down twice to the third row, options, then select.
        press(2);
        press(2);
        press(5);
        return waitForScreen(59);
    }

    // Chooses row of a menu as the player does: the row, then select.
    static void choose(int row, Node screen) throws InterruptedException
    {
        // The row is selected directly, then select is pressed as the player would.
        CityRules.selectIndex(row, false, (Node) screen.slots[8]);
        press(5);
    }

    // Waits (at most ten seconds) until the screen manager shows a screen of this kind.
    static Node waitForScreen(int kind) throws InterruptedException
    {
        for (int i = 0; i < 100; i++)
        {
            Node screen = CityRules.getScreen();
            // The kind alone is not enough: the screen must also be in state 5 before it is
            // returned.
            if (screen != null && screen.kind == kind && CityRules.stateOf(screen) == 5)
            {
                return screen;
            }
            Thread.sleep(100);
        }
        Node screen = CityRules.getScreen();
        fail("no screen of kind " + kind + " on show, but " + (screen == null ? "none" : "kind " + screen.kind));
        return null;
    }

    interface Job
    {
        void run() throws Exception;
    }

    // The host's answer to notifyDestroyed in host(): the job stops there.
    static final class Ended extends Error
    {
    }

    /**
     * Runs job with a stand-in for the host (MicroEmulator, as the MIDlet reaches it): it answers
     * the descriptor properties given here, and notes what the MIDlet asks of it, the links it
     * hands to platformRequest and its notifyDestroyed, which ends the job there, so the shared
     * emulator runs on. Returns the notes.
     */
    static List<String> host(final Map<String, String> properties, Job job) throws Exception
    {
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        final List<String> asked = new ArrayList<String>();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] { MicroEmulator.class }, (proxy, method, args) -> {
                    String name = method.getName();
                    // Only the given properties are answered; the rest come from the real host.
                    if (name.equals("getAppProperty") && properties.containsKey(args[0]))
                    {
                        return properties.get(args[0]);
                    }
                    if (name.equals("platformRequest") || name.equals("notifyDestroyed"))
                    {
                        asked.add(name.equals("notifyDestroyed") ? name : name + " " + args[0]);
                        if (name.equals("notifyDestroyed"))
                        {
                            throw new Ended();
                        }
                        // platformRequest answers false.
                        return false;
                    }
                    try
                    {
                        return method.invoke(real, args);
                    }
                    catch (InvocationTargetException e)
                    {
                        // The cause is rethrown, so the MIDlet sees the host's own exception and
                        // not the reflection wrapper.
                        throw e.getCause();
                    }
                }));
        try
        {
            job.run();
        }
        catch (Ended e)
        {
        }
        finally
        {
            // The real host is restored even when the job fails, since later tests share it.
            MIDletBridge.setMicroEmulator(real);
        }
        return asked;
    }

    // The main menu: the start leads there, through the language menu while the device's
    // language is unknown (the headless host names none), where English (the second row) is
    // chosen.
    static Node mainMenu() throws InterruptedException
    {
        start();
        for (int i = 0; i < 100; i++)
        {
            Node screen = CityRules.getScreen();
            // The language menu is answered on each pass while it shows: down one row to English,
            // then select.
            if (screen != null && screen.kind == 172 && CityRules.stateOf(screen) == 5)
            {
                press(2);
                press(5);
            }
            if (screen != null && screen.kind == 92 && CityRules.stateOf(screen) == 5)
            {
                return screen;
            }
            Thread.sleep(100);
        }
        // If the menu never showed, this fails with the kind that is on show instead.
        return waitForScreen(92);
    }

    // Presses and releases a game key through the MIDlet's event queue, as the Canvas does, so
    // that the game loop takes it on its own thread (device codes -1..-5 the arrows and select,
    // -6 and -7 the soft keys, -8 clear, the digits, '*' and '#'); returns once the loop has taken it.
    static void press(int key) throws InterruptedException
    {
        // Example: 11 gives -6, 13 gives -7, 6 gives -8, 8 gives '1', and 2 gives -2.
        int code = key == 11 ? -6 : key == 13 ? -7 : key == 6 ? -8 : key == 17 ? '*' : key == 18 ? '#'
                : key >= 7 ? '0' + key - 7 : -key;
        CityRules.queueEvent(code, 0, CityRules.midlet);
        CityRules.queueEvent(code, 1, CityRules.midlet);
        // This waits up to a second for the loop to empty the queue, then 100 ms more for it to
        // act on the key.
        for (int i = 0; i < 50 && CityRules.midlet.eventCount > 0; i++)
        {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    // Play, the first site: the city screen of a new city, past the opening event that a phone's
    // first city shows (its left soft key accepts it).
    static Node city() throws InterruptedException
    {
        mainMenu();
        press(2);
        press(5);
        waitForScreen(188);
        press(5);
        Node screen = waitForScreen(158);
        // Only the opening event (item 11) is accepted; otherwise the city screen is returned as
        // it is.
        if (CityRules.getItem(CityRules.getTask(CityRules.getCity())).kind == 11)
        {
            press(11);
            Thread.sleep(300);
        }
        return screen;
    }

    // A step of the root's start script (4 loads the saves, 5 the language), run on this thread.
    static void startStep(int step)
    {
        Node state = CityRules.getAppState();
        Node script = new Node(160);
        // A one-step script (counters[0] = 1) that runs just this step.
        script.slots[0] = new int[] { 0, step };
        script.counters[0] = 1;
        state.slots[0] = script;
        CityRules.getRoot().update(0, 0);
        // The script is removed again, so later updates of the root do not rerun it.
        state.slots[0] = null;
    }

    // A start again: the saves as the app state makes them, and step 4 of the start script, which
    // reads both stores and keeps the newer one.
    static Node[] restart()
    {
        Node[] saves = { new Node(CityRules.toBytes("a1"), CityRules.createSections((Node[]) null), 6, 98),
                new Node(CityRules.toBytes("a2"), CityRules.createSections((Node[]) null), 6, 98) };
        // Both saves are fresh, so step 4 has two stores to compare.
        CityRules.getAppState().slots[3] = saves;
        startStep(4);
        return saves;
    }
}
