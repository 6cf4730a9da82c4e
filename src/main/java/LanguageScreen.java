/*
 * Lets the user pick one of five interface languages from a vertically centred list. The starting
 * highlight comes from Config's region code. UP and DOWN move the highlight, and releasing FIRE or
 * choosing the select command stores the matching two-letter code through Prefs and asks the guide
 * for screen 0. The second command is Back when Prefs allows going back and Exit otherwise, and
 * both call guide.back().
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LanguageScreen extends Canvas implements CommandListener {
    /**
     * The label order must match the code order in the constructor's region check and in
     * saveLanguage(). Index 0 is English through index 4, Italian.
     */
    private String[] labels = new String[5];
    private int selectedIndex;
    private String languageCode;
    private RoughGuide guide;
    private Command selectCommand;
    private Command exitCommand;
    private boolean pressed;
    private static final int MARGIN = 10;
    private static final Font labelFont = Assets.getFontForSize("SelectFont");
    private static final int rowHeight = labelFont.getHeight();

    public LanguageScreen(
            RoughGuide guide) {
        labels[0] = Config.getMessage("ENGLISH");
        labels[1] = Config.getMessage("FRENCH");
        labels[2] = Config.getMessage("SPANISH");
        labels[3] = Config.getMessage("GERMAN");
        labels[4] = Config.getMessage("ITALIAN");

        this.guide = guide;

        // A region code matching none of the five leaves selectedIndex at its default 0, the
        // English row.
        languageCode = Config.getRegion();
        System.out.println("got lang = " + languageCode);
        if (languageCode.equals("en")) {
            selectedIndex = 0;
        }
        else if (languageCode.equals("fr")) {
            selectedIndex = 1;
        }
        else if (languageCode.equals("es")) {
            selectedIndex = 2;
        }
        else if (languageCode.equals("de")) {
            selectedIndex = 3;
        }
        else if (languageCode.equals("it")) {
            selectedIndex = 4;
        }

        selectCommand = new Command(Config.getMessage("SELECT"), Command.OK, 1);
        if (Prefs.canGoBack()) {
            exitCommand = new Command(Config.getMessage("BACK"), Command.BACK, 1);
        }
        else {
            exitCommand = new Command(Config.getMessage("EXIT"), Command.EXIT, 1);
        }

        addCommand(selectCommand);
        addCommand(exitCommand);

        setCommandListener(this);
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.setFont(labelFont);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Centres the five rows vertically. For example, a 200 px screen with 20 px rows gives
        // (200 - 100) >> 1 = 50, so rows start at 50, 70, 90, 110 and 130.
        int yPos = (getHeight() - rowHeight * 5) >> 1;
        for (int i = 0; i < 5; i++) {
            // The highlighted row gets a fill one pixel taller above and below the text, with a
            // light top and left edge and a dark right and bottom edge. The fill is darker while
            // FIRE is held.
            if (i == selectedIndex) {
                if (pressed) {
                    g.setColor(0xB5570B);
                }
                else {
                    g.setColor(0xD78C2D);
                }
                g.fillRect(MARGIN, yPos + selectedIndex * rowHeight - 1, getWidth() - MARGIN * 2,
                        rowHeight + 2);
                g.setColor(0xFFFFFF);
                g.drawString(labels[i], getWidth() >> 1, yPos + i * rowHeight, Graphics.HCENTER |
                        Graphics.TOP);
                g.setColor(0xF7AE73);
                g.drawLine(MARGIN, yPos + selectedIndex * rowHeight - 1, getWidth() - MARGIN, yPos +
                        selectedIndex * rowHeight - 1);
                g.drawLine(MARGIN, yPos + selectedIndex * rowHeight - 1, MARGIN, yPos +
                        (selectedIndex + 1) * rowHeight);
                g.setColor(0xB5570B);
                g.drawLine(getWidth() - MARGIN, yPos + selectedIndex * rowHeight - 1, getWidth() -
                        MARGIN, yPos + (selectedIndex + 1) * rowHeight);
                g.drawLine(MARGIN, yPos + (selectedIndex + 1) * rowHeight, getWidth() - MARGIN, yPos +
                        (selectedIndex + 1) * rowHeight);
            }
            else {
                g.setColor(0x2D3C69);
                g.drawString(labels[i], getWidth() >> 1, yPos + i * rowHeight, Graphics.HCENTER |
                        Graphics.TOP);
            }
        }
    }


    protected void keyPressed(int keyCode) {

        switch (getGameAction(keyCode)) {
            case UP:
                // The highlight stops at the first and last rows, and the screen repaints even
                // when it does not move.
                if (selectedIndex != 0) {
                    selectedIndex--;
                }
                repaint();
                break;

            case DOWN:
                if (selectedIndex != 4) {
                    selectedIndex++;
                }
                repaint();
                break;

            // Pressing FIRE only shows the pressed colour, and serviceRepaints() forces it onto
            // the screen before returning. The choice is saved on release.
            case FIRE:
                pressed = true;
                repaint();
                serviceRepaints();
                break;
            default:
                break;
        }
    }

    /**
     * Only FIRE is handled, so no break is needed.
     */
    protected void keyReleased(int keyCode) {
        switch (getGameAction(keyCode)) {
            case FIRE:
                pressed = false;
                saveLanguage();
        }
    }

    private void saveLanguage() {
        System.out.println("SETTING LANG highlight = " + selectedIndex);
        String code;
        switch (selectedIndex) {
            case 0:
                code = "en";
                Prefs.setLanguage(code);
                break;
            case 1:
                code = "fr";
                Prefs.setLanguage(code);
                break;
            case 2:
                code = "es";
                Prefs.setLanguage(code);
                break;
            case 3:
                code = "de";
                Prefs.setLanguage(code);
                break;
            case 4:
                code = "it";
                Prefs.setLanguage(code);
                break;
        }
            // Runs for every index, and selectedIndex always stays within 0 to 4, so a code is
            // always stored first.
            guide.showScreen(0);
    }

    /**
     * The select command saves directly, without the pressed colour step that FIRE shows.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == selectCommand) {
            saveLanguage();
            return;
        }

        if (command == exitCommand) {
            guide.back();
        }
    }

}
