/*
 * Runs the MIDlet lifecycle around one RaceCanvas and publishes itself as a static instance for
 * other classes. Frames are driven by a FrameTimer that queues itself on the display thread with
 * callSerially. Each run repaints only if at least 62 ms have passed since the last tick and the
 * app is not paused, then queues the next run. Pause and resume are forwarded to the canvas, and
 * on destroy the player's car is saved to the selected slot.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RagingThunder extends MIDlet implements GameData {

    // Repaints the canvas at most every 62 ms and reschedules itself on the display thread.
    class FrameTimer extends Thread implements Runnable {

        private final RagingThunder midlet;
        // Set by RaceCanvas.paint while a frame is being drawn.
        boolean painting;

        public void run()
        {
            long now = System.currentTimeMillis();
            if (now - RagingThunder.getLastTickTime() >= 62L)
            {
                RagingThunder.setLastTickTime(now);
                Thread.currentThread();
                Thread.yield();
                if (!midlet.paused)
                    ((Canvas) midlet.canvas).repaint();
            } else
            {
                Thread.currentThread();
                Thread.yield();
            }
            // The next frame is queued whether or not this run repainted, so the chain never stops
            // on its own. It ends only when scheduleFrame finds a null timer, instance or canvas.
            midlet.scheduleFrame();
            return;
        }

        FrameTimer()
        {
            this.midlet = RagingThunder.this;
        }
    }


    static RagingThunder instance;
    RaceCanvas canvas;
    public long startTime;
    FrameTimer frameTimer;
    /**
     * The tick timer starts from class-load time, so the first repaint happens about 62 ms after
     * loading.
     */
    private static long lastTickTime = System.currentTimeMillis();
    public boolean firstRun;
    public boolean paused;

    public RagingThunder()
    {
        canvas = new RaceCanvas();
        startTime = 0L;
        frameTimer = null;
        firstRun = true;
        paused = false;
        instance = this;
    }

    public void startApp()
    {
        if (frameTimer == null)
            frameTimer = new FrameTimer();
        // Only the first start sets the canvas as the current display and starts the frame chain.
        // Later starts only resume the canvas.
        if (firstRun)
            Display.getDisplay(instance).setCurrent(canvas);
        // The frame chain started on the first start keeps running through a pause.
        if (firstRun)
            scheduleFrame();
        if (!firstRun)
            canvas.resumeGame();
        firstRun = false;
    }

    public void scheduleFrame()
    {
        if (frameTimer != null && instance != null && canvas != null)
            Display.getDisplay(instance).callSerially(frameTimer);
    }

    public void pauseApp()
    {
        canvas.pauseGame();
    }

    public void destroyApp(boolean flag)
    {
        try
        {
            // Any exception while saving is swallowed, so destruction continues even if the save
            // fails.
            if (canvas != null)
                canvas.copyCarToSaveSlot(canvas.selectedSlot, canvas.playerIndex);
        }
        catch (Exception exception) { }
    }

    public static void quitApp()
    {
        try
        {
            instance.destroyApp(true);
            (instance).notifyDestroyed();
            // Clearing the instance makes the next scheduleFrame a no-op, which ends the
            // callSerially chain.
            instance = null;
        }
        catch (Exception exception) { }
    }

    static long getLastTickTime()
    {
        return lastTickTime;
    }

    static long setLastTickTime(long l)
    {
        return lastTickTime = l;
    }

}
