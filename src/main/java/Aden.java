import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Aden extends MIDlet
{

   private BoneGameCanvas screen;

   public Aden()
   {
      this.screen = new BoneGameCanvas(this);
      Display.getDisplay(this).setCurrent (this.screen);
   }

   // Starts the game, and starts it again when the platform resumes the MIDlet after pauseApp.
   protected void startApp()
   {
      this.screen.startGame();
   }

   protected void pauseApp()
   {
      this.screen.stopGame();
   }

   protected void destroyApp (boolean unconditional)
   {
      this.screen.stopGame();
   }

   public void exit()
   {
      // Stops the game before notifyDestroyed, since the platform does not call destroyApp after
      // it.
      destroyApp(true);
      notifyDestroyed();
   }

}
