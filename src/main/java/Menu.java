/*
 * A scrolling, blinking text menu. It shows at most five entries, each centred or laid out as a
 * label with a right-aligned number, and adds scroll arrows when there are more entries. Key
 * presses move the highlight or scroll the window, and confirm and back are reported to a
 * MenuListener. The absolute item index passed to the listener is always selected + start. draw
 * must run before onKey, because onKey reads visibleCount, which only draw sets.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class Menu {
	/**
	 * Row of the highlight inside the visible window, not inside items, so the highlighted item is
	 * items[selected + start].
	 */
	public int selected = 0;
	public String[] items;
	public int[] values;
	public MenuListener listener;
	/**
	 * Index of the first item shown. draw reads items[start] to items[start + visibleCount - 1].
	 */
	public int start;
	public int visibleCount;
	/**
	 * Vertical shift added to every drawn y, so the menu can sit inside a background that is
	 * centred on the screen.
	 */
	public int yOffset;
	public Sprite arrow;
	
	/**
	 * Both constructors set the same state and differ only in where the arrow sprite comes from.
	 * start stays 0.
	 */
	public Menu(SpriteLoader loader, MenuListener listener, String[] items, int[] values, int top) {
		this.listener = listener;
		this.items = items;
		this.values = values;
		this.yOffset = top;
		arrow = loader.load("arrow2.kspr");

	}

	public Menu(Popstar midlet, SpriteBank bank, MenuListener listener, String[] items, int[] values, int top) {
		this.listener = listener;
		this.items = items;
		this.values = values;
		this.yOffset = top;
		arrow = bank.getSprite("arrow2.spr");
	}
	
	public void draw(Graphics g) {
		
		// Row pitch is one pixel less than the font height, so rows are packed slightly tighter
		// than the font asks for.
		int textHeight = g.getFont().getHeight() - 1;
		
		
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		int n;
		
		// onKey reads visibleCount, so it depends on draw having run at least once.
		visibleCount = items.length;

		if (visibleCount > 5) {
			visibleCount = 5;
		}
		
		// The selected entry blinks
		for (n = 0; n < visibleCount; n++) {
			if (values == null) {
				if (n != selected ) { 
					// x centres the text in a 176-pixel width. y centres a block of visibleCount
					// rows in 144 pixels, then adds 4 and yOffset. For example, textHeight 15 with
					// 3 rows gives (144-45)/2 = 49, so row 1 is at 15+49+4 = 68 plus yOffset.
					g.drawString(items[n + start],
							(176 - g.getFont().stringWidth(items[n + start]))
								>> 1, 0 + textHeight * n + (144 - textHeight * visibleCount) / 2 + 4 + yOffset,
							0);
				} else {
					// Masking the clock with 511 gives a 512 ms cycle, and the entry is drawn only
					// in the first 256 ms, so it blinks at about 2 Hz.
					if ((System.currentTimeMillis() & 511) < 256)
						g.drawString(items[n + start],
								(176 - g.getFont().stringWidth(items[n + start]))
									>> 1, 0 + textHeight * n + (144 - textHeight * visibleCount) / 2 + 4 + yOffset,
								0);
				}
			} else {
				if (n != selected ) { 
					// With values present, the label is drawn from x 13 and the number is
					// right-aligned to end at x 168.
					g.drawString(items[n + start],
							13, 0 + textHeight * n + (144 - textHeight * visibleCount) / 2 + 4 + yOffset,
							0);
					g.drawString(
							"" + values[n + start],
							168 - g.getFont().stringWidth("" + values[n + start]),
							0 + textHeight * n + (144 - textHeight * visibleCount) / 2 + 4 + yOffset,
							0);
					
				} else {
					if ((System.currentTimeMillis() & 511) < 256) {
						g.drawString(items[n + start],
								13, 0 + textHeight * n + (144 - textHeight * visibleCount) / 2 + 4 + yOffset,
								0);
						g.drawString(
								"" + values[n + start],
								168 - g.getFont().stringWidth("" + values[n + start]),
								0 + textHeight * n + (144 - textHeight * visibleCount) / 2 + 4 + yOffset,
								0);
						
					}
				}
			}
		}
		
		// The arrows appear only when the list is longer than five. In the top window only the
		// lower arrow (frame 1, y 124) is drawn, in the last window only the upper one (frame 0, y
		// 10), and in between both.
		if (items.length > 5) {
			if (start == 0) {
				arrow.setPosition(142, 124 + yOffset);
				arrow.setFrame(1);
				arrow.draw(dg);
			} else if (start == items.length - 5) {
				arrow.setFrame(0);
				arrow.setPosition(142, 10 + yOffset);
				arrow.draw(dg);
			} else {
				arrow.setPosition(142, 124 + yOffset);
				arrow.setFrame(1);
				arrow.draw(dg);
				arrow.setFrame(0);
				arrow.setPosition(142, 10 + yOffset);
				arrow.draw(dg);
			}
		}

	}
	
	/**
	 * Confirm and back hand the absolute index and its label to the listener. Up and down either
	 * move the highlight or shift start, so a long list scrolls while the highlight stays in
	 * place.
	 */
	public void onKey(int key) {
		if (key == Popstar.KEY_SELECT) {
			listener.onMenuAction(this, selected + start, items[selected + start] );
		}
		if (key == Popstar.KEY_BACK) {
			listener.onMenuCancel(this, selected + start, items[selected + start]);
		}		
		if (key == Popstar.KEY_UP) { 
			// Up moves the highlight only while start is 0. Otherwise start shrinks by one and the
			// highlight keeps its row.
			if ( selected >= 1) {
				if (start == 0) { 
					selected--;
				} else {
					start--;
				}
			} else {
				if (selected == 2) {
					selected--;
				}
			}
		} else if (key == Popstar.KEY_DOWN) {
			// Down from row 0 always moves the highlight to row 1. After that it scrolls start
			// until the window reaches the end of items, and only then moves the highlight. With 7
			// items and selected 1, the presses advance start to 1 and then 2 before selected
			// grows.
			if (selected < visibleCount - 1) {
				if (selected >= 1) {
					if ( (start + visibleCount) == items.length) { 
						selected++;
					} else {
						start++;
					}
				} else {
					if (selected == 0) {
						selected++;
					}
				}
			}
		}
	}

}
