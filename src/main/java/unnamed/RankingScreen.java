/*
 * Drives the online ranking flow as a state machine. The player picks a three-character code and a
 * nine-symbol top-up key, sendCode sends them with an HTTP GET, and on success fetchRanking
 * downloads the top list. processInput drains the KeyBuffer according to the current state, while
 * sendCode and fetchRanking block on the network and change state through setState, which repaints
 * at once. Both replies are '#'-terminated tokens read by nextToken through the shared parsePos
 * cursor. Callers poll isFinished, which is true once a key has set STATE_EXIT.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;

public abstract class RankingScreen {
 	public long deadline = 0;
	public String status=null;
	public int[] letterIndexes={0,0,0};
	/**
	 * 37 entries, indexes 0 to 36, which the name editor wraps at both ends.
	 */
	public static final String[] letters={"A","B","C","D","E","F","G","H","I","J","K","L",
									"M","N","O","P","Q","R","S","T","U","V","W","X",
									"Y","Z","-","0","1","2","3","4","5","6","7","8",
									"9"};
	public int[] digitIndexes={0,0,0,0,0,0,0,0,0};
	/**
	 * 12 entries, indexes 0 to 11, cycled by the top-up editor.
	 */
	public static final String[] symbols={"+","-","0","1","2","3","4","5","6","7","8","9"};
	static final int STATE_FETCH_ERROR=0;
	static final int STATE_SEND_ERROR=3;
	static final int STATE_SENDING=4;
	static final int STATE_EXIT=5;
	static final int STATE_FETCHING=6;
	static final int STATE_SHOW_RANKING=7;
	static final int STATE_READY_TO_SEND=8;
	static final int STATE_ENTER_NAME=9;
	static final int STATE_ENTER_TOP_UP=10;
	static final int STATE_CONFIRM=11;
	public int responseCode=0;
	public int state;
	public int parsePos=0;//posicion que se ha ido parseando de la cadena que recibimos con el ranking
	public String[][]topTen=null;//tabla de puntuaciones
	/**
	 * All dashes is the unset value that sendCode tests for, so an unedited code or key sends the
	 * player back to the matching entry state.
	 */
	public char[] codeCtl={'-','-','-'};
	public int codeCtlChar;
	public char[] topUpCtl={'-','-','-','-','-','-','-','-','-'};
	public int topUpCtlChar;
	public int toggle=0;

	public HttpConnection hc=null;//conexion http
	public String httpString;
	public KeyBuffer input=null;
	public String code=null;
	public int stage=0;
	public long sessionId=0;
	public int rank=0;
	public String name=null;
	public int score=0;
	public Canvas canvas;

	public RankingScreen(Canvas canvas,KeyBuffer input,int stage,long sessionId,String httpString){
		this.httpString=httpString.toString();
		this.code="---";
		this.input=input;
		this.canvas=canvas;
		this.stage=stage;
		this.sessionId=sessionId;
		status = "vacio";
	}
	/**
	 * serviceRepaints blocks until the repaint is done, so the new state is on screen before any
	 * blocking network call that follows.
	 */
	public final void setState(int s){
		this.state=s;
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * Envia el code y la clave de recarga al servidor y,
	 * si la respuesta trae posicion, pide el ranking.
	 * 
	 * @param stage	
	 * @param code		code de tres caracteres del jugador
	 * @param sessionId
	 * @param topUp		clave de recarga
	 */
	public final void sendCode(int stage, String code,long sessionId, String topUp){	

		InputStream is = null;
		int longitud;	// length of the input message

		deadline = System.currentTimeMillis() + 5;
		setState(STATE_SENDING);
		
		this.code=code;
		this.sessionId=sessionId;
		this.stage=stage;

		// Missing input is asked for in order: the code first, then the top-up key.
		if (code.compareTo("---")==0) {
			setState(STATE_ENTER_NAME);
			return;
		}

		if (topUp.compareTo("---------")==0) {
			setState(STATE_ENTER_TOP_UP);
			return;
		}

		String u="&p1="+code+"&p2="+String.valueOf(stage)+"&p3="+String.valueOf(sessionId)+"&s="+"APP_ID_PLACEHOLDER"+ "&tl="+topUp;
		String url=this.httpString+u;
		// httpString may lack the scheme, and "http:" is then put in front of it.
		if (!url.startsWith("http:")){
			url="http:"+this.httpString+u;
		}
		System.out.println("cadena--->"+url);

		try {
			hc = (HttpConnection) Connector.open (url);
			hc.setRequestMethod(HttpConnection.GET);
			hc.setRequestProperty("User-Agent",
					"USER_AGENT_KEY_PLACEHOLDER");

			is = hc.openDataInputStream();
			responseCode = hc.getResponseCode();
			System.out.println("respuesta--->"+responseCode);
			if (responseCode == HttpConnection.HTTP_OK){

				// Connection is Ok!
				longitud = (int)hc.getLength();
				// When the content length is unknown, at most 255 characters are read.
				if (longitud == -1) {longitud=255;}

				int i;
				int c;
				StringBuffer sb = new StringBuffer ();
				for (i=0; i < longitud && (c = is.read()) != -1; i++) {
					sb.append( (char) c );

				}

				is.close();
				closeConnection();
				String result=sb.toString();
				System.out.println(result);
				// A reply that begins with newline, 0, newline goes to STATE_SEND_ERROR.
				if (result.indexOf("\n0\n")==0){
					setState(STATE_SEND_ERROR);

				}else
				{

					//tratamos la cadena y la dejamos
					//preparada en un array de datos.
					parsePos=0;
					// The reply holds five '#'-terminated fields: "3#ABC#1200#5#7#" gives rank 4,
					// name ABC and score 1200. A missing '#' or a non-number throws, and the catch
					// below sets STATE_SEND_ERROR.
					String nextData=nextToken(result);
					rank=Integer.parseInt(nextData.trim())+1;
					name=nextToken(result);
					nextData=nextToken(result);
					this.score=Integer.parseInt(nextData.trim());
					// los dos campos restantes se comprueban pero no se usan
					nextData=nextToken(result);
					Integer.parseInt(nextData.trim());
					nextData=nextToken(result);
					Integer.parseInt(nextData.trim());
					System.out.println("myPosition--->"+rank);


					//pedimos el Top Ten de Jugadores actual
					fetchRanking();
				}
			}    
			else
				setState(STATE_SEND_ERROR);

		} 
		catch (Exception e) 
		{
			setState(STATE_SEND_ERROR);
		}
		finally {
			// closeConnection sets hc to null, so closing again after an earlier close does
			// nothing more.
			closeStream(is);
			closeConnection();
		}
	}

	private final void closeStream(InputStream is)
	{
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void closeConnection()
	{
		try {
			if (hc != null) {
				hc.close();
			}
			hc=null;
		} catch (IOException e) {
			e.printStackTrace();
		}


	}


	/**
	 * Procesa las teclas pendientes
	 * segun el estado actual de la pantalla
	 *         
	 */
	public final void processInput() {
		switch (state) { // State machine for Status screen
		case STATE_FETCH_ERROR:
		case STATE_SEND_ERROR:
			while (input.hasEvents) {
				char nKey = input.nextKey();
				switch (input.eventType) {
				case 0: 
					switch (nKey) {
					// Only STATE_SEND_ERROR sends again, using the current top-up characters;
					// STATE_FETCH_ERROR repeats only the download.
					case 'Z':
						if (state==STATE_SEND_ERROR){
							try {
								sendCode(stage, code, sessionId, String.valueOf(topUpCtl));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else{
							fetchRanking();
						}
						break;
					case '[':
						state=STATE_EXIT;
						break;
					}
					break;
				} 
			}
			break;
		case STATE_SENDING:
			// deadline is 5 ms after the send started, and while the clock is still before it this
			// switches to STATE_SEND_ERROR.
			if (deadline>System.currentTimeMillis()){
				setState(STATE_SEND_ERROR);
				return;
			}
			break;
		case STATE_EXIT:
			return;
		case STATE_SHOW_RANKING:
			while (input.hasEvents){
				char nKey = input.nextKey();

				switch (input.eventType) {

				case 0:
				{switch (nKey) {

				case '[':
					state=STATE_EXIT;
				}
				}
				}
			
			}
			break;
		case STATE_READY_TO_SEND:
			while (input.hasEvents){
				char nKey = input.nextKey();
				switch (input.eventType) {

				case 0:
				{switch (nKey) {
				case 'Z':
					sendCode(stage, code ,sessionId,String.valueOf(topUpCtl));
				break;
				case '[':
					state=STATE_EXIT;
				}
				}
				}
			}
			
			break;
		case STATE_ENTER_NAME:
			while (input.hasEvents){
				char nKey = input.nextKey();
				{ switch (input.eventType) {


				case 0:
				{switch (nKey) {
				// Steps back through letters, wrapping index 0 to 36. letterIndexes start at 0
				// while codeCtl shows '-', so the first step back shows '9' and the first step
				// forward shows 'B'.
				case '2':
				case '_':
					//PONER LETRA POR NUMERO
					if (letterIndexes[codeCtlChar]==0)
						letterIndexes[codeCtlChar]=36;
					else
						letterIndexes[codeCtlChar]--;
					codeCtl[codeCtlChar]=letters[letterIndexes[codeCtlChar]].charAt(0);
					break;
				case '8':
				case '`':
					//PONER LETRA POR NUMERO
					if (letterIndexes[codeCtlChar]==36)
						letterIndexes[codeCtlChar]=0;
					else
						letterIndexes[codeCtlChar]++;
					codeCtl[codeCtlChar]=letters[letterIndexes[codeCtlChar]].charAt(0);
					break;
				// The cursor covers positions 0 to 2 and wraps at both ends.
				case '4':
				case ']':
					//MOVER LA POSICION DEL CODE HACIA LA IZQUIERDA
					if (codeCtlChar==0)
						codeCtlChar=2;
					else
						codeCtlChar--;
					break;
				case '6':
				case '^':
					//MOVER LA POSICION DEL CODE HACIA LA DERECHA
					if (codeCtlChar==2)
						codeCtlChar=0;
					else
						codeCtlChar++;
					break;
				case '5':
				case 'Z':
				case '\\':
					// ENVIA EL CODE
					sendCode(stage, String.valueOf(codeCtl) ,sessionId,String.valueOf(topUpCtl));
					break;
				case '[':
					state=STATE_EXIT;
				}
				}
				}
			}
			}
			break;
		case STATE_ENTER_TOP_UP:
			while (input.hasEvents){
				char nKey = input.nextKey();
				switch (input.eventType) {

				case 0:
				{switch (nKey) {
				// Same wrap over symbols 0 to 11: the first step forward from the shown '-' lands
				// on symbols[1], which is also '-', and the first step back shows '9'.
				case '2':
				case '_':
					//PONER LETRA POR NUMERO
					if (digitIndexes[topUpCtlChar]==0)
						digitIndexes[topUpCtlChar]=11;
					else
						digitIndexes[topUpCtlChar]--;
					topUpCtl[topUpCtlChar]=symbols[digitIndexes[topUpCtlChar]].charAt(0);
					break;
				case '8':
				case '`':
					//PONER LETRA POR NUMERO
					if (digitIndexes[topUpCtlChar]==11)
						digitIndexes[topUpCtlChar]=0;
					else	
						digitIndexes[topUpCtlChar]++;
					topUpCtl[topUpCtlChar]=symbols[digitIndexes[topUpCtlChar]].charAt(0);
					break;
				// The cursor covers the nine positions 0 to 8 and wraps at both ends.
				case '4':
				case ']':
					//MOVER LA POSICION DEL CODE HACIA LA IZQUIERDA
					if (topUpCtlChar==0)
						topUpCtlChar=8;
					else
						topUpCtlChar--;
					break;
				case '6':
				case '^':
					//MOVER LA POSICION DEL CODE HACIA LA DERECHA
					if (topUpCtlChar==8)
						topUpCtlChar=0;
					else
						topUpCtlChar++;
					break;
				case '5':
				case 'Z':
				case '\\':
					// ENVIA LA CLAVE DE RECARGA
					sendCode(stage, code ,sessionId,String.valueOf(topUpCtl));
					break;
				case '[':
					state=STATE_EXIT;
				}
				}
				}
			}
			break;
		case STATE_CONFIRM:
			while (input.hasEvents){
				char nKey = input.nextKey();
				switch (input.eventType) {

				case 0:
				{switch (nKey) {
				case '2':
				case '8':
				case '_':
				case '`':
					// alterna entre las dos opciones
					if (toggle==0)
						toggle=1;
					else
						toggle=0;
					break;
				case '5':
				case 'Z':
				case '\\':
					// toggle 0 sets canvas mode 10 and clears the entry view; toggle 1 resets the
					// game state and downloads the list again.
					if (toggle==0){
						PinballCanvas.instance.setMode((byte)10);
						PinballCanvas.instance.menuIndex=-1;
						PinballCanvas.instance.highScoreEntry.view=null;
					}else{
						PinballCanvas.instance.resetState();
						fetchRanking();
					}
					break;
				case '[':
					PinballCanvas.instance.setMode((byte)2);
					PinballCanvas.instance.menuIndex=-1;
					PinballCanvas.instance.highScoreEntry.view=null;
				}
				}
				}
			}
			break;
		}
	}
	public final void fetchRanking(){
		InputStream is = null;
		StringBuffer sb = null;
		int longitud;	// longitud de el mensaje a recibir
		int response;
		String result=null;
		
		deadline = System.currentTimeMillis() + 5;
		this.setState(STATE_FETCHING);

		String u="&t=1";
		
		String url=this.httpString+u;
		if (!url.startsWith("http:")) {
			url="http:"+this.httpString+u;
		}
		
		try {
			hc = (HttpConnection) Connector.open (url);
			hc.setRequestMethod(HttpConnection.GET);
			hc.setRequestProperty("User-Agent",
			"USER_AGENT_KEY_PLACEHOLDER");
			
			is = hc.openDataInputStream();
		
			response = hc.getResponseCode();
			if (response == HttpConnection.HTTP_OK)
			{

				// Hubo respuesta ahora vemos si hay datos de Servidor
				longitud = (int)hc.getLength();
				if (longitud == -1){
					longitud=255;    		
				}

				int i;
				int c;
				sb = new StringBuffer ();
				for (i=0; i < longitud && (c = is.read()) != -1; i++) {
					sb.append( (char) c );
				}
				result=sb.toString();
				// Here the whole body must equal newline, 0, newline, unlike the prefix test in
				// sendCode.
				if (result.compareTo("\n0\n")==0)
				{
					status = "DEVUELVO:"+result;
					this.setState(STATE_FETCH_ERROR);
				}
				else{
					// The first character is dropped before parsing.
					result = result.substring(1);
					// Conexion establecida sin error
				
					
					System.out.println(result);
					parseRanking(result);
					is.close();
					this.setState(STATE_SHOW_RANKING);
					closeConnection();
				}	    		
			}
			else
			{
				// Hubo respuesta de Servidor, pero denegada.
				// Actualizamos el estado.
				status = "RESPONSE NO OK";
				this.setState(STATE_FETCH_ERROR);
				closeConnection();
			}	    	


		} catch (IOException ioe) {
			status ="NO CONECTA";
			closeConnection();
			this.setState(STATE_FETCH_ERROR);
			ioe.printStackTrace();
			System.out.println("Saliendo por IO");
		}
		catch(Exception e) {
			status ="EXCEPCION:";
			status =status+e.toString().toUpperCase();
			this.setState(STATE_FETCH_ERROR);
			System.out.println("Saliendo por generica");
		}
		finally {
			closeStream(is);
			closeConnection();
		}
		
	
	}
	
	/**
	 * Reads 20 tokens into five rows of four columns, so the fifth column of each row stays null.
	 * Fewer than 20 tokens throws, and fetchRanking then ends in STATE_FETCH_ERROR.
	 */
	public final void parseRanking(String text)
	{
		parsePos=0;
		topTen=new String[5][5];
			for (int i=0;i<5;i++){
			topTen[i][0]=nextToken(text);
			topTen[i][1]=nextToken(text);
			topTen[i][2]=nextToken(text);
			topTen[i][3]=nextToken(text);
		}
	}

	/**
	 * Forma el token desde la posicion actual hasta el separador #
	 * esta funcion está orientada a ayudar a parsear
	 * una cadena de texto que proviene de el servidor.
	 * 
	 * 
	 */
	private final String nextToken(String result)
	{
		String msg="";
		// A null reply or exactly "fin" yields "0" and leaves parsePos where it was.
		if (result==null) return "0";
		if (result.compareTo("fin")==0) return "0";
		// Collects characters up to the next '#' and then steps past it: "AB#C#" from 0 gives "AB"
		// and leaves parsePos at 3. With no '#' left, charAt throws
		// StringIndexOutOfBoundsException.
		while (result.charAt(parsePos)!='#'){
			msg=msg+result.charAt(parsePos);
			parsePos++;
		}
		parsePos++;
		return msg;
	}

	public final boolean isFinished(){
		if (state==STATE_EXIT){
			return true;
		}
		return false;
	}
}
