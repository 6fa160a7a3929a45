/*
 * Draws a short text list centred on a 128-pixel screen, showing at most five entries from
 * firstVisible with the selected one blinking. Select and back keys are passed to the MenuCanvas
 * owner with the absolute item index, and the arrow keys move either the highlight or the visible
 * window.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class MenuList{
	/**
	 * Index of the highlight within the visible rows; the chosen item is
	 * items[selected+firstVisible].
	 */
	public int selected=0;
	public String[] items;
	/**
	 * Optional numbers shown right-aligned beside each item; null gives centred labels.
	 */
	public int[] values;
	public MenuCanvas parent;
	public int firstVisible;
	/**
	 * Assigned only in paintList, so handleKey's down key does nothing until the list has been
	 * painted once.
	 */
	public int visibleCount;
	public int offset;
	public Sprite scrollers;
	public MenuList(MenuCanvas parent,Sprite scrollers,String[] items,int[] values,int offset){
		this.scrollers=scrollers;
		this.parent=parent;
		this.items=items;
		this.values=values;
		this.offset=offset;
	}
	public void paintList(Graphics g){
		// Rows are centred vertically: with 12-pixel rows and five items, (128-60)/2 = 34, so row
		// 0 sits at y=38 plus offset.
		int textHeight=g.getFont().getHeight()-1;
		DirectGraphics dg=DirectUtils.getDirectGraphics(g);
		visibleCount=items.length;
		if(visibleCount>5){
			visibleCount=5;
		}
		for(int b=0;b<visibleCount;b++){
			if(values==null){
				if(b!=selected){
					g.drawString(items[b+firstVisible],(128-g.getFont().stringWidth(items[b+firstVisible]))>>1,4+textHeight*b+(128-textHeight*visibleCount)/2+offset,20);
				}else{
					// The selected row is drawn only during the first 256 ms of each 512 ms cycle,
					// which makes it blink.
					if(System.currentTimeMillis()%512l<256l){
						g.drawString(items[b+firstVisible],(128-g.getFont().stringWidth(items[b+firstVisible]))>>1,4+textHeight*b+(128-textHeight*visibleCount)/2+offset,20);
					}
				}
			}else{
				if(b!=selected){
					g.drawString(items[b+firstVisible],13,4+textHeight*b+(128-textHeight*visibleCount)/2+offset,20);
					g.drawString(""+values[b+firstVisible],120-g.getFont().stringWidth(""+values[b+firstVisible]),4+textHeight*b+(128-textHeight*visibleCount)/2+offset,20);
				}else{
					if(System.currentTimeMillis()%512l<256l){
						g.drawString(items[b+firstVisible],13,4+textHeight*b+(128-textHeight*visibleCount)/2+offset,20);
						g.drawString(""+values[b+firstVisible],120-g.getFont().stringWidth(""+values[b+firstVisible]),4+textHeight*b+(128-textHeight*visibleCount)/2+offset,20);

					}
				}
			}
		}
		// Arrows show only when there are more than five items: down at the top, up at the bottom,
		// and both in between.
		if(items.length>5){
			if(firstVisible==0){
				scrollers.setPosition(60,110);
				scrollers.setFrame(1);
				scrollers.draw(dg);
			}else if(firstVisible==items.length-5){
				scrollers.setFrame(0);
				scrollers.setPosition(60,18);
				scrollers.draw(dg);				
			}else{
				scrollers.setPosition(60,110);
				scrollers.setFrame(1);
				scrollers.draw(dg);
				scrollers.setFrame(0);
				scrollers.setPosition(60,18);
				scrollers.draw(dg);
			}
		}
	}
	public void handleKey(int keyCode){
		if(keyCode==Popstar.KEY_SELECT){
			parent.onSelect(this,selected+firstVisible,items[selected+firstVisible]);
		}
		if(keyCode==Popstar.KEY_BACK||keyCode==Popstar.KEY_FIRE){
			parent.onCancel(this,selected+firstVisible,items[selected+firstVisible]);
		}
		// Up scrolls the window while firstVisible is above 0 and otherwise moves the highlight;
		// at row 0 nothing happens.
		if(keyCode==Popstar.KEY_UP){
			if(selected>=1){
				if(firstVisible==0){
					selected--;
				}else{
					firstVisible--;
				}
			}else if(selected==2){
				selected--;
			}

		}else if(keyCode==Popstar.KEY_DOWN){
			// Down from row 0 moves to row 1. From higher rows it scrolls the window until the
			// window's end meets the list's end, then moves the highlight, stopping at the last
			// visible row.
			if(selected<visibleCount-1){
				if(selected>=1){

					if(firstVisible+visibleCount==items.length){
						selected++;
					}else{
						firstVisible++;
					}
				}else if(selected==0){
					selected++;
				}
			}
		}
	}
}
