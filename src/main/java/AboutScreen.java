/*
 * Shows a word-wrapped about text under a title bar that the user can scroll one line at a time,
 * with an hourglass until the text exists. load() must run first: it registers the screen with
 * Repainter, shows the hourglass and builds the lines. paint() sets the hasMoreAbove and
 * hasMoreBelow flags, and keyPressed() reads them to decide whether UP or DOWN may shift scrollY.
 * refresh() asks for a repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AboutScreen extends Canvas implements CommandListener, Screen {

    private Command backCommand;
    private RoughGuide guide;
    private HeaderBar titleBar = new HeaderBar("", getWidth(), true);
    /**
     * Y of the first wrapped line's top. It starts 2 px below the title bar and falls as the user
     * scrolls down.
     */
    private int scrollY = titleBar.getHeight() + 2;
    private int screenHeight = getHeight();
    private int screenWidth = getWidth();
    /**
     * Both flags are static, so every instance shares them. paint() recomputes them on each pass.
     */
    private static boolean hasMoreBelow;
    private static boolean hasMoreAbove;

    String[] lines;
    private static Font textFont;
    private static int lineHeight;
    int lineIndex;

    public AboutScreen(RoughGuide guide) {
        textFont = Assets.getFontForSize("Text");
        lineHeight = textFont.getHeight();
        this.guide = guide;
        backCommand = new Command(Config.getMessage("BACK"), Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
    }

    private void loadText() {
        lines = null;
        StringBuffer textBuf = new StringBuffer(200);
        titleBar.setTitle(Config.getMessage("ABOUT"));
        textBuf.append("Atlas Pocket Edition\n\n");
        textBuf.append("Copyright \u00A9 2006\n");
        textBuf.append("Northwind Apps Co.\n\n");
        textBuf.append(Config.getVersion());
        // Text is wrapped to the screen width less a 10 px margin, and both width arguments get
        // the same value.
        lines = TextUtil.wrap(textBuf.toString(), textFont, getWidth() - 10, getWidth() - 10);
        System.gc();
        // Each load returns the view to the top of the text.
        scrollY = titleBar.getHeight() + 2;
    }

    public void showNotify() {
        Repainter.setListener(this);
    }

    public void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        hasMoreAbove = false;
        hasMoreBelow = false;
        g.setFont(textFont);
        g.setColor(0, 0, 0);
        if (lines != null) {
            for (lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                if (scrollY + lineIndex * lineHeight >= titleBar.getHeight()) {
                    // Drawing stops at the first line whose bottom reaches the screen bottom.
                    // Because of >=, a line ending exactly at screenHeight is not drawn either and
                    // counts as more below.
                    if (scrollY + (lineIndex + 1) * lineHeight >= screenHeight) {
                        hasMoreBelow = true;
                        break;
                    }
                    g.drawString(lines[lineIndex], 2, (scrollY) + lineIndex * lineHeight, Graphics.TOP |
                            Graphics.LEFT);
                }
                else {
                    hasMoreAbove = true;
                }
            }
        }
        else {
            Assets.paintHourglass(g);
        }
        if (hasMoreBelow) {
            g.setColor(215, 140, 45);
            g.fillTriangle(screenWidth - 8, screenHeight - 8, screenWidth, screenHeight - 8, screenWidth - 4,
                    screenHeight);
        }
        if (hasMoreAbove) {
            g.setColor(215, 140, 45);
            g.fillTriangle(screenWidth - 8, titleBar.getHeight() + 10, screenWidth, titleBar.getHeight() + 10, screenWidth - 4,
                    titleBar.getHeight() + 2);
        }
        // Drawn last, so the bar sits over the text area.
        titleBar.draw(g);
    }


    /**
     * Held keys repeat the press, so holding UP or DOWN keeps scrolling.
     */
    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }


    protected void keyPressed(int keyCode) {

        // Scrolling is allowed only in a direction where the last paint found hidden lines. UP
        // raises scrollY to move the text down, and DOWN lowers it.
        switch (getGameAction(keyCode)) {
            case UP:
                if (hasMoreAbove) {
                    scrollY += lineHeight;
                }
                else {
                    return;
                }
                break;
            case DOWN:
                if (hasMoreBelow) {
                    scrollY -= lineHeight;
                }
                else {
                    return;
                }
                break;
            default:
                return;
        }
    }


    public void commandAction(Command c,
                              Displayable d) {
        if (c == backCommand) {
            guide.back();
        }
    }

    public void resourceLoaded(int resource) {
    }


    public void refresh() {
        repaint();
    }

    public void showProgress(int resource, int contentType, int stage, int percent) {

    }

    public void resourceUnavailable(int code) {

    }

    /**
     * Always 0.
     */
    public int getPosition() {
        return 0;
    }

    public void load() {
        Repainter.setListener(this);
        Assets.showHourglass();
        loadText();
    }

    public void unload() {
    }
}
