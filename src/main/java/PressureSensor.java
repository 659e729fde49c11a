/**
 * Sensor subclass with one empty constructor for each client type; its measurement starts at 0.
 */
public class PressureSensor extends Sensor {
	public PressureSensor(MonitorClient client) {
	}

	public PressureSensor(ControllerClient client) {
	}
}
