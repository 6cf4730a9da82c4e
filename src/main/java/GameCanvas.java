/*
 * Runs a full-screen MIDP canvas as a numbered state machine covering logo screens, language
 * choice, terms, phone-number entry, network login, registration and connection, and then hands
 * control to the menu, the animation or the board. run() loads resources, then loops: it calls
 * updateState() on a timer, repaints and exits when state becomes 15. keyPressed() records keys as
 * bits in keyState and also calls updateState() at once. paint() draws the current state's screen,
 * then any modal dialog, then the softkey bar. Nearly all state is static and shared by these
 * paths, and transitions that need screen setup go through setState(), which also clears keys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import prizeplay.Backdrop;

public final class GameCanvas extends Canvas implements Runnable {
	
	/**
	 * Set by pause() and cleared by resume(). While it is true, paint() and updateState() return
	 * at once and run() only sleeps in 100 ms steps.
	 */
	static boolean paused = false;
	
	/**
	 * Restored from byte 0 of the "snd" record, where only the value 1 means on.
	 */
	static boolean musicOn = true;
	static boolean sfxOn = true;
	/**
	 * -1 means no language has been chosen yet, and 0 to 4 are the button indices. The value is
	 * used as an offset: string 20+language is the loading text, 15+language goes to
	 * Network.configure(), and string section language+1 is loaded.
	 */
	static int language = -1;
	
	/**
	 * Updated by each key press and by each timed update in run(), so the 300 ms periodic
	 * updateState() call is postponed while keys keep arriving.
	 */
	long lastKeyTime;
	
	/**
	 * Requests a redraw of the softkey bar only. The label setters set it, and paint() clears it
	 * after drawing the bar.
	 */
	static boolean needsRedraw = true;
	/**
	 * Requests a full redraw of the current screen. paint() clears it at its end, so each request
	 * produces one drawing.
	 */
	static boolean dirty = false;
	static boolean dialogDirty = false;
	/**
	 * The saved pair holds the labels that were showing before showDialog(), and restoreTexts()
	 * puts them back.
	 */
	static String leftLabel;
	static String savedLeftLabel;
	static String rightLabel;
	static String savedRightLabel;
	
	/**
	 * The current screen number. It is 0 until run() calls setState(1), and 15 ends the main loop.
	 */
	static int state = 0;
	static boolean termsShown = false;
	/**
	 * Set only while state 13 is active. It makes run() call Thread.yield() instead of sleeping 80
	 * ms, which gives the animation a faster loop.
	 */
	static boolean yieldMode = false;
	
	/**
	 * While this is positive, each 40 ms repaint slot in run() is skipped and 40 is subtracted
	 * from it.
	 */
	long pendingDelay = 0;
	
	Main midlet;
	
	static Animation animation;
	static Menu menu;
	
	static boolean showingDialog;
	static int dialogBorderColor;
	static int dialogBgColor;
	static boolean hasSubtitle;
	static String[] lines;
	static String[] subLines;
	/**
	 * Drawn inside the dialog only when hasSubtitle is set, and advanced by refreshSubtitle().
	 */
	static Widget progressBar = Widget.createProgressBar(122, 6, 0xaaaaff, 0xFF, 1);
	
	static Widget numberPanel;
	static Widget titleLabel;
	static Widget subtitleLabel;
	static Widget numberField;
	
	static Widget loadingPanel;
	static Widget loadingLabel;
	static Widget termsPanel;
	static Widget listPanel;
	static Widget connectionPanel;
	static Widget busyBar;
	static Widget[] optionItems;
	static Widget[] listItems;
	/**
	 * Set after a successful login in state 18. In state 11 it decides whether a connection error
	 * shows a dialog or triggers one login attempt.
	 */
	static boolean loggedIn = false;
	
	/**
	 * Indexes logoImageIds. When it reaches the array length (3), the logo phase ends and the
	 * language menu is built.
	 */
	static int logoIndex = 0;
	static final int[] logoImageIds = { 11, 18, 17 };
	/**
	 * Set when run() starts and after each logo advance, so each logo's 2.5 s period is measured
	 * from the moment it appears.
	 */
	static long lastStateTime;
	
	static Widget languageMenu;
	static Widget languagePrompt;
	static Widget[] languageButtons;
	
	// Bit set of the keys currently pressed
	static int keyState = 0;
	
	/**
	 * Fixes the screen at 176 by 204 pixels. The same numbers, and 194 for the area above the
	 * softkey bar, are used throughout the class.
	 */
	GameCanvas(Main midlet) {
		setFullScreenMode(true);
		this.midlet = midlet;
		initBoard(176, 204);
	}
	
	// Sets up the board with its packed data tables
	private static void initBoard(int width, int height) {
		Backdrop.build(2, width, height,
				new int[]{-2104654848, 806891928, 515, -2080366592, 681304708, -1970923512, 805306368, -1211857920,
				134752448, 34564, 67112960, -1740381568, -503052288, 402716675, -2017460224, 134327398, 34564, 67110912,
				-1004281216, -1970923520, 202375360, -2105539584, 805370288, 4194819, 1040, 26214400, 0, 32, 63144990,
				511582705, 25165839, 1177763352, 269517860, -2129092320, 1076887744, 1141113889, -1592784655,
				-127893232, 69300320, 1971397506, 1515024, 146800688, -469695455, 554206467, -127877112, -2077030304,
				-1920924672, 1090789640, 3145920, 65523230, 503609593, 25174274, 2072, 0, 0, 134217728, -138164706,
				561839601, 135540639, 1177762949, 68882532, 604250374, 1720518674, 270682413, 553780234, -1743707132,
				1228227229, 1961496615, -1543225998, 1119184915, 271081109, 557974538, 135537668, 1351434981, 68882536,
				637804870, 1724188692, -137899901, 561776113, 166994911, 4078725, 0, 0, 0, -138162401, -1589476087,
				-534540336, 1503723552, -2063056860, -2079288766, 7372896, 1078087841, 307922184, -2143256055,
				1352466648, 1225277831, -2097017730, 32960, 1107843457, 304367880, -2139062014, 1325465600, 832062472,
				-2138959324, 33152, 1206406145, 556019952, -2130669630, 134217728, 0, Integer.MIN_VALUE, -33497085,
				16396, 16838658, 4203522, 1074528256, 134348800, 536871168, 64, -406335740, 528222707, -129752062,
				1342192764, 1024069672, 604119362, 1116031044, 271079168, 557975754, 1212392450, 1350582917, 135925800,
				604119388, 1116031044, -406364416, 557844978, 1220813830, 15493, 0, 58720312, 0, 1073741824, 0,
				814088192, 0, 24576, 0, 24707, -142123233, -1589476087, 1619202000, -794755072, -2063056824,
				-2079288750, 1097857, 1132482721, -1940764408, -1065254128, 1461518584, 1225278464, 9900626, 4219011,
				1205882881, 556544496, 1619202000, 268500992, 0, 983040, 12422, 60, 134217728, 132120576, 131072, 0,
				7168, 178, 15, 905969664, 9502720, 131072, 0, Integer.MIN_VALUE, 912, 15, 0, 9469952, 131072, 22020099,
				0, 177, 65596, 336, 132251648, Integer.MIN_VALUE, 0, 0, 0, 1724058624, 3, 0, 134217728, 74881,
				Integer.MIN_VALUE, 0, 612435968, -2147483583, 65559, 0, 14680064, 1900544, 994, 0, 8286432, 43122709, 0,
				4194304, 1376256, 401, 0, 0, 56655872, 0, 0, 0, 0, 25166848, 8456, 975, 67108984, 563610177,
				-2112258048, 8650756, 4685824, -2147475216, 148438, 1140850868, 33030625, 576618496, 11796481, 4277248,
				-2147475360, 74718, -2080374588, 569902311, 1075216384, 11796482, 56689664, -2147475360, 294937, 180, 0,
				983040, 7864320, 12, 175898624, 0, 1183744, 0, 536878278, 268435457, 18, 932315136, 147456, 786432, 0,
				-2147457134, 268435460, 0, 915537920, 294912, 6144, 0, 1073747142, 201326594, 0, 142344192, 73728, 1024,
				0, 0, 2013265920, 268635662, 108916738, -1067302132, -2028190672, 671137796, 75700226, 4731264,
				537069068, 1040327681, -202911841, -1995277063, -201252860, 541098242, 270549120, -805009134,
				-1921244157, 1082237767, 1589448736, 604114959, 541098256, 270549120, 268980385, 1042408450, -202911841,
				31993, 0, 56, 0, -1023311360, 805324800, 18974211, 520100864, 73926, 1099701760, 905969666, -473462784,
				-1289586687, 34605136, -780131840, -872204692, 676374804, 838861332, 338188160, -1526168574, 34875472,
				-562011648, -872270228, 1826206484, 1241514806, -473458560, 505575425, 31704975, 12800, 0, 768,
				33554432, 537070598, 100663393, -1067302120, -2095569872, 9437188, 75896832, 4731264, -536867042,
				1044174945, 507935, -1876948992, -1610481653, 798007554, 135274564, -536324306, -1724073614, 541271628,
				1352730640, 1695158280, 1631683344, 135274560, -535847106, 1041817075, 1623707551, 6192, 0, 0, 0,
				-1023311360, 18432, 18974211, 520093696, 73926, 1124478976, 2, 63408128, -1643612160, 34605136,
				1333788672, -2080250840, 676374784, 532, 338186368, -1522629630, 34875472, 1350565888, -2080238552,
				676371968, 532, -473460608, 50886657, 65523615, 0, 0, 0, 0}, 7, 8, 112, 112,
				new int[]{-1783020204, -378821201, 1430650202, 0}, new int[]{0, -16766012, -12213505, -328966}, 7, 7,
				new int[]{-1863843772, 1826991333, 201382926, 0}, new int[]{0, -5440582, -16736433, -16755437}, 7, 7,
				false);
	}
	
	/**
	 * Bits are only ever ORed in, so a single key can set both a raw-key bit and a game-action
	 * bit. updateState() then runs at once on the caller's thread, and lastKeyTime is stamped
	 * afterwards.
	 */
	public final void keyPressed(int key) {
		switch (key) {
			// Elsewhere, bit 0x10000 mostly leads to setState(15), except on the language menu
			// where it confirms the choice. Bit 0x20000 acts as accept or OK, and 0x80000 is read
			// only by readKeyCode().
			case -22: keyState |= 65536; break;
			case -21: keyState |= 131072; break;
			case -8: keyState |= 524288; break;
			// These codes are Canvas.KEY_NUM0 to KEY_NUM9, and digit n sets bit 1<<n. For example,
			// '3' (51) sets 8.
			case 48: keyState |= 1; break;
			case 49: keyState |= 2; break;
			case 50: keyState |= 4; break;
			case 51: keyState |= 8; break;
			case 52: keyState |= 16; break;
			case 53: keyState |= 32; break;
			case 54: keyState |= 64; break;
			case 55: keyState |= 128; break;
			case 56: keyState |= 256; break;
			case 57: keyState |= 512; break;
			// Canvas.KEY_STAR and KEY_POUND map to bits 0x4000 and 0x8000.
			case 42: keyState |= 16384; break;
			case 35: keyState |= 32768; break;
		}
		// The values are the Canvas game actions UP, DOWN, LEFT, RIGHT and FIRE. FIRE's bit
		// 0x40000 is accepted alongside 0x20000 on the language, terms and board screens.
		switch (getGameAction(key)) {
			case 1: keyState |= 1024; break;
			case 6: keyState |= 4096; break;
			case 2: keyState |= 8192; break;
			case 5: keyState |= 2048; break;
			case 8: keyState |= 262144; break;
		}
		updateState();
		lastKeyTime = System.currentTimeMillis();
	}
	
	/**
	 * Releasing any key clears every bit, not just the bit for that key.
	 */
	public final void keyReleased(int key) {
		keyState = 0;
	}
	
	static boolean isKeyHeld(int mask) {
		if ((mask & keyState) > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * On a match this clears all bits, not only the tested ones. A later consumeKey() in the same
	 * update therefore fails, so in state 17 an exit press can never also trigger a retry.
	 */
	static boolean consumeKey(int mask) {
		if ((mask & keyState) > 0) {
			keyState = 0;
			return true;
		}
		return false;
	}
	
	// Maps the held keys to the key codes the board understands
	private static int readKeyCode() {
		// The first match in this order wins. For example, if bits 0x1 and 0x400 are both held,
		// the result is 100, not 3.
		if (isKeyHeld(0x10000)) return 5;
		if (isKeyHeld(0x80000)) return 7;
		if (isKeyHeld(0x1)) return 100;
		if (isKeyHeld(0x2)) return 101;
		if (isKeyHeld(0x4)) return 102;
		if (isKeyHeld(0x8)) return 103;
		if (isKeyHeld(0x10)) return 104;
		if (isKeyHeld(0x20)) return 105;
		// Bit 0x20000 and FIRE both map to code 6, so either key triggers the same board action.
		if (isKeyHeld(0x20000) || isKeyHeld(0x40000)) return 6;
		if (isKeyHeld(0x40)) return 106;
		if (isKeyHeld(0x80)) return 107;
		if (isKeyHeld(0x100)) return 108;
		if (isKeyHeld(0x200)) return 109;
		if (isKeyHeld(0x2000)) return 1;
		if (isKeyHeld(0x800)) return 2;
		if (isKeyHeld(0x400)) return 3;
		if (isKeyHeld(0x1000)) return 4;
		if (isKeyHeld(0x8000)) return 8;
		return 0;
	}
	
	/**
	 * Rewraps the network message to 20 columns only when Network flags it as new, then steps the
	 * progress bar and sets dirty so the dialog is drawn again on each update.
	 */
	private static void refreshSubtitle() {
		if (!hasSubtitle) {
			return;
		}
		if (Network.messageUpdated) {
			subLines = Resources.wrapText(Network.message, 20, "\n", 1);
			Network.messageUpdated = false;
		}
		progressBar.update();
		dirty = true;
	}
	
	/**
	 * The dialog is sized from its content and centred on the 176 by 204 screen. For example, two
	 * lines in an 8 px font give 3+3+2*9+4 = 28 px, and a subtitle with one line adds 5+5+9 for 47
	 * px. With 6 px characters the width is 6*20+14 = 134 px, so x = (176-134)/2 = 21.
	 */
	private static void drawDialog(Graphics g) {
		// The clip stops at y 194 so the dialog can never paint over the softkey bar.
		g.setClip(0, 0, 176, 194);
		int h = 3 + 3 + lines.length * (Resources.dialogFont.height + 1) + 4;
		if (hasSubtitle) {
			h += 5 + 5 + (subLines == null ? 0 : subLines.length * (Resources.dialogFont.height + 1));
		}
		int w = Resources.dialogFont.charWidth * 20 + 12 + 2;
		int y = (204 - h) / 2;
		int x = (176 - w) / 2;
		g.setColor(dialogBorderColor);
		g.fillRect(x, y, w, h);
		// The border colour fills the whole box first, and the background is then drawn 3 px
		// inside it on every side.
		x += 3;
		y += 3;
		w -= 6;
		h -= 6;
		g.setColor(dialogBgColor);
		g.fillRect(x, y, w, h);
		x += 1;
		y += 3;
		for (int i = 0; i < lines.length; i++) {
			// Each line is centred on its own measured width inside the inner area.
			int xx = x + (w - Resources.dialogFont.stringWidth(lines[i])) / 2;
			Resources.dialogFont.drawString(g, xx, y, lines[i]);
			y += Resources.dialogFont.height + 1;
		}
		if (hasSubtitle) {
			// The background fill has just covered the bar, so it must repaint even if its value
			// is unchanged.
			progressBar.needsRepaint = true;
			progressBar.drawAt(g, x + (w - 4 - progressBar.width) / 2, y + 3);
			y += 5 + 5;
			if (subLines != null) {
				for (int i = 0; i < subLines.length; i++) {
					int xx = x + (w - Resources.dialogFont.stringWidth(subLines[i])) / 2;
					Resources.dialogFont.drawString(g, xx, y, subLines[i]);
					y += Resources.dialogFont.height + 1;
				}
			}
		}
	}
	
	/**
	 * Drawing follows a fixed order: early exits, the board in state 16, the logos, the loading
	 * panel, the current screen, the dialog overlay, and last the softkey bar.
	 */
	public final void paint(Graphics g) {
		if (paused || state == 0) {
			return;
		}
		if (state == 16) {
			Backdrop.paint(g);
			return;
		}
		// Logo screens are cleared to white and redrawn only when dirty, with the current logo
		// centred from its image size.
		if (state == 0 || state == 1) {
			if (dirty) {
				dirty = false;
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, 176, 204);
				switch (state) {
					case 1:
						g.drawImage(Resources.getImage(logoImageIds[logoIndex]), (176 - Resources.getImage(logoImageIds[logoIndex]).getWidth()) / 2, (204 - Resources.getImage(logoImageIds[logoIndex]).getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
						break;
				}
			}
			return;
		}
		if ((state == 3 || state == 4 || state == 5) && dirty) {
			// Advancing to 4 only from paint() ensures the loading panel is shown before
			// updateState() starts loading in state 4.
			if (state == 3) {
				state = 4;
			}
			loadingPanel.drawAll(g);
			return;
		}
		// The screen underneath is repainted unless a dialog is up and both dirty and dialogDirty
		// are set. In that case only the dialog is drawn, over the pixels already there.
		if (!showingDialog || !dialogDirty || !dirty) {
			switch (state) {
				case 2:
					languageMenu.needsRepaint = true;
					languageMenu.drawAll(g);
					break;
				case 7:
					termsPanel.draw(g);
					break;
				case 8:
					numberPanel.drawAll(g);
					break;
				case 10:
				case 11:
				case 18:
					// These connection screens set both flags on every frame, so the dialog
					// overlay and the softkey bar are redrawn after the panel each time.
					dirty = true;
					needsRedraw = true;
					connectionPanel.draw(g);
					break;
				case 12:
					menu.redraw |= dirty;
					menu.paint(g);
					break;
				case 13:
					// When the animation repaints it may cover the dialog, so dialogDirty is
					// raised to draw the dialog on top again.
					if (Animation.redraw) {
						dialogDirty = true;
					}
					Animation.redraw |= dirty;
					animation.paint(g);
					break;
			}
		}
		if (showingDialog && (dirty || dialogDirty)) {
			drawDialog(g);
			dialogDirty = false;
		}
		// The clip is reset to full height so the softkey bar at y 194 to 203 can be drawn.
		g.setClip(0, 0, 176, 204);
		if (dirty || needsRedraw) {
			needsRedraw = false;
			// Image 19 is the bar background. The left label starts at x 8, and the right label
			// ends 8 px from the right edge.
			g.drawImage(Resources.getImage(19), 0, 194, Graphics.TOP | Graphics.LEFT);
			if (leftLabel != null) {
				Resources.softkeyFont.drawString(g, 8, 195, leftLabel);
			}
			int w = Resources.softkeyFont.stringWidth(rightLabel);
			if (rightLabel != null) {
				Resources.softkeyFont.drawString(g, 176 - w - 8, 195, rightLabel);
			}
		}
		dirty = false;
	}
	
	static void setRightLabel(String s) {
		rightLabel = s;
		needsRedraw = true;
	}
	
	static void setLeftLabel(String s) {
		leftLabel = s;
		needsRedraw = true;
	}
	
	/**
	 * Text supplied by the server takes priority over the built-in messages. In debug mode a label
	 * with the code and a newline is prefixed. For example, 652 shares the 651 text, 550 falls to
	 * the 5xx text, and 404 falls to the generic text.
	 */
	static String errorMessage(int code) {
		if (Network.errorText != null) {
			return (Network.debug ? Resources.getString(Resources.ERROR_CODE_LABEL) + code + "\n" : "") + Network.errorText;
		}
		String resource;
		switch (code) {
			case 501:
				resource = Resources.getString(Resources.ERR_501);
				break;
			case 530:
				resource = Resources.getString(Resources.ERR_530);
				break;
			case 601:
				resource = Resources.getString(Resources.ERR_601);
				break;
			case 602:
				resource = Resources.getString(Resources.ERR_602);
				break;
			case 603:
				resource = Resources.getString(Resources.ERR_603);
				break;
			case 604:
				resource = Resources.getString(Resources.ERR_604);
				break;
			case 620:
				resource = Resources.getString(Resources.ERR_620);
				break;
			case 621:
				resource = Resources.getString(Resources.ERR_621);
				break;
			case 622:
				resource = Resources.getString(Resources.ERR_622);
				break;
			case 651:
			case 652:
				resource = Resources.getString(Resources.ERR_651);
				break;
			case 701:
				resource = Resources.getString(Resources.ERR_701);
				break;
			case 702:
				resource = Resources.getString(Resources.ERR_702);
				break;
			default:
				if (code < 500 || code > 599) {
					resource = Resources.getString(Resources.ERR_GENERIC);
				} else {
					resource = Resources.getString(Resources.ERR_5XX);
				}
		}
		return (Network.debug ? Resources.getString(Resources.ERROR_CODE_LABEL) + code + "\n" : "") + resource;
	}
	
	/**
	 * Undoes showDialog(): it restores the saved softkey labels and asks the menu and animation
	 * for a full redraw so the dialog's pixels are covered.
	 */
	static void restoreTexts() {
		showingDialog = false;
		leftLabel = savedLeftLabel;
		rightLabel = savedRightLabel;
		needsRedraw = true;
		if (animation != null) {
			Animation.redraw = true;
		}
		if (menu != null) {
			menu.redraw = true;
		}
	}
	
	/**
	 * right is drawn right-aligned and left is drawn at x = 8. The previous texts are saved for
	 * restoreTexts(). Only one level is saved, so a second dialog before a restore replaces the
	 * saved texts.
	 */
	static void showDialog(String msg, String right, String left, boolean withSub, int bgColor, int borderColor) {
		hasSubtitle = withSub;
		showingDialog = true;
		lines = Resources.wrapText(msg, 20, "\n", 1);
		subLines = null;
		savedLeftLabel = leftLabel;
		savedRightLabel = rightLabel;
		setRightLabel(right);
		setLeftLabel(left);
		dialogDirty = true;
		dialogBgColor = bgColor;
		dialogBorderColor = borderColor;
	}
	
	/**
	 * Rows of the rewrapped message fill listItems in order. Extra rows are dropped and missing
	 * rows become blank. For example, 3 rows across 5 items clears items 3 and 4.
	 */
	private static void updateList() {
		connectionPanel.update();
		if (Network.messageUpdated) {
			Network.messageUpdated = false;
			String[] rows = Resources.wrapText(Network.message, 23, "\n", 1);
			for (int i = 0; i < listItems.length; i++) {
				if (i < rows.length) {
					listItems[i].setText(rows[i]);
				} else {
					listItems[i].setText("");
				}
			}
			connectionPanel.layout();
		}
	}
	
	/**
	 * A registration check result of 0 goes straight to connecting in state 11. Any other result
	 * logs in first through state 18.
	 */
	private static void onSessionReady() {
		if (Network.checkRegistration() == 0) {
			setState(11);
			Network.connect();
		} else {
			Network.login();
			setState(18);
		}
	}
	
	/**
	 * Synchronized because keyPressed() and run() both call it, and it reads and writes the shared
	 * static state.
	 */
	private synchronized void updateState() {
		if (paused || state == 0) {
			return;
		}
		long now = System.currentTimeMillis();
		if (state == 2) {
			// Four children (spacer, blank label, languagePrompt, blank label) are added before the
			// buttons, so subtracting 4 makes the first button give 0 and the fifth give 4.
			int selected = languageMenu.selection[1] - 4;
			// The menu choice is taken from the panel's selection before this press is applied.
			if (consumeKey(0x10000) || consumeKey(0x40000)) {
				language = selected;
				// Record "snd" layout is [music flag, effects flag, language]. loadResources() reads
				// the same three bytes back.
				byte[] saveData = new byte[3];
				saveData[0] = 1;
				saveData[1] = 1;
				saveData[2] = (byte)language;
				Resources.saveRecord("snd", saveData, 0, 3);
				// The loading panel mirrors the language menu's layout: an image, three blank
				// labels, the localised loading text and a busy bar.
				loadingPanel = Widget.createPanel(176, 194, 0);
				Resources.applyStyle(loadingPanel);
				loadingLabel = Widget.createLabel(Resources.getString(20 + language), Resources.bodyFont);
				busyBar = Widget.createProgressBar(122, 6, 0xaaaaff, 0xFF, 1);
				loadingPanel.setAlign(1);
				Widget spacer = Widget.createImage(11, 0);
				loadingPanel.add(spacer);
				loadingPanel.add(Widget.createLabel("", Resources.bodyFont));
				loadingPanel.add(Widget.createLabel("", Resources.bodyFont));
				loadingPanel.add(Widget.createLabel("", Resources.bodyFont));
				loadingPanel.add(loadingLabel);
				loadingPanel.add(busyBar);
				dirty = true;
				// Assigned directly rather than through setState(), so no setState() entry work
				// runs and paint() performs the move to state 4.
				state = 3;
				setRightLabel("");
				setLeftLabel("");
			}
			languageMenu.update();
			// Prompt strings start at index 5 and right-label strings at index 0, both offset by
			// the highlighted button. The relayout happens only when the prompt text actually
			// changes.
			String prompt = Resources.getString(selected + 5);
			if (!prompt.equals(languagePrompt.lines.elementAt(0))) {
				languagePrompt.setText(prompt);
				setRightLabel(Resources.getString(selected));
				languageMenu.relayout();
			}
			return;
		}
		// States 3 and 5 do nothing here. paint() moves 3 to 4 only after the loading panel has been
		// drawn once, so the slow buildScreens() call below runs only after that panel is on
		// screen.
		if (state == 3 || state == 5) {
			return;
		}
		// Moving to 5 before the slow work means paint() keeps showing the loading panel and
		// further updates return early until setState() picks the next screen.
		if (state == 4) {
			state = 5;
			buildScreens();
			Network.configure(2, "goldenballs", "GB300", Main.getClientId(), Main.getBuildNumber(), Main.getDeviceTag(), Resources.getString(15 + language));
			if (!termsShown) {
				setState(7);
			} else {
				onSessionReady();
			}
		}
		switch (state) {
			case 1:
				// Each logo stays for 2.5 s or until any key. After the last of logoImageIds, the
				// language menu is built.
				if (now - lastStateTime > 2500 || keyState > 0) {
					logoIndex++;
					keyState = 0;
					if (logoIndex >= logoImageIds.length) {
						languageMenu = Widget.createPanel(176, 194, 0);
						Resources.applyStyle(languageMenu);
						languageMenu.setAlign(1);
						Widget spacer = Widget.createImage(11, 0);
						languagePrompt = Widget.createLabel(Resources.getString(5), Resources.bodyFont);
						languageMenu.add(spacer);
						languageMenu.add(Widget.createLabel("", Resources.bodyFont));
						languageMenu.add(languagePrompt);
						languageMenu.add(Widget.createLabel("", Resources.bodyFont));
						languageButtons = new Widget[5];
						for (int i = 0; i < 5; i++) {
							languageButtons[i] = Widget.createButton(10, Resources.getString(10 + i), Resources.bodyFont, 0);
							languageMenu.add(languageButtons[i]);
						}
						setRightLabel(Resources.getString(0));
						setLeftLabel("");
						// A language restored from the save skips the language choice screen and goes
						// straight to the session setup that state 4 would do.
						if (language < 0) {
							setState(2);
						} else {
							Network.configure(2, "goldenballs", "GB300", Main.getClientId(), Main.getBuildNumber(), Main.getDeviceTag(), Resources.getString(15 + language));
							buildScreens();
							if (!termsShown) {
								setState(7);
								return;
							} else {
								onSessionReady();
								return;
							}
						}
						return;
					}
					lastStateTime = now;
					dirty = true;
				}
				return;
			// Waits for the login result. A negative status means no result yet, 0 is success, and
			// any other value shows a failure dialog with exit and retry.
			case 18:
				updateList();
				if (consumeKey(0x10000)) {
					setState(15);
					return;
				}
				if (Network.status >= 0) {
					if (Network.status == 0) {
						loggedIn = true;
						// The status rows are restored over the message text that updateList() may
						// have written.
						for (int i = 0; i < Resources.statusLines.length; i++) {
							listItems[i].setText(Resources.statusLines[i]);
						}
						connectionPanel.layout();
						// If registration is still needed and Session.numberKnown is set,
						// registration is sent without a number. Otherwise the user is told to
						// enter one, and the OK in state 9 leads to the entry screen.
						if (Network.checkRegistration() != 0) {
							if (Session.numberKnown) {
								Network.register(null);
								setState(10);
							} else {
								showDialog(Resources.getString(Resources.MSG_ENTER_NUMBER), "", Resources.getString(Resources.LABEL_OK), false, 0, 0xa04020);
								setState(9);
							}
						} else {
							Network.connect();
							setState(11);
						}
					} else {
						showDialog(Resources.getString(Resources.MSG_LOGIN_FAILED), Resources.getString(Resources.LABEL_EXIT), Resources.getString(Resources.LABEL_RETRY), false, 0, 0xa04020);
						setState(17);
					}
				}
				break;
			case 7:
				termsPanel.update();
				if (consumeKey(0x10000)) {
					setState(15);
				} else if (consumeKey(0x20000) || consumeKey(0x40000)) {
					onSessionReady();
				}
				break;
			// Success needs both status 0 and Resources.loadComplete. A 5xx error, or any error
			// after a login, shows a dialog. Any other error before login makes one login attempt.
			// For example, 401 before login goes to state 18, while 503 shows a dialog and moves
			// to 17.
			case 11:
				updateList();
				if (consumeKey(0x10000)) {
					setState(15);
					return;
				}
				if (Network.status == 0 && Resources.loadComplete) {
					setState(12);
				} else if (Network.status > 0) {
					if ((Network.status >= 500 && Network.status < 600) || loggedIn) {
						showDialog(errorMessage(Network.status), Resources.getString(Resources.LABEL_EXIT), Resources.getString(Resources.LABEL_RETRY), false, 0, 0xa04020);
					} else {
						if (!loggedIn) {
							setState(18);
							Network.login();
							return;
						}
					}
					setState(17);
				}
				break;
			// Error dialog state. Exit ends the program, and retry restores the labels and
			// restarts the session through onSessionReady().
			case 17:
				if (consumeKey(0x10000)) {
					setState(15);
				}
				if (consumeKey(0x20000)) {
					restoreTexts();
					onSessionReady();
				}
				break;
			// Waits for the registration result and, like state 11, also needs resources to be
			// loaded before it leaves.
			case 10:
				updateList();
				if (consumeKey(0x10000)) {
					setState(15);
					return;
				}
				if (Network.status >= 0 && Resources.loadComplete) {
					if (Network.status == 0) {
						setState(12);
					} else {
						showDialog(errorMessage(Network.status), Resources.getString(Resources.LABEL_EXIT), Resources.getString(Resources.LABEL_RETRY), false, 0, 0xa04020);
						setState(17);
					}
				}
				break;
			// Number entry: accept sends the number and exit ends the program.
			case 8:
				numberPanel.update();
				if (consumeKey(0x20000)) {
					String number = numberField.getText();
					// Only numbers of 10 to 12 characters are sent. Anything else shows the
					// invalid-input dialog, whose OK returns to state 8.
					if (number.length() < 10 || number.length() > 12) {
						// Length alone is checked. For example, "0123456789" (10 characters) is
						// sent, while 9 characters bring up the dialog.
						setState(9);
						showDialog(Resources.getString(Resources.MSG_INVALID_INPUT), "", Resources.getString(Resources.LABEL_OK), false, 0, 0xa04020);
						return;
					}
					Network.register(number);
					setState(10);
				}
				if (consumeKey(0x10000)) {
					setState(15);
				}
				break;
			// The dialog's OK forces the text field to redraw, because the dialog covered it.
			case 9:
				if (consumeKey(0x20000)) {
					numberField.needsRepaint = true;
					restoreTexts();
					setState(8);
				}
				break;
			case 12:
				menu.update();
				break;
			case 13:
				animation.update();
				break;
			case 19:
				if (consumeKey(0x20000)) {
					setState(15);
				}
				break;
			// Each key reaches the board once, because keys are cleared after every call. A false
			// result returns to the menu.
			case 16:
				if (!Backdrop.handleKey(readKeyCode())) {
					setState(12);
				}
				keyState = 0;
				break;
			default:
				break;
		}
		// While a dialog is up, its subtitle and progress bar advance on every update.
		if (showingDialog) {
			refreshSubtitle();
		}
	}
	
	/**
	 * Entry work runs before state is assigned, so it can still see the old state, for example to
	 * choose the menu page. Keys are cleared so the press that caused the transition cannot act on
	 * the new screen.
	 */
	static void setState(int newState) {
		keyState = 0;
		int prevState = state;
		dirty = true;
		if (prevState == 12) {
			Sound.stop();
		} else if (prevState == 13) {
			yieldMode = false;
		}
		switch (newState) {
			case 10:
				// The registering message is wrapped to 20 columns and shown in the last one or
				// two option items. If it wraps to three lines, only the first two are shown.
				String[] optionLines = Resources.wrapText(Resources.getString(Resources.MSG_REGISTERING), 20, "\n", 1);
				for (int i = 0; i < optionItems.length; i++) {
					optionItems[i].setText("");
				}
				if (optionLines.length > 1) {
					optionItems[optionItems.length - 2].setText(optionLines[0]);
					optionItems[optionItems.length - 1].setText(optionLines[1]);
				} else {
					optionItems[optionItems.length - 1].setText(optionLines[0]);
				}
				connectionPanel.layout();
				setRightLabel(Resources.getString(Resources.LABEL_EXIT));
				setLeftLabel("");
				break;
			case 11:
				for (int i = 0; i < optionItems.length; i++) {
					optionItems[i].setText("");
				}
				optionItems[optionItems.length - 1].setText(Resources.getString(Resources.MSG_CONNECTING));
				connectionPanel.layout();
				setRightLabel(Resources.getString(Resources.LABEL_EXIT));
				setLeftLabel("");
				break;
			case 18:
				for (int i = 0; i < optionItems.length; i++) {
					optionItems[i].setText(Resources.optionLines[i]);
				}
				connectionPanel.layout();
				setRightLabel(Resources.getString(Resources.LABEL_EXIT));
				setLeftLabel("");
				break;
			case 7:
				setRightLabel(Resources.getString(Resources.LABEL_EXIT));
				setLeftLabel(Resources.getString(Resources.LABEL_ACCEPT));
				break;
			case 12:
				// The menu page depends on where control came from: a first login after connecting
				// or registering opens 23, returning from the animation resets media 4 and opens
				// 5, and anything else opens 0.
				if (Network.firstLogin && (prevState == 11 || prevState == 10)) {
					menu.open(23);
				} else if (prevState == 13) {
					Resources.getMedia(4).reset();
					menu.open(5);
				} else {
					menu.open(0);
				}
				break;
			case 13:
				yieldMode = true;
				animation.start();
				Animation.redraw = true;
				break;
			case 8:
				setRightLabel(Resources.getString(Resources.LABEL_EXIT));
				setLeftLabel(Resources.getString(Resources.LABEL_SEND));
				break;
			case 19:
				showDialog(Resources.getString(Resources.MSG_DISCONNECTED), "", Resources.getString(Resources.LABEL_EXIT), false, 0, 0xa04020);
				break;
		}
		state = newState;
	}
	
	/**
	 * Calling this again while paused does nothing. Sound is stopped only on the menu screen.
	 */
	static void pause() {
		if (paused) {
			return;
		}
		paused = true;
		if (state == 12) {
			Sound.stop();
		}
	}
	
	/**
	 * Every layer is marked for a full redraw, because the screen contents may have been lost
	 * while the canvas was hidden. Keys are cleared so a press from before the pause is ignored.
	 */
	static void resume() {
		paused = false;
		dirty = true;
		needsRedraw = true;
		Backdrop.redrawAll = true;
		Animation.redraw = true;
		keyState = 0;
	}
	
	protected final void showNotify() {
		resume();
	}
	
	protected final void hideNotify() {
		pause();
	}
	
	/**
	 * Loads string section 0 and creates the menu and animation before any state can use them.
	 */
	private static void loadResources() {
		Resources.init();
		Resources.loadStrings("strs.txt", 0, true);
		menu = new Menu(176, 194);
		animation = new Animation(176, 194);
		Resources.getMedia(4);
		byte[] saveData = Resources.loadRecord("snd");
		// A missing or short record leaves the defaults: music and effects on, and no language.
		if (saveData != null && saveData.length >= 3) {
			musicOn = saveData[0] == 1;
			if (!musicOn) {
				Sound.disableMusic();
			}
			sfxOn = saveData[1] == 1;
			if (!sfxOn) {
				Sound.disableEffects();
			}
			// The language is restored as a signed byte. It stays -1 only when no "snd" record
			// exists, which sends startup to the language choice screen.
			language = saveData[2];
		}
		// Only the presence of "tos" matters. The first run writes it and leaves termsShown false, so
		// the state 7 screen appears once. Later runs go straight to onSessionReady().
		byte[] saveCheck = Resources.loadRecord("tos");
		if (saveCheck == null) {
			saveCheck = new byte[1];
			saveCheck[0] = 1;
			Resources.saveRecord("tos", saveCheck, 0, 1);
			termsShown = false;
		} else {
			termsShown = true;
		}
	}
	
	/**
	 * Must run after a language is set, because every text and panel here is built from that
	 * language's strings. It is called on both the menu path and the saved-language path.
	 */
	static void buildScreens() {
		// String section language+1 is loaded for the chosen language. For example, language 0 loads
		// section 1, while section 0 is loaded once at startup.
		Resources.loadStrings("strs.txt", language + 1, false);
		Resources.initStrings();
		
		Resources.termsLines = Resources.wrapText(Resources.getString(Resources.TEXT_TERMS), 23, "\n", 1);
		Resources.helpLines = Resources.wrapText(Resources.getString(Resources.TEXT_HELP), 23, "\n", 1);
		
		Resources.aboutLines = Resources.wrapText(Resources.getString(Resources.TEXT_ABOUT), 23, "\n", 0);
		// The program version is appended to the first line of the about text.
		Resources.aboutLines[0] += " " + Main.getVersion();
		
		Resources.rulesLines = Resources.wrapText(Resources.getString(Resources.TEXT_RULES), 23, "\n", 1);
		
		Resources.versionLines = Resources.wrapText(Resources.getString(Resources.TEXT_VERSION), 23, "\n", 0);
		// The last two version lines are replaced with build and client identifiers, so the
		// version text must wrap to at least two lines.
		Resources.versionLines[Resources.versionLines.length - 2] = " 1-GB300-" + Main.getBuildNumber();
		Resources.versionLines[Resources.versionLines.length - 1] = " 3006-" + Main.getClientId();
		
		Resources.statusLines = Resources.wrapText(Resources.getString(Resources.TEXT_STATUS), 23, "\n", 1);
		Resources.wrapText(Resources.getString(Resources.TEXT_EXTRA), 23, "\n", 1);
		Resources.optionLines = Resources.wrapText(Resources.getString(Resources.TEXT_OPTIONS), 23, "\n", 1);
		
		String dt = Main.getDeviceTag();
		if (dt != null) {
			Resources.versionLines[Resources.versionLines.length - 1] += "-" + dt;
		}
		// Runs on the calling thread, so buildScreens() does not return until it finishes.
		new Resources().run();
		GameData.init();
		
		termsPanel = Widget.createPanel(176, 194, 0);
		Resources.applyStyle(termsPanel);
		
		Widget blank = Widget.createLabel("", Resources.bodyFont);
		termsPanel.setAlign(1);
		Widget spacer = Widget.createImage(11, 0);
		termsPanel.add(spacer);
		
		// The scrolling list is 4 px narrower than the screen, and its height leaves room for the
		// spacer image and blank label above it.
		listPanel = Widget.createPanel(172, 194 - spacer.height - blank.height, 1);
		listPanel.setScrollStep(Resources.bodyFont.height, 15);
		listPanel.setAlign(4);
		for (int i = 0; i < Resources.termsLines.length; i++) {
			Widget item = Widget.createLabel(Resources.termsLines[i], Resources.bodyFont, 1);
			listPanel.add(item);
		}
		termsPanel.add(blank);
		termsPanel.add(listPanel);
		busyBar = Widget.createProgressBar(122, 6, 0xaaaaff, 0xFF, 1);
		
		connectionPanel = Widget.createPanel(176, 194, 0);
		Resources.applyStyle(connectionPanel);
		connectionPanel.setAlign(0);
		
		// One option item is created per option line. The last item starts with the connecting
		// text, the busy bar follows, and then one label per status line, which updateList() later
		// rewrites.
		optionItems = new Widget[Resources.optionLines.length];
		for (int i = 0; i < optionItems.length - 1; i++) {
			optionItems[i] = Widget.createLabel("", Resources.bodyFont);
			connectionPanel.add(optionItems[i]);
		}
		optionItems[optionItems.length - 1] = Widget.createLabel(Resources.getString(Resources.MSG_CONNECTING), Resources.bodyFont);
		connectionPanel.add(optionItems[optionItems.length - 1]);
		connectionPanel.add(busyBar);
		
		listItems = new Widget[Resources.statusLines.length];
		for (int i = 0; i < Resources.statusLines.length; i++) {
			listItems[i] = Widget.createLabel(Resources.statusLines[i], Resources.bodyFont);
			connectionPanel.add(listItems[i]);
		}
		
		titleLabel = Widget.createLabel(Resources.getString(Resources.NUMBER_TITLE), Resources.bodyFont);
		subtitleLabel = Widget.createLabel(Resources.getString(Resources.NUMBER_PROMPT), Resources.bodyFont);
		// The field is sized for 12 characters plus padding, matching the 12-character maximum
		// checked in state 8.
		numberField = Widget.createTextField(Resources.bodyFont.charWidth * 12 + 4, Resources.bodyFont.height + 6, Resources.bodyFont, 11, 0xFFFFFF, 0, 1);
		numberPanel = Widget.createPanel(176, 194, 0);
		Resources.applyStyle(numberPanel);
		numberPanel.add(titleLabel);
		numberPanel.add(blank);
		numberPanel.add(subtitleLabel);
		numberPanel.add(numberField);
	}
	
	/**
	 * The loop runs until state 15, after which the midlet is destroyed and reports itself
	 * destroyed.
	 */
	public final void run() {
		loadResources();
		long lastRepaint = lastStateTime = System.currentTimeMillis();
		setState(1);
		for (;;) {
			if (state == 15) {
				break;
			}
			if (!paused) {
				// A dropped connection is checked once per loop and shown as the disconnected
				// dialog.
				if (Network.disconnected) {
					Network.disconnected = false;
					setState(19);
				}
				if (yieldMode) {
					Thread.yield();
				} else {
					try {
						Thread.sleep(80);
					} catch (Exception e) { }
				}
				long now = System.currentTimeMillis();
				// Most states update after 300 ms without a key or a timed update. States 11 and 1
				// instead update on every frame, so the connection list and the logo timer keep
				// advancing even while keys are being pressed.
				if (now - lastKeyTime > 300 && state != 11 && state != 1) {
					lastKeyTime = now;
					updateState();
				}
				// A frame is due after 40 ms, but the 80 ms sleep makes frames about 80 ms apart
				// unless yieldMode is set.
				if (now - lastRepaint > 40) {
					if (pendingDelay > 0) {
						pendingDelay -= 40;
						continue;
					}
					if (state == 13) {
						// The animation receives the previous frame's time, so it can advance by
						// the elapsed interval.
						animation.tick(lastRepaint);
					}
					if (state == 11 || state == 1) {
						updateState();
					}
					repaint();
					// Blocks until paint() has finished, so the flags that paint() clears are
					// settled before the next update.
					serviceRepaints();
					lastRepaint = now;
				}
			} else {
				try {
					Thread.sleep(100);
				} catch (Exception e) { }
			}
		}
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}
}
