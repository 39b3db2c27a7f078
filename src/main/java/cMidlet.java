import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: the splash first, then the game once the splash has run.
 */
public class cMidlet extends MIDlet {
    private GameActor splash;
    private GameService game;

    protected void startApp() {
        // startApp runs again on every resume after pauseApp, so the null check keeps a resume
        // from building and starting a second splash.
        if (splash == null) {
            splash = new GameActor(this, 0);
            splash.start();
        }
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {}

    public void startGame() {
        game = new GameService(this);
        new Thread(game).start();
    }

    public void showMenu() {
        Display.getDisplay(this).setCurrent(game);
        GameService.showMenu();
    }
}
