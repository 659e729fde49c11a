/**
 * Sensor subclass whose two constructors, one for each client type, ignore their argument.
 */
public class C2H4Sensor extends Sensor {
	public C2H4Sensor(MonitorClient client) {
	}

	public C2H4Sensor(ControllerClient client) {
	}
}
