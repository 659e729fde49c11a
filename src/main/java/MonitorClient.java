/**
 * Empty class; the sensor classes use it as a constructor parameter type.
 */
public class MonitorClient {
}
