/**
 * Empty class; it declares no state and no behavior.
 */
public class C2H4Calibrator {
}
