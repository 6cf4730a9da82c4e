/*
 * Shows a paged help sequence on a canvas: three help pages and then a terms-and-conditions page.
 * load() and commandAction() choose the page and call layoutText(), which wraps that page's text
 * and resets the scroll offset. paint() draws the wrapped lines from the offset textTop and
 * records whether any text lies above or below the view. keyPressed() reads those flags, so
 * scrolling depends on the last paint. The soft-key commands shown change with the page and with
 * whether the terms have been accepted.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HelpScreen extends Canvas implements CommandListener,
        Screen {

    private Command nextCommand;

    private Command backCommand;

    private Command exitCommand;

    private Command acceptCommand;

    private Command webCommand;

    /**
     * The title bar spans the canvas width; its height sets where text may start and where the
     * upper scroll marker sits.
     */
    private HeaderBar titleBar = new HeaderBar("",
            this.getWidth(), true);

    private RoughGuide guide;

    private ProgressOverlay overlay;

    /**
     * Vertical position of the first wrapped line; scrolling changes it, and layoutText() resets
     * it to just below the title bar.
     */
    private int textTop = titleBar.getHeight() + 2;

    private int canvasHeight = this.getHeight();

    private int canvasWidth = this.getWidth();

    /**
     * Static, so it is shared by every instance; paint() sets both flags and keyPressed() reads
     * them.
     */
    private static boolean hasMoreBelow;

    private static boolean hasMoreAbove;

    /**
     * Pages 0 to 2 are help text and page 3 is the terms; layoutText() builds no text for any
     * other value.
     */
    private int page;

    /**
     * Only Back and Next are added here; updateCommands() then puts Exit in place of Back when
     * page 0 is shown before the terms are accepted.
     */
    public HelpScreen(RoughGuide midlet, ResourceManager rm) {
        super();
        textFont = Assets.getFontForSize("Text");
        lineHeight = textFont.getHeight();
        guide = midlet;
        backCommand = new Command(Config.getMessage("BACK"), Command.BACK, 1);
        exitCommand = new Command(Config.getMessage("EXIT"), Command.EXIT, 1);
        acceptCommand = new Command(Config.getMessage("ACCEPT"), Command.OK,
                1);
        nextCommand = new Command(Config.getMessage("NEXT"), Command.OK, 1);
        webCommand = new Command(Config.getMessage("WEB"), Command.SCREEN, 1);

        addCommand(backCommand);
        addCommand(nextCommand);
        updateCommands();
        setCommandListener(this);
    }

    /**
     * Sets lines to null first, so a paint during wrapping draws the hourglass rather than the
     * previous page.
     */
    private void layoutText() {
        lines = null;
        StringBuffer buf = new StringBuffer(200);

        switch (page) {
        case 0:
            titleBar.setTitle(Config.getMessage("HELP_HEADER"));
            buf.append(Config.getMessage("HELP_PARA1"));
            break;

        case 1:
            titleBar.setTitle(Config.getMessage("HELP_HEADER"));
            buf.append(Config.getMessage("HELP_PARA2"));
            buf.append("\n\n");
            buf.append(Config.getMessage("HELP_PARA3"));
            break;

        case 2:
            titleBar.setTitle(Config.getMessage("HELP_HEADER"));
            buf.append(Config.getMessage("HELP_PARA4"));
            buf.append("\n\n");
            buf.append(Config.getMessage("HELP_PARA5"));
            break;

        case 3:
            titleBar.setTitle(Config.getMessage("TC_HEADER"));
            buf.append(Config.getMessage("TC_PARA1"));
            buf.append(Config.getMessage("TC_PARA2"));
            buf.append("\n\n");
            buf.append(Config.getMessage("TC_PARA3"));
            buf.append("\n");
            buf.append(Config.getMessage("TC_PARA4"));
            buf.append("\n\n");
            buf.append(Config.getMessage("TC_PARA5"));
            buf.append("\n\n");
            buf.append(Config.getMessage("TC_PARA6"));
            break;
        }

        // Both width arguments are the canvas width minus 10 pixels.
        lines = TextUtil.wrap(buf.toString(), textFont, getWidth() - 10,
                getWidth() - 10);
        System.gc();

        // A new page starts unscrolled, with its first line two pixels under the title bar.
        textTop = titleBar.getHeight() + 2;
    }

    /**
     * Resets the page and its commands only; the page 0 text is wrapped when layoutText() next
     * runs, as it does in load().
     */
    public final void showFirstPage() {
        page = 0;
        hideCommand(webCommand);
        hideCommand(acceptCommand);
        showCommand(nextCommand);
        updateCommands();
    }

    /**
     * On page 0 before acceptance, Exit replaces Back; on every other page, and on page 0 once
     * accepted, Back is shown.
     */
    private void updateCommands() {
        if (page != 0) {
            hideCommand(exitCommand);
            showCommand(backCommand);

        } else if (!Prefs.accepted) {
            hideCommand(backCommand);
            showCommand(exitCommand);

        } else {
            hideCommand(exitCommand);
            showCommand(backCommand);
        }
    }

    /**
     * Called by the system when this canvas becomes visible.
     */
    public final void showNotify() {
        // Registers this screen with Repainter each time it becomes visible.
        Repainter.setListener(this);
    }

    /**
     * Called by the system when this canvas is hidden.
     */
    public final void hideNotify() {
        // Nothing to do here
    }

    /**
     * Any exception from removeCommand is ignored, so callers can hide a command without checking
     * whether it is shown.
     */
    private void hideCommand(Command cmd) {
        try {
            removeCommand(cmd);

        } catch (Exception e) {
        }
    }

    /**
     * Any exception from addCommand is ignored, in the same way as in hideCommand().
     */
    private void showCommand(Command cmd) {
        try {
            addCommand(cmd);

        } catch (Exception e) {
        }
    }

    String[] lines;

    private static Font textFont;

    private static int lineHeight;

    /**
     * Kept as a field and used as the loop counter in paint().
     */
    int lineIndex;

    /**
     * Draws the current page of wrapped text below the title bar, with
     * triangles marking text scrolled out of view above or below.
     */
    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        // Clears the whole canvas each time, so no earlier scroll position is left behind.
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        if (hasText()) {
            hasMoreAbove = false;
            hasMoreBelow = false;

            g.setFont(textFont);
            g.setColor(0, 0, 0);
            // paint all the lines
            if (lines != null) {
                for (lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                    /** if line is above canvas top, skip it */
                    if ((textTop + (lineIndex * lineHeight)) < titleBar
                            .getHeight()) {
                        hasMoreAbove = true;

                    } else if ((textTop + ((lineIndex + 1) * lineHeight)) < canvasHeight) {
                        g.drawString(lines[lineIndex], 2, textTop
                                + (lineIndex * lineHeight),
                                Graphics.LEFT | Graphics.TOP);

                    } else {
                        hasMoreBelow = true;
                        break;
                    }
                }

            } else {
                Assets.paintHourglass(g);
            }

            if (hasMoreBelow) {
                g.setColor(215, 140, 45);
                // Downward triangle in the bottom-right corner.
                g.fillTriangle(canvasWidth - 8, canvasHeight - 8, canvasWidth,
                        canvasHeight - 8, canvasWidth - 4, canvasHeight);
            }

            if (hasMoreAbove) {
                g.setColor(215, 140, 45);
                // Upward triangle just below the title bar.
                g.fillTriangle(canvasWidth - 8, titleBar.getHeight() + 10,
                        canvasWidth, titleBar.getHeight() + 10, canvasWidth - 4,
                        titleBar.getHeight() + 2);
            }

        } else {
            if (overlay != null) {
                overlay.paint(g, this);
            }
            Assets.paintHourglass(g);
        }
        // Drawn last, so it covers any text that reaches up into the header area.
        titleBar.draw(g);
    }

    protected final void keyRepeated(int keyCode) {
        // Holding a key scrolls one line per repeat.
        keyPressed(keyCode);
    }

    protected final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        switch (action) {
        case UP:
            if (hasMoreAbove) {
                // UP moves the text down by one line, but only while the last paint found hidden
                // lines above.
                textTop += lineHeight;
            }
            break;
        case DOWN:
            if (hasMoreBelow) {
                textTop -= lineHeight;
            }
            break;
        }
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == webCommand) {
            guide.openUrl(Config.getHelpUrl());

        } else if (c == backCommand) {
            // Back moves one page earlier; on page 0 it returns to the main screen.
            if (page > 0) {
                page--;
                layoutText();
                if (page != 2) {
                    hideCommand(webCommand);
                }
                updateCommands();

            } else {
                guide.showMain();
            }

        } else if (c == nextCommand) {
            // The page is raised before updateCommands(), so any page after 0 gets Back in place
            // of Exit.
            page++;
            updateCommands();

            /** Last screen is terms and conditions */
            Assets.debugLog("Secrren = " + page);
            if (page == 3) {
                // Before acceptance the terms page offers only Accept and Exit. Once accepted, the
                // main screen is shown instead, though the text is still laid out below.
                if (!Prefs.isAccepted()) {
                    hideCommand(webCommand);
                    hideCommand(nextCommand);
                    hideCommand(backCommand);
                    showCommand(acceptCommand);
                    showCommand(exitCommand);

                } else {
                    Assets.debugLog("going back to controller");
                    guide.showMain();
                }

            } else if (page == 2) {
                // The web link is offered only on page 2.
                showCommand(webCommand);

            } else {
                hideCommand(webCommand);
            }
            layoutText();

        } else if (c == acceptCommand) {
            guide.showScreen(0);

        } else if (c == exitCommand) {
            guide.showMain();
        }
    }

    private static boolean hasText() {
        return true;
    }

    public final void refresh() {
        this.repaint();
    }

    public final void resourceLoaded(int resource) {
    }

    public final void showProgress(int resource, int contentType, int stage, int percent) {
    }

    public final void resourceUnavailable(int code) {
    }

    public final int getPosition() {
        return 0;
    }

    public final void load() {
        // Registers for repaints and shows the hourglass before wrapping, which may take a moment
        // for long pages.
        Repainter.setListener(this);
        Assets.showHourglass();
        layoutText();
    }

    public final void unload() {
    }
}
