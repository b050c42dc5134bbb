/*
 * Starts the game as a MIDlet. The constructor stores the instance in the static pinball field and
 * builds the canvas with a thread that runs it. It also prepares a form with numeric X, Y and ID
 * fields and OK and QUIT commands, then shows the canvas and starts the thread. Leaving the
 * application clears the canvas running flag before calling notifyDestroyed.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.PinballCanvas;

public class Pinball extends MIDlet implements CommandListener {
	public PinballCanvas canvas;
	public Thread thread;
	public static Pinball pinball;
	public Display display;
	
	public Form form;
	public TextField xField;
	public TextField yField;
	public TextField idField;
	
	public Command okCommand;
	public Command quitCommand;

	public Pinball() {
		pinball= this;
		display = Display.getDisplay(this);
		canvas = new PinballCanvas();
		thread = new Thread(canvas);
	      
		form = new Form("ENTER X & Y");
		xField = new TextField("ENTER X:","0", 10, TextField.NUMERIC);
		yField = new TextField("ENTER Y:","0", 10, TextField.NUMERIC);
		idField = new TextField("ENTER ID:","0", 20, TextField.NUMERIC);
		
		okCommand = new Command("OK", Command.OK, 1);
		quitCommand = new Command("QUIT", Command.CANCEL, 2);
		
		form.append(xField);
		form.append(yField);
		form.append(idField);
		form.addCommand(okCommand);
		form.addCommand(quitCommand);
		form.setCommandListener(this);
		
		display.setCurrent(canvas);
		// The flag is raised before the thread starts, so it is already true when the canvas
		// begins to run.
		canvas.running = true;
		thread.start();
	}

	public final void startApp() {}

	/**
	 * Only the running flag is cleared here, and the MIDlet is reported destroyed whatever the
	 * value of unconditional.
	 */
	public final void destroyApp(boolean unconditional) {
	      try {
	          if(canvas != null)
	              canvas.running = false;

	      } catch(Exception e)
	      {
	          e.printStackTrace();
	      }
	      notifyDestroyed();
	}

	public final void pauseApp() {}
	
	public void commandAction(Command cmd, Displayable disp) {}
}
