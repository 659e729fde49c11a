/**
 * Sensor subclass with two empty constructors, one per client type, that keep nothing from their
 * argument.
 */
public class O2Sensor extends Sensor {
	public O2Sensor(MonitorClient client) {
	}

	public O2Sensor(ControllerClient client) {
	}
}
