import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	public Display display;
	public GameCanvas canvas;
	private Thread gameThread;
	
	public GameMidlet()
    {             
        display = Display.getDisplay(this);   
        canvas = new GameCanvas(this);//Inicializar el canvas
        // The canvas runs on its own thread, started here in the constructor, so it is already
        // running before startApp first sets visible.
        gameThread = new Thread(canvas); 
  
        display.setCurrent(canvas);

        // Proceso asociado al canvas
        gameThread.start();
               
    }
	
    public void destroyApp(boolean unconditional) {
        notifyDestroyed(); // Libera recursos y destruye el MIDlet.
    }
        
    public void exitGame() {
        try {
            destroyApp(false);
            notifyDestroyed();
        } 
        catch(Exception e) {
            e.printStackTrace();
        }        
    }
      
    public void pauseApp() {
        // Clearing visible is the only pause signal passed to the canvas; startApp sets it back
        // when resuming.
        canvas.visible = false;
    }
    
    public void startApp() {
      	canvas.visible  = true;
    }
   
}
