/**
 * Sensor subclass with one constructor per client type; neither constructor uses its client.
 */
public class CO2Sensor extends Sensor {
	public CO2Sensor(MonitorClient client) {
	}

	public CO2Sensor(ControllerClient client) {
	}
}
