/*
 * Timer task that repaints the canvas synchronously while its gameState is 0. When the state is 5,
 * it sets gameStarted, paints once more, cancels itself and moves the state to 6.
 */
import java.util.TimerTask;

final class FrameTask extends TimerTask {
    
    public FrameTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        
        if (canvas.gameState == 0) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
        
        if (canvas.gameState == 5) {
            
            canvas.gameStarted = true;
            canvas.repaint();
            canvas.serviceRepaints();
            cancel();
            canvas.gameState++;
        }
        
        // Any state past 5 also ends the task.
        if (canvas.gameState > 5) cancel();
        
    }

    GameCanvas canvas;
}
