/**
 * Sensor with an extra public flow_unit that starts at 0; both constructors ignore their client.
 */
public class FlowSensor extends Sensor {
	public float flow_unit = 0;

	public FlowSensor(MonitorClient client) {
	}

	public FlowSensor(ControllerClient client) {
	}
}
