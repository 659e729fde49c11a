import java.util.TimerTask;

/**
 * The window's timer tick. An exception that left run() would end the Timer and every later update,
 * so it is printed here instead.
 */
public class ControllerTimeInfoTask extends TimerTask {
	Controller controller;

	public ControllerTimeInfoTask(Controller controller) {
		this.controller = controller;
	}

	public void run() {
		try {
			controller.updateInfo();
		} catch (Exception e) {
			// Only Exception is caught. An Error still leaves run() and ends the Timer.
			e.printStackTrace();
		}
	}
}
