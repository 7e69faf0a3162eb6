/**
 * A quest the character is on: the step it has reached and the names of its steps.
 */
public final class Quest {

	/**
	 * The step reached; steps names each step of the quest.
	 */
	public int step;

	public String[] steps;
}
