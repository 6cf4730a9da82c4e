/*
 * Holds the game's user-facing strings in static fields and fills them from a text resource.
 * loadTexts opens the resource "GM" and reads strings one after another, so each field takes
 * whatever string sits at its position: 30 named fields, then menu entry 2, then the 11 slot
 * texts, 42 reads in all. Inserting, removing or reordering an assignment shifts every later
 * string into the wrong field. menuItems, slotTexts and creditLines are handed out as-is by
 * Mahjong's getMenuItems, getTextSlots and getCredits, and loadTexts runs again on each start or
 * refresh event there.
 */
package unnamed;

import prizeplay.Engine;
import prizeplay.Session;
import prizeplay.TextResource;

/**
 * open and readString are inherited from TextResource and are called unqualified from the static
 * loadTexts.
 */
public final class GameTexts extends TextResource {
    /**
     * This field and every String field after it stays null until loadTexts has run.
     */
    public static String loadingText;
    public static String startText;
    public static String continueText;
    public static String optionsText;
    public static String exitText;
    public static String helpText;
    public static String soundText;
    public static String musicText;
    public static String resumeText;
    public static String newGameText;
    public static String scoreText;
    public static String timeText;
    public static String levelText;
    public static String winText;
    public static String loseText;
    public static String pauseText;
    public static String quitText;
    public static String yesText;
    public static String noText;
    public static String okText;
    public static String cancelText;
    public static String backText;
    public static String nextText;
    public static String prevText;
    public static String hintText;
    public static String shuffleText;
    public static String undoText;
    public static String resetText;
    public static String tipText;
    public static String aboutText;
    // slot 2 is filled in by loadTexts
    public static final String[] menuItems = new String[] {
        "Mahjong",
        "V " + Engine.version,
        null,
        Session.getInfo() };
    /**
     * Its length, fixed at 11 in the static block, is also the number of strings loadTexts reads
     * into it, so resizing it changes how many strings are consumed.
     */
    public static String[] slotTexts;
    static {
        slotTexts = new String[11];
    }
    /**
     * Constant and never read from the resource, so reloading texts leaves it unchanged.
     */
    public static final String[] creditLines = new String[] {
        "* Example Games Ltd",
        "CEO",
        "- Jordan Avery",
        "President Americas",
        "- Casey Lind",
        "President EMEA",
        "- Robin Hale",
        "Executive Producer",
        "- Taylor Brook",
        "Producer",
        "- Morgan Reed",
        "Lead Programmer",
        "- Jamie Stone",
        "MLCS",
        "- Drew Parker",
        "- Sam Ellis",
        "QA Testers",
        "- Riley Quinn",
        "- Avery Cole",
        "",
        "* Partner Studio",
        "CEO",
        "- Kai Holt",
        "Head of Operations",
        "- Noel Frost",
        "Technical Manager",
        "- Dana West" };

    /**
     * Rerunning overwrites every loaded field and menuItems[2] in place; references to the arrays
     * stay the same, only their contents change.
     */
    public static void loadTexts()
    {
        // Must come before the first readString, which continues from the current read position.
        open("GM");
        GameTexts.loadingText = readString();
        GameTexts.startText = readString();
        GameTexts.continueText = readString();
        GameTexts.optionsText = readString();
        GameTexts.exitText = readString();
        GameTexts.helpText = readString();
        GameTexts.soundText = readString();
        GameTexts.musicText = readString();
        GameTexts.resumeText = readString();
        GameTexts.newGameText = readString();
        GameTexts.scoreText = readString();
        GameTexts.timeText = readString();
        GameTexts.levelText = readString();
        GameTexts.winText = readString();
        GameTexts.loseText = readString();
        GameTexts.pauseText = readString();
        GameTexts.quitText = readString();
        GameTexts.yesText = readString();
        GameTexts.noText = readString();
        GameTexts.okText = readString();
        GameTexts.cancelText = readString();
        GameTexts.backText = readString();
        GameTexts.nextText = readString();
        GameTexts.prevText = readString();
        GameTexts.hintText = readString();
        GameTexts.shuffleText = readString();
        GameTexts.undoText = readString();
        GameTexts.resetText = readString();
        GameTexts.tipText = readString();
        GameTexts.aboutText = readString();
        // The 31st string read, right after aboutText.
        GameTexts.menuItems[2] = readString();
        // Reads strings 32 through 42, one per slot, bounded by the array's own length.
        for (int i = 0; i < GameTexts.slotTexts.length; ++i)
            GameTexts.slotTexts[i] = readString();
    }
}
