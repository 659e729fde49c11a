/**
 * What every sensor of a board shares: its last reading.
 */
public class Sensor {
	/**
	 * Starts at 0 until a reading is stored.
	 */
	public float measurement = 0;
}
