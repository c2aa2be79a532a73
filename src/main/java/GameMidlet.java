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
        // The canvas runs on its own thread, made and started by the first startApp, once this
        // MIDlet is the current one; later calls only resume it.
  
        display.setCurrent(canvas);
               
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
        // Proceso asociado al canvas
        if (gameThread == null) {
            gameThread = new Thread(canvas); 
            gameThread.start();
        }
    }
   
}
