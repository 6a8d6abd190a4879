/**
 * Starts the game once per test run in MicroEmulator's headless host, on the system class loader,
 * so the tests see the same CityRules statics as the running MIDlet.
 */
final class Emulator
{
    private static boolean started;

    static synchronized void start() throws InterruptedException
    {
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
            host.setDaemon(true);
            host.start();
        }
        // startApp ends by making the Canvas current.
        for (int i = 0; i < 100 && (CityRules.handler == null || !CityRules.handler.isShown()); i++)
        {
            Thread.sleep(100);
        }
    }
}
