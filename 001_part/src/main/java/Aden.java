import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Aden extends MIDlet
{

   private BoneGameCanvas screen;

   public Aden()
   {
      this.screen = new BoneGameCanvas(this);
      Display.getDisplay(this).setCurrent (this.screen);
      // Game starts in the constructor, not startApp, so resuming after pauseApp does not restart
      // it.
      this.screen.startGame();
   }

   protected void startApp()
   {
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
