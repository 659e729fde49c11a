/*
 * Turns text from one device connection into device state and GUI updates. receiveText cuts the
 * stream into lines, extractPacket checks and strips the optional "@...?c" framing, and
 * processReceivedMessage_no_json either registers the device from its first hello line or passes
 * the payload to processPacket. processPacket parses comma-separated data into the Board's
 * sensors, the shared log writer and the charts. Much of the state lives in static Controller
 * fields: the text area, log writer, device list model, server0's client list and the selected
 * calibrator and stabilizer. A JSON path (processReceivedMessage, forwardPacket, processQueue)
 * moves Packet objects between clients' InQueue, and remove_client ends a connection and undoes
 * its registration.
 */
import com.codeminders.hidapi.USBHIDdev;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import jssc.SerialPort;

import org.json.simple.parser.ParseException;

public class ControllerClient extends Thread 
{
	public String clientID = null;
	public String deviceID = null;
	public String devType = null;
	public String networkID;
	public String password;
	
	public int chart_index = 0;
	public XYchart charts;
	public ArrayList<ControllerClient> client_list = null;
	public BlockingQueue<Packet> InQueue;
	public boolean is_packet_valid = false;
	public boolean is_thread_running;
	public boolean is_connected = false;
	public Timer timer = null;
	public final int PING_INTERVAL = 5000;
	
	/**
	 * connection_alive is reset to this maximum by every processPacket call and by a hello line on
	 * a USB connection.
	 */
	public int MAX_CONNECTION_ALIVE = 5;
	public int connection_alive = MAX_CONNECTION_ALIVE;
	
	public Board board;
	public Calibration calibration;
	public Stabilization stabilization = null;
	public Scripting scripting = null;
	public C2H4Calibrator c2h4calibrator;

	public final String CI900_PREFIX = "CI900";
	public final String CALI_PREFIX = "CALI";
	public final String STAB_PREFIX = "STAB";

	public boolean connection_json = false;
	public String connection_mode = null;
	public DevicePanel panel_client = null;
	public AlertThread state_alert_thread = null;
	public AlertThread ci900_flow_alert_thread = null;
	public AlertThread calibrator_flow_alert_thread = null;

	public String reponse_message = "";
	public boolean device_ACK = false;

	public SerialPort serialPort;
	public USBHIDdev HIDport;

	/**
	 * InQueue holds at most 32 packets, so forwardPacket's put blocks while a target queue is
	 * full. With is_thread_running still false, remove_client returns at once and updateGUI takes
	 * its removal branch.
	 */
	public ControllerClient(ArrayList<ControllerClient> clients)
	{
		setName("client");
		client_list = clients;
		InQueue = new ArrayBlockingQueue<Packet>(32);
		timer = null;
		is_thread_running = false;
	}

	public void run()
	{
	}
	
	/**
	 * JSON path. A checksum-valid packet addressed to "HOST" with object_property 2 registers the
	 * device. For example, sender "A1", thread id 12 and mode "TCP" give deviceID "A1-12-TCP" and
	 * clientID "A1-12-TCP-Thread", and the reply carries that deviceID. Any other valid packet is
	 * forwarded to another client.
	 */
	public void processReceivedMessage(String message)
	{
		try 
		{
			Packet packet = new Packet(message);
			if(packet.verifyChecksum())
			{
				printDebugMessage("checksum", "successfull");
				if(packet.receiverID.equals("HOST") && packet.object_property == 2)
				{
					deviceID = packet.senderID + "-" + Thread.currentThread().getId() + "-" + connection_mode;
					clientID = deviceID + "-" + "Thread";
					packet = new Packet(clientID, packet.senderID, 2, 0, 0, 2, deviceID);				
					sendPacket(packet);
					printDebugMessage("send", packet.toJSONString() + "\n");
					
					// Only the timer object is created here; remove_client cancels it if it is
					// non-null.
					timer = new Timer();
					new ControllerPingTimerTask(this).start();

					updateGUI();
					
					is_connected = true;
					board = new Board(this);
				}
				else
				{
					forwardPacket(packet);
				}
			}
			else
			{
				printDebugMessage("ERROR", "received packet is invalid (checksum)");
			}
		} catch (ParseException | NumberFormatException e) 
		{
			printDebugMessage("ERROR", "can not parse: " + message);
			printDebugMessage("ERROR", e.toString());
		} catch (InterruptedException e) 
		{
			printDebugMessage("ERROR", e.toString());
		}
	}
	
	/**
	 * Month/day/year and 24-hour time joined by a comma, so the stamp fills two columns of a
	 * gain-log CSV row.
	 */
	String getCurrentDateTime() {
		Date date = new Date();
		final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy,HH:mm:ss");
		return sdf.format(date);
	}

	/**
	 * XORs the low byte of the first lenght characters, walking from index lenght-1 down to 0. For
	 * example, "AB" gives 0x41 ^ 0x42 = 0x03, and a length of 0 gives 0.
	 */
	static byte checksum(String msg, int lenght) 
	{
		byte chk = 0;
		while (lenght-- != 0) 
		{
			chk ^= (byte) msg.charAt(lenght);
		}
		return chk;
	}
	
	String extractPacket(String packet)
	{
		int length = packet.length();
		if(length < 2) return null;
		if((packet.charAt(length-2) == '?') && (packet.charAt(0) == '@'))
        {
            String s = packet.substring(1, length-2); //remove the leading "@" and the trailing "?" plus checksum character
            byte chk = checksum(s,length-3);
            if((chk == packet.charAt(length-1))||(((chk == 0xa) || (chk == 0)) && (packet.charAt(length-1) == '*'))) return s;	
        }
		else if(packet.matches("\\A\\p{ASCII}*\\z")) return packet;
		return null;
	}
	
	String outData = "";
	
	/**
	 * Stores every accepted payload in reponse_message; device_ACK is set by "param OK" and is not
	 * cleared here. For a hello line, the text before the first colon becomes the device ID;
	 * "X12:CI900 hello" on mode "USB" gives clientID "X12-USB-Thread". The branches are tested in
	 * order CI900, F9x0, STAB, CALI, MUX, so the first matching prefix decides the device type.
	 */
	public void processReceivedMessage_no_json(String packet)
	{
		String message = extractPacket(packet);
		if(message == null) {
			printDebugMessage("res--------------------------", packet);
			return;
		}
		reponse_message = message;
		if(message.contains("param OK"))
		{
			device_ACK = true;
		}
		
		try
		{
			System.out.println("res:" + message);
			if (message.contains("hello")) {
				if (connection_mode.contains("USB")) {
					connection_alive = MAX_CONNECTION_ALIVE;
				}

				String[] tokens = message.split(":");

				if (message.contains(CI900_PREFIX)) {
					// Registration happens once: it needs no deviceID yet and no same ID in the
					// GUI list, so a repeated hello only refreshes connection_alive on USB.
					if (deviceID == null && !Controller.list_model_clients.contains(tokens[0])) {
						deviceID = tokens[0];
						clientID = deviceID + "-" + connection_mode + "-" + "Thread";
						new ControllerPingTimerTask(this).start();
	
						is_connected = true;
						devType = CI900_PREFIX;
						board = new Board(this);
						stabilization = new Stabilization();
						scripting = new Scripting(board);	
						updateGUI();
						
						charts = new XYchart(XYchart.CHART_TYPE.GASES, null);
						charts.setVisible(true);

						// When an automatic calibration or verification is running, this analyzer
						// rejoins its calibratee list, and start_stop_server is called if server0
						// is broadcasting.
						if (Controller.selectingCalibrator != null && (Controller.selectingCalibrator.isAutoCalibrationOn || Controller.selectingCalibrator.isAutoVerificationOn)) {
							Controller.selectingCalibrator.isHalted = false;
							Controller.selectingCalibrator.calibrateeList.add(this);
							Controller.printDebugMessage("YAHOO", "Calibration Resumed!");
	
							if (Controller.server0.is_broadcasting)
								Controller.start_stop_server();
						}
	
						if (Controller.selectingStabilizer != null && Controller.selectingStabilizer.isAutoStabilizationOn) {
							Controller.selectingStabilizer.isHalted = false;
	
							// Walks backwards to find a stale entry for the same deviceID, takes
							// over its stabilization object so its state carries on, and removes
							// it before adding this client.
							for (int i = Controller.selectingStabilizer.stabilizeList.size() - 1; i >= 0; i--) {
								if (Controller.selectingStabilizer.stabilizeList.get(i).deviceID
										.equals(deviceID)) {
									stabilization = Controller.selectingStabilizer.stabilizeList.get(i).stabilization;
									Controller.selectingStabilizer.stabilizeList.remove(i);
									break;
								}
							}
	
							Controller.selectingStabilizer.stabilizeList.add(this);
							Controller.printDebugMessage("YAHOO", "Stabilizer Resumed!");
	
							// The server is toggled only once every device except the stabilizer
							// (device_num - 1) is listed and the stabilizer is connected; the
							// catch covers a null stabilizer or client on that chain.
							try {
								if (Controller.server0.is_broadcasting
										&& Controller.selectingStabilizer.stabilizeList.size() == Controller.selectingStabilizer.device_num - 1
										&& Controller.selectingStabilizer.stabilizer.cclient.is_connected)
									Controller.start_stop_server();
							} catch (Exception e) {
								printDebugMessage("ERROR", e.toString());
							}
						}
					}
				} 
				else if (message.matches("(.*)(F9[2-6]0)(.*)")) {
					if (deviceID == null && !Controller.list_model_clients.contains(tokens[0])) {
						deviceID = tokens[0];
						clientID = deviceID + "-" + connection_mode + "-" + "Thread";
						new ControllerPingTimerTask(this).start();
						updateGUI();
						
						is_connected = true;
						devType = "F950";
						board = new Board(this);
						charts = new XYchart(XYchart.CHART_TYPE.GASES, null);
						scripting = new Scripting(board);		
						charts.setVisible(true);
						
						if (Controller.selectingCalibrator != null && (Controller.selectingCalibrator.isAutoCalibrationOn || Controller.selectingCalibrator.isAutoVerificationOn)) {
							Controller.selectingCalibrator.isHalted = false;
							Controller.selectingCalibrator.calibrateeList.add(this);
							Controller.printDebugMessage("YAHOO", "Calibration Resumed!");

							if (Controller.server0.is_broadcasting)
								Controller.start_stop_server();
						}
					}
				} 
				else if (message.contains(STAB_PREFIX)) {
					if (deviceID == null && !Controller.list_model_clients.contains(tokens[0])) {
						deviceID = tokens[0];
						clientID = deviceID + "-" + connection_mode + "-" + "Thread";
						
						new ControllerPingTimerTask(this).start();
						
						is_connected = true;
						devType = STAB_PREFIX;
	
						board = new Board(this);
						stabilization = new Stabilization(board);
						
						updateGUI();
	
						if (Controller.selectingStabilizer != null && Controller.selectingStabilizer.isAutoStabilizationOn) {
							Controller.selectingStabilizer.isHalted = false;
							Controller.printDebugMessage("", "Stabilizer Resumed!");
		
							// A reconnecting stabilizer takes over the running Stabilization and
							// points it, and every listed client's stabilization, at this new
							// board.
							stabilization = Controller.selectingStabilizer;
							stabilization.stabilizer = board;
		
							for (int i = 0; i < stabilization.stabilizeList.size(); i++) {
								stabilization.stabilizeList.get(i).stabilization.stabilizer = board;
							}	
							if (Controller.server0.is_broadcasting && Controller.selectingStabilizer.stabilizeList.size() == Controller.selectingStabilizer.device_num - 1)
								Controller.start_stop_server();
						}
					}
				} 
				else if (message.contains(CALI_PREFIX)) {
					if (deviceID == null && !Controller.list_model_clients.contains(tokens[0])) {
						deviceID = tokens[0];
						clientID = deviceID + "-" + connection_mode + "-" + "Thread";
						new ControllerPingTimerTask(this).start();
						
						is_connected = true;
	
						devType = CALI_PREFIX;						
	
						board = new Board(this);
						calibration = new Calibration(board);
						
						if (Controller.selectingCalibrator != null && (Controller.selectingCalibrator.isAutoCalibrationOn || Controller.selectingCalibrator.isAutoVerificationOn)) {
							Controller.selectingCalibrator.isHalted = false;
		
							// The running calibrator object replaces the one created just above,
							// and its calibrator field is rebound to this board.
							calibration = Controller.selectingCalibrator;
							calibration.calibrator = board;
							Controller.printDebugMessage("", "Calibration Resumed!");

							if (Controller.server0.is_broadcasting)
								Controller.start_stop_server();
						}

						if (Controller.server0.is_broadcasting && Controller.selectingStabilizer == null)
							Controller.start_stop_server();

						updateGUI();
					}
				} 
				else if(message.contains("MUX") && deviceID == null && !Controller.list_model_clients.contains(tokens[0])){
					deviceID = tokens[0];
					clientID = deviceID + "-" + connection_mode + "-" + "Thread";
					new ControllerPingTimerTask(this).start();
					
					is_connected = true;
					devType = "MUXX";
					board = new Board(this);
					updateGUI();	
				}
			} 
			else
			{
				processPacket(message);
			}
		} catch (NumberFormatException e) 
		{
			printDebugMessage("ERROR", "can not parse: " + message);
			printDebugMessage("ERROR", e.toString());
		} 
	}

	/**
	 * Takes at most one packet per call; the isEmpty check keeps take from waiting on an empty
	 * queue.
	 */
	public void processQueue()
	{
		if(!InQueue.isEmpty())
		{
			try {
				processPacket(InQueue.take());
			} catch (InterruptedException e) 
			{
				printDebugMessage("ERROR", e.toString());
			}
		}
	}

	public void stopThread()
	{
		is_thread_running = false;
	}

	/**
	 * The one way out for a client: its read loop and the watchdog both end here. The GUI goes
	 * last, since Swing may throw from this thread once the list entry is gone. Only the first of
	 * them removes, so a device that registers again meanwhile keeps its entry.
	 */
	public synchronized void remove_client()
	{
		if(!is_thread_running)
			return;
		is_connected = false;
		is_thread_running = false;
		if(timer != null)
			timer.cancel();
		closeConnection();
		client_list.remove(this);
		// is_thread_running is already false here, so updateGUI runs its removal branch.
		updateGUI();
	}

	/**
	 * Holds the text after the last '\n' until a later receiveText call completes the line.
	 */
	StringBuilder line_buffer = new StringBuilder();

	/**
	 * Collects received text into lines; each line, its terminator stripped, goes to processLine.
	 */
	public void receiveText(String text)
	{
		for(char c : text.toCharArray())
		{
			if(c != '\n')
			{
				line_buffer.append(c);
				continue;
			}
			int end = line_buffer.length();
			// A CRLF ending loses its '\r', so "ab\r\n" gives "ab". A bare "\n" yields an empty
			// line, which extractPacket accepts and processPacket still counts toward
			// connection_alive.
			if(end > 0 && line_buffer.charAt(end - 1) == '\r') end--;
			String line = line_buffer.substring(0, end);
			line_buffer.setLength(0);
			processLine(line);
		}
	}

	public void processLine(String line)
	{
		processReceivedMessage_no_json(line);
	}

	/**
	 * Neither sendPacket overload transmits anything here; each only prints a line to standard
	 * output.
	 */
	public void sendPacket(Packet packet)
	{
		System.out.println("Shoud not use this function");
	}

	public synchronized void sendPacket(String packet)
	{
		System.out.println("Shoud not use this function");
	}
	
	public String getSerialPort()
	{
		return "";
	};
	
	public void processPacket(Packet packet)
	{

	}

	String F9xx_current_trigger_measure = "";
	/**
	 * Every call resets connection_alive first, even if parsing then fails. A CI900 data line has
	 * 15 or 25 fields: 4 is C2H4, 5 the monitor mode, 6 CO2, 7 O2, 8 temperature, 9 RH, 10
	 * pressure and 11 flow. Chamber in, chamber out and loop sit at 12 to 14 in the short form and
	 * at 22 to 24 in the long one.
	 */
	public void processPacket(String packet) 
	{
		connection_alive = MAX_CONNECTION_ALIVE;

		is_packet_valid = true;

		try
		{	
			// A CI900 line containing "idle" skips this branch and reaches the idle branch below,
			// which clears is_active.
			if (packet.contains(CI900_PREFIX) && packet.contains("data") && !packet.contains("idle")) 
			{
				String[] tokens = packet.split(",");
				if (tokens.length == 15 || tokens.length == 25) 
				{
					board.c2h4_sensor.measurement = Float.parseFloat(tokens[4]);
					board.co2_sensor.measurement = Float.parseFloat(tokens[6]);
					board.o2_sensor.measurement = Float.parseFloat(tokens[7]);
					board.temperature_sensor.measurement = Float.parseFloat(tokens[8]);
					board.rh_sensor.measurement = Float.parseFloat(tokens[9]);
					board.pressure_sensor.measurement = Float.parseFloat(tokens[10]);
					board.flow_sensor.measurement = Float.parseFloat(tokens[11]);
					board.is_active = true;
					board.MonitorMode = tokens[5];
					
					// Gain logging needs the 25-field develop-mode line, with the C2H4 ADC value
					// at field 13. A row is written only when the gain moved more than 0.1 from
					// the last logged value: with a previous value of 1.0, a gain of 1.15 is
					// logged and becomes the new previous value, while 1.05 is not.
					if (Controller.isNoStabHost && Controller.selectingStabilizer != null) {
						if (tokens.length < 25) {
							Controller.textArea.append("\nError: put device in develop mode!");
						} else {
							stabilization.C2H4ADC = Float.parseFloat(tokens[13]);
	
							if (Math.abs(stabilization.C2H4gain - stabilization.C2H4gain_previous) > 0.1) {
								String out = getCurrentDateTime()
										+ "," + deviceID + "," + stabilization.C2H4gain + "," + stabilization.C2H4offset
										+ ","+ Controller.spinner_9.getValue().toString();
								Controller.gain_writer.println(out);
								Controller.gain_writer.flush();
	
								float[] newData1 = { stabilization.C2H4gain };
								Controller.stab_charts.appendDataset(newData1, deviceID);
	
								stabilization.C2H4gain_previous = stabilization.C2H4gain;
							}
						}
					}

					// The line is written to the log with exactly one trailing newline.
					if (packet.contains("\n")) {
						Controller.writer.print(packet);
					} else {
						Controller.writer.println(packet);
					}
					Controller.writer.flush();
				}
				// This block reads fields 22 to 28, so it needs at least 29 fields; a shorter line
				// throws at field 25 and is dropped by the catch. The stabilizer board is found by
				// scanning server0's clients for a clientID containing STAB.
				if (packet.contains(STAB_PREFIX)) {
					if (stabilization.stabilizer == null) {
						for (ControllerClient cc : Controller.server0.client_list) {
							if (cc.clientID != null && cc.clientID.contains(STAB_PREFIX)) {
								stabilization.stabilizer = cc.board;
								Controller.stab_charts.addNewSeries(deviceID);
								break;
							}
						}
					}
					board.ChamberIN = tokens[22];
					board.ChamberOUT = tokens[23];
					board.Loop = tokens[24];
					stabilization.C2H4gain = Float.parseFloat(tokens[25]);
					stabilization.C2H4offset = Float.parseFloat(tokens[26]);
					stabilization.state = Integer.parseInt(tokens[27]);
					stabilization.count = Integer.parseInt(tokens[28]);

					// Requests stabstate 1 when the offset is below 2100000, state is 0, count is
					// over 600 and a stabilizer is attached. For example, offset 2000000, state 0
					// and count 601 send "$1$". It requests 0 when state is 1 and no stabilizer is
					// attached.
					if (stabilization.C2H4offset < 2100000 && stabilization.state == 0
							&& stabilization.count > 600
							&& stabilization.stabilizer != null)
					{
						sendPacket("@setParam stabstate $1$\n");
					} else if (stabilization.state == 1 && stabilization.stabilizer == null) {
						sendPacket("@setParam stabstate $0$\n");
					}
	
					if (stabilization.stabilizer != null) {
						stabilization.stabilizer.cclient.sendPacket("@setOutput " + deviceID + "\n");
					}
					if (Math.abs(stabilization.C2H4gain - stabilization.C2H4gain_previous) > 0.1) {
						float[] newData1 = { stabilization.C2H4gain };
						Controller.stab_charts.appendDataset(newData1, deviceID);
						stabilization.C2H4gain_previous = stabilization.C2H4gain;
					}
				} 
				else if (tokens.length == 15) {
					board.ChamberIN = tokens[12];
					board.ChamberOUT = tokens[13];
					board.Loop = tokens[14];
				} 
				else if (tokens.length == 25) {
					board.ChamberIN = tokens[22];
					board.ChamberOUT = tokens[23];
					board.Loop = tokens[24];
				}
			} 
			else if(packet.matches("(.*)(F9[2-6]0)(.*)"))
			{
				if(packet.contains("data"))
				{
					String[] tokens = packet.split(",");
					if (tokens.length == 11 || tokens.length == 14) 
					{					
						if(!tokens[5].contains("N/A")) board.c2h4_sensor.measurement = Float.parseFloat(tokens[5]);
						board.co2_sensor.measurement = Float.parseFloat(tokens[7]);
						board.o2_sensor.measurement = Float.parseFloat(tokens[6]);
						if(!tokens[9].contains("N/A")) board.temperature_sensor.measurement = Float.parseFloat(tokens[9]);
						if(!tokens[8].contains("N/A")) board.rh_sensor.measurement = Float.parseFloat(tokens[8]);
						board.pressure_sensor.measurement = 0;
						board.flow_sensor.measurement = Float.parseFloat(tokens[10]);
						board.ChamberIN = "N/A";
						board.ChamberOUT = "N/A";
						board.Loop = "N/A";
						board.is_active = true;
						if(!packet.contains("\n")) packet+="\n";
						
						// Trigger lines are logged only when they differ from the last trigger
						// line, so an identical repeat is written once. The comparison includes
						// the newline appended above.
						if(packet.contains("Trigger"))
						{
							if(!packet.equals(F9xx_current_trigger_measure))
							{
								Controller.writer.print(packet);
								Controller.writer.flush();
							}
							F9xx_current_trigger_measure = packet;
						}
						else
						{
							Controller.writer.print(packet);
							Controller.writer.flush();
						}
					}
				}
				else if(packet.contains("param_csv"))
				{
					String[] tokens = packet.split(",");
					// In a param_csv line, field 17 holds the flow unit.
					board.flow_sensor.flow_unit = Float.parseFloat(tokens[17]);
				}
			}
			else if(packet.contains(CALI_PREFIX))
			{
				// A calibrator data line has 9 fields. Flow is read with Integer.parseInt, so a
				// decimal value throws and the whole line is dropped.
				if(packet.contains("data")){
					String[] tokens = packet.split(",");
					if(tokens.length == 9){
						calibration.input_state = Integer.parseInt(tokens[2]);
						calibration.output_state = Integer.parseInt(tokens[3]);
						calibration.RH_state = Integer.parseInt(tokens[4]);
						calibration.rh_sensor.measurement = Float.parseFloat(tokens[5]);
						calibration.temperature_sensor.measurement = Float.parseFloat(tokens[6]);
						calibration.flow_sensor.measurement = Integer.parseInt(tokens[7]);
						calibration.error_state = Integer.parseInt(tokens[8]);
					}
				}
			}
			else if(packet.contains("idle"))
			{
				board.is_active = false;
			}
			
			// Only free-text replies reach the text area; data, param_csv, AOK, Done and empty
			// lines are kept out.
			if(    !packet.contains("AOK")
				&& !packet.contains("Done")
				&& !packet.equals("")
				&& !packet.contains("data")
				&& !packet.contains("param_csv"))
				Controller.textArea.append("\n" + packet);
			
			// Only analyzer data lines are charted (not calibrator, stabilizer, MUXX or idle
			// lines), and only while no automatic stabilization runs. The series are C2H4, CO2 and
			// O2.
			if(packet.contains("data") && !packet.contains("idle") && !packet.contains(CALI_PREFIX) && !packet.contains(STAB_PREFIX) && !packet.contains("MUXX"))		
			{
				if(Controller.selectingStabilizer == null	|| (Controller.selectingStabilizer != null && !Controller.selectingStabilizer.isAutoStabilizationOn))
				{
					float[] newData = {board.c2h4_sensor.measurement, board.co2_sensor.measurement, board.o2_sensor.measurement};
					charts.appendDataset(newData);  
				}
			}

		} catch (Exception e) {
			is_packet_valid = false;
			System.out.println(e);
			System.out.println("Drop packet.");
		} 
	}
	
	public void closeConnection()
	{
	}
	
	/**
	 * Messages are prefixed with clientID once registration has set it.
	 */
	public void printDebugMessage(String tag, String debug_message)
	{
		if(clientID == null) 
			Controller.textArea.append(tag +": " + debug_message + "\n");
		else 
			Controller.textArea.append(clientID +": " +tag +": " + debug_message + "\n");
	}

	/**
	 * Matching is by substring, so receiverID "A1" also selects a client whose ID starts "A12-",
	 * and only the first match receives the packet. If no client matches, an ERR packet addressed
	 * to this client's deviceID goes to sendPacket.
	 */
	public void forwardPacket(Packet packet) throws InterruptedException
	{
		boolean success = false;
		for(ControllerClient client_tmp: client_list)
		{
			if(client_tmp.clientID != null) 
			{
				if(client_tmp.clientID.contains(packet.receiverID)) 
				{
					client_tmp.InQueue.put(packet);
					success = true;
					break;
				}
			}
		}
		
		if(!success)
		{
			packet = new Packet(clientID, deviceID, 2, 0, 0, 0, "ERR");
			sendPacket(packet);
			printDebugMessage("send", packet.toJSONString()+ "\n");
		}
	}
	
	/**
	 * While running, this adds deviceID to the GUI list that hello registration checks for
	 * duplicates. After stopping, a stabilizer first detaches every client whose stabilization
	 * still points at its board, then its ID is removed from the list.
	 */
	public void updateGUI()
	{
		if(is_thread_running)
		{
			Controller.list_model_clients.addElement(deviceID); // add device to GUI
			createClientGUI();
			Controller.textArea.append(deviceID+" connected in " + connection_mode + " mode\n");
		}
		else
		{
			if(clientID != null) // detach clients that still reference this stabilizer
			{
				if(clientID.contains(STAB_PREFIX))
				{
					for (ControllerClient client : Controller.server0.client_list)
					{
						if (client.clientID != null && client.stabilization != null)
						{
							if (client.stabilization.stabilizer != null) {
								if (client.stabilization.stabilizer.cclient.deviceID.equals(deviceID)) {
									client.stabilization.stabilizer = null;
								}
							}
						}
					}

				}
			}
			Controller.list_model_clients.removeElement(deviceID); // remove device from GUI
		}
	}

	public void createClientGUI() {
		
	}
}
