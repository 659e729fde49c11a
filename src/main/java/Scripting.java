/*
 * Runs a line-by-line script interpreter on a thread that polls isScriptingOn every 2 s. When the
 * flag is set, run splits ScriptContent into lines and sets aside the FINAL lines. It then walks
 * the remaining lines with current_line, highlighting each one in textArea_1. Comment lines,
 * loop_begin/loop_end, IF range checks on the device's sensors and BREAK are handled inside run.
 * Every other line gets $VARn$ substitution and goes to execute. execute handles delays, VAR
 * assignments and DEVICE@CMD lines, which it sends as packets to the matching client in
 * scriptList. When the walk ends, by running off the end or by the flag clearing, the FINAL
 * commands run and the UI is reset.
 */
import java.awt.Toolkit;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

public class Scripting extends Board{
	public int state;
	public long count;
	public Date duration;
	
	/**
	 * Board whose sensor measurements the IF command reads; when it is null, IF reports
	 * NOTCONNECTED.
	 */
	public Board device = null;
	public String promptMessage = null;

	public float C2H4gain_previous = 0;
	public float C2H4gain = 0;
	public float C2H4offset = 0;
	
	public int device_num = 0;
	public int input_state = 0;
	public int output_state = 0;
	public int RH_state = 0;
	public int error_state = 0;
	
	/**
	 * Clients searched by deviceID when execute resolves the DEVICE part of a DEVICE@CMD line.
	 */
	public ArrayList<ControllerClient> scriptList= new ArrayList<ControllerClient>();
	
	/**
	 * Polled by run and by delay_ms_with_checking; error clears it, which ends the current run at
	 * its next pass.
	 */
	public boolean isScriptingOn = false;
	public boolean is_900 = true;
	/**
	 * While true, the interpreter re-checks every second without advancing current_line; run sets
	 * it to true each time a script finishes.
	 */
	public boolean isHalted = false;
	public boolean first_start = true;
	
	long device_zero_valve_set_last_called = 0;
	long check_valve_last_called = 0;	
	public String ScriptContent = "";
	
	
	
	ControllerClient currentClient;
	
	/**
	 * Zero-based index into the split script lines; it is also the index used for highlighting and
	 * in error messages.
	 */
	int current_line = 0;
	/**
	 * Only one loop level is tracked, so a nested loop_begin overwrites these fields. A count of
	 * -1 (loop_begin with no value) or 0 repeats forever.
	 */
	int current_loop_start = -1;
	int current_loop_end= -1;
	int current_loop_count = -1;
	
	int executed_cmd_count = 0;
	/**
	 * Set to 1 when the IF reading is in range and 2 when it is not, then added to current_line.
	 * An in-range check runs the next line; an out-of-range check skips exactly one line.
	 */
	int if_check = 0;
	float if_compare_value = 0.0f;
	
	ArrayList<String> finalCommands = new ArrayList<String>();
	
	
	/**
	 * Ten slots, VAR0 to VAR9, because both the assignment and the substitution patterns capture a
	 * single digit.
	 */
	int []var = new int[10];

	public Scripting() {
		super();
		state = 0;
	}
	
	public Scripting(Board board) {
		super(board.cclient);
		device = board;
		state = 0;
	}

	/**
	 * Accepts only an optional minus sign followed by digits, with no spaces, so " 3" is rejected.
	 */
	public boolean isInteger(String s)
	{
		return s.matches("^-?\\d+$");
	}
	
	/**
	 * RAND(a,b) yields rand.nextInt(b)+a, for example RAND(2,5) gives 2 to 6. Only single-digit a
	 * and b match, and b of 0 makes nextInt throw, which returns null. Any other text is parsed as
	 * a plain int, and null is returned on failure.
	 */
	public Integer parseExpInt(String s)
	{
		Integer i = null;
		
		if(s.contains("RAND"))
		{
			Pattern p = Pattern.compile(".*RAND[(]\\s*(\\d)\\s*,\\s*(\\d)\\s*.*");
			Matcher m = p.matcher(s);
			Random rand = new Random();
			
			try
			{
				if(m.find())
				{
					i = rand.nextInt(Integer.parseInt(m.group(2))) + Integer.parseInt(m.group(1));
				}
			}
			catch(Exception e)
			{
				return null;
			}
			return i;
		}
		else
		{
			try {
				i = Integer.parseInt(s);
			}
			catch(Exception e)
			{
				return null;
			}
			return i;
		}
	}
	
	public void error(String s) {
		isScriptingOn = false;
		Controller.lbScriptStatus.setText("error:" + s + ", line " + current_line);
	}
	
	@Override
	public void run() {
		String res = "";
		
		Highlighter h = Controller.textArea_1.getHighlighter();
		
		while(true)
		{
			if(isScriptingOn)
			{
				// RESET SCRIPT
				finalCommands.clear();
				Controller.textArea_1.setEditable(false);
			
				String[] cmds = ScriptContent.split("\n");	
				
				//look for final commands, leave line unprocessed since final commands will be executed AFTER program
				for(String s : cmds)
					if(s.contains("FINAL"))
						finalCommands.add(s.substring(s.indexOf(":") + 1));
				
				//RESET EVERYTHING BEFORE SCRIPTING
				current_line = 0;
				current_loop_start = -1;
				current_loop_end = -1;
				current_loop_count = -1;
				executed_cmd_count = 0;
				if_check = 0;
				if_compare_value = 0.0f;
					
						
				while(true)
				{
					if(isScriptingOn)
					{
						//HIGHLIGHTING
        				h.removeAllHighlights();
        				int startIndex;
        				int endIndex;
        				try {
							startIndex = Controller.textArea_1.getLineStartOffset(current_line);
							endIndex = Controller.textArea_1
        				            .getLineEndOffset(current_line);
        				Highlighter.HighlightPainter myHighlightPainter = DefaultHighlighter.DefaultPainter;
        				h.addHighlight(startIndex, endIndex, myHighlightPainter);
						} catch (BadLocationException e1) {
							e1.printStackTrace();
						}	
						
						
						
						//CHECK FOR HALT FLAG
						if(isHalted)
						{
							Controller.lbScriptStatus.setText("> HALTED!");
							delay_ms(1000);
							continue;
						}
						
						//CHECK FOR END OF SCRIPT PROGRAM
						if(current_line >= cmds.length)
						{
							break;
						}
						
						//UPDATE LABELS
						if(!cmds[current_line].contains("delay") && !cmds[current_line].contains("loop") && !cmds[current_line].equals("")) 
						{
							DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
							Date date = new Date();
							Controller.lbScriptStatus.setText("> " + cmds[current_line]);
							Controller.lbScriptStatus1.setText("Line: " + current_line + ", loop count: " + current_loop_count + ", " + dateFormat.format(date));
						}
						
						//CHECK FOR COMMENT
						if(cmds[current_line].matches("^\\s?[/]{2,}.*") || cmds[current_line].contains("FINAL"))
						{
							current_line++;
						}
						//CHECK FOR LOOP
						else if(cmds[current_line].contains("loop_begin"))
						{
							// "loop_begin:3" sets the count to 3. A bad value reports an error,
							// but the loop bounds are still recorded before the run stops.
							String[] params = cmds[current_line].split(":");
				
							if(params.length > 1)
							{
								params[1] = params[1].replace(" ", "");
								if(isInteger(params[1]))
									current_loop_count = Integer.parseInt(params[1]);
								else
									error("bad parameter!");
							}
							else
								current_loop_count = -1;
							current_loop_start = current_line;
							// Finds the first loop_end at or after this line; this is where BREAK
							// jumps past.
							for(int i = current_line; i < cmds.length; i++)
							{
								if(cmds[i].contains("loop_end"))
								{
									current_loop_end = i;
									break;
								}
							}
							current_line++;
						}
						else if(cmds[current_line].contains("loop_end"))
						{
							current_loop_end = current_line;
							// Trace for a count of 3: at loop_end, 3 becomes 2 and jumps back, 2
							// becomes 1 and jumps back, then 1 exits. The body runs three times.
							if(current_loop_count > 1)
							{
								current_loop_count--;
								current_line = current_loop_start + 1;
							}

							else if(current_loop_count == 1)
							{
								current_line = current_loop_end + 1;
							}
							else
							{
								current_line = current_loop_start + 1;
							}
						}
						else if(cmds[current_line].contains("IF"))
						{
							// "IF: CO2(300,350)" loses its spaces and splits on '(', ',' and ')'
							// into ["CO2","300","350"]. A reading of 320 falls inside the
							// inclusive range.
							String[] params = cmds[current_line].split(":");
							if(params.length > 1)
							{		
								params[1] = params[1].replace(" ", "");
								//type,value1,value2
								params = params[1].split("[(,)]");
								//CO2,300,350
								if(device == null)
									error(NOTCONNECTED);
								else if(params[0].equals("CO2"))
									if_compare_value = device.co2_sensor.measurement;
								else if(params[0].equals("O2"))
									if_compare_value = device.o2_sensor.measurement;
								else if(params[0].equals("C2H4"))
									if_compare_value = device.c2h4_sensor.measurement;
								else if(params[0].equals("T"))
									if_compare_value = device.temperature_sensor.measurement;
								else if(params[0].equals("RH"))
									if_compare_value = device.rh_sensor.measurement;
								else if(params[0].equals("FLOW"))
									if_compare_value = device.flow_sensor.measurement;
								else
									error("bad parameter!");
								
								try {
									if(if_compare_value >= Float.parseFloat(params[1]) && if_compare_value <= Float.parseFloat(params[2]))
										if_check = 1;
									else
										if_check = 2; 
								}catch(NumberFormatException | ArrayIndexOutOfBoundsException e){
									error("bad parameter!");
								}

								current_line += if_check;
							}
							else
								error(INVALID + ":" + cmds[current_line]);
						}
						else if(!cmds[current_line].contains("BREAK"))
						{
							String line = cmds[current_line];	
							
							// With var[2]=7, "DEV1@RAW@speed $VAR2$" becomes "DEV1@RAW@speed 7". A
							// "$VAR" that doesn't fit the pattern breaks out, so the while loop
							// cannot spin forever.
							while(line.contains("$VAR"))
							{
								Pattern p = Pattern.compile("([$]VAR(\\d)[$])");
								Matcher m = p.matcher(line);
								
								if(m.find())
								{
									try
									{
										line = line.replaceFirst("([$]VAR\\d[$])", Integer.toString(var[Integer.parseInt(m.group(2))]));
									}
									catch(Exception e)
									{
										error(INVALID);
									}
								}
								else
								{
									// malformed variable reference, stop substituting
									error(INVALID);
									break;
								}
								
							}
							
							execute(line);
							// MUXX lines are logged to textArea_2 after they are sent.
							if(line.contains("MUXX"))
								Controller.textArea_2.append(line.trim() + "\n");
							
							if(!line.contains("delay") && !line.equals("")) {
								executed_cmd_count++;
							}
							
							current_line++;							
						}
						else
						{

							// BREAK continues after the loop_end recorded for the current loop.
							current_line = current_loop_end + 1;
						}

						delay_ms(1);
					}

					//SCRIPT DONE RUNNING (isScriptingOn = false)
					else
					{
						break;
					}
				}

				// GET AND RUN FINAL COMMANDS
				for(String s : finalCommands)
				{
					execute(s);
				}
				
				//SCRIPT COMPLETE (STOPPED) SO TURN OFF FLAG.
				isScriptingOn = false;
				isHalted = true;				
				first_start = false;
				Controller.textArea_1.setEditable(true);
				Controller.btnStart_1.setText("Start");
				Toolkit.getDefaultToolkit().beep();
				JOptionPane.showMessageDialog(null, "Script COMPLETED!");				
			}
			delay_ms(2000);
		}
	}
	
	//expects param as [CMD] or [CMD]:[value], only 1 param is allowed.
	Integer get_param(String cmd)
	{
		// "delay:500" gives 500. Without a ':', null is returned and no delay happens; a
		// non-integer value reports an error and also returns null.
		String[] params = cmd.split(":");
		if(params.length > 1)
		{
			if(isInteger(params[1]))
			{
				return Integer.parseInt(params[1]);
			}
			else
			{
				error("bad parameter!");
			}
		}
		return null;
	}

	static String INVALID = "Invalid Syntax";
	static String NOTCONNECTED = "Not Connected";
	static String NOTRECOGNIZED = "Not Recognized";
	
	void execute(String command)
	{
		// Reset so a failed lookup never acts on the previous line's client.
		currentClient = null;
		//DELAY GET RESPONSE
		if(command.contains("delay"))
		{
			command = command.replace(" ", "");
			Integer param = get_param(command);
			if(param != null)
			{
				delay_ms_with_checking(param);
			}
		}
		else if(command.contains("VAR"))
		{
			if(command.contains("="))
			{
				// "VAR1 = RAND(1,6)" captures slot 1 and "RAND(1,6)". If parseExpInt returns null,
				// unboxing it into var throws, and the error is reported below. A VAR line without
				// '=' does nothing.
				Pattern p = Pattern.compile(".*VAR(\\d).*=(.*)");
				Matcher m = p.matcher(command);
				
				int var_num = 0;
				
				try
				{
					if(m.find())
					{
						var_num = Integer.parseInt(m.group(1));
					
						var[var_num] = parseExpInt(m.group(2).trim());
					}
				}
				catch(Exception e)
				{
					error(INVALID + ":" + command);
				}
			}

			
		}
		else if(command.matches("^\\s+$") || command.isEmpty())
		{
			return;
		}
		else
		{
			if(!command.contains("@"))
			{
				error(INVALID + ":" + command);
				return;
			}
			
			// "DEV1@STOP" splits into "DEV1" and "STOP". A RAW line adds a third token, its
			// payload.
			String[] tokens = command.split("@");

			if(tokens.length == 2 || tokens.length == 3)
			{
				
				String cmd = tokens[1];
							
				for(ControllerClient client : scriptList)
				{
					// Matching is by substring, and the first matching client in list order wins.
					if(client.deviceID != null && tokens[0].contains(client.deviceID))
					{
						if(!client.is_connected)
						{
							error(client.deviceID + ":" + NOTCONNECTED);
							return;
						}
						currentClient = client;
						break;
					}
				}
				if(currentClient == null)
				{
					error("Client " + NOTRECOGNIZED + ":" + tokens[0]);
					return;
				}				
				//NOW we have the device and the command
				//so process it, first for setKey command.
				//open or close loop
				if(cmd.contains("close_loop"))
				{
					//only send once as a toggle
					if(currentClient.board.Loop.contains("OPEN"))
						currentClient.sendPacket("@setKey,Loop,\n");
				}
				else if(cmd.contains("open_loop"))
				{
	
					//only send once as a toggle
					if(currentClient.board.Loop.contains("CLOSED"))
						currentClient.sendPacket("@setKey,Loop,\n");
				}
				else if(cmd.contains("CHIN_OFF"))
				{
					if(currentClient.board.ChamberIN.contains("ON"))
						currentClient.sendPacket("@setKey,chIN,\n");
				}
				else if(cmd.contains("CHIN_ON"))
				{
					if(currentClient.board.ChamberIN.contains("OFF"))
						currentClient.sendPacket("@setKey,chIN,\n");
				}
				else if(cmd.contains("CHOUT_ON"))
				{
					if(currentClient.board.ChamberOUT.contains("OFF"))
						currentClient.sendPacket("@setKey,chOUT,\n");
				}
				else if(cmd.contains("CHOUT_OFF"))
				{
					if(currentClient.board.ChamberOUT.contains("ON"))
						currentClient.sendPacket("@setKey,chOUT,\n");
				}
				else if(cmd.contains("STOP"))
					currentClient.sendPacket("@setKey,stop,\n");
				else if(cmd.contains("ENTER"))
					currentClient.sendPacket("@setKey,enter,\n");
				else if(cmd.contains("LEFT"))
					currentClient.sendPacket("@setKey,left,\n");
				else if(cmd.contains("RIGHT"))
					currentClient.sendPacket("@setKey,right,\n");
				else if(cmd.contains("UP"))
					currentClient.sendPacket("@setKey,up,\n");
				else if(cmd.contains("DOWN"))
					currentClient.sendPacket("@setKey,down,\n");
				else if(cmd.contains("SAVE"))
					currentClient.sendPacket("@setKey,save,\n");
				//Send raw message
				else if(cmd.contains("RAW"))
				{
					//format: DEVICE@RAW@PAYLOAD
					if(tokens.length != 3)
					{				
						error(INVALID + ":" + command);
						return;
					}		
					if(!tokens[2].contains("\n"))
						tokens[2] = tokens[2] + "\n";
					currentClient.sendPacket("@"+ tokens[2]);
				}
			}
			else
			{
				error(INVALID + ":" + command);
				return;
			}

		}
	}
	
	
	/**
	 * An interrupt is printed and cuts the sleep short.
	 */
	public void delay_ms(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sleeps in 1 s chunks, checking isScriptingOn after each one. For 3500 ms it sleeps 1000,
	 * 1000 and 1000, then the remaining 500.
	 */
	public void delay_ms_with_checking(long ms) {
		try {
			
			while(ms > 1000)
			{
				Thread.sleep(1000);
				ms -= 1000;
				if(!isScriptingOn)
				{
					//delay for just a minimum, rather then breaking, to preserve delay behavior.
					ms = 1;
					break;
				}
			}	
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	

		
	
	/**
	 * Returns false while halted, otherwise mirrors device.cclient.is_connected. Any exception,
	 * such as a null device, is printed and yields true.
	 */
	public boolean check_script_status() {
		try {
			if(isHalted)
			{
				return false;
			}
			if(device.cclient.is_connected)
				return true;
			else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
}
