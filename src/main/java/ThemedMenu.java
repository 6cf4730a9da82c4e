import engine.AppMIDlet;

/** The menu program's MIDlet: the engine starts it with the splash screen. */
public class ThemedMenu extends AppMIDlet
{
    public ThemedMenu()
    {
        super(new SplashScreen());
    }
}
