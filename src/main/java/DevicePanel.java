/**
 * Empty class with no members, holding neither state nor behavior.
 */
public class DevicePanel {
}
