/**
 * Repainter thread run a constant interval basis. It is used by the Canvas based 
 * screens to ensure that the screen is repainted regularly.
 */
public final class Repainter implements Runnable
{
   /**	
    * Thread flag - run or die.
    */
   private boolean running;
   
   /**Single instance of the repainer for the MIDlet.    
    */
   private static Repainter instance = new Repainter();
   
   /**
    * Listener to the repaint event.
    *
    */
   private Screen listener;

   /**
    * The thread last started; an older one ends at its next pass.
    */
   private volatile Thread thread;
   

   /**
    * Static method which starts the repainter thread.
    */
   public static void start()
   {
      instance.running = true;
      // Clears any listener from an earlier run; screens register again in showNotify.
      instance.listener = null;
      instance.thread = new Thread(instance);
      instance.thread.start();
   }

   /**
    * Static method to stop the thread.
    */
   public static void stop()
   {
      // The loop exits after its current sleep, up to 50 ms later.
      instance.running = false;
   }


   /**
    * Sets the Listener to use.
    *
    * @param  screen  The new Listener value
    */
   public static void setListener(Screen screen)
   {
      instance.listener = screen;
   }


   /**
    * Main body of the repaint thread.
    *
    */
   public final void run()
   {
      while (running && thread == Thread.currentThread())
      {
         // The listener is read on every pass, so the screen last set by setListener gets the next
         // refresh.
         if (listener != null)
         {
             listener.refresh();
        }
         try
         {
            // 50 ms between refreshes gives about 20 per second.
            Thread.sleep(50);
         }
         catch (InterruptedException e)
         {
         }
      }
   }
}
