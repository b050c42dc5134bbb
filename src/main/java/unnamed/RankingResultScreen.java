/*
 * Paints the ranking screen for each state kept by RankingScreen. paintState is the entry point
 * and picks one routine per state. Banners and name or top-up entry are drawn by the
 * HighScoreEntry. The wait message, the top list and the two-option confirm screen are drawn here,
 * with stars beside the chosen option. drawBackground is shared by these routines and resets the
 * clip to the full 128x160 screen before drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RankingResultScreen extends RankingScreen
{

	public Image starImg = null;

	public HighScoreEntry entry = null;

	public RankingResultScreen(HighScoreEntry entry,int stage,long sessionId,String httpString)
	{
		super(entry.owner,entry.input,stage,sessionId,httpString);
		// A failed load is only printed, which leaves starImg null.
		try
		{
			if (starImg == null)
			{
				starImg = Image.createImage("/res/star.png");    		    	
			}
		}
		catch (Exception e)
		{
			System.out.println("star mull");
			e.printStackTrace();
		}

		this.entry = entry;

	}

	private final void drawBanner(Graphics g, String s) {
		entry.paint(g,s);
	}

	private final void drawRanking( Graphics graphics )
	{

		graphics.setColor( 0 );
		graphics.fillRect( 0, 0, 128, 160);

		int paddedScreenWidth = 128 ;
		int fontHeight = Layout.lineHeight;
		PinballCanvas game = PinballCanvas.instance;

		drawBackground( graphics );
		game.menu.paintScoreList( graphics, topTen);




		// Scoreboard ------------------------------------------------------- 
		if ( rank != 0 )
		{        	
			// Ranks 1 to 5 are already in the top list, so only a lower rank gets its own row
			// three lines above the bottom; with 10 pixel lines that row is at y 130.
			if ( rank > 5 )
			{
				// No estamos en la tabla, se muestra la posicion propia abajo
				String lastItem = "";

				lastItem += rank + ". " +  name + " " + score;

				TextBlock tb = new TextBlock( lastItem, 
						paddedScreenWidth, 
						fontHeight, 
						10, 
						Layout.font, 
						true,
						PinballCanvas.font );

				tb.setStyle( (byte) 3, 0, 16777215, 0 ); 
				tb.paint( graphics, 0, 160 - ( 3 * fontHeight));
			}
		}


		// Footer ----------------------------------------------------------- 
		game.menu.drawButton( graphics, null, PinballCanvas.texts[ ResourceIds.exitLabelId ],3,113,148 );
	}

	public final void paintState( Graphics graphics )
	{
		switch ( state )
		{
		case STATE_FETCH_ERROR:
		case STATE_SEND_ERROR:
			drawBanner( graphics, PinballCanvas.texts[ResourceIds.saveLabelId]);
			break;

		case STATE_SENDING:
		case STATE_EXIT:
		case STATE_FETCHING:
			// connecting to the network, a moment        	
			drawMessage( graphics, PinballCanvas.texts[ResourceIds.promptLabelId]);            
			break;

		case STATE_SHOW_RANKING:
			drawRanking(graphics);
			break;

		case STATE_READY_TO_SEND:
			// no conectado ( apretar enter para enviar )
			drawBanner( graphics,PinballCanvas.texts[ResourceIds.noticeLabelId]);            
			break;

		case STATE_ENTER_NAME: 
			entry.paintNameEntry(graphics,codeCtl,stage,sessionId,codeCtlChar,PinballCanvas.texts[ ResourceIds.aboutLabelId ]);
			break;

		case STATE_ENTER_TOP_UP: 
			entry.paintFullNameEntry(graphics,topUpCtl,stage,sessionId,topUpCtlChar,PinballCanvas.texts[ ResourceIds.loadLabelId ]);
			break;

		case STATE_CONFIRM:
			drawOptions( graphics );
			break;
		}
	}

	private final void drawMessage( Graphics g, String s ) {

		// Paint background, although not necessary in this case, for other menu types, when cursor moves
		drawBackground( g );

		// Create text block to display
		TextBlock tb = new TextBlock( s, 128 , Layout.lineHeight, 1, Layout.font, true, PinballCanvas.font  );
		tb.setStyle( (byte) 3, 0, 16777215, 0 ); 

		tb.paint( g, 0, 80 );
	}

	public final void drawBackground( Graphics g ) {

		g.setColor( 0 );
		g.setClip( 0, 0, 128, 160);
		g.fillRect( 0, 0, 128, 160);

		// The background image may be missing
		Image background = entry.owner.getBackground();
		// Without a background image the screen stays plain black.
		if( background != null ) {
			g.drawImage(background,0,0, 20 );

		}
	}

	private final void drawOptions( Graphics g )
	{
		drawBackground( g );
		int screenHeight = 160;
		int paddedScreenWidth = 128 - 28;
		int fontHeight = Layout.lineHeight;

		// Center menu
		String[] lines = PinballCanvas.lookupTexts(ResourceIds.tabLabelIds); 
		TextBlock tb = new TextBlock( lines[ 1 ], paddedScreenWidth - PinballCanvas.instance.margin*2, fontHeight, 10, Layout.font, true, PinballCanvas.font  );
		tb.setStyle( (byte) 3, 0, 16777215, 0 ); 
		TextBlock tbDone = new TextBlock( PinballCanvas.texts[ResourceIds.doneLabelId] , paddedScreenWidth - PinballCanvas.instance.margin*2, fontHeight, 10, Layout.font, true, PinballCanvas.font  );
		tbDone.setStyle( (byte) 3, 0, 16777215, 0 ); 

		// The menu height counts both labels plus three spacer lines. Two option lines and one
		// done line at 10 pixels give 60, so menuY is 50, the first option starts at 60 and the
		// done option at 90.
		int menuHeight = ( tb.lines.length + tbDone.lines.length + 3 ) * fontHeight; 
		int pos =0;
		int menuY = ( screenHeight  - menuHeight ) / 2;
		int posX = pos;
		int posY = menuY + fontHeight;

		tb.paint( g, posX + 14 + PinballCanvas.instance.margin, posY );

		// toggle 0 puts stars at both margins beside the first option, and toggle 1 puts them
		// beside the done option.
		if( toggle == 0) {
			g.setClip( 0, 0, 128, 160);
			g.drawImage( starImg, 0 + PinballCanvas.instance.margin, posY, 0);
			g.setClip( 0, 0, 128, 160);
			g.drawImage( starImg, 128 - PinballCanvas.instance.margin - 9, posY, 0);

		}

		posY = menuY + fontHeight +( ( tb.lines.length + 1 ) * fontHeight );

		tbDone.paint( g, posX + 14 + PinballCanvas.instance.margin , posY );	

		if( toggle == 1 ) {

			int count = posY;
			// A three-line done label moves its stars down one line.
			if( tbDone.lines.length == 3 ){
				count+=fontHeight;
			}
			g.setClip( 0, 0, 128, 160);
			g.drawImage( starImg, 0 + PinballCanvas.instance.margin, count, 0);
			g.setClip( 0, 0, 128, 160);
			g.drawImage( starImg, 128 - PinballCanvas.instance.margin - 9, count, 0);


		}
		PinballCanvas.instance.menu.drawButton( g, PinballCanvas.texts[ ResourceIds.footerLabelId ], PinballCanvas.texts[ ResourceIds.copyrightLabelId ],3, 113, 148);
	}

}
