/**
 * Sensor subclass whose constructors, for either client type, take the client and store nothing.
 */
public class RHSensor extends Sensor {
	public RHSensor(MonitorClient client) {
	}

	public RHSensor(ControllerClient client) {
	}
}
