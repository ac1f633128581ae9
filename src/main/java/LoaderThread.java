/**
 * Runs the HG.loadStage stages of one loading step in the background. HG.run() shows the
 * progress while it is alive and then runs its command with its argument.
 */
public class LoaderThread extends Thread {

	public int progress;
	// 0 splash and bar, 2 header and bar
	public int style;
	public int command;
	public int argument;
	private int param;
	private int next;

	public LoaderThread(int step, int param, int next) {
		style = step;
		this.param = param;
		this.next = next;
	}

	public void run() {
		int result;
		// Style 0 runs two stages with the bar at half in between; any other step is the one stage
		// it names.
		if (style == 0) {
			// start-up: stage 0 sets up the keys, stage 1 the menus
			HG.loadStage(0, param);
			// The result of stage 0 is dropped; only stage 1 can choose the command.
			HG.setLoadProgress(50);
			result = HG.loadStage(1, param);
		} else {
			result = HG.loadStage(style, param);
		}
		HG.setLoadProgress(100);
		// Next -1 lets the last stage's result decide the command.
		command = next != -1 ? next : result;
		argument = param;
	}
}
