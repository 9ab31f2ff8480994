package jobstatus;

/**
 * Receives the job status panel's requests to hide the popup and to move it.
 */
public interface JobStatusHandler {

	/**
	 * Called when the panel asks for the popup to be hidden.
	 */
	void hideStatus();

	/** Moves the popup's top left corner to x, y and shows it. */
	void moveAndShow(int x, int y);
}
