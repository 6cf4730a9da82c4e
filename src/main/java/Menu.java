import javax.microedition.lcdui.Graphics;

/**
 * The game's menu: a main list (page 0) and text pages. Page 5, opened after the animation, shows
 * the rules; page 23, opened after a first log-in, shows the help. The menu plays the music of
 * media 4 while it is open, and starts the animation (state 13), the board (16) or the exit (15).
 */
final class Menu {
	
	// Texts of the menu in each option's section of strs.txt
	static final int ITEMS = 61;
	static final int LABEL_SELECT = 67;
	static final int LABEL_BACK = 68;
	static final int TITLE_WELCOME = 69;
	static final int TITLE_WELL_PLAYED = 70;
	
	// The main list: play, board, help, rules, about, version, exit
	static final int ITEM_COUNT = 7;
	
	final int width;
	final int height;
	boolean redraw = true;
	int page;
	int focus;
	int scroll;
	String title;
	String[] text;
	
	Menu(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Shows a page: 0 the main list, 1 to 4 help, rules, about and version, 5 the rules after
	 * the animation, 23 the help after a first log-in.
	 */
	void open(int page) {
		this.page = page;
		scroll = 0;
		redraw = true;
		switch (page) {
			case 0:
				title = "";
				text = null;
				break;
			case 5:
				show(Resources.getString(TITLE_WELL_PLAYED), Resources.rulesLines);
				break;
			case 23:
				show(Resources.getString(TITLE_WELCOME), Resources.helpLines);
				break;
			default:
				String[][] pages = { Resources.helpLines, Resources.rulesLines, Resources.aboutLines, Resources.versionLines };
				show(Resources.getString(ITEMS + 1 + page), pages[page - 1]);
		}
		if (text == null) {
			GameCanvas.setLeftLabel(Resources.getString(LABEL_SELECT));
			GameCanvas.setRightLabel(Resources.getString(Resources.LABEL_EXIT));
		} else {
			GameCanvas.setLeftLabel("");
			GameCanvas.setRightLabel(Resources.getString(LABEL_BACK));
		}
	}
	
	private void show(String title, String[] text) {
		this.title = title;
		this.text = text;
	}
	
	// Text lines that fit below the title
	private int rows() {
		return (height - titleHeight() - 4) / Resources.bodyFont.height;
	}
	
	private int titleHeight() {
		return Resources.softkeyFont.height + 6;
	}
	
	void update() {
		if (Sound.current == null || !Sound.current.playing) {
			Sound.playMusic(Resources.getMedia(4));
		}
		if (text != null) {
			if (GameCanvas.consumeKey(0x400) && scroll > 0) {
				scroll--;
				redraw = true;
			} else if (GameCanvas.consumeKey(0x1000) && scroll + rows() < text.length) {
				scroll++;
				redraw = true;
			} else if (GameCanvas.consumeKey(0x10000 | 0x20000 | 0x40000)) {
				open(0);
			}
			return;
		}
		if (GameCanvas.consumeKey(0x400)) {
			focus = (focus + ITEM_COUNT - 1) % ITEM_COUNT;
			redraw = true;
		} else if (GameCanvas.consumeKey(0x1000)) {
			focus = (focus + 1) % ITEM_COUNT;
			redraw = true;
		} else if (GameCanvas.consumeKey(0x10000)) {
			GameCanvas.setState(15);
		} else if (GameCanvas.consumeKey(0x20000 | 0x40000)) {
			switch (focus) {
				case 0:
					GameCanvas.setState(13);
					break;
				case 1:
					GameCanvas.setState(16);
					break;
				case 6:
					GameCanvas.setState(15);
					break;
				default:
					open(focus - 1);
			}
		}
	}
	
	void paint(Graphics g) {
		if (!redraw) {
			return;
		}
		redraw = false;
		g.setClip(0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		TextFont f = Resources.bodyFont;
		int y = titleHeight() + 2;
		if (text == null) {
			g.drawImage(Resources.getImage(11), width / 2, 2, Graphics.TOP | Graphics.HCENTER);
			y = Resources.getImage(11).getHeight() + 8;
			for (int i = 0; i < ITEM_COUNT; i++) {
				String s = i == 6 ? Resources.getString(Resources.LABEL_EXIT) : Resources.getString(ITEMS + i);
				if (i == focus) {
					g.setColor(0x0000FF);
					g.fillRoundRect(20, y, width - 40, f.height + 2, 6, 6);
				}
				g.setColor(i == focus ? 0xFFFFFF : 0x000000);
				g.setFont(f.font);
				g.drawString(s, width / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
				y += f.height + 4;
			}
			return;
		}
		g.setColor(0x000080);
		g.fillRect(0, 0, width, titleHeight());
		Resources.softkeyFont.drawString(g, (width - Resources.softkeyFont.stringWidth(title)) / 2, 3, title);
		for (int i = scroll; i < text.length && i < scroll + rows(); i++) {
			f.drawString(g, 4, y, text[i]);
			y += f.height;
		}
	}
}
