/*
 * Runs automated calibration and verification of a list of connected gas-sensing devices against a
 * calibrator unit, on a thread whose run loop polls mode flags set from the Controller UI. Each
 * run branch (calibration or verification, for the 900 or 950 family) reads the selected
 * checkboxes and builds an ordered list of gas steps. For each step it calls one step method every
 * poll_delay until the shared current_state reaches that step's final value. The step methods
 * switch the calibrator input, wait a set duration, then either send zero or span commands or
 * average buffered readings and grade them. Commands go out through send_and_check and
 * send_and_check_calibrator, which resend until the expected reply text appears; verification
 * results build up in per-device tables that are shown in the UI and appended to a text report.
 */
import java.awt.Toolkit;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Extends Board, so the inherited rh_sensor and temperature_sensor readings of this object are the
 * values the devices' RH results are compared with and that are sent to them as ext_rh and ext_t.
 */
public class Calibration extends Board {
	public int state;
	public long count;
	public Date duration;

	/**
	 * Each constant's value equals its position in GasInputStr, so GasInputStr[x.getValue()] gives
	 * that gas's command name. The values are also compared with input_state to decide whether the
	 * calibrator must be told again which input to deliver.
	 */
	public enum GasInput {
		AMB(0), RH(1), N2(2), CO2_16(3), CO2_5(4), CO2_3(5), CO2_2000(6), CO2_1000(7), C2H4_20PPM(8), C2H4_10PPM(9), C2H4_1500(10), C2H4_1000(11), O2_50(12);

		private int value;
		private GasInput(int value) {
			this.value = value;
		}
		public int getValue() {
			return this.value;
		}
	}
	private static final String[] GasInputStr = {"AMB","RH","N2","CO2_16pct","CO2_5pct","CO2_3pct","CO2_2000ppm","CO2_1000ppm","C2H4_20ppm","C2H4_10ppm","C2H4_1500ppb","C2H4_1000ppb","O2_50pct"}; 
	public Board calibrator = null;
	public int input_state = 0;
	public int output_state = 0;
	public int RH_state = 0;
	/**
	 * Checked first in check_calibration_status: any non-zero value pauses the step with a warning
	 * dialog and restarts it from state 0.
	 */
	public int error_state = 0;	//0: no error condition, 1: Low Pressure, 2: High Pressure
	public Board  calibratee;
	/**
	 * Devices being calibrated or verified. circularBuffers and the report rows are indexed in
	 * this list's order, so it must not change during a run; run clears it when a sequence ends,
	 * so each new run needs it filled again.
	 */
	public List<ControllerClient> calibrateeList = new ArrayList<ControllerClient>();
	/**
	 * Maximum readings kept per device buffer, set by circularBuffer_init (8 in every call here).
	 */
	private int circularBuffer_length;
	/**
	 * Together with is_900 these two flags choose the run branch. Clearing them cancels a
	 * sequence, because the step loops, send_and_check, send_and_check_calibrator and the get_
	 * helpers all test them.
	 */
	public boolean isAutoCalibrationOn = false;
	public boolean isAutoVerificationOn = false;
	public boolean is_900 = true;	// 900 or 950
	/**
	 * While true, check_calibration_status returns false and resets current_state, so no step
	 * makes progress; run sets it at the end of every sequence.
	 */
	public boolean isHalted = false;
	private long halt_time = 0;
	/**
	 * Step counter shared by all step methods: 0 start, 1 timed wait, 2 act, 3 done (verify_RH
	 * continues to 5). Run sets it to 0 before each step and loops until it reaches the final
	 * value.
	 */
	private int current_state = 0;
	/**
	 * Set when a step's timed wait begins; the step methods and the countdown in
	 * check_calibration_status measure elapsed time from it.
	 */
	private long start_time;
	/**
	 * One buffer per device, in calibrateeList order. It is filled during verification waits and
	 * emptied when averaged.
	 */
	private List<LinkedList<Float>> circularBuffers = new ArrayList<LinkedList<Float>>(); 
	public boolean first_start = true;
	public int progress_status = 0;	//number of finished calibration/verification steps
	/**
	 * One row per device: column 0 is the device ID part after the first '-', then C2H4 ppb, C2H4
	 * ppm, CO2 pct, CO2 ppm, O2 and RH results, each 'Pass', 'Fail' or 'N/A'.
	 */
	private String[][] verification_reports;
	/**
	 * Per device, newline-separated lines of the form 'gas standard result conclusion', which
	 * print_verification_report splits back into columns.
	 */
	private String[] verification_reports_details;
	private PrintWriter reportWriter;
	/**
	 * Timestamps of the last valve pass; device_zero_valve_set and check_valve use them to act at
	 * most once every 7 seconds however often they are called.
	 */
	long device_zero_valve_set_last_called = 0;
	long check_valve_last_called = 0;
	long remain_time = 0;
	/**
	 * Length in ms of the current step's timed wait; check_calibration_status also reads it for
	 * the countdown.
	 */
	long set_duration = 0;
	/**
	 * Pause in ms between calls of a step method and between idle flag checks in run.
	 */
	long poll_delay = 2000;
	long remaining_time = 0;
	
	public Calibration() {
	}
	/**
	 * Passes the calibrator board's client to Board and keeps the board itself, so run stays tied
	 * to that client's connection.
	 */
	public Calibration(Board board) {
		super(board.cclient);
		calibrator = board;
	}
	
	/**
	 * Blocks this thread for a whole sequence: each branch runs to the end (often tens of minutes)
	 * before the loop reads the flags again. With no mode on, it idles poll_delay ms per turn. It
	 * returns once the calibrator's client reports disconnected.
	 */
	@Override
	public void run() {
		while(calibrator.cclient.is_connected) {
			// 900 calibration order: N2 zero, RH span, C2H4 ppb zero, each selected span gas, then
			// two extra CO2 low-range spans.
			if(isAutoCalibrationOn && is_900) {	//900
				Toolkit.getDefaultToolkit().beep();
				
				//disable all checkboxes
				Controller.checkBox_calc2h4ppb.setEnabled(false);
				Controller.checkBox_calc2h4ppm.setEnabled(false);
				Controller.checkBox_calco2pct.setEnabled(false);
				Controller.checkBox_calco2ppm.setEnabled(false);
				Controller.checkBox_calo2.setEnabled(false);
				Controller.checkBox_rh.setEnabled(false);
				
				// Every selection except C2H4 ppb needs the N2 zero step, because set_zero_all
				// zeroes those sensors on N2.
				boolean use_N2 = false;
				int sensor_counter = 0;
				// Five slots, one for each span checkbox that adds a name below; unused slots stay
				// 'N/A'.
				String Sensor_gas[] = {"N/A","N/A","N/A","N/A","N/A"};
				int gas_index = 0;
				if(Controller.checkBox_calc2h4ppb.isSelected()) {
					Sensor_gas[sensor_counter++] = GasInputStr[GasInput.C2H4_1500.getValue()];
				}
				if(Controller.checkBox_calc2h4ppm.isSelected()) {
					Sensor_gas[sensor_counter++] = GasInputStr[GasInput.C2H4_20PPM.getValue()];
					use_N2 = true;
				}
				if(Controller.checkBox_calco2ppm.isSelected()) {
					Sensor_gas[sensor_counter++] = GasInputStr[GasInput.CO2_2000.getValue()];
					use_N2 = true;
				}
				if(Controller.checkBox_calco2pct.isSelected()) {
					Sensor_gas[sensor_counter++] = GasInputStr[GasInput.CO2_16.getValue()];
					use_N2 = true;
				}
				if(Controller.checkBox_calo2.isSelected()) {
					Sensor_gas[sensor_counter++] = GasInputStr[GasInput.O2_50.getValue()];
					use_N2 = true;
				}
				if(Controller.checkBox_rh.isSelected()) {
					use_N2 = true;
				}
				
				// Progress bar maximum at 3 units per step. For example, with C2H4 ppb and CO2 pct
				// selected: 3*2-1 = 5, plus 3 for the C2H4 zero, plus 3 for the N2 zero (CO2 pct
				// sets use_N2), plus 6 for the extra CO2 steps, which gives 17.
				int stateMax = 3*sensor_counter - 1;	//3 progress states per calibrated gas
				if(Controller.checkBox_calc2h4ppb.isSelected()) {	//C2H4 zero step
					stateMax += 3;
				}				
				if(use_N2) {	//N2 zero step
					stateMax += 3;
				}	
				if(Controller.checkBox_rh.isSelected()) {	//RH span step
					stateMax += 3;
				}
				if(Controller.checkBox_calco2pct.isSelected()) {	//CO2 5pct and 2,000ppm lores steps
					stateMax += 6;
				}
				
				Controller.progressBar.setMaximum(stateMax);
				Controller.progressBar.setMinimum(0);
								
								
				Toolkit.getDefaultToolkit().beep();
				// These modal dialogs block this thread until the operator confirms, so no command
				// is sent before both are dismissed.
				JOptionPane.showMessageDialog(null,	"Starting Calibration on " + calibrateeList.size() + " Device(s)\n"
						+ "1. Turn ON selected sensors.\n"
						+ "2. Put devices in MONITOR MODE.\n");
				JOptionPane.showMessageDialog(null,	"Connect Calibrator output to Device input\n");
				// The calibrator is put into auto_cal before any device command, and the matching
				// 'off' is sent when the sequence ends.
				send_and_check_calibrator("@set auto_cal on\n", "param OK");
				// Each send_and_check call waits for every connected device in turn, so its time
				// grows with the number of devices.
				send_and_check("@set autosave\n", "autosave");
				
				
				progress_status = 0;
				set_duration = 0;
				
				//calibrate N2
				if(use_N2) {
					// calibrate N2 baseline
					send_and_check("@setKey,lores,\n", "key");	//Set device to (ppm POV) sensitivity
					// With RH selected the N2 wait is 20 minutes (1,200,000 ms), otherwise 10
					// minutes.
					if(Controller.checkBox_rh.isSelected()) {
						set_duration = 20 * 60 * 1000;
					}
					else {
						set_duration = 10 * 60 * 1000;
					}
					current_state = 0;
					// Each pass calls the step once and then sleeps poll_delay. A false from
					// check_calibration_status skips the call and has also reset current_state, so
					// the step restarts from its beginning.
					while(current_state < 3 && isAutoCalibrationOn) {
						if(check_calibration_status("N2 ")) {
							set_zero_all(set_duration);
						}
						delay_ms(poll_delay);					
					}
					// One progress unit per finished step; the bar shows current_state +
					// 3*progress_status.
					progress_status++;
				}
				
				//calibrate RH
				if(Controller.checkBox_rh.isSelected()) {
					Controller.progress_label.setText("Status: Calibrating RH sensor");
					current_state = 0;
					set_duration = 20 * 60 * 1000;
					while(current_state < 3 && isAutoCalibrationOn) {
						if(check_calibration_status("RH ")) {
							RH_calibration(set_duration);
						}
						delay_ms(poll_delay);					
					}
					progress_status++;
				}
				
				//calibrate C2h4 Hi (Synchronize mode)
				if(Controller.checkBox_calc2h4ppb.isSelected()) {
					// Puts the devices in ppb view and sensitivity, and the calibrator on ambient
					// air, before the C2H4 zero.
					send_and_check("@setKey,hires,\n", "key");	//Set device to ppb POV
					send_and_check("@setKey,hi_lo,\n", "key");	//Set device to ppb sensitivity
					send_and_check_calibrator("@set input AMB\n", "param OK");		//Set calibrator ppb to AMB
					Controller.progress_label.setText("Status: Set C2h4 zeroes");
					// This step is timed inline instead of through a step method:
					// device_zero_valve_set is called on each poll (acting every 7 s) for 20
					// minutes, and then the zero is set.
					start_time = System.currentTimeMillis();
					set_duration = 20 * 60 * 1000;
					while(System.currentTimeMillis() - start_time < set_duration && isAutoCalibrationOn) {
						device_zero_valve_set();
						// Called here only for its label, timer and bar updates. Its result is
						// ignored, so a halt or pressure error does not end this timed wait.
						check_calibration_status("C2h4 zeroes");
						delay_ms(poll_delay);
					}
					// After the wait, the ppb zero is taken from ambient air; the call waits for a
					// reply containing 'C2H4H'.
					send_and_check("@set zero_auto c2h4_hires\n", "C2H4H");		//Make device set zero
					progress_status++;
				}				

				//calibrate step 2, 3, 4 gases						
				set_duration = (int)Controller.spinner_gas_duration.getValue() * 60 * 1000;				
				// Spinner minutes become milliseconds, e.g. 5 gives 300,000 ms. The selected gases
				// are then spanned in checkbox order.
				for(int i = 0; i < sensor_counter; i++) {	//calibrate step 2, 3, 4 gases
					if(!Sensor_gas[i].equals("N/A")) {
						current_state = 0;
						// Maps the name back to its GasInput value for the input_state comparison
						// in the step.
						gas_index = getGasIndex(Sensor_gas[i]);
						while(current_state < 3 && isAutoCalibrationOn) {
							if(check_calibration_status(Sensor_gas[i])) {
								calibrate_gases(gas_index, set_duration, Sensor_gas[i]);
							}
							delay_ms(poll_delay);					
						}
					}
					progress_status++;
				}
				
				//calibrate 5 LORES for co2
				if(Controller.checkBox_calco2pct.isSelected()) {
					current_state = 0;
					// These two low-range CO2 steps reuse the gas duration. The 2,000 ppm step
					// passes a name ending in '_lores', which makes calibrate_gases send the fixed
					// 0.20 co2_lores span instead of the co2_hires spinner value.
					gas_index = getGasIndex(GasInputStr[GasInput.CO2_5.getValue()]);
					while(current_state < 3 && isAutoCalibrationOn) {
						if(check_calibration_status(GasInputStr[GasInput.CO2_5.getValue()])) {
							calibrate_gases(gas_index, set_duration, GasInputStr[GasInput.CO2_5.getValue()]);
						}
						delay_ms(poll_delay);					
					}
				}
				progress_status++;
					
				//calibrate 2,000 LORES for co2
				if(Controller.checkBox_calco2pct.isSelected()) {
					current_state = 0;
					gas_index = getGasIndex(GasInputStr[GasInput.CO2_2000.getValue()]);
					while(current_state < 3 && isAutoCalibrationOn) {
						if(check_calibration_status(GasInputStr[GasInput.CO2_2000.getValue()])) {
							calibrate_gases(gas_index, set_duration, "CO2_2000ppm_lores");
						}
						delay_ms(poll_delay);					
					}
				}
				progress_status++;
				
				// Sets the bar once more after the last step, because check_calibration_status
				// updates it only while a step is running.
				Controller.progressBar.setValue(current_state + progress_status*3);
				
				//finish
				send_and_check_calibrator("@set input AMB\n", "param OK");
				send_and_check("@setKey,hires,\n", "key");	//Set device to (ppb POV) sensitivity
				send_and_check("@setKey,hi_lo,\n", "key");	//Set device to (ppb POV) sensitivity
				
				// Clearing the mode flag and the device list means the next run must set both
				// again; isHalted set to true keeps any later step call idle.
				isAutoCalibrationOn = false;
				isHalted = true;
				first_start = false;
				calibrateeList.clear();
				Controller.btnStart.setText("Start");
				send_and_check_calibrator("@set auto_cal off\n", "param OK");
				
				Toolkit.getDefaultToolkit().beep();
				JOptionPane.showMessageDialog(null,	"CALIBRATION COMPLETED!");
				Controller.progress_label.setText("Status: Calibration Completed");
				
				//re-enable all checkboxes
				Controller.checkBox_calc2h4ppb.setEnabled(true);
				Controller.checkBox_calc2h4ppm.setEnabled(true);
				Controller.checkBox_calco2pct.setEnabled(true);
				Controller.checkBox_calco2ppm.setEnabled(true);
				Controller.checkBox_calo2.setEnabled(true);
				Controller.checkBox_rh.setEnabled(true);
			}
			else if(isAutoVerificationOn && is_900) { //900	
				int sensor_counter = 0;
				String Sensor_gas[] = {"N/A","N/A","N/A","N/A","N/A"};
				int gas_index = 0;
				
				// Disable checkboxes
				Controller.Vc2h4ppbcb.setEnabled(false);
				Controller.Vc2h4ppmcb.setEnabled(false);
				Controller.Vco2ppmcb.setEnabled(false);
				Controller.Vco2pctcb.setEnabled(false);
				Controller.Vo2cb.setEnabled(false);
				Controller.VRH.setEnabled(false);
				
				if(Controller.Vc2h4ppbcb.isSelected()) {
					Sensor_gas[sensor_counter++] = GasInputStr[GasInput.C2H4_1000.getValue()];
				}
				if(Controller.Vc2h4ppmcb.isSelected()) {
					Sensor_gas[sensor_counter++] = GasInputStr[GasInput.C2H4_10PPM.getValue()];
				}
				if(Controller.Vco2ppmcb.isSelected()) {
					Sensor_gas[sensor_counter++] = GasInputStr[GasInput.CO2_1000.getValue()];
				}
				if(Controller.Vco2pctcb.isSelected()) {
					Sensor_gas[sensor_counter++] = GasInputStr[GasInput.CO2_5.getValue()];
				}
				if(Controller.Vo2cb.isSelected()) {
					// O2 is verified on ambient air, so this step uses the 'AMB' input and
					// verify_gases grades the O2 reading.
					Sensor_gas[sensor_counter++] = "AMB";
				}
				
				//set max for progress bar
				if(Controller.VRH.isSelected()) {
					// RH verification adds 5 units because verify_RH runs states 0 to 5.
					Controller.progressBar.setMaximum(3*sensor_counter - 1 + 5);
				}
				else {
					Controller.progressBar.setMaximum(3*sensor_counter - 1);
				}
				Controller.progressBar.setMinimum(0);
				
				
				Toolkit.getDefaultToolkit().beep();
				JOptionPane.showMessageDialog(null,	"Starting Verification on " + calibrateeList.size() + " Device(s)\n"
						+ "1. Turn ON selected sensors.2. Put devices in MONITOR MODE.\n");						
				JOptionPane.showMessageDialog(null, "Connect Calibrator output to Device input\n");
				send_and_check_calibrator("@set auto_cal on\n", "param OK");
				send_and_check("@set autosave\n", "autosave");
				progress_status = 0;
				
				// prepare verification report table
				verification_reports = new String[calibrateeList.size()][7];
				verification_reports_details = new String[calibrateeList.size()];
				for(int i = 0; i < calibrateeList.size(); i++) {
					for(int j = 1; j < 7; j++) {
						verification_reports[i][j] = "N/A";
					}
					verification_reports[i][0] = calibrateeList.get(i).deviceID.split("-")[1];
					verification_reports_details[i] = "";
				}
				set_duration = 20*60*1000;
				
				// Optional ppb zero reset using the same 20-minute valve routine as calibration.
				if(Controller.VResetZerocb.isSelected()) {
					// reset C2H4 zero
					send_and_check("@setKey,hires,\n", "key");	//Set device to (ppb POV) sensitivity.
					send_and_check("@setKey,hi_lo,\n", "key");	//Set device to (ppb POV) sensitivity.
					Controller.progress_label.setText("Status: Reset C2H4 zero");
					start_time = System.currentTimeMillis();
					while(System.currentTimeMillis() - start_time < set_duration && isAutoVerificationOn) {
						device_zero_valve_set();
						delay_ms(poll_delay);
					}
					send_and_check("@set zero_auto c2h4_hires\n", "C2H4H");
				}
				
				Controller.remove_verification(-1);
				
				//start verification test							
				set_duration = (int)Controller.spinner_gas_duration.getValue() * 60 * 1000;				
				for(int i = 0; i < sensor_counter; i++) {		
					// Buffers are recreated before every gas, so an average never mixes readings
					// from two gases.
					circularBuffer_init(8);
					if(!Sensor_gas[i].equals("N/A")) {
						current_state = 0;
						gas_index = getGasIndex(Sensor_gas[i]);
						while(current_state < 3 && isAutoVerificationOn) {
							if(check_calibration_status(Sensor_gas[i])) {
								verify_gases(gas_index, set_duration, Sensor_gas[i]);
							}
							delay_ms(poll_delay);					
						}
					}
					progress_status++;		
				}
				
				set_duration = 20*60*1000;
				//verify RH
				if(Controller.VRH.isSelected()) {
					circularBuffer_init(8);
					current_state = 0;
					// verify_RH finishes at state 5, not 3.
					while(current_state < 5 && isAutoVerificationOn) {
						if(check_calibration_status("RH")) {
							verify_RH(set_duration);
						}
						// Also called between RH step calls; it limits itself to one pass every 7
						// s.
						check_valve();
						delay_ms(poll_delay);
					}
					progress_status++;
				}
							
				Controller.progressBar.setValue(current_state + progress_status*3);
				send_and_check_calibrator("@set input AMB\n", "param OK");
				send_and_check("@setKey,hires,\n", "key");	//Set device to (ppb POV) sensitivity.
				send_and_check("@setKey,hi_lo,\n", "key");	//Set device to (ppb POV) sensitivity.
				
				
				Controller.btnNewButton_12.setText("Start");
				
				send_and_check_calibrator("@set auto_cal off\n", "param OK");
				Toolkit.getDefaultToolkit().beep();
				// Still true only if the run was not cancelled; a cancelled run writes no report
				// and shows no completion dialog.
				if(isAutoVerificationOn) {
					print_verification_report("Gases_Verification_Report_900.txt");
					JOptionPane.showMessageDialog(null,	"VERIFICATION COMPLETED!");
					Controller.progress_label.setText("Status: Verification Completed");
				}
				isAutoVerificationOn = false;
				isHalted = true;
				first_start = false;
				calibrateeList.clear();
				
				
				// Re-enable checkboxes
				Controller.Vc2h4ppbcb.setEnabled(true);
				Controller.Vc2h4ppmcb.setEnabled(true);
				Controller.Vco2ppmcb.setEnabled(true);
				Controller.Vco2pctcb.setEnabled(true);
				Controller.Vo2cb.setEnabled(true);
				Controller.VRH.setEnabled(true);
			}
			else if(isAutoCalibrationOn && !is_900) {	//950
				Toolkit.getDefaultToolkit().beep();
				
				// disable checkboxes
				Controller.cbcal950_c2h4.setEnabled(false);
				Controller.cbcal950_co2.setEnabled(false);
				Controller.cbcal950_o2.setEnabled(false);
				Controller.cbcal950_rh.setEnabled(false);
				
				int sensor_counter = 0;
				String Sensor_gas[] = {"N/A","N/A","N/A","N/A"};
				int gas_index = 0;
				if(Controller.cbcal950_c2h4.isSelected()) {
					Sensor_gas[sensor_counter++] = GasInputStr[GasInput.C2H4_20PPM.getValue()];
				}
				if(Controller.cbcal950_co2.isSelected()) {
					// Legacy units span CO2 with the 16 % gas, others with the 3 % gas.
					if(Controller.rdbtn_9x_950legacy.isSelected())
						Sensor_gas[sensor_counter++] = GasInputStr[GasInput.CO2_16.getValue()];
					else
						Sensor_gas[sensor_counter++] = GasInputStr[GasInput.CO2_3.getValue()];
				}
				if(Controller.cbcal950_o2.isSelected()) {
					Sensor_gas[sensor_counter++] = GasInputStr[GasInput.O2_50.getValue()];
				}
				
				int stateMax = 3*sensor_counter - 1;	//3 progress states per calibrated gas
				if(Controller.cbcal950_rh.isSelected()) {	//RH span step
					stateMax += 3;
				}
				// The two extra CO2 steps exist only on legacy units with CO2 selected, which adds
				// 6 units.
				if(Controller.cbcal950_co2.isSelected() && Controller.rdbtn_9x_950legacy.isSelected()) {	//CO2 5pct and 2000ppm steps
					stateMax += 6;
				}
				
				Controller.progressBar.setMaximum(stateMax);
				Controller.progressBar.setMinimum(0);
				
				
				JOptionPane.showMessageDialog(null,	"Starting Calibration on " + calibrateeList.size() + " Device(s)\n" + "Put devices in MONITOR MODE.\n");
				JOptionPane.showMessageDialog(null,	"Connect Calibrator output to Device input\n");
				
				send_and_check_calibrator("@set auto_cal on\n", "param OK");
				progress_status = 0;
				
				//zero all sensors with N2
				set_duration = 0;				
				// N2 wait: 30 min with RH, 7 min on legacy units, otherwise 5 min.
				if(Controller.cbcal950_rh.isSelected())
					set_duration = 1800000;
				else if(Controller.rdbtn_9x_950legacy.isSelected())
					set_duration = 420000;
				else
					set_duration = 300000;
				current_state = 0;
				while(current_state < 3 && isAutoCalibrationOn) {
					if(check_calibration_status("N2 ")) {
						set_zero_all(set_duration);
					}
					delay_ms(poll_delay);					
				}
				progress_status++;
				
				// RH span wait of 20 minutes.
				set_duration = 1200000;
				//calibrate RH
				if(Controller.cbcal950_rh.isSelected()) {
					Controller.progress_label.setText("Status: Calibrating RH sensor");
					current_state = 0;
					while(current_state < 3 && isAutoCalibrationOn) {
						if(check_calibration_status("RH ")) {
							RH_calibration(set_duration);
						}
						delay_ms(poll_delay);					
					}
					progress_status++;
				}
				
				//calibrate step 2, 3, 4 gases						
				set_duration = (int)Controller.spinner_gas_duration.getValue() * 60 * 1000;				
				for(int i = 0; i < sensor_counter; i++) {
					if(!Sensor_gas[i].equals("N/A")) {
						current_state = 0;
						gas_index = getGasIndex(Sensor_gas[i]);
						while(current_state < 3 && isAutoCalibrationOn) {
							if(check_calibration_status(Sensor_gas[i])) {
								calibrate_gases(gas_index, set_duration, Sensor_gas[i]);
							}
							delay_ms(poll_delay);					
						}
					}
					progress_status++;
				}
								
				//calibrate 5 LORES for co2 (legacy 950 only)
				if(Controller.rdbtn_9x_950legacy.isSelected()) {
					if(Controller.cbcal950_co2.isSelected()) {
						current_state = 0;
						gas_index = getGasIndex(GasInputStr[GasInput.CO2_5.getValue()]);
						while(current_state < 3 && isAutoCalibrationOn) {
							if(check_calibration_status(GasInputStr[GasInput.CO2_5.getValue()])) {
								calibrate_gases(gas_index, set_duration, GasInputStr[GasInput.CO2_5.getValue()]);
							}
							delay_ms(poll_delay);					
						}
					}
					progress_status++;
						
					//calibrate 2000 LORES for co2
					if(Controller.cbcal950_co2.isSelected()) {
						current_state = 0;
						gas_index = getGasIndex(GasInputStr[GasInput.CO2_2000.getValue()]);
						while(current_state < 3 && isAutoCalibrationOn) {
							if(check_calibration_status(GasInputStr[GasInput.CO2_2000.getValue()])) {
								calibrate_gases(gas_index, set_duration, GasInputStr[GasInput.CO2_2000.getValue()]);
							}
							delay_ms(poll_delay);					
						}
					}
					progress_status++;
				}
				
				Controller.progressBar.setValue(current_state + progress_status*3);
				send_and_check_calibrator("@set input AMB\n", "param OK");
				isAutoCalibrationOn = false;
				isHalted = true;
				first_start = false;
				calibrateeList.clear();
				
				Controller.bt_950cal.setText("Start");
				
				send_and_check_calibrator("@set auto_cal off\n", "param OK");
				Toolkit.getDefaultToolkit().beep();
				JOptionPane.showMessageDialog(null,	"CALIBRATION COMPLETED!");
				Controller.progress_label.setText("Status: Calibration Completed");
				
				
				// Re-enable checkboxes
				Controller.cbcal950_c2h4.setEnabled(true);
				Controller.cbcal950_co2.setEnabled(true);
				Controller.cbcal950_o2.setEnabled(true);
				Controller.cbcal950_rh.setEnabled(true);
			}
			else if(isAutoVerificationOn && !is_900) { //950	
				int sensor_counter = 0;
				String sensor_gas[] = {"N/A","N/A","N/A","N/A"};
				int gas_index = 0;
				
				// disable checkboxes
				Controller.cbver950_c2h4.setEnabled(false);
				Controller.cbver950_co2.setEnabled(false);
				Controller.cbver950_o2.setEnabled(false);
				Controller.cbver950_rh.setEnabled(false);
								
				if(Controller.cbver950_c2h4.isSelected()) {
					sensor_gas[sensor_counter++]= GasInputStr[GasInput.C2H4_10PPM.getValue()];
				}
				if(Controller.cbver950_co2.isSelected()) {
					sensor_gas[sensor_counter++] = GasInputStr[GasInput.CO2_5.getValue()];
				}
				if(Controller.cbver950_o2.isSelected()) {
					sensor_gas[sensor_counter++] = "AMB";
				}
				
				//set max for progress bar
				int stateMax = 3*sensor_counter - 1;	//3 progress states per verified gas
				if(Controller.cbver950_rh.isSelected()) {
					stateMax += 3;
				}				
				if(Controller.cbver950_o2.isSelected()) {
					stateMax += 3;
				}
				Controller.progressBar.setMaximum(stateMax);
				Controller.progressBar.setMinimum(0);
				
				
				JOptionPane.showMessageDialog(null,	"Starting Verification on " + calibrateeList.size() + " Device(s)\n" + "Put devices in MONITOR MODE.\n");
				JOptionPane.showMessageDialog(null,	"Connect Calibrator output to Device input\n");
				send_and_check_calibrator("@set auto_cal on\n", "param OK");
				progress_status = 0;
				
				// prepare verification report table
				verification_reports = new String[calibrateeList.size()][7];
				verification_reports_details = new String[calibrateeList.size()];
				for(int i = 0; i < calibrateeList.size(); i++) {
					for(int j = 1; j < 7; j++) {
						verification_reports[i][j] = "N/A";
					}
					verification_reports[i][0] = calibrateeList.get(i).deviceID.split("-")[1];
					verification_reports_details[i] = "";
				}
				
				
				Controller.remove_verification(-1);
				
				
				//start verification test							
				set_duration = (int)Controller.spinner_gas_duration.getValue() * 60 * 1000;				
				for(int i = 0; i < sensor_counter; i++) {
					circularBuffer_init(8);
					if(!sensor_gas[i].equals("N/A")) {
						current_state = 0;
						gas_index = getGasIndex(sensor_gas[i]);
						while(current_state < 3 && isAutoVerificationOn) {
							if(check_calibration_status(sensor_gas[i])) {
								verify_gases(gas_index, set_duration, sensor_gas[i]);
							}
							delay_ms(poll_delay);					
						}
					}
					progress_status++;		
				}
				Controller.progressBar.setValue(current_state + progress_status*3);
				
				
				set_duration = 20*60*1000;
				//verify RH
				if(Controller.cbver950_rh.isSelected()) {
					circularBuffer_init(8);
					current_state = 0;
					while(current_state < 5 && isAutoVerificationOn) {
						if(check_calibration_status("RH")) {
							verify_RH(set_duration);
						}
						delay_ms(poll_delay);
					}
					progress_status++;
				}
							
				send_and_check_calibrator("@set input AMB\n", "param OK");					
				Controller.bt_950ver.setText("Start");
				send_and_check_calibrator("@set auto_cal off\n", "param OK");
				Toolkit.getDefaultToolkit().beep();
				
				if(isAutoVerificationOn) {
					print_verification_report("Gases_Verification_Report_950.txt");
					JOptionPane.showMessageDialog(null,	"VERIFICATION COMPLETED!");
					Controller.progress_label.setText("Status: Verification Completed");
				}
				isAutoVerificationOn = false;
				isHalted = true;
				first_start = false;
				calibrateeList.clear();
				
				
				// Re-enable checkboxes
				Controller.cbver950_c2h4.setEnabled(true);
				Controller.cbver950_co2.setEnabled(true);
				Controller.cbver950_o2.setEnabled(true);
				Controller.cbver950_rh.setEnabled(true);
			}
			// Idle pause between flag checks when no sequence is active.
			delay_ms(poll_delay);
		}
	}
	

	/**
	 * One verification step, called on every poll. State 0 starts the timer and, on 900, picks ppb
	 * or ppm view for C2H4. State 1 holds the calibrator on the gas and buffers each device's
	 * reading until the duration passes. State 2 averages each buffer, grades it against a spinner
	 * target into one report column, and shows the table. State 3 ends run's loop for this gas.
	 */
	public void verify_gases(int gas_number, long duration, String gas) {
		try {
			if(current_state == 0) {	//set requested gas conc into sensor
				current_state = 1;
				start_time = System.currentTimeMillis();
				if(is_900) {
					if(gas.contains("C2H4") && gas.contains("ppb")) {
						send_and_check("@setKey,hires,\n", "key");	//Set device to ppb POV
					}
					if(gas.contains("C2H4") && gas.contains("ppm")) {
						send_and_check("@setKey,lores,\n", "key");	//Set device to (ppm POV) sensitivity.
					}
				}
			}
			else if(current_state == 1) {	//wait for input and monitor sensor
				
				check_valve();
				if(input_state != gas_number) {
					// The gas name itself is the input argument, e.g. '@set input CO2_5pct'.
					calibrator.cclient.sendPacket("@set input " + gas + "\n");
				}
				
				// record verification calculation raw data
				if(gas.contains("C2H4")) {
					// Threshold is 0.5 for C2H4 and CO2 and 1 for O2; for example, a 0.0 reading
					// is printed as a warning and left out of the average.
					for(int i = 0; i < calibrateeList.size(); i++) {
						//skip readings that look like missing data
						if(calibrateeList.get(i).board.c2h4_sensor.measurement > 0.5) {
							circularBuffer_add(circularBuffers.get(i), calibrateeList.get(i).board.c2h4_sensor.measurement);
						}
						else {
							System.out.println("---------------warning C2H4:" + calibrateeList.get(i).board.c2h4_sensor.measurement);
						}
					}
				}
				else if(gas.contains("CO2")) {
					for(int i = 0; i < calibrateeList.size(); i++) {
						//skip readings that look like missing data
						if(calibrateeList.get(i).board.co2_sensor.measurement > 0.5) {
							circularBuffer_add(circularBuffers.get(i), calibrateeList.get(i).board.co2_sensor.measurement);
						}
						else {
							System.out.println("---------------warning CO2:" + calibrateeList.get(i).board.co2_sensor.measurement);
						}
					}
				}
				else if(gas.contains("AMB")) {
					for(int i = 0; i < calibrateeList.size(); i++) {
						//skip readings that look like missing data
						if(calibrateeList.get(i).board.o2_sensor.measurement > 1) {
							circularBuffer_add(circularBuffers.get(i), calibrateeList.get(i).board.o2_sensor.measurement);
						}
						else {
							System.out.println("---------------warning O2:" + calibrateeList.get(i).board.o2_sensor.measurement);
						}
					}
				}
				
				// The timeout is checked after buffering, so the reading from the final wait poll
				// is included.
				if(System.currentTimeMillis() - start_time > duration) {
					current_state = 2;
				}
			}
			else if(current_state == 2) { //save result to verification report table
			
				for(int i = 0; i < calibrateeList.size(); i++) {
					//calculate average and send to verification table
					float result = circularBuffer_get_average(circularBuffers.get(i));
					if(gas.contains("C2H4") && gas.contains("ppb")) {
						// The ppb band is applied to result*1000: from target*0.93-25 up to
						// target*1.07+25. For example, a target of 1000 allows 905 to 1095, so an
						// average of 0.98 becomes 980 and passes.
						if(result*1000 <= Float.parseFloat(Controller.spinner_vc2h4ppb.getValue().toString())*1.07 + 25 &&
							result*1000 >= Float.parseFloat(Controller.spinner_vc2h4ppb.getValue().toString())*0.93 - 25) {
							verification_reports[i][1] = "Pass";
						}
						else {
							verification_reports[i][1] = "Fail";
						}
						verification_reports_details[i] += gas + " " + String.format("%.1f", result*1000) + " " + verification_reports[i][1] + "\n";
					}
					else if(gas.contains("C2H4") && gas.contains("ppm")) {
						if(is_900) {
							// The ppm band is ±5 % widened by 0.5: a target of 10 passes 9.0 to
							// 11.0.
							if(result <= Float.parseFloat(Controller.spinner_vc2h4ppm.getValue().toString())*1.05 + 0.5 &&
								result >= Float.parseFloat(Controller.spinner_vc2h4ppm.getValue().toString())*0.95 - 0.5) {
								verification_reports[i][2] = "Pass";
							}
							else {
								verification_reports[i][2] = "Fail";
							}
						}
						else {
							if(result <= Float.parseFloat(Controller.spver950_c2h4.getValue().toString())*1.05 + 0.5 &&
									result >= Float.parseFloat(Controller.spver950_c2h4.getValue().toString())*0.95 - 0.5) {
									verification_reports[i][2] = "Pass";
								}
								else {
									verification_reports[i][2] = "Fail";
								}
						}
						verification_reports_details[i] += gas + " " + String.format("%.1f", result) + " " + verification_reports[i][2] + "\n";
					}
					else if(gas.contains("CO2") && gas.contains("ppm")) {
						
						// CO2 ppm uses a plain ±5 % band: a target of 1000 passes 950 to 1050.
						if(result <= Float.parseFloat(Controller.spinner_vco2ppm.getValue().toString())*1.05 &&
							result >= Float.parseFloat(Controller.spinner_vco2ppm.getValue().toString())*0.95) {
							verification_reports[i][4] = "Pass";
						}
						else {
							verification_reports[i][4] = "Fail";
						}
						verification_reports_details[i] += gas + " " + String.format("%.1f", result) + " " + verification_reports[i][4] + "\n";
					}
					else if(gas.contains("CO2") && gas.contains("pct")) {
						
						if(is_900) {
							// On 900 the average is divided by 10000 before the percent
							// comparison: 50500 becomes 5.05, which passes a target of 5 (4.75 to
							// 5.25). The 950 value is compared unscaled.
							result = result/10000;  
							if(result <= Float.parseFloat(Controller.spinner_vco2pct.getValue().toString())*1.05 &&
								result >= Float.parseFloat(Controller.spinner_vco2pct.getValue().toString())*0.95) {
								verification_reports[i][3] = "Pass";
							}
							else {
								verification_reports[i][3] = "Fail";
							}
						}
						else {
							if(result <= Float.parseFloat(Controller.spver950_co2.getValue().toString())*1.05 &&
									result >= Float.parseFloat(Controller.spver950_co2.getValue().toString())*0.95) {
									verification_reports[i][3] = "Pass";
								}
								else {
									verification_reports[i][3] = "Fail";
								}
						}
						
						verification_reports_details[i] += gas + " " + String.format("%.2f", result) + " " + verification_reports[i][3] + "\n";
					}
					else if(gas.contains("AMB")) {
						if(is_900) {
							if(result <= Float.parseFloat(Controller.spinner_vo2.getValue().toString())*1.05 &&
								result >= Float.parseFloat(Controller.spinner_vo2.getValue().toString())*0.95) {
								verification_reports[i][5] = "Pass";
							}
							else {
								verification_reports[i][5] = "Fail";
							}
						}
						else {
							if(result <= Float.parseFloat(Controller.spver950_o2.getValue().toString())*1.05 &&
									result >= Float.parseFloat(Controller.spver950_o2.getValue().toString())*0.95) {
									verification_reports[i][5] = "Pass";
								}
							else {
								verification_reports[i][5] = "Fail";
							}
						}
						// The O2 detail line is always labelled '20.9pct', whatever the spinner
						// target, in the space-separated form the report parser splits.
						verification_reports_details[i] += "O2 20.9pct " + String.format("%.1f", result) + " " + verification_reports[i][5] + "\n";
					}
					
				}
				// show_verification is called for every device after each gas, so the displayed
				// rows carry all results gathered so far.
				Controller.remove_verification(-1);
				for(int i = 0; i < calibrateeList.size(); i++) {
					Controller.show_verification(verification_reports[i]);
				}
				// Reaching 3 ends run's while loop for this gas.
				current_state = 3;
				return;
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	
	/**
	 * Two-phase RH check called on every poll. States 0 to 2 hold ambient air for the duration and
	 * then grade; states 3 and 4 switch to the RH input for the duration and grade again; state 5
	 * ends run's loop. Column 6 is set to Pass or Fail in state 2 and can only be changed to Fail
	 * in state 4, so it reads Pass only when both phases pass.
	 */
	public void verify_RH(long duration) {
		float result_out;
		float t2;
		try {
			if(current_state == 0) {	//wait for AMB
				current_state = 1;
				start_time = System.currentTimeMillis();
				if(is_900) {
					send_and_check("@setKey,lores,\n", "key");
				}
				return;
			}
			else if(current_state == 1) {	//wait, monitor internal
				if(input_state != GasInput.AMB.getValue()) {
					calibrator.cclient.sendPacket("@set input AMB\n");
				}
				// The duration is checked before buffering, so the reading of the poll that ends
				// the wait is still recorded.
				if(System.currentTimeMillis() - start_time > duration) {
					current_state = 2;
				}
				
				// record RH coming in gas
				for(int i = 0; i < calibrateeList.size(); i++) {
					circularBuffer_add(circularBuffers.get(i), calibrateeList.get(i).board.rh_sensor.measurement);
				}
				return;
			}
			else if(current_state == 2) {	//check & record input humidity		
				for(int i = 0; i < calibrateeList.size(); i++) {
					if(is_900) {
						// On 900, the averaged device RH is converted from the device temperature
						// to the reference temperature with calculate_rh2 and must lie within ±4
						// of the reference RH; for example, a reference of 45 passes 41 to 49.
						float result_in = circularBuffer_get_average(circularBuffers.get(i));
						result_in = calculate_rh2(result_in, calibrateeList.get(i).board.temperature_sensor.measurement, temperature_sensor.measurement);
						verification_reports_details[i] += "RHin " + rh_sensor.measurement + "pct " + String.format("%.1f", result_in) + " ";
						
						if(result_in <= rh_sensor.measurement + 4 &&
							result_in >= rh_sensor.measurement - 4	) {
							
							verification_reports[i][6] = "Pass";
						}
						else {
							verification_reports[i][6] = "Fail";
						}
			
						verification_reports_details[i] += verification_reports[i][6] + "\n";
						
						//check humid_out
						result_out = get_humid_out(calibrateeList.get(i));
						t2 = get_temperature_out(calibrateeList.get(i));
						result_out = calculate_rh2(result_out, t2, temperature_sensor.measurement);
						
						//correct with cal RH and cal temperature
						if(result_out <= rh_sensor.measurement + 4 &&
							result_out >= rh_sensor.measurement - 4	) {
							verification_reports_details[i] += "RHout " + rh_sensor.measurement + "pct " + String.format("%.1f", result_out) + " " + "Pass" + "\n";
						}
						else {
							verification_reports_details[i] += "RHout " + rh_sensor.measurement + "pct " + String.format("%.1f", result_out) + " " + "Fail" + "\n";
						}
					}
					else {	//950
						// The 950 path queries the device directly. A negative value means the
						// query gave up, and returning without advancing makes state 2 run again
						// on the next poll.
						result_out = get_humid_950(calibrateeList.get(i));
						if(result_out < 0) {	//fail caused returning
							return;
						}
						t2 = get_temperature_950(calibrateeList.get(i));
						if(t2 < 0) {	//fail caused returning
							return;
						}
						result_out = calculate_rh2(result_out, t2, temperature_sensor.measurement);
						if(result_out <= rh_sensor.measurement + 4 &&
							result_out >= rh_sensor.measurement - 4) {
							verification_reports_details[i] += "RH " + rh_sensor.measurement + "pct " + String.format("%.1f", result_out) + " " + "Pass" + "\n";
							verification_reports[i][6] = "Pass";
						}
						else {
							verification_reports_details[i] += "RH " + rh_sensor.measurement + "pct " + String.format("%.1f", result_out) + " " + "Fail" + "\n";
							verification_reports[i][6] = "Fail";
						}
					}
				}
				// Restarts the timer for the RH phase. On 900 the averages above emptied the
				// buffers, so this phase collects only fresh readings.
				current_state = 3;
				start_time = System.currentTimeMillis();
				return;
			}
			else if(current_state == 3) {	//wait for RH
				if(input_state != GasInput.RH.getValue()) {
					calibrator.cclient.sendPacket("@set input RH\n");
				}
				if(System.currentTimeMillis() - start_time > duration) {
					current_state = 4;
				}
				
				// record RH coming in gas
				for(int i = 0; i < calibrateeList.size(); i++) {
					circularBuffer_add(circularBuffers.get(i), calibrateeList.get(i).board.rh_sensor.measurement);
				}
				return;
			}
			else if(current_state == 4) {	//check RH pass
				for(int i = 0; i < calibrateeList.size(); i++) {
					if(is_900) {
						float result = circularBuffer_get_average(circularBuffers.get(i));
						result = calculate_rh2(result, calibrateeList.get(i).board.temperature_sensor.measurement, temperature_sensor.measurement);
						verification_reports_details[i] += "RHin " + rh_sensor.measurement + "pct " + String.format("%.1f", result) + " ";
						if(result <= rh_sensor.measurement + 4 &&
							result >= rh_sensor.measurement - 4	) {
							
							verification_reports_details[i] += "Pass" + "\n";
						}
						else {
							verification_reports_details[i] += "Fail" + "\n";
							verification_reports[i][6] = "Fail";
						}
						
						//check humid_out
						result_out = get_humid_out(calibrateeList.get(i));
						t2 = get_temperature_out(calibrateeList.get(i));
						result_out = calculate_rh2(result_out, t2, temperature_sensor.measurement);
						//correct with cal RH and cal temperature
						if(result_out <= rh_sensor.measurement + 4 &&
								result_out >= rh_sensor.measurement - 4	) {
							verification_reports_details[i] += "RHout " + rh_sensor.measurement + "pct " + String.format("%.1f", result_out) + " " + "Pass" + "\n";
						}
						else {
							verification_reports_details[i] += "RHout " + rh_sensor.measurement + "pct " + String.format("%.1f", result_out) + " " + "Fail" + "\n";
						}
					}
					else {	//950
						result_out = get_humid_950(calibrateeList.get(i));
						if(result_out < 0) {	//fail caused returning
							return;
						}
						t2 = get_temperature_950(calibrateeList.get(i));
						if(t2 < 0) {	//fail caused returning
							return;
						}
						result_out = calculate_rh2(result_out, t2, temperature_sensor.measurement);
						if(result_out <= rh_sensor.measurement + 4 &&
							result_out >= rh_sensor.measurement - 4) {
							verification_reports_details[i] += "RH " + rh_sensor.measurement + "pct " + String.format("%.1f", result_out) + " " + "Pass" + "\n";
						}
						else {
							verification_reports_details[i] += "RH " + rh_sensor.measurement + "pct " + String.format("%.1f", result_out) + " " + "Fail" + "\n";
							verification_reports[i][6] = "Fail";
						}
					}
				}
				Controller.remove_verification(-1);
				for(int i = 0; i < calibrateeList.size(); i++) {
					Controller.show_verification(verification_reports[i]);
				}
				current_state = 5;
				return;
				
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}		
		return;
	}
	
	/**
	 * Writes a header and one block per device both to the UI text area and to the report file,
	 * then flushes and closes the writer.
	 */
	private void print_verification_report(String outputName) {
		
		// Keeps the directory of Controller.SaveFile up to and including the last backslash. With
		// no backslash, lastIndexOf gives -1, the prefix is empty, and the file is named relative
		// to the working directory.
		String outputFile = Controller.SaveFile.substring(0, Controller.SaveFile.lastIndexOf("\\")+1);
		outputFile += outputName;
		
		
		try {
			// Opens the file in append mode, so repeated runs accumulate in one file. If opening
			// fails, the report goes to the console alone.
			reportWriter = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, true)));
		} catch (IOException e) {
			e.printStackTrace();
			Controller.textArea.append("\nError: cannot write " + outputFile);
			reportWriter = new PrintWriter(Writer.nullWriter());
		}
		
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    Date date = new Date();
	    
	    Controller.textArea.append("\n------------------- VERIFICATION REPORT -------------------");
	    
	    String out = "";
	    out += "\r\nCalibrator: " + calibrator.cclient.deviceID + "\r\n";
	    out += "Time: " + dateFormat.format(date) + "\r\n";
	    out += "Gas duration: " + Controller.spinner_gas_duration.getValue() + " minute(s)\r\n\r\n";
	    Controller.textArea.append(out);
	    reportWriter.append(out);
	    
		for(int i = 0; i < calibrateeList.size(); i++) {
			String buf[];
			out = "";
			out += calibrateeList.get(i).deviceID + "\r\n";
			out += "===========\r\n";	
			// Fixed 15-character, left-aligned columns keep the rows lined up in the text file.
			out += String.format("%-15s %-15s %-15s %-15s%n", "GAS", "STANDARD","RESULT","CONCLUSION");			
			// Each details line is split on spaces and underscores into four columns:
			// 'C2H4_1000ppb 980.0 Pass' becomes C2H4, 1000ppb, 980.0, Pass. Every line needs at
			// least four tokens.
			buf = verification_reports_details[i].split("\n");
			for(String s : buf) {
				String outputs[] = s.split(" |\\_");
				out += String.format("%-15s %-15s %-15s %-15s%n", outputs[0], outputs[1],outputs[2],outputs[3]);
			}
			out += "\r\n";
			Controller.textArea.append(out);
			reportWriter.append(out);
		}
		
		Controller.textArea.append("-----------------------------------------------------------\n");
		reportWriter.append("-----------------------------------------------------------\r\n");
		reportWriter.flush();
		reportWriter.close();
	}
	
	/**
	 * Replaces all buffers with one empty list per current device, so it must run after
	 * calibrateeList is filled and before any reading is added.
	 */
	private void circularBuffer_init(int length) {
		try {
			circularBuffers.clear();
			for(int i = 0; i < calibrateeList.size(); i++) {
				circularBuffers.add(new LinkedList<Float>());
			}
			circularBuffer_length = length;
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends the reading and, once the size passes the limit, drops the oldest. With length 8 the
	 * ninth reading evicts the first, so at a 2 s poll a buffer covers roughly the last 16 s of
	 * the wait.
	 */
	private void circularBuffer_add(LinkedList<Float> buf, Float number) {
		try {
			buf.add(number);
			if(buf.size() > circularBuffer_length) {
				buf.remove();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Because each element is polled out while summing, a second call on the same buffer divides
	 * by zero and gives NaN. For example, readings 10, 12 and 14 give 12.
	 */
	private float circularBuffer_get_average(LinkedList<Float> buf) {
		//averages and empties the buffer
		float sum = 0;
		int length = buf.size();
		for(int i = 0; i < length; i++) {
			sum += buf.poll();
		}
		return sum/length;
	}
	
	/**
	 * N2 zero step called on every poll. State 1 keeps the calibrator on N2 and the device valves
	 * set until the duration passes. State 2 sends one zero command per selected sensor of the
	 * current family, then state 3 ends run's loop.
	 */
	public void set_zero_all(long duration) {
		try {
			if(current_state == 0) {	//Start calibration cycle
				current_state = 1; 				
				start_time = System.currentTimeMillis(); //Record time
			}
			else if(current_state == 1) {	//wait for N2
				check_valve();
				if(input_state != GasInput.N2.getValue()) {
					calibrator.cclient.sendPacket("@set input N2\n");
				}
				
				if(System.currentTimeMillis() - start_time > duration) {
					current_state = 2;
				}
			}
			else if(current_state == 2) {		
				
				if(is_900) {	//900 zero N2
					if(Controller.checkBox_calco2pct.isSelected()) {
						send_and_check("@set co2_lores zero_auto\n", "CO2L");
					}
					if(Controller.checkBox_calco2ppm.isSelected()) {
						send_and_check("@set co2_hires zero_auto\n", "CO2H");
					}
					if(Controller.checkBox_calo2.isSelected()) {
						send_and_check("@set o2g2 zero_auto\n", "set O2");
					}
					if(Controller.checkBox_rh.isSelected()) {
						// Before the zero commands, the RH zero hands the devices this object's RH
						// and temperature readings, wrapped in '$' delimiters.
						send_and_check("@set humid ext_rh $" + rh_sensor.measurement +"$\n", "RH param");
						send_and_check("@set humid ext_t $" + temperature_sensor.measurement + "$\n", "RH param");
						send_and_check("@set humid in zero_auto \n", "RH param");
						send_and_check("@set humid out zero_auto \n", "RH param");
					}
					if(Controller.checkBox_calc2h4ppm.isSelected()) {
						send_and_check("@set zero_auto c2h4_lores\n", "C2H4L");
					}
				}
				else {	//950 zero N2
					if(Controller.cbcal950_c2h4.isSelected()) {
						send_and_check("@set c2h4 zero_auto\n", "c2h4");
					}
					if(Controller.cbcal950_co2.isSelected()) {
						send_and_check("@set co2 zero_auto\n", "co2");
					}
					if(Controller.cbcal950_o2.isSelected()) {
						send_and_check("@set o2g2 zero_auto\n", "o2g2");
					}
					if(Controller.cbcal950_rh.isSelected()) {
						send_and_check("@set humid ext_rh $" + rh_sensor.measurement + "$\n", "RH param");
						send_and_check("@set humid ext_t $" + temperature_sensor.measurement + "$\n", "RH param");
						send_and_check("@set humid zero_auto \n", "RH param");
					}
				}
				
				// Set only after every command has been acknowledged or abandoned, so run moves on
				// only once the zero commands have been sent.
				current_state = 3; //Finish
				Controller.textArea.append("zero sensors done\n");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	/**
	 * RH span step: waits on the RH input for the duration, then sends the reference RH and
	 * temperature and spans the inlet sensor; on 900 it also spans the outlet sensor.
	 */
	public void RH_calibration(long duration) {	//need humid sensor measurement
		try {
			if(current_state == 0) {	//Start
				current_state = 1;
				start_time = System.currentTimeMillis();
			}
			else if(current_state == 1) {	//wait for RH
				check_valve();
				if(input_state != GasInput.RH.getValue()) {
					// After requesting the RH input, the thread sleeps for the spinner's seconds,
					// so polling pauses while the duration check still counts that time.
					calibrator.cclient.sendPacket("@set input RH\n");
					//wait RH
					delay_ms((int)Controller.spinner.getValue()*1000);
				}
				
				if(System.currentTimeMillis() - start_time > duration) {
					current_state = 2;
				}
			}
			else if(current_state == 2) {
				send_and_check("@set humid ext_rh $" + rh_sensor.measurement + "$\n", "RH param");
				send_and_check("@set humid ext_t $" + temperature_sensor.measurement + "$\n", "RH param");
				send_and_check("@set humid in span_auto \n", "RH param");
				if(is_900) {
					send_and_check("@set humid out span_auto\n", "RH param");
				}
				current_state = 3; //Finish
				Controller.textArea.append("set humid spans done\n");
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	
	/**
	 * Span step for one gas, called on every poll. States 0 and 1 work as in verify_gases but
	 * record nothing; state 2 sends a span command whose target is chosen by substrings of the
	 * name. Branch order matters: on 900, a name with CO2 and ppm is tested before the pct names,
	 * and 'lores' in it selects the fixed 0.20 co2_lores target.
	 */
	public void calibrate_gases(int gas_number, long duration, String gas) {
		try {
			if(current_state == 0) {	//set requested gas conc into sensor
				current_state = 1;
				start_time = System.currentTimeMillis();
				if(is_900) {
					if(gas.contains("C2H4") && gas.contains("ppb")) {
						send_and_check("@setKey,hires,\n", "key");	//Set device to ppb POV
					}
					if(gas.contains("C2H4") && gas.contains("ppm")) {
						send_and_check("@setKey,lores,\n", "key");	//Set device to (ppm POV) sensitivity.
					}
				}
			}
			else if(current_state == 1) {	//wait for input 
				check_valve();
				if(input_state != gas_number) {
					calibrator.cclient.sendPacket("@set input " + gas + "\n");
				}
				if(System.currentTimeMillis() - start_time > duration) {
					current_state = 2;
				}
			}
			else if(current_state == 2) {	//calibrate span auto
				
				if(is_900) {
					if(gas.contains("C2H4") && gas.contains("ppb")) {
						// The spinner value is inserted as its toString between '$' delimiters;
						// the reply must contain the sensor tag given as the second argument.
						send_and_check("@set span_auto c2h4_hires $" + Controller.spinner_calc2h4ppb.getValue() + "$\n", "C2H4H");
					}
					else if(gas.contains("C2H4") && gas.contains("ppm")) {
						send_and_check("@set span_auto c2h4_lores $" + Controller.spinner_calc2h4ppm.getValue() + "$\n", "C2H4L");
					}
					else if(gas.contains("CO2") && gas.contains("ppm")) {
						if(gas.contains("lores")) {
							send_and_check("@set span_auto co2_lores $0.20$\n", "CO2L");
						}
						else {
							send_and_check("@set span_auto co2_hires $" + Controller.spinner_calco2ppm.getValue() + "$\n", "CO2H");
						}
					}
					else if(gas.contains("CO2_16pct")) {
						send_and_check("@set span_auto co2_lores $" + Controller.spinner_calco2pct.getValue() + "$\n", "CO2L");
					}
					else if(gas.contains("CO2_5pct")) {
						send_and_check("@set span_auto co2_lores $5.0$\n", "CO2L");
					}
					else if(gas.contains("O2_50pct")) {
						send_and_check("@set span_auto o2g2 $" + Controller.spinner_calo2.getValue() + "$\n", "set O2");
					}
				}
				else {
					// On 950, every C2H4 name uses one span command with the 950 C2H4 spinner.
					if(gas.contains("C2H4")) {
						send_and_check("@set span_auto c2h4 $" + Controller.spcal950_c2h4.getValue() + "$\n", "c2h4");
					}
					else if(gas.contains("CO2_16pct")) {
						send_and_check("@set span_auto co2 $" + Controller.spcal950_co2.getValue() + "$\n", "co2");
					}
					else if(gas.contains("CO2_5pct")) {
						send_and_check("@set span_auto co2 $5.0$\n", "co2");
					}
					else if(gas.contains("CO2_2000ppm")) {
						send_and_check("@set span_auto co2 $0.20$\n", "co2");
					}
					else if(gas.contains("CO2_3pct")) {
						send_and_check("@set span_auto co2 $95.0$\n", "co2");
					}
					else if(gas.contains("O2_50pct")) {
						send_and_check("@set span_auto o2g2 $" + Controller.spcal950_o2.getValue() + "$\n", "o2g2");
					}
				}
				
				current_state = 3; //Finish
			}		
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	/**
	 * Sends cmd to each connected device in list order and, for each one, resends every second
	 * until its reponse_message contains response, the device disconnects, or both mode flags are
	 * off. Without a reply it keeps retrying for as long as a mode is on. The reply text is then
	 * cleared so the next command cannot match it.
	 */
	public void send_and_check(String cmd, String response) {
		try {
			// The command is appended to the status label, which keeps growing until
			// check_calibration_status sets a fresh status.
			Controller.progress_label.setText(Controller.progress_label.getText() + "-" + cmd);	
			for(ControllerClient device : calibrateeList) {
				if(device.clientID != null) {	//check connection
					device.device_ACK = false;
					
					//Keep sending command until success receiving ACK response.
					while(device.device_ACK == false) {
						// A reply left over from before this call would end the wait after one
						// send; the clearing at the end of each call keeps replies from carrying
						// over between calls.
						device.sendPacket(cmd);
						delay_ms(1000);
						//check if response is correct
						if(device.reponse_message.contains(response) 
							|| !device.is_connected ||
							(!isAutoCalibrationOn && !isAutoVerificationOn))
							break;
					}
					
					device.reponse_message = "";
					device.device_ACK = false;
				}
			}		
		}catch(Exception e) {
			e.printStackTrace();
		}
		return;
	}
	/**
	 * Polls one device for outlet humidity once per second until a reply containing 'humid_out'
	 * parses, the device disconnects, or both modes are off. The value is the second
	 * comma-separated field; for example, 'humid_out,44.1' gives 44.1. Returns 0 if nothing
	 * parsed, and also 0, without sending, when clientID is null.
	 */
	private float get_humid_out(ControllerClient device) {
		Controller.progress_label.setText(Controller.progress_label.getText() + "- get humid out");
		float ret = 0;
		try {
			String[] tokens;
			if(device.clientID != null) {	//check connection
				while(true) {
					delay_ms(1000);
					device.sendPacket("@get humid out \n");
					delay_ms(100);
					if(device.reponse_message.contains("humid_out")) {
						try {
							tokens = device.reponse_message.split(",");
							ret = Float.parseFloat(tokens[1]);
							break;
						}catch(Exception e) {
							Controller.progress_label.setText("parsing fail!");
						}
					}
					//stop when disconnected or cancelled
					if(!device.is_connected ||
						(!isAutoCalibrationOn && !isAutoVerificationOn))
						break;
				}
				
				device.reponse_message = "";
				return ret;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Same polling for a 950's internal humidity, but it gives up after 10 attempts (about 12 s
	 * with the 1 s and 200 ms sleeps). It returns -1 when nothing parsed, which verify_RH treats
	 * as a reason to retry.
	 */
	private float get_humid_950(ControllerClient device) {
		Controller.progress_label.setText(Controller.progress_label.getText() + "- get humid ");
		String[] tokens;
		int timeout = 0;
		float ret = -1;
		try {
			if(device.clientID != null) {	//check connection
				while(true) {
					delay_ms(1000);
					device.sendPacket("@get humid internal\n");
					delay_ms(200);
					if(device.reponse_message.contains("humid_int")) {
						try {
							tokens = device.reponse_message.split(",");
							ret = Float.parseFloat(tokens[1]);
							break;
						}catch(Exception e) {
							Controller.progress_label.setText("parsing fail!");
						}
					}
					//verify bridge not stuck
					timeout++;
					
					//stop when disconnected, cancelled or timed out
					if(!device.is_connected ||
						(!isAutoCalibrationOn && !isAutoVerificationOn) ||
						timeout >= 10) {
						break;
					}
				}
				Controller.progress_label.setText(Controller.progress_label.getText() + "RH " + ret);
				device.reponse_message = "";
				return ret;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Like get_humid_out, but for outlet temperature, with no attempt limit; it returns -1 when
	 * nothing parsed.
	 */
	private float get_temperature_out(ControllerClient device) {
		Controller.progress_label.setText(Controller.progress_label.getText() + "- get temperature");
		float ret = -1;
		try {
			String[] tokens;
			if(device.clientID != null) {	//check connection
				while(true) {
					delay_ms(1000);
					device.sendPacket("@get temperature out \n");
					delay_ms(100);
					if(device.reponse_message.contains("temperature_out")) {
						try {
							tokens = device.reponse_message.split(",");
							ret = Float.parseFloat(tokens[1]);
							break;
						}catch(Exception e) {
							Controller.progress_label.setText("parsing fail!");
						}
					}
					//stop when disconnected or cancelled
					if(!device.is_connected ||
						(!isAutoCalibrationOn && !isAutoVerificationOn))
						break;
				}
				
				device.reponse_message = "";
				return ret;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Internal temperature of a 950. Unlike get_humid_950 it retries without limit, and it returns
	 * -1 if cancelled or disconnected before a value parses.
	 */
	private float get_temperature_950(ControllerClient device) {
		float ret = -1;
		Controller.progress_label.setText(Controller.progress_label.getText() + "- get temperature");
		try {
			String[] tokens;
			if(device.clientID != null) {	//check connection
				while(true) {
					delay_ms(1000);
					device.sendPacket("@get temperature internal \n");
					delay_ms(100);
					if(device.reponse_message.contains("temperature_int")) {
						try {
							tokens = device.reponse_message.split(",");
							ret = Float.parseFloat(tokens[1]);
							break;
						}catch(Exception e) {
							Controller.progress_label.setText("parsing fail!");
						}
					}
					//stop when disconnected or cancelled
					if(!device.is_connected ||
						(!isAutoCalibrationOn && !isAutoVerificationOn))
						break;
				}
				
				device.reponse_message = "";
				return ret;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Gate called before each step call. On a pressure error, a halt or a calibrator disconnect it
	 * resets current_state to 0 and returns false; otherwise it refreshes the label, countdown and
	 * bar and returns true. The pressure dialog is modal and blocks this thread until OK is
	 * clicked, after which the step starts over.
	 */
	public boolean check_calibration_status(String sensor) {
		try {
			// pressure check has the highest priority
			if(error_state != 0) {
				Toolkit.getDefaultToolkit().beep();
				if(error_state == 1) {
					JOptionPane.showMessageDialog(null,	"Low Pressure on " + sensor + "!\n"
							+ "Adjust Pressure then click OK to proceed.", "CALIBRATOR ERROR", JOptionPane.WARNING_MESSAGE);
				}
				else if(error_state == 2) {
					JOptionPane.showMessageDialog(null,	"High Pressure on " + sensor + "!\n"
							+ "Adjust Pressure then click OK to proceed.", "CALIBRATOR ERROR", JOptionPane.WARNING_MESSAGE);
				}
				current_state = 0;
				return false;
			}
			
			if(isHalted) {
				Controller.progress_label.setText("Status: HALTED !");
				current_state = 0;
				return false;
			}
			
			if(isAutoCalibrationOn) {
				Controller.progress_label.setText("Status: Calibrating " + sensor);

			}
			else if(isAutoVerificationOn) {
				Controller.progress_label.setText("Status: Verifying " + sensor);
			}
			
			// calibrator disconnected
			if(calibrator.cclient.is_connected == false) {
				current_state = 0;
				return false;
			}
			
			// update progress bar
			Controller.lb_remain_time.setText("Timer: " + splitToComponentTimes((set_duration - (System.currentTimeMillis() - start_time))/1000));
			Controller.progressBar.setValue(current_state + progress_status*3);
		}catch(Exception e) {
			// An exception here still falls through to return true, so the step runs anyway.
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Calibrator counterpart of send_and_check: resends every 200 ms until the reply matches, the
	 * calibrator disconnects, or both modes are off, then clears the reply. Nothing is sent when
	 * its clientID is null.
	 */
	public void send_and_check_calibrator(String cmd, String response) {
		try {
			if(calibrator.cclient.clientID != null) {	//check connection
				
				while(true) {
					calibrator.cclient.sendPacket(cmd);
					delay_ms(200);
					//check if response is correct
					if(calibrator.cclient.reponse_message.contains(response) 
						|| !calibrator.cclient.is_connected ||
						(!isAutoCalibrationOn && !isAutoVerificationOn))
						break;
				}
				
				calibrator.cclient.reponse_message = "";
			}		
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return;
	}

	/**
	 * An interruption is printed and otherwise ignored, so the sleep just ends early; stopping a
	 * sequence depends on the mode flags.
	 */
	public void delay_ms(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Converts relative humidity rh1 measured at t1 (°C) into the RH that the same vapour pressure
	 * gives at t2, using a saturation pressure of the form p0*exp(-deltaH/(R*T)). p0 cancels in
	 * the ratio, so only deltaH and R shape the result. Equal temperatures return rh1 unchanged
	 * (50 at 25 and 25 gives 50); a warmer t1 gives a higher result.
	 */
	float calculate_rh2(float rh1, float t1, float t2) {
		double p0 = 1113360648.0;
		double deltaH = 43760;
		double R = 8.314;
		
		// Adding 273 turns Celsius into Kelvin for the exponent.
		t1 += 273;
		t2 += 273;
		
		double sat_p1 = p0*Math.exp(-deltaH/(R*t1));	//in Pa
		double sat_p2 = p0*Math.exp(-deltaH/(R*t2));	//in Pa
				
		double vapor = sat_p1*rh1/100.0;
		
		vapor = vapor/sat_p2*100.0;
		// Values at or above 100 are returned as 100, so a result never exceeds saturation.
		if(vapor >= 100) {
			return 100;
		}
		return (float)vapor;
	}
	
	
	
	/**
	 * On 900 only, at most once every 7 s, sends each connected device the Loop key when its Loop
	 * reads CLOSED, and the chIN or chOUT key when that chamber reads ON. On 950 it only updates
	 * the timestamp.
	 */
	private void check_valve() {
		if((System.currentTimeMillis() - check_valve_last_called) > 7000) {
			check_valve_last_called = System.currentTimeMillis();
			try {
				if(is_900) {
					for(ControllerClient device : calibrateeList) {
						if(device.clientID != null) {	//check connection
							if(device.board.Loop.equals("CLOSED")) {
								device.sendPacket("@setKey,Loop,\n");
							}
							if(device.board.ChamberIN.equals("ON")) {
								device.sendPacket("@setKey,chIN,\n");
							}
							if(device.board.ChamberOUT.equals("ON")) {
								device.sendPacket("@setKey,chOUT,\n");
							}
						}	
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Same 7 s throttle, for both families, but sends the Loop key when Loop reads OPEN; called
	 * during the C2H4 ppb zero wait.
	 */
	private void device_zero_valve_set() {
		if((System.currentTimeMillis() - device_zero_valve_set_last_called) > 7000) {
			device_zero_valve_set_last_called = System.currentTimeMillis();
			try {
				for(ControllerClient device : calibrateeList) {
					if(device.clientID != null) {	//check connection
						if(device.board.Loop.equals("OPEN")) {
							device.sendPacket("@setKey,Loop,\n");
						}
						if(device.board.ChamberIN.equals("ON")) {
							device.sendPacket("@setKey,chIN,\n");
						}
						if(device.board.ChamberOUT.equals("ON")) {
							device.sendPacket("@setKey,chOUT,\n");
						}
					}	
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the first GasInputStr index whose name contains gas; for example, 'CO2_5pct' gives
	 * 4. A name found in no entry falls back to AMB (0). Because matching is by containment, a
	 * shorter argument such as 'CO2' would match the first CO2 entry (3).
	 */
	private int getGasIndex(String gas) {
		for(int i = 0; i < GasInputStr.length; i++) {
			if(GasInputStr[i].contains(gas)) {
				return i;
			}
		}
		return GasInput.AMB.getValue();
	}
	/**
	 * Formats a count of seconds as zero-padded 'mm:ss': 125 gives mins 2 and secs 5, so '02:05'.
	 * Negative input returns '00:00'.
	 */
	public  String splitToComponentTimes(long longVal)	{	    
		String ret = "";
		if(longVal < 0) {
			return "00:00";
		}
	    int hours = (int)longVal / 3600;
	    int remainder = (int)longVal - hours * 3600;
	    int mins = remainder / 60;
	    remainder = remainder - mins * 60;
	    int secs = remainder;
	    if(mins < 10) {
	    	 ret += "0" + mins;
	    }
	    else {
	    	ret += mins;
	    }
	    ret += ":";
	    if(secs < 10) {
		   	ret += "0" + secs; 
		}
		else {
		   	ret += secs; 
			}	 
	    //the formatted time string
	    return ret;
	}

}
