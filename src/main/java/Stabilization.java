/*
 * Automatic stabilization runs in one of two modes, chosen by Controller.isNoStabHost. Without a
 * host, every 5 s each client in stabilizeList steps its own state machine held in its
 * stabilization object. State 0 keeps the valves closed until offset_interval passes, then records
 * the ADC reading as the offset. State 1 then alternates between opening the valves for
 * gas_interval and computing a gain, and closing them for the spinner_15 wait. With a host, run
 * waits while the stabilizer is connected, shows dialogs and polls status until the flag clears.
 * Either way, run ends by closing every client's valves, clearing the list and restoring the Start
 * button.
 */
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

public class Stabilization extends Board {
	public int state;
	public long count;
	public Date duration;
	
	public Board stabilizer = null;
	public String promptMessage = null;

	public float C2H4gain_previous = 0;
	public float C2H4gain = 0;
	public float C2H4offset = 0;
	public float C2H4ADC = 0;
	
	public int device_num= 0;
	public int input_state = 0;
	public int output_state = 0;
	public int RH_state = 0;
	public int error_state = 0;
	
	/**
	 * Cleared at the end of run, so each run needs its clients added again.
	 */
	public List<ControllerClient> stabilizeList = new ArrayList<ControllerClient>();
	
	public boolean isAutoStabilizationOn = false;
	public boolean is_900 = true;
	public boolean isHalted = false;
	public boolean first_start = true;
	
	long device_zero_valve_set_last_called = 0;
	long check_valve_last_called = 0;
	/**
	 * Timestamp of the client's last phase change; each interval is measured from it.
	 */
	long count_ms = 0;
	long gas_interval;
	long wait_interval;
	int gain_state = 0;

	public Stabilization() {
		super();
		state = 0;
	}
	
	public Stabilization(Board board) {
		super(board.cclient);
		stabilizer = board;
		state = 0;

	}

	public void printParams() {
	}

	public void getParams(String param_string) {
	}

	/**
	 * 1800000 ms is 30 minutes of closed-valve settling before the offset is captured.
	 */
	long offset_interval = 1800000;
	
	@Override
	public void run() {

		if(Controller.isNoStabHost)
		{
			for(ControllerClient c : stabilizeList) {
				// The fields belong to each client's own stabilization object, not to this one;
				// gas_interval of 180000 ms is 3 minutes.
				c.stabilization.count_ms = System.currentTimeMillis();	
				c.stabilization.gas_interval = 180000;
				c.stabilization.C2H4offset = 0;
				c.stabilization.C2H4gain = 0;
				c.stabilization.C2H4gain_previous = 0; 				
				c.stabilization.state = 0;
				c.stabilization.gain_state = 0;
			}
			
			while(isAutoStabilizationOn) {
				delay_ms(5000);
				if(isHalted) {
					continue;
				}
				for(ControllerClient c : stabilizeList) {				
					if(c.stabilization.state == 0) {
						check_close_valve(c);
						// State 0 advances only when the stored offset is below 2000000 and 30
						// minutes have passed since count_ms.
						if((c.stabilization.C2H4offset < 2000000) && (System.currentTimeMillis() - c.stabilization.count_ms > offset_interval)) {
							c.stabilization.state = 1;
							c.stabilization.C2H4offset = c.stabilization.C2H4ADC;
							c.stabilization.count_ms = System.currentTimeMillis();
							c.stabilization.gain_state = 0;
						}
					}
					else if(c.stabilization.state == 1) {
						if(c.stabilization.gain_state == 0) {	
							check_open_valve(c);
							if(System.currentTimeMillis() - c.stabilization.count_ms > c.stabilization.gas_interval) {
								// Offset-corrected reading divided by the spinner_9 value: an ADC
								// of 5000, an offset of 1000 and a spinner of 200 give a gain of
								// 20. A spinner of 0 gives Infinity or NaN instead of an
								// exception.
								c.stabilization.C2H4gain = (c.stabilization.C2H4ADC - c.stabilization.C2H4offset)/Float.parseFloat(Controller.spinner_9.getValue().toString());
								c.stabilization.count_ms = System.currentTimeMillis();
								c.stabilization.gain_state = 1;
							}
						}
						else if(c.stabilization.gain_state == 1) {
							check_close_valve(c);
							// Read on every pass, so spinner changes apply to the wait in
							// progress: 10 gives 600000 ms.
							c.stabilization.wait_interval = Integer.parseInt(Controller.spinner_15.getValue().toString()) * 60 * 1000;
							if(System.currentTimeMillis() - c.stabilization.count_ms > c.stabilization.wait_interval) {
								c.stabilization.count_ms = System.currentTimeMillis();
								c.stabilization.gain_state = 0;
							}
						}
					}
				}
			}
		}
		else
		{
			// Main loop to continue processing board
			while (stabilizer.cclient.is_connected) {
				// Only starts when is_900 is set as well.
				if (isAutoStabilizationOn && is_900) {
					JOptionPane.showMessageDialog(null, "Starting Stabilization on " + stabilizeList.size() + " Device(s)\n");
					JOptionPane.showMessageDialog(null, "Connect Stabilizer output to Device inputs\n");
	 
					while (isAutoStabilizationOn) {
						check_stabilization_status();
						delay_ms(2000);
					}
					// Stop ends the run: the valves close and Start comes back below.
					break;
				}
				delay_ms(2000);
			}
		}
		for(ControllerClient c : stabilizeList) {
			check_close_valve(c);
		}
		isAutoStabilizationOn = false;
		isHalted = true;		
		first_start = false;
		stabilizeList.clear();
		Controller.btnNewButton_13.setText("Start");
		Controller.btnNewButton_13.setEnabled(true);
		Toolkit.getDefaultToolkit().beep();
		JOptionPane.showMessageDialog(null, "STABILIZATION COMPLETED!");	
	}
	
	/**
	 * Each setKey toggles a valve, so a packet is sent only for a valve that is currently open. A
	 * client without a clientID is skipped.
	 */
	private void check_close_valve(ControllerClient device) {
		try {
			if (device.clientID != null) {
				if (device.board.Loop.equals("OPEN")) {
					device.sendPacket("@setKey,Loop,\n");
				}
				if (device.board.ChamberIN.equals("ON")) {
					device.sendPacket("@setKey,chIN,\n");
				}
				if (device.board.ChamberOUT.equals("ON")) {
					device.sendPacket("@setKey,chOUT,\n");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens Loop and switches both chamber valves off, and only when this object's is_900 is set.
	 */
	private void check_open_valve(ControllerClient device) {
		try {
			if(is_900) {
				if(device.clientID != null) {
					if(device.board.Loop.equals("CLOSED"))
						device.sendPacket("@setKey,Loop,\n");
					if(device.board.ChamberIN.equals("ON"))
						device.sendPacket("@setKey,chIN,\n");
					if(device.board.ChamberOUT.equals("ON"))
						device.sendPacket("@setKey,chOUT,\n");
				}								
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resends cmd every second until the response text appears, device_ACK becomes true or the
	 * device disconnects. It then clears both, so the next exchange starts fresh.
	 */
	public void send_and_check(ControllerClient device, String cmd, String response) {
		try {
			device.device_ACK = false;
			while(device.device_ACK == false) {
				device.sendPacket(cmd);
				delay_ms(1000);
				if(device.reponse_message.contains(response))
					break;
				if(!device.is_connected)
					break;
			}
			device.reponse_message = "";
			device.device_ACK = false;			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void delay_ms(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false while halted, otherwise mirrors the stabilizer's connection. An exception
	 * yields true.
	 */
	public boolean check_stabilization_status() {
		try {
			if(isHalted) {
				return false;
			}
			if(stabilizer.cclient.is_connected) {
				return true;
			}
			else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
