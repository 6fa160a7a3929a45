/*
 * Drives the game's front-end screens on a 128-pixel-wide canvas. A state number chooses what
 * paint draws and how keyPressed reacts, and setState also decides which soft-key labels appear.
 * Menu lists report choices back through onSelect and onCancel, which move between the main menu,
 * the overwrite and gender prompts, multi-tap name entry, face appearance, instructions and high
 * scores. The run loop repaints about every 50 ms and advances the name cursor after a one-second
 * pause. When a flag is raised, it also fetches the score list over HTTP. Starting a new or saved
 * game fills the shared GameScreen and clears running so the loop returns.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menu system. 
 */

public class MainMenu extends MenuCanvas implements Runnable {
	/**
	 * paint draws nothing until the constructor has finished building the sprites and lists.
	 */
	public boolean ready=false;
	public final static int MAIN_MENU=1;
	public final static int STATE_RESERVED=2;
	public final static int RETRIEVING_SCORES=3;
	public final static int HIGH_SCORES=4;
	public final static int OVERWRITE_PROMPT=5;
	public final static int GENDER_PROMPT=6;
	public final static int NAME_ENTRY=7;
	public final static int APPEARANCE=8;
	public final static int EXIT_CONFIRM=9;
	public final static int INSTRUCTIONS=10;
	/**
	 * Current screen, one of the constants above; change it through setState so the soft-key flags
	 * and labels stay in step.
	 */
	public int state;

	public Sprite menuBackground;
	public Sprite menuTop;
	public Sprite instructionsTop;
	public Sprite highscoreTop;
	public int unusedCount;

	//soft key sprites
	public Sprite softLeftSprite;
	public Sprite softRightSprite;

	//the lists
	public MenuList mainList;
	public MenuList overwriteList;
	public MenuList genderList;

	//the menu items
	public String[] mainMenuItems;
	public String[] yesNoItems={"Yes","No"};
	public String[] genderItems={"Boy","Girl"};

	//in the JME game loop
	public boolean running=true;
	
	public SaveStore saveStore;

	/**
	 * Static so positionFaces can place them without an instance; only the array for the chosen
	 * gender is filled, because onSelect clears both first.
	 */
	public static Sprite[] girlFaces=new Sprite[3];
	public static Sprite[] boyFaces=new Sprite[3];
	/**
	 * Points at boyFaces or girlFaces once a gender has been loaded, and is null before that.
	 */
	public Sprite[] faces=null;
	
	/**
	 * Set by the score download in run; HIGH_SCORES then shows a connect error instead of the
	 * list.
	 */
	public boolean scoreLoadFailed;

	/**
	 * Set only by the Exit item, so after running goes false a caller can tell quitting apart from
	 * starting a game.
	 */
	public boolean exitRequested=false;
	
	public boolean showSelectKey,showBackKey;
	public String selectLabel,backLabel;


	/**
	 * Frames per face part (hair, eyes, mouth), indexed by faceGender and then by part; row 0
	 * serves girls and row 1 boys, so a girl has 5 eye choices.
	 */
	public int[][] faceOptionCounts={{3,5,3},{3,3,3}};


	/**
	 * Key codes for '0' to '9'; index a selects keypadLetters[a] for multi-tap entry.
	 */
	public int[] keyCodes={48,49,50,51,52,53,54,55,56,57};
	public String[] keypadLetters={" ","!@#1","ABC2","DEF3","GHI4","JKL5","MNO6","PQRS7","TUV8","WXYZ9"};

	//for the instuctions screen
	public String[] instructionLines={ "You are on your way","to become a world","famous popstar.","Be sure that every",
			"basic human need is","fulfilled before","going on tour. If ","you perform well you",
			"will end up in the","world highscore","list available at:","scoreboard.example",
			"Use the left softkey","for selections. The","right softkey will","take you back. Use","the arrows to","navigate."};
	/**
	 * First instruction line shown; it moves in steps of 6, one page of the 18 lines.
	 */
	public int instructionScroll=0;

	/**
	 * Chosen frame per face part, kept between 0 and its faceOptionCounts entry minus one.
	 */
	public int[] faceValues=new int[3];
	public int faceCursor=0;

	public Sprite cursorSprite;
	public Sprite arrowSprite;
	
	public Popstar popstar;

	/**
	 * Score text read from the server: even slots hold a ranked name and odd slots the matching
	 * value, giving 30 rows of two.
	 */
	public String[] scoreLines=new String[60];

	public int scoreScroll=0;
	public GameScreen gameState;

	/**
	 * Player name buffer of six characters, where a blank means the slot is unused; charIndex is
	 * the next letter to show on the current key.
	 */
	public char[] nameChars=new char[6];
	public int charIndex=0;


	public int lastKeyCode;
	/**
	 * Time of the last digit press, or -1 when no letter is pending; both run and keyPressed read
	 * it to decide when to move the cursor.
	 */
	public long keyPressTime=-1l;
	public int nameCursor=0;
	public Random random;
	public Font font;
	public final int fixedOne=1;
	public final int fixedZero=0;
	public int faceGender=0;
	/**
	 * Raised by onSelect and consumed by run, so the network read happens on the run thread rather
	 * than in key handling.
	 */
	public boolean loadingScores=false;

	public MainMenu(Popstar popstar,GameScreen gameState,SaveStore saveStore,Random random){
		this.popstar=popstar;
		this.gameState=gameState;
		this.saveStore=saveStore;
		this.random=random;
		font=popstar.getBoldFont();
		menuBackground=ResourceLoader.getSprite("menubg.kspr");
		for(int a=0;a<nameChars.length;a++){
			nameChars[a]=' ';
		}

		cursorSprite=ResourceLoader.getSprite("arrow1.kspr");
		softLeftSprite=ResourceLoader.getSprite("soft1.kspr");
		softRightSprite=ResourceLoader.getSprite("soft2.kspr");

		//main menu
		menuTop=ResourceLoader.getSprite("menutop.kspr");
		// Centres each header around x=35 at y=6; a header 40 pixels wide would start at x=15.
		menuTop.setPosition((35-menuTop.width/2),6);

		instructionsTop=ResourceLoader.getSprite("instructionstop.kspr");
		instructionsTop.setPosition((35-instructionsTop.width/2),6);


		highscoreTop=ResourceLoader.getSprite("highscoretop.kspr");
		highscoreTop.setPosition((35-highscoreTop.width/2),6);		


		//list item arrow
		arrowSprite=ResourceLoader.getSprite("arrow2.kspr");
		String[] menuItems1={"New game","Continue","High scores","Instructions","Exit"};
		String[] menuItems2={"New game","High scores","Instructions","Exit"};
		if(saveStore.hasRecordStore()){
			mainMenuItems=menuItems1;
		}else{
			mainMenuItems=menuItems2;
		}
		mainList=new MenuList(this,arrowSprite,mainMenuItems,null,0);
		// Offset 9 pushes these lists below the prompt text painted at y=47.
		overwriteList=new MenuList(this,arrowSprite,yesNoItems,null,9);

		//gender list
		genderList=new MenuList(this,arrowSprite,genderItems,null,9);
		if(saveStore.hasRecordStore()){
			mainList.selected=1;
		}

		setState(MAIN_MENU);
		ready=true;
	}
	/**
	 * Boy parts stack 25 pixels apart at y=28, 53 and 78, while girl parts use fixed positions.
	 */
	public static void positionFaces(){
		for(int a=0;a<3;a++){
			if(boyFaces[a]!=null){
				boyFaces[a].setPosition(63,10+a*25+18);
			}
			if(girlFaces[a]!=null){
				if(a==0){
					girlFaces[a].setPosition(62,25);
				}
				if(a==1){
					girlFaces[a].setPosition(76,54);
				}
				if(a==2){
					girlFaces[a].setPosition(76,67);
				}
			}
		}
	}
	/**
	 * Clears both soft keys and resets their labels, then turns on the ones the new state uses. In
	 * NAME_ENTRY the back key reads "Clear" rather than "Back" once the cursor has left position
	 * 0. keyPressed calls this with the current state to refresh those labels.
	 */
	private void setState(int state){
		this.state=state;
		showSelectKey=false;
		showBackKey=false;
		selectLabel="Select";
		backLabel="Back";
		if(state==MAIN_MENU){
			showSelectKey=true;
		}
		if(state==MAIN_MENU){
			showSelectKey=true;
		}
		if(state==OVERWRITE_PROMPT||state==GENDER_PROMPT){
			showSelectKey=true;
			showBackKey=true;
		}
		if(state==INSTRUCTIONS||state==HIGH_SCORES){
			showBackKey=true;
		}
		if(state==NAME_ENTRY){
			selectLabel="Accept";
			if(nameCursor==0){
				backLabel="Back";
			}else{
				backLabel="Clear";
			}
			showSelectKey=true;
			showBackKey=true;
		}
		if(state==APPEARANCE){
			faceCursor=0;
			selectLabel="Accept";
			backLabel="Back";
			showSelectKey=true;
			showBackKey=true;
		}
	}
	public void run(){
		while(running){
			// Draws a value every frame, so numbers taken later from the shared generator depend
			// on how long the menu ran.
			random.nextInt();
			repaint();
			serviceRepaints();

			try{
				Thread.sleep(50);
			}catch(Exception f){

			}
			synchronized(this){
				// Ends a multi-tap letter: after a second with no further digit, the cursor moves
				// right (held at the last slot) and the next digit starts from its first letter.
				if(state==NAME_ENTRY&&System.currentTimeMillis()-keyPressTime>1000l&&keyPressTime!=-1l){
					nameCursor++;
					keyPressTime=-1;
					charIndex=0;
					if(nameCursor>=nameChars.length){
						nameCursor=nameChars.length-1;
					}
				}
			}
			if(loadingScores){

				StreamConnection c=null;
				InputStream is=null;
				scoreLoadFailed=false;
				try{        				
					// Blocking HTTP read on this thread; the screen keeps showing "Retrieving
					// data..." until it ends.
					c=(StreamConnection)Connector.open("http://www.scoreboard.example/Popstar/Popstar.nsf/getlist");
					try{
						is=c.openInputStream();
						for(int a=0;a<scoreLines.length;a++){
							StringBuffer currentList;
							// Even entries get a rank prefix, so entry 4 starts with "3. ".
							if(a%2==0){
								currentList=new StringBuffer((a/2+1)+". ");
							}else{
								currentList=new StringBuffer("");
							}
							//entries end at any control character or at the end of the stream
							int thisChar=is.read();
							// Bytes of 31 or below, including -1 at end of stream, end the entry;
							// once the stream ends, every remaining entry holds only its prefix or
							// nothing.
							if(thisChar>31){
								currentList.append((char)thisChar);
							}
							while(true){
								thisChar=is.read();
								if(thisChar>31){
									currentList.append((char)thisChar);
								}else{
									break;
								}
							}

							scoreLines[a]=currentList.toString();

						}
					}finally{
						// Closes the stream and then the connection even when reading throws.
						if(is!=null){
							is.close();}
						if(c!=null)c.close();
					}
				}catch(Exception d){
					// Any failure in opening, reading or closing lands here; the state still moves
					// to HIGH_SCORES, which then shows the error text.
					scoreLoadFailed=true;
				}
				setState(HIGH_SCORES);
				repaint();
				loadingScores=false;
			}
		}
	}
	/**
	 * Synchronized with keyPressed and with the cursor timer in run, so a frame never sees
	 * half-updated name or list state.
	 */
	public synchronized void paint(Graphics g){
		if(!ready)return;
		DirectGraphics dg=DirectUtils.getDirectGraphics(g);
		g.setColor(0,0,0);
		g.setFont(popstar.getBoldFont());
		if(state==MAIN_MENU){
			//fill bg
			menuBackground.draw(dg);
			menuTop.draw(dg);
			mainList.paintList(g);
		}else if(state==INSTRUCTIONS){
			g.setFont(popstar.getSmallBoldFont());
			menuBackground.draw(dg);//fill bg
			instructionsTop.draw(dg);
			for(int a=0;a<6;a++){
				g.drawString(instructionLines[a+instructionScroll],13,36+12*a,20);
			}
			if(instructionScroll>0){
				arrowSprite.setFrame(0);
				arrowSprite.setPosition(55,18);
				arrowSprite.draw(dg);

			}
			if(instructionScroll<instructionLines.length-6){
				arrowSprite.setPosition(55,110);
				arrowSprite.setFrame(1);
				arrowSprite.draw(dg);
			}

		}else if(state==OVERWRITE_PROMPT){
			//fill bg,
			//draw top
			menuBackground.draw(dg);
			menuTop.draw(dg);
			//show list
			String text="Overwrite old?";
			// Centres text on the 128-pixel width, so a 60-pixel string starts at x=34.
			g.drawString(text,(128-font.stringWidth(text))>>1,47,20);

			overwriteList.paintList(g);
		}else if(state==GENDER_PROMPT){
			menuBackground.draw(dg);
			menuTop.draw(dg);
			String text="Select gender:";
			g.drawString(text,(128-font.stringWidth(text))>>1,47,20);

			genderList.paintList(g);

		}else if(state==NAME_ENTRY){
			menuBackground.draw(dg);
			menuTop.draw(dg);
			String text="Enter name:";
			g.drawString(text,(128-font.stringWidth(text))>>1,47,20);
			// Six character cells 15 pixels apart starting at x=26; blank cells show a small dot,
			// and the cursor cell is framed by lines above and below.
			int xPos=26;
			for(int a=0;a<nameChars.length;a++){
				String thisChar=""+nameChars[a];
				if(!thisChar.equals(" ")){
					g.drawString(thisChar,xPos-font.stringWidth(thisChar)/2,69,20);
				}else{
					g.fillRect(xPos-2,74,2,2);
				}
				if(nameCursor==a){
					g.drawLine(xPos-7,66,xPos+5,66);
					g.drawLine(xPos-7,85,xPos+5,85);

				}
				xPos+=15;
			}

		}else if(state==APPEARANCE){
			menuBackground.draw(dg);
			menuTop.draw(dg);
			for(int a=0;a<3;a++){
				faces[a].setFrame(faceValues[a]);
				faces[a].draw(dg);
			}
			g.drawString("SELECT",14,47,20);
			if(faceCursor==0){
				g.drawString("HAIR",22,64,20);
			}
			if(faceCursor==1){
				g.drawString("EYES",19,64,20);
			}
			if(faceCursor==2){
				g.drawString("MOUTH",15,64,20);
			}
			// The cursor moves 21 pixels per face part, starting at y=32.
			cursorSprite.setPosition(113,21*faceCursor+32);
			cursorSprite.draw(dg);			

		}else if(state==RETRIEVING_SCORES){
			menuBackground.draw(dg);
			highscoreTop.draw(dg);
			String text="Retrieving";
			g.drawString(text,(128-g.getFont().stringWidth(text))>>1,50,20);
			text="data...";
			g.drawString(text,(128-g.getFont().stringWidth(text))>>1,67,20);

		}else if(state==HIGH_SCORES){
			g.setFont(popstar.getSmallBoldFont());
			menuBackground.draw(dg);
			highscoreTop.draw(dg);
			if(!scoreLoadFailed){
				for(int a=0;a<6;a++){
					// Row a shows entries 2a and 2a+1, shifted by twice scoreScroll; names start
					// at x=13 and values are right-aligned to x=120, so a scroll of 24 reaches
					// entries 58 and 59.
					g.drawString(scoreLines[a*2+scoreScroll*2],13,36+12*a,20);
					g.drawString(scoreLines[a*2+scoreScroll*2+1],120-g.getFont().stringWidth(scoreLines[a*2+scoreScroll*2+1]),36+12*a,20);
				}
				if(scoreScroll>0){
					arrowSprite.setFrame(0);
					arrowSprite.setPosition(55,18);
					arrowSprite.draw(dg);
				}
				if(scoreScroll<scoreLines.length/2-6){
					arrowSprite.setPosition(55,110);
					arrowSprite.setFrame(1);
					arrowSprite.draw(dg);
				}
			}else{
				g.setFont(popstar.getBoldFont());
				String text="Unable to";
				g.drawString(text,(128-g.getFont().stringWidth(text))/2,50,20);
				text="connect";
				g.drawString(text,(128-g.getFont().stringWidth(text))/2,67,20);
			}

		}
		g.setFont(popstar.getSmallBoldFont());
		g.setColor(0,0,0);
		if(showSelectKey){
			softLeftSprite.setPosition(16,121);
			softLeftSprite.draw(dg);
			// The label is centred over the soft-key sprite, one pixel to the left.
			g.drawString(selectLabel,-1+softLeftSprite.x+(softLeftSprite.width-g.getFont().stringWidth(selectLabel))/2,120,20);
		}
		if(showBackKey){
			softRightSprite.setPosition(77,121);
			int lText=softRightSprite.x+(softRightSprite.width-g.getFont().stringWidth(backLabel))/2;
			softRightSprite.draw(dg);

			g.setColor(0,0,0);
			g.drawString(backLabel,lText,120,20);
		}

	}

	public synchronized void keyPressed(int keyCode){
		if(state==MainMenu.INSTRUCTIONS){
			if(keyCode==Popstar.KEY_BACK||keyCode==Popstar.KEY_FIRE){
				setState(MainMenu.MAIN_MENU);
			}
			// With 18 lines, the bound of 11 lets the scroll go 0, 6, 12 and stop there.
			if(keyCode==Popstar.KEY_DOWN&&instructionScroll<instructionLines.length-7){
				instructionScroll+=6;
			}
			if(keyCode==Popstar.KEY_UP&&instructionScroll>0){
				instructionScroll-=6;
			}

		}else if(state==MAIN_MENU){
			mainList.handleKey(keyCode);
		}else if(state==OVERWRITE_PROMPT){
			overwriteList.handleKey(keyCode);
		}else if(state==GENDER_PROMPT){
			genderList.handleKey(keyCode);
		}else if(state==NAME_ENTRY){
			// Multi-tap entry: a different digit pressed while a letter is pending first commits
			// that letter by advancing the cursor. The current slot then gets the letter at
			// charIndex, which wraps over that key's letters, so pressing '2' three times gives A,
			// B, C.
			for(int a=0;a<keyCodes.length;a++){
				if(keyCode==keyCodes[a]){
					if(lastKeyCode!=keyCode&&lastKeyCode!=-1&&keyPressTime!=-1){
						nameCursor++;
						keyPressTime=-1;
						if(nameCursor>=nameChars.length){
							nameCursor=nameChars.length-1;
						}
						charIndex=0;
					}
					nameChars[nameCursor]=keypadLetters[a].charAt(charIndex);
					lastKeyCode=keyCode;
					charIndex++;
					keyPressTime=System.currentTimeMillis();
					charIndex=charIndex%keypadLetters[a].length();
					setState(state);
				}
			}
			// At position 0 this returns to the gender prompt. Otherwise a pending letter is
			// committed first, then the cursor steps back and that slot is blanked, which removes
			// the letter just typed. At the last slot, the cursor steps back only if that slot is
			// already blank.
			if(keyCode==Popstar.KEY_BACK||keyCode==Popstar.KEY_FIRE){
				if(nameCursor==0){
					setState(MainMenu.GENDER_PROMPT);
				}
				if(System.currentTimeMillis()-keyPressTime<1000l&&keyPressTime!=-1l){
					nameCursor++;
					keyPressTime=-1;
					charIndex=0;
					if(nameCursor>=nameChars.length){
						nameCursor=nameChars.length-1;
					}
				}
				if(nameCursor<nameChars.length-1){
					charIndex=0;
					nameCursor--;
					lastKeyCode=-1;
					if(nameCursor<0){
						nameCursor=0;
					}
					nameChars[nameCursor]=' ';
				}else{
					lastKeyCode=-1;
					charIndex=0;
					if(nameChars[nameCursor]==' '){
						nameCursor--;
					}
					nameChars[nameCursor]=' ';


				}
				setState(state);
			}
			if(keyCode==Popstar.KEY_SELECT){
				// New game stats: hunger 1 to 10000, tiredness 0 to 9999, the other values zeroed
				// and 500 credits; the name is copied as all six characters, blank padding
				// included.
				gameState.hunger=10000-Math.abs(random.nextInt())%10000;
				gameState.tiredness=Math.abs(random.nextInt())%10000;
				gameState.skill=0;
				gameState.cleanliness=0;
				gameState.gearBonus=0;
				gameState.fame=0;
				gameState.credits=500;

				gameState.playerName="";
				for(int a=0;a<gameState.gearOwned.length;a++){
					gameState.gearOwned[a]=false;
				}
				gameState.lastTickMillis=System.currentTimeMillis();
				for(int a=0;a<nameChars.length;a++){
					gameState.playerName=gameState.playerName+nameChars[a];
				}
				setState(MainMenu.APPEARANCE);
			}
		}else if(state==APPEARANCE){
			if(keyCode==Popstar.KEY_BACK||keyCode==Popstar.KEY_FIRE){
				setState(MainMenu.NAME_ENTRY);
			}
			// faceCursor stays between 0 and 2, one value per face part.
			if(keyCode==Popstar.KEY_DOWN){
				faceCursor++;
				if(faceCursor>2){
					faceCursor=2;
				}
			}
			if(keyCode==Popstar.KEY_UP){
				faceCursor--;
				if(faceCursor<0){
					faceCursor=0;
				}
			}
			if(keyCode==Popstar.KEY_SELECT){
				// Clearing running lets run return, so the game can start with the stats set at
				// name entry.
				running=false;
				gameState.elapsedMillis=0;

				gameState.sleepText=gameState.welcomeTexts[Math.abs(random.nextInt())%gameState.welcomeTexts.length];
			}
			// Right and left wrap the part's frame; for a girl's eyes (5 choices), right goes from
			// 4 to 0 and left from 0 to 4.
			if(keyCode==Popstar.KEY_RIGHT){
				faceValues[faceCursor]++;
				faceValues[faceCursor]%=faceOptionCounts[faceGender][faceCursor];
			}
			if(keyCode==Popstar.KEY_LEFT){
				faceValues[faceCursor]--;
				if(faceValues[faceCursor]<0){
					faceValues[faceCursor]=faceOptionCounts[faceGender][faceCursor]-1;
				}
			}


		}else if(state==EXIT_CONFIRM){
			running=false;
		}else if(state==HIGH_SCORES){
			if(keyCode==Popstar.KEY_BACK||keyCode==Popstar.KEY_FIRE){
				setState(MainMenu.MAIN_MENU);
			}
			if(keyCode==Popstar.KEY_UP){
				if(scoreScroll>0){
					scoreScroll-=6;
				}
			}
			if(keyCode==Popstar.KEY_DOWN){
				// Same limit as paint, so the last page shows entries 48 to 59.
				if(scoreScroll<scoreLines.length/2-6){
					scoreScroll+=6;
				}
			}

		}

	}

	/**
	 * faceGender 1 means boy here, matching row 1 of faceOptionCounts.
	 */
	public void loadBoyFaces(){
		faceGender=1;
		ResourceLoader.loadSprites(2);
		for(int a=0;a<3;a++){
			boyFaces[a]=ResourceLoader.getSprite("bface"+(a+1)+".kspr");
			boyFaces[a].setFrame(faceValues[a]);
		}
		faces=boyFaces;
		positionFaces();
	}
	public void loadGirlFaces(){
		faceGender=0;
		ResourceLoader.loadSprites(3);
		for(int a=0;a<3;a++){
			girlFaces[a]=ResourceLoader.getSprite("gface"+(a+1)+".kspr");
			girlFaces[a].setFrame(faceValues[a]);
		}
		faces=girlFaces;
		positionFaces();
	}
	/**
	 * Main-list choices are matched by their text, so the position of "Continue" in the list
	 * doesn't matter.
	 */
	public void onSelect(MenuList c,int itemNumber,String item){
		if(c==mainList){
			if(item.equals("Instructions")){
				setState(MainMenu.INSTRUCTIONS);
			}else if(item.equals("New game")){
				if(!saveStore.hasRecordStore()){
					setState(MainMenu.GENDER_PROMPT);
				}else{
					setState(MainMenu.OVERWRITE_PROMPT);
				}
			}if(item.equals("Continue")){
				saveStore.load(this,gameState);
				// Time since the save is taken as an absolute difference, then advanced at five
				// times that amount in the mode set by the two flags.
				long millsDiff=Math.abs(System.currentTimeMillis()-gameState.lastTickMillis);
				gameState.advanceTime(millsDiff*5l,true,false);


				// The text comes from the first stat found below -10000, checked in the order
				// tiredness, hunger, skill, cleanliness. If none qualifies, credits under 500 or
				// not picks between the remaining two groups.
				if(gameState.tiredness<-10000){
					gameState.sleepText=gameState.tiredTexts[Math.abs(random.nextInt())%gameState.tiredTexts.length];
				}else if(gameState.hunger<-10000){
					gameState.sleepText=gameState.hungryTexts[Math.abs(random.nextInt())%gameState.hungryTexts.length];
				}else if(gameState.skill<-10000){
					gameState.sleepText=gameState.reluctantTexts[Math.abs(random.nextInt())%gameState.reluctantTexts.length];
				}else if(gameState.cleanliness<-10000){
					gameState.sleepText=gameState.messyTexts[Math.abs(random.nextInt())%gameState.messyTexts.length];
				}else if(gameState.credits<500){
					gameState.sleepText=gameState.happyTexts[Math.abs(random.nextInt())%gameState.happyTexts.length];
				}else{
					gameState.sleepText=gameState.fineTexts[Math.abs(random.nextInt())%gameState.fineTexts.length];
				}
				running=false;
			} 
			// Only switches screens and raises the flag; run does the download on its next pass.
			if(item.equals("High scores")){
				setState(MainMenu.RETRIEVING_SCORES);
				repaint();
				loadingScores=true;

			}
			if(item.equals("Exit")){
				running=false;
				exitRequested=true;
			}
		}else if(c==overwriteList){
			if(itemNumber==0){
				setState(MainMenu.GENDER_PROMPT);
			}else{
				setState(MAIN_MENU);
			}
		}
		if(c==genderList){
			// Drops both genders' sprites and requests a collection before loading one set, and
			// every face part starts at frame 1. Item 0 is "Boy".
			for(int a=0;a<3;a++){
				girlFaces[a]=null;
				boyFaces[a]=null;
			}
			System.gc();
			if(itemNumber==0){
				for(int a=0;a<faceValues.length;a++){
					faceValues[a]=1;
				}

				loadBoyFaces();
			}else{
				for(int a=0;a<faceValues.length;a++){
					faceValues[a]=1;
				}

				loadGirlFaces();
			}
			setState(MainMenu.NAME_ENTRY);
		}

	}
	/**
	 * Any back key in a list returns to the main menu.
	 */
	public void onCancel(MenuList c,int itemNumber,String item){
		setState(MainMenu.MAIN_MENU);

	}
	/**
	 * Rebuilds the face sprites for the stored faceGender if they were dropped, then places them
	 * and applies the chosen frames; it returns the shared static array.
	 */
	public Sprite[] getFaces(){

		if(faces!=null){
			positionFaces();
			for(int a=0;a<3;a++){
				faces[a].setFrame(faceValues[a]);

			}
		}else{
			if(faceGender==1){
				loadBoyFaces();
			}else{
				loadGirlFaces();
			}
			positionFaces();
			for(int a=0;a<3;a++){
				faces[a].setFrame(faceValues[a]);

			}
		}


		return faces;
	}
	public int[] getFaceValues(){
		return faceValues;
	}
}
