/**
 * Sensor subclass with two constructors, one per client type, both of which ignore their argument.
 */
public class TemperatureSensor extends Sensor {
	public TemperatureSensor(MonitorClient client) {
	}

	public TemperatureSensor(ControllerClient client) {
	}
}
