/*
 * Builds and runs a Swing control window for boards that report C2H4, CO2, O2, temperature, RH and
 * flow readings, and turns button presses into text commands for the selected board, such as
 * "@setKey,up,\n" or "@set span_auto co2 $20.0$\n". All connections, whether network, serial or
 * USB HID, live in server0.client_list, and the JList of device IDs selects one of them into
 * selectingClient. Nearly every handler does nothing unless that client exists and reports
 * is_connected. Calibration, verification, stabilization and scripting runs go to worker objects:
 * the Start/Stop buttons flip their flags and start their threads only while first_start is true.
 * updateInfo refreshes the reading labels and rescans USB HID devices at most every three seconds,
 * and the two CSV writers opened here are closed when the window closes.
 */
import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.USBHIDdev;

import gnu.io.SerialPort;
import jssc.SerialPortList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class Controller {

	static int first = 0;
	/**
	 * Cleared by updateInfo while it copies a device's flow unit into spinner_1, so the spinner's
	 * change listener does not send that same value back to the device; the listener sets it true
	 * again after each event it sees.
	 */
	boolean update_flow_unit = true;
	private JFrame frmCidMonitor;
	/**
	 * java.util.Timer created in initialize; its background thread runs ControllerTimeInfoTask
	 * every 2000 ms, starting 2000 ms after initialize, so that task does not run on the Swing
	 * event thread.
	 */
	public Timer timer = null;
	/**
	 * When true, initialize removes the Connection, Stabilization and Automatic tabs; this private
	 * field is assigned only here, so all tabs are shown.
	 */
	private boolean isUserMode = false;
	/**
	 * Decides which branch the stabilization Start handler takes: true builds a new host-side
	 * Stabilization over every client whose clientID contains "900", false hands the run to the
	 * first connected client whose clientID contains "STAB".
	 */
	public static boolean isNoStabHost = true; // No stablization host
	private boolean isNoStabHostStart = false;

	// Devices connection status
	public static boolean HIDdevConnected = false;
	public static boolean HIDdevOpened = false;
	/**
	 * Every USB HID device that scan_USBHID has opened, compared by path so later scans skip
	 * devices already in use; scan_USBHID only adds to it.
	 */
	public static List<HIDDeviceInfo> HIDdev_list = new ArrayList();
	/**
	 * Time in ms of the last HID scan check in updateInfo; starting at 0 makes the first check
	 * pass at once.
	 */
	private long HIDDEV_scan_timestamp = 0;
	public ArrayList<Board> device_list = null;

	/**
	 * Created once in initialize with the port from the port field; its client_list is the shared
	 * list of every device connection, and the serial and USB code in this class adds its clients
	 * to it too.
	 */
	public static ControllerServer server0 = null;
	/**
	 * Refilled from jssc's SerialPortList each time the serial combo box gains focus.
	 */
	String[] COMportNames = null;
	JComboBox<String> comboBox;
	/**
	 * Port name read by connectUSBSerial; it is also the text used to find an existing client for
	 * that port.
	 */
	String selectedCOMPort = null;
	// Serial USB related
	public SerialPort serialPort;
	// Buffer parsing
	public String buffer = "";

	// Device
	private static JTextField textField;
	private JTextField textField_1;
	private JPasswordField passwordField;
	boolean isUSBDeviceConnected = false;
	/**
	 * Shared log at the top of the window; printDebugMessage and several handlers append to it,
	 * and both custom-command Send buttons clear it right after sending.
	 */
	public static JTextArea textArea;
	static JButton btnNewButton_2;

	JButton btnSetZero;

	JButton btnSend;
	JButton btnSetSpan1;

	JButton btnSetSpan2;
	JButton btnSetSpan;
	JButton button_5;
	JButton button_2;

	/**
	 * Displays list_model_clients; its selection decides selectingClient and which device
	 * updateInfo shows.
	 */
	public static JList<String> list;

	public JLabel C2H4Value;

	public JLabel O2Value;

	public JLabel CO2Value;

	public JLabel TemperatureValue;

	public JLabel RHValue;

	public JLabel FlowrateValue;

	public JLabel GainValue;

	public JLabel OffsetValue;

	public JLabel StateValue;

	public JLabel stab_count;

	public JLabel lblPpm_1;

	public JButton ChamberInBtn;

	public JButton button_setzero950;

	public static JButton ChamberOutBtn;

	public static JButton btnNewButton_12;

	public static JButton bt_950cal;

	public JButton LoopBtn;

	public static JSpinner spinner;


	public static JSpinner spinner_5;
	public static JSpinner spinner_6;
	public static JSpinner spinner_1;
	public static JSpinner spinner_2;
	public static JSpinner spinner_3;
	public static JSpinner spinner_4;

	public static JSpinner spinner_13;
	public static JSpinner spinner_14;
	public static JSpinner spinner_calc2h4ppm;
	public static JSpinner spinner_calc2h4ppb;
	public static JSpinner spinner_calco2pct;
	public static JSpinner spinner_calco2ppm;
	public static JSpinner spinner_calo2;

	public JTabbedPane tabbedPane_1;
	static JComboBox<String> comboBox_1;

	public JPanel panel_7;

	public JPanel panel_8;

	public JPanel panel_10;

	public JPanel panel_11;

	public JPanel panel_12;

	public JPanel panel_13;

	JRadioButton rdbtnNewRadioButton;
	JRadioButton rdbtnNewRadioButton_1;
	JRadioButton radioButton_2;

	public static JProgressBar progressBar;

	/**
	 * Device targeted by the remote keys, series, flow and calibration controls; only the list
	 * selection listener assigns it, and only to a client that was connected when it was chosen.
	 */
	public ControllerClient selectingClient = null;
	/**
	 * Calibration of the calibrator client last confirmed by one of the four automatic Start
	 * buttons; the Stop branches halt the run through this reference.
	 */
	public static Calibration selectingCalibrator = null;
	/**
	 * Stabilization run started by the stabilization Start button; set to null again on Stop.
	 */
	public static Stabilization selectingStabilizer = null;
	public static Scripting selectingScriptDevice = null;
	/**
	 * One scripting worker reused by every Start press; its thread is started only while
	 * first_start is true, and later runs only reset its flags, client list and script text.
	 */
	public static Scripting ScriptTask = new Scripting();

	public static JLabel StatusValue;

	// Device IDs shown in the client list
	public static DefaultListModel<String> list_model_clients;

	/**
	 * Append-mode writer for SaveFile, opened at the end of initialize, replaced by the file
	 * chooser button and closed when the window closes.
	 */
	public static PrintWriter writer;
	/**
	 * Append-mode writer for gain.csv, opened when a host-side stabilization run is confirmed and
	 * closed when the window closes.
	 */
	public static PrintWriter gain_writer;
	private JPanel panel_14;
	private JPanel panel_15;
	private JButton btnSetpointI950;
	private JSpinner spinner_7;
	private JLabel label_2;
	private JSpinner spinner_8;
	private JLabel lblC;
	private JComboBox cb_customCMD;
	private JLabel lblChout;
	private JLabel lblLoop;
	private JPanel panel_17;
	static XYchart charts;
	/**
	 * Gain chart on the Stabilization tab; each stabilized device gets a series named by its
	 * deviceID.
	 */
	static XYchart stab_charts;
	private JPanel panel_18;
	private JPanel panel_19;
	private JPanel panel_20;
	private JLabel lblDeviceSeries;
	private JPanel panel_22;
	private JButton btnSetpointII;
	private JSpinner spinner_10;
	private JLabel label_3;
	public static JSpinner spinner_11;
	public static JSpinner spinner_15;
	private JLabel label_4;
	private JPanel panel_23;
	private JButton button_1;
	private JComboBox cb_customCMD2;
	private JPanel panel_24;
	private JSpinner spinner_12;
	private JLabel label_5;
	private JButton button_3;
	private JLabel label_6;
	private JRadioButton rdbtnStd;
	private JRadioButton rdbtnEr;
	private JRadioButton rdbtnPpb;
	private JRadioButton rdbtnPpm;
	private JRadioButton rdbtnChPpm;
	private JRadioButton rdbtnO;
	private JRadioButton rdbtnCoPpm;
	private JRadioButton rdbtnCoPct;
	private JRadioButton rdbtnC2H4950;
	private JRadioButton rdbtnCO2950;
	private JRadioButton rdbtnO2950;
	private JPanel panel_27;
	JFileChooser fc;
	private JTextField textField_2;
	/**
	 * Default directory from the platform's file system view; the data file and gain.csv are
	 * placed in it by appending a backslash and a file name.
	 */
	String DefaultFolder;
	public static String CurrentFolder;
	/**
	 * Path of the CSV data file; it starts as data_ plus a yyyyMMdd_HHmmss timestamp plus .csv
	 * inside DefaultFolder and follows whatever file the chooser approves.
	 */
	public static String SaveFile;
	private JPanel panel_31;
	private JPanel panel_32;
	private JPanel panel_33;
	private JPanel panel_34;
	private JPanel panel_35;
	private JPanel panel_36;
	private JPanel panel_16;
	public static JCheckBox Vc2h4ppmcb;
	public static JCheckBox Vco2pctcb;
	public static JCheckBox Vco2ppmcb;
	public static JCheckBox Vo2cb;
	public static JCheckBox VRH;
	public static JCheckBox Vc2h4ppbcb;
	public static JCheckBox checkBox_calco2ppm;
	public static JCheckBox checkBox_calco2pct;
	public static JCheckBox checkBox_calo2;
	public static JCheckBox cbcal950_c2h4;
	public static JCheckBox cbcal950_co2;
	public static JCheckBox cbcal950_o2;
	public static JCheckBox cbcal950_rh;
	static JButton btnStart;
	private JButton btnSetpointI;
	/**
	 * Holds the results table; initialize hides it, show_verification shows it and
	 * remove_verification hides it again.
	 */
	private static JPanel panel_verification_result;
	private JButton btnNewButton_11;
	private JPanel panel_42;
	public static JCheckBox checkBox_calc2h4ppb;
	public static JCheckBox checkBox_calc2h4ppm;
	public static JSpinner spinner_vc2h4ppb;
	public static JSpinner spinner_vc2h4ppm;
	public static JSpinner spinner_vco2ppm;
	public static JSpinner spinner_vco2pct;
	public static JSpinner spinner_vo2;
	public static JSpinner spinner_gas_duration;
	public static JLabel progress_label;
	private JPanel panel_43;

	// Table
	private static DefaultTableModel dtm;
	JTable verification_table;
	JScrollPane scrollPane_results;
	public static JCheckBox VResetZerocb;
	public static JCheckBox checkBox_rh;
	public static JSpinner spcal950_c2h4;
	public static JSpinner spcal950_co2;
	public static JSpinner spcal950_o2;
	public static JSpinner spcal950_rh;
	private JPanel panel_41;
	public static JCheckBox cbver950_c2h4;
	public static JCheckBox cbver950_co2;
	public static JCheckBox cbver950_o2;
	public static JCheckBox cbver950_rh;
	public static JButton bt_950ver;
	public static JSpinner spver950_c2h4;
	public static JSpinner spver950_co2;
	public static JSpinner spver950_o2;
	public static JCheckBox cbver950_resetZero;
	private JPanel panel_45;

	public static JLabel lb_remain_time;
	JLabel lblNewLabel_AboutWhat;
	JLabel lblNewLabel_AboutVersion;
	JLabel lblNewLabel_AboutCopyRight;
	JLabel lblNewLabel_AboutInfo;
	private JLabel lblNewLabel_4;
	private JLabel lblNewLabel_link;
	private JLabel lblNewLabel_logo;
	Image logo;
	private JPanel panel_46;
	public static JButton btnNewButton_13;
	private JRadioButton rdbtnChPpb;
	private JPanel panel_48;
	private JScrollPane scrollPane;
	/**
	 * Script editor; its text is copied into ScriptTask.ScriptContent each time scripting starts.
	 */
	public static JTextArea textArea_1;

	public static JButton btnStart_1;

	public static JLabel lbScriptStatus;
	public static JLabel lbScriptStatus1;
	public static JSpinner spinner_9;
	/**
	 * Device preset radio buttons on the Automatic tab; each one's handler loads a set of target
	 * values into the F9xx calibration and verification spinners.
	 */
	public static JRadioButton rdbtn_9x_950;
	public static JRadioButton rdbtn_9x_960;
	public static JRadioButton rdbtn_9x_940;
	public static JRadioButton rdbtn_9x_920;
	public static JRadioButton rdbtn_9x_950legacy;
	SerialPort serialScanPort;

	/**
	 * Makes the given label act as a link: a click opens the desktop browser at one of two fixed
	 * URLs. The URL is chosen by a substring test on lblNewLabel_link's text, not on the label
	 * passed in. Browser and URI errors are printed and otherwise ignored.
	 */
	private void goWebsite(JLabel lb) {
		lb.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent ae) {
				try {
					if (lblNewLabel_link.getText().contains("vendor-b"))
						Desktop.getDesktop().browse(new URI("http://www.vendor-b.example/"));
					else
						Desktop.getDesktop().browse(new URI("http://www.vendor-a.example/"));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}

			}
		});
	}

	
	/**
	 * Builds the controller on the Swing event thread, as Swing requires for component creation,
	 * then shows its frame; an exception during construction is printed and no window appears.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					Controller window = new Controller();
					window.frmCidMonitor.setVisible(true);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Create the application.
	 */
	public Controller() {

		// initialize builds every component, opens the data file and starts the refresh timer, all
		// before the constructor returns.
		device_list = new ArrayList<Board>();
		initialize();

	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {

		// The system look and feel is set before any component exists, so every widget uses it; a
		// failure is ignored and the default look and feel stays.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

		} catch (Exception e) {
		}
		this.frmCidMonitor = new JFrame();
		this.frmCidMonitor.setResizable(false);

		// Closing both writers flushes their buffered rows. JFrame notifies window listeners
		// before it applies EXIT_ON_CLOSE, so this runs before the JVM exits and the buffered data
		// reaches the files.
		this.frmCidMonitor.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent arg0) {
				if (writer != null) {
					writer.close();
				}
				if (gain_writer != null) {
					gain_writer.close();
				}
			}
		});

		// title captures this version-only string before the branding code replaces the frame
		// title, so the About tab shows only "Version v1.77".
		frmCidMonitor.setTitle("v1.77");
		String title = frmCidMonitor.getTitle();

		// File chooser preset to a time-stamped file in the default directory
		fc = new JFileChooser();
		// A second chooser is created only to read the platform's default directory.
		DefaultFolder = new JFileChooser().getFileSystemView().getDefaultDirectory().toString();

		// The yyyyMMdd_HHmmss pattern makes each launch's file name distinct down to the second.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());

		if (DefaultFolder != null) {
			// A literal backslash joins the folder and the name, which matches Windows-style
			// paths.
			SaveFile = DefaultFolder + "\\data_" + timeStamp + ".csv";
		}
		// Preselects the time-stamped name, so the chooser offers it the first time it opens.
		fc.setSelectedFile(new File(SaveFile));

		// Fixed 883x603 frame; together with setResizable(false), this keeps the absolute
		// setBounds positions used throughout valid.
		frmCidMonitor.setBounds(100, 100, 883, 603);
		frmCidMonitor.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frmCidMonitor.getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel panel_4 = new JPanel();
		frmCidMonitor.getContentPane().add(panel_4, BorderLayout.CENTER);
		panel_4.setLayout(new BorderLayout(0, 0));

		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		panel_4.add(tabbedPane);

		// Single-value seed dataset for the gain chart built further down.
		float[] newData1 = new float[] { 0 };

		JPanel panel_1 = new JPanel();
		tabbedPane.addTab("Monitor", null, panel_1, null);
		// Null layout: every child on this tab is placed only by its setBounds coordinates.
		panel_1.setLayout(null);

		panel_35 = new JPanel();
		panel_35.setBounds(1, 273, 352, 78);
		panel_1.add(panel_35);
		panel_35.setLayout(new BoxLayout(panel_35, BoxLayout.X_AXIS));

		panel_20 = new JPanel();
		panel_35.add(panel_20);
		panel_20.setLayout(null);

		JLabel lblNewLabel_1 = new JLabel("Interval");
		lblNewLabel_1.setFont(new Font("Tahoma", Font.BOLD, 11));
		lblNewLabel_1.setBounds(10, 16, 52, 14);
		panel_20.add(lblNewLabel_1);

		spinner = new JSpinner();
		spinner.setBorder(new SoftBevelBorder(BevelBorder.RAISED, null, null, null, null));
		spinner.setBounds(68, 11, 63, 24);
		panel_20.add(spinner);
		spinner.setModel(new SpinnerNumberModel(2, 1, 60, 1));

		JLabel lbls = new JLabel("(s)");
		lbls.setBounds(145, 16, 19, 14);
		panel_20.add(lbls);

		// Read-only display of SaveFile; only the chooser button changes it.
		textField_2 = new JTextField();
		textField_2.setBorder(new SoftBevelBorder(BevelBorder.LOWERED, null, null, null, null));
		textField_2.setEditable(false);
		textField_2.setBounds(68, 46, 224, 24);
		panel_20.add(textField_2);
		textField_2.setColumns(10);
		textField_2.setText(SaveFile);

		JButton btnNewButton_10 = new JButton("...");
		btnNewButton_10.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {
				// If the user approves a file, SaveFile and the writer are replaced. The new
				// writer appends to the file, so rows already in it are kept. The previous writer
				// is closed once the new one is open.
				int returnVal = fc.showSaveDialog(fc);
				// Cancel or a dialog error leaves SaveFile and the current writer as they were.
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					SaveFile = fc.getSelectedFile().getPath();
					textField_2.setText(SaveFile);
					try {
						PrintWriter previous = writer;
						writer = new PrintWriter(new BufferedWriter(new FileWriter(SaveFile, true)));
						if (previous != null)
							previous.close();
					} catch (IOException e) {
						// If the new file cannot be opened, writer still points at the previous,
						// still-open file, while SaveFile and the text field already show the new
						// path.
						e.printStackTrace();
					}

				}
			}
		});
		btnNewButton_10.setBounds(302, 48, 27, 21);
		panel_20.add(btnNewButton_10);

		JLabel lblOutput = new JLabel("File");
		lblOutput.setFont(new Font("Tahoma", Font.BOLD, 11));
		lblOutput.setBounds(10, 51, 27, 14);
		panel_20.add(lblOutput);

		// ------------------------------Monitoring Panel----------------------------------

		// Panel for Charts

		panel_17 = new JPanel();
		// Chart host on the Monitor tab; the list selection listener swaps the selected device's
		// chart into it.
		panel_17.setBorder(new SoftBevelBorder(BevelBorder.RAISED, null, null, null, null));
		panel_17.setBounds(354, 0, 514, 344);
		panel_1.add(panel_17);
		panel_17.setLayout(new BorderLayout(0, 0));

		panel_36 = new JPanel();
		panel_36.setBorder(new SoftBevelBorder(BevelBorder.RAISED, null, null, null, null));
		panel_36.setBounds(3, 0, 345, 157);
		panel_1.add(panel_36);
		panel_36.setLayout(new BoxLayout(panel_36, BoxLayout.X_AXIS));

		JPanel panel_2 = new JPanel();
		panel_36.add(panel_2);

		panel_2.setBackground(SystemColor.text);
		panel_2.setLayout(null);

		JLabel lblCh = new JLabel("C2H4");
		lblCh.setBounds(22, 21, 43, 20);
		panel_2.add(lblCh);
		lblCh.setFont(new Font("Tahoma", Font.BOLD, 16));

		// The six reading labels start empty; updateInfo fills them from the selected device's
		// board.
		CO2Value = new JLabel("");
		CO2Value.setBounds(10, 52, 189, 29);
		panel_2.add(CO2Value);

		CO2Value.setForeground(new Color(0, 0, 255));
		CO2Value.setFont(new Font("Courier New", Font.BOLD, 18));

		C2H4Value = new JLabel("");
		C2H4Value.setBounds(75, 5, 189, 40);
		panel_2.add(C2H4Value);
		C2H4Value.setBackground(Color.DARK_GRAY);
		C2H4Value.setForeground(new Color(255, 0, 0));
		C2H4Value.setFont(new Font("Tahoma", Font.PLAIN, 34));

		O2Value = new JLabel("");
		O2Value.setBounds(10, 83, 189, 29);
		panel_2.add(O2Value);
		O2Value.setForeground(new Color(0, 128, 0));
		O2Value.setFont(new Font("Courier New", Font.BOLD, 18));

		FlowrateValue = new JLabel("");
		FlowrateValue.setBounds(75, 123, 189, 29);
		panel_2.add(FlowrateValue);

		FlowrateValue.setFont(new Font("Courier New", Font.BOLD, 18));
		TemperatureValue = new JLabel("");
		TemperatureValue.setBounds(209, 53, 93, 27);
		panel_2.add(TemperatureValue);

		TemperatureValue.setFont(new Font("Courier New", Font.BOLD, 18));

		RHValue = new JLabel("");
		RHValue.setBounds(209, 83, 93, 29);
		panel_2.add(RHValue);
		RHValue.setFont(new Font("Courier New", Font.BOLD, 18));

		panel_16 = new JPanel();
		panel_16.setBorder(new SoftBevelBorder(BevelBorder.RAISED, null, null, null, null));
		panel_16.setBounds(3, 160, 345, 109);
		panel_1.add(panel_16);
		panel_16.setLayout(new BoxLayout(panel_16, BoxLayout.X_AXIS));

		JPanel panel_6 = new JPanel();
		panel_16.add(panel_6);
		panel_6.setLayout(null);

		// Four unlabeled buttons are placed as a cross to form a direction pad: top sends up, left
		// sends left, bottom sends down and right sends right.
		JButton btnNewButton_4 = new JButton("");
		btnNewButton_4.setBorder(UIManager.getBorder("Button.border"));
		btnNewButton_4.setBounds(32, 21, 23, 23);
		panel_6.add(btnNewButton_4);

		JButton btnNewButton_3 = new JButton("");
		btnNewButton_3.setBorder(UIManager.getBorder("Button.border"));
		btnNewButton_3.setBounds(10, 46, 23, 23);
		panel_6.add(btnNewButton_3);

		JButton btnNewButton_5 = new JButton("");
		btnNewButton_5.setBorder(UIManager.getBorder("Button.border"));
		btnNewButton_5.setBounds(32, 71, 23, 23);
		panel_6.add(btnNewButton_5);

		JButton btnNewButton_6 = new JButton("");
		btnNewButton_6.setBorder(UIManager.getBorder("Button.border"));
		btnNewButton_6.setBounds(54, 46, 23, 23);
		panel_6.add(btnNewButton_6);

		JButton btnEnter = new JButton("Enter");
		btnEnter.setForeground(Color.DARK_GRAY);
		btnEnter.setBounds(82, 18, 59, 23);
		panel_6.add(btnEnter);

		JButton btnStop = new JButton("Stop");
		btnStop.setForeground(Color.DARK_GRAY);
		btnStop.setBackground(SystemColor.menu);
		btnStop.setBounds(118, 46, 59, 23);
		panel_6.add(btnStop);

		JButton btnSave = new JButton("Save");
		btnSave.setForeground(Color.DARK_GRAY);
		btnSave.setBounds(96, 73, 59, 23);
		panel_6.add(btnSave);

		JLabel lblChin = new JLabel("CH_IN");
		lblChin.setBounds(282, 20, 36, 14);
		panel_6.add(lblChin);
		lblChin.setFont(new Font("Tahoma", Font.BOLD, 11));

		// The CH_IN, CH_OUT and LOOP buttons have no text here; updateInfo sets their labels from
		// the selected board's ChamberIN, ChamberOUT and Loop strings.
		ChamberInBtn = new JButton("");
		ChamberInBtn.setBorder(UIManager.getBorder("CheckBox.border"));
		ChamberInBtn.setBounds(199, 11, 73, 23);
		panel_6.add(ChamberInBtn);

		ChamberOutBtn = new JButton("");
		ChamberOutBtn.setBorder(UIManager.getBorder("CheckBox.border"));
		ChamberOutBtn.setBounds(199, 43, 73, 23);
		panel_6.add(ChamberOutBtn);

		lblChout = new JLabel("CH_OUT");
		lblChout.setBounds(282, 48, 54, 14);
		panel_6.add(lblChout);
		lblChout.setFont(new Font("Tahoma", Font.BOLD, 11));

		LoopBtn = new JButton("");
		LoopBtn.setBorder(UIManager.getBorder("CheckBox.border"));
		LoopBtn.setBounds(199, 73, 73, 23);
		panel_6.add(LoopBtn);

		lblLoop = new JLabel("LOOP");
		lblLoop.setBounds(285, 77, 44, 14);
		panel_6.add(lblLoop);
		lblLoop.setFont(new Font("Tahoma", Font.BOLD, 11));
		// Each remote-key handler sends one "@setKey,<key>,\n" line and does nothing when no
		// connected device is selected.
		LoopBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectingClient != null && selectingClient.is_connected) {
					selectingClient.sendPacket("@setKey,Loop,\n");
				}
			}
		});
		ChamberOutBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectingClient != null && selectingClient.is_connected) {
					selectingClient.sendPacket("@setKey,chOUT,\n");
				}
			}
		});
		ChamberInBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectingClient != null && selectingClient.is_connected) {
					selectingClient.sendPacket("@setKey,chIN,\n");
				}
			}
		});

		btnSave.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (selectingClient != null && selectingClient.is_connected) {
					selectingClient.sendPacket("@setKey,save,\n");
				}
			}
		});
		btnStop.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (selectingClient != null && selectingClient.is_connected) {
					selectingClient.sendPacket("@setKey,stop,\n");
				}
			}
		});
		btnEnter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectingClient != null && selectingClient.is_connected) {
					selectingClient.sendPacket("@setKey,enter,\n");
				}
			}
		});
		btnNewButton_6.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectingClient != null && selectingClient.is_connected)
					selectingClient.sendPacket("@setKey,right,\n");
			}
		});
		btnNewButton_5.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectingClient != null && selectingClient.is_connected)
					selectingClient.sendPacket("@setKey,down,\n");
			}
		});
		btnNewButton_3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectingClient != null && selectingClient.is_connected)
					selectingClient.sendPacket("@setKey,left,\n");
			}
		});
		btnNewButton_4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (selectingClient != null && selectingClient.is_connected)
					selectingClient.sendPacket("@setKey,up,\n");
			}
		});
		// --------------------------------Connection Panel----------------------------------------
		JPanel panel = new JPanel();
		tabbedPane.addTab("Connection", null, panel, null);
		panel.setLayout(null);

		panel_33 = new JPanel();
		panel_33.setBounds(10, 23, 329, 69);
		panel.add(panel_33);
		panel_33.setLayout(new BoxLayout(panel_33, BoxLayout.X_AXIS));

		panel_19 = new JPanel();
		panel_33.add(panel_19);
		panel_19.setBorder(new TitledBorder(null, "Serial", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel_19.setLayout(null);

		JLabel lblSerialport = new JLabel("Serial Port");
		lblSerialport.setBounds(29, 29, 63, 18);
		panel_19.add(lblSerialport);

		comboBox = new JComboBox();
		comboBox.setBounds(90, 24, 105, 23);
		panel_19.add(comboBox);
		comboBox.setOpaque(false);
		comboBox.setBorder(new LineBorder(new Color(171, 173, 179)));
		comboBox.setBackground(Color.WHITE);

		JButton btnNewButton = new JButton("Open");
		btnNewButton.setBounds(229, 24, 73, 23);
		panel_19.add(btnNewButton);

		panel_34 = new JPanel();
		panel_34.setBounds(10, 103, 329, 214);
		panel.add(panel_34);
		panel_34.setLayout(new BoxLayout(panel_34, BoxLayout.X_AXIS));

		panel_18 = new JPanel();
		panel_34.add(panel_18);
		panel_18.setBorder(new TitledBorder(null, "WiFi", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel_18.setLayout(null);

		textField = new JTextField();
		textField.setBounds(87, 23, 86, 25);
		panel_18.add(textField);
		// Default network port; it is parsed when server0 is created below and again each time
		// start_stop_server starts the server.
		textField.setText("50005");
		textField.setColumns(10);

		btnNewButton_2 = new JButton("Start");
		btnNewButton_2.setBounds(214, 24, 105, 23);
		panel_18.add(btnNewButton_2);

		JLabel lblNetworkPort = new JLabel("Network Port");
		lblNetworkPort.setBounds(14, 27, 76, 14);
		panel_18.add(lblNetworkPort);

		JLabel lblSsid = new JLabel("Network ID");
		lblSsid.setBounds(14, 79, 63, 17);
		panel_18.add(lblSsid);

		JLabel lblNewLabel = new JLabel("Passcode");
		lblNewLabel.setBounds(14, 107, 46, 14);
		panel_18.add(lblNewLabel);

		textField_1 = new JTextField();
		textField_1.setBounds(87, 73, 116, 23);
		panel_18.add(textField_1);
		textField_1.setColumns(10);

		passwordField = new JPasswordField();
		passwordField.setBounds(87, 101, 116, 23);
		panel_18.add(passwordField);

		JButton btnNewButton_1 = new JButton("Save to Device");
		btnNewButton_1.setBounds(214, 101, 105, 23);
		panel_18.add(btnNewButton_1);

		lblDeviceSeries = new JLabel("Dev Series");
		lblDeviceSeries.setBounds(14, 181, 63, 14);
		panel_18.add(lblDeviceSeries);

		// First part of the series number; Set Series multiplies it by 1000.
		spinner_5 = new JSpinner();
		spinner_5.setBounds(87, 173, 46, 30);
		panel_18.add(spinner_5);
		spinner_5.setModel(new SpinnerNumberModel(new Integer(14), null, null, new Integer(1)));

		// Second part of the series number, added to the first; it keeps JSpinner's default
		// unbounded integer model, starting at 0.
		spinner_6 = new JSpinner();
		spinner_6.setBounds(144, 173, 55, 30);
		panel_18.add(spinner_6);

		JButton btnNewButton_8 = new JButton("Set Series");
		btnNewButton_8.setBounds(214, 177, 104, 23);
		panel_18.add(btnNewButton_8);

		JPanel panel_49 = new JPanel();
		panel_49.setLayout(null);
		panel_49.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "USB HID", TitledBorder.LEADING,
				TitledBorder.TOP, null, null));
		panel_49.setBounds(354, 23, 121, 69);
		panel.add(panel_49);
		// Toggles USBHID_Scan, which updateInfo checks before each HID scan; the button label
		// shows which action the next press takes.
		final JButton button_4 = new JButton("Start");
		button_4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (button_4.getText().contains("Start")) {
					button_4.setText("Stop");
					USBHID_Scan = true;
				} else {
					button_4.setText("Start");
					USBHID_Scan = false;

				}
			}
		});
		button_4.setBounds(10, 23, 73, 23);
		panel_49.add(button_4);

		btnNewButton_8.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Series id is spinner_5 * 1000 + spinner_6, e.g. 14 and 23 give 14023.
				Integer i = (Integer) spinner_5.getValue() * 1000 + (Integer) spinner_6.getValue();
				String id = i.toString();

				if (selectingClient != null && selectingClient.is_connected) {

					// The device is sent its new series first, then the host-side names are
					// rebuilt to match: deviceID becomes devType-14023 and clientID becomes
					// deviceID-connection_mode-Thread.
					selectingClient.sendPacket("@set series $" + id + "$\n");
					// The old ID leaves the list model before the new one is added, so the device
					// appears once, under its new name.
					list_model_clients.removeElement(selectingClient.deviceID);
					selectingClient.deviceID = selectingClient.devType + "-" + id;
					selectingClient.clientID = selectingClient.deviceID + "-" + selectingClient.connection_mode + "-" + "Thread";
					list_model_clients.addElement(selectingClient.deviceID);
				}
			}
		});

		btnNewButton_1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Network credentials go to the first client whose clientID contains the selected
				// list text; a disconnected match is reported and nothing is sent.
				if (list.isSelectionEmpty()) {
					printDebugMessage("", "No device selected!");
					return;
				}

				for (ControllerClient client : server0.client_list) {
					if (client.clientID != null) {
						if (client.clientID.contains(list.getSelectedValue())) {
							if (!client.is_connected) {
								printDebugMessage(client.clientID, "device not connected!");
								return;
							}
							textArea.setText(textArea.getText() + "\n" + "setting network info");
							// Name and passcode are joined by a comma and every space becomes '$',
							// e.g. "My Net" and "a b" give "My$Net,a$b"; other characters, commas
							// included, are sent unchanged.
							String packet_value = textField_1.getText() + "," + passwordField.getText();
							packet_value = packet_value.replace(" ", "$");
							// Sent as "@setNW,<name>,<passcode>,\n"; the handler returns after the
							// first matching client.
							client.sendPacket("@setNW," + packet_value + ",\n");
							return;
						}
					}
				}
				// Reached when the list has a selection but no client ID contains its text.
				printDebugMessage("", "No device connected!");
			}
		});

		btnNewButton_2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				start_stop_server();
			}
		});

		// The server object is created once here with the default port; its thread is not started
		// until start_stop_server runs.
		server0 = new ControllerServer(Integer.parseInt(textField.getText()));

		// USB Serial
		btnNewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				connectUSBSerial();
			}
		});
		comboBox.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent arg0) {

			}
		});
		// Port names are refreshed each time the combo gains focus, so ports plugged in after
		// launch appear; the previous choice is discarded.
		comboBox.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent arg0) {
				comboBox.removeAllItems();
				COMportNames = SerialPortList.getPortNames();
				for (String name : COMportNames)
					comboBox.addItem(name);
			}
		});

		// --------------------------------Calibration Tabs----------------------------------------
		tabbedPane_1 = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane_1.addFocusListener(new FocusAdapter() {

			public void focusGained(FocusEvent arg0) {

			}
		});

		// Gain chart for stabilization, seeded with a single zero value.
		stab_charts = new XYchart(XYchart.CHART_TYPE.STANDARD, "Gain");
		stab_charts.appendDataset(newData1);

		panel_48 = new JPanel();
		panel_48.setLayout(null);

		// Default script: one loop containing a single delay:1000 step.
		textArea_1 = new JTextArea("loop_begin\n\tdelay:1000\nloop_end");
		textArea_1.setBounds(0, 0, 4, 22);
		scrollPane = new JScrollPane(textArea_1, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setBorder(new SoftBevelBorder(BevelBorder.RAISED, null, null, null, null));
		scrollPane.setBounds(10, 5, 442, 283);
		panel_48.add(scrollPane);
		tabbedPane.addTab("Scripting", null, panel_48, null);

		btnStart_1 = new JButton("Start");
		btnStart_1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Scripting needs at least one client in server0.client_list; this check does not
				// look at connection state.
				if (server0.client_list.isEmpty()) {
					textArea.append("no connected client!\n");
					return;
				}
				if (btnStart_1.getText().contains("Start")) {
					btnStart_1.setText("Stop");
					ScriptTask.isScriptingOn = true;
					// The worker receives the shared client list itself, not a copy, so clients
					// added later appear in it too.
					ScriptTask.scriptList = server0.client_list;
					ScriptTask.isHalted = false;
					ScriptTask.ScriptContent = textArea_1.getText();
					// device is the selected client's board, or null when nothing has been
					// selected yet.
					ScriptTask.device = selectingClient != null ? selectingClient.board : null;
					// If the server is broadcasting, start_stop_server turns that off for the run
					// and flips the server button back to Start.
					if (server0.is_broadcasting)
						start_stop_server();
					// The worker thread is started only on the first run; later Start presses
					// change only its flags and content.
					if (ScriptTask.first_start) {
						ScriptTask.start();
					}
				} else {
					btnStart_1.setText("Start");
					// Stop leaves the worker thread alive and only sets the two flags.
					ScriptTask.isScriptingOn = false;
					ScriptTask.isHalted = true;

				}
			}
		});
		btnStart_1.setBounds(462, 9, 85, 23);
		panel_48.add(btnStart_1);

		lbScriptStatus = new JLabel("Status");
		lbScriptStatus.setBounds(10, 299, 442, 22);
		panel_48.add(lbScriptStatus);

		lbScriptStatus1 = new JLabel(">");
		lbScriptStatus1.setBounds(10, 322, 442, 22);
		panel_48.add(lbScriptStatus1);

		textArea_2 = new JTextArea();
		scrollPane_1 = new JScrollPane(textArea_2, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane_1.setBorder(new SoftBevelBorder(BevelBorder.RAISED, null, null, null, null));
		scrollPane_1.setBounds(462, 43, 400, 245);
		panel_48.add(scrollPane_1);

		JPanel panel_3 = new JPanel();
		tabbedPane.addTab("Stabilization", null, panel_3, null);
		panel_3.setLayout(null);

		JPanel panel_5 = new JPanel();
		// setBounds is called twice on this panel; the later call, at 10,11 with size 323x153, is
		// the one that takes effect.
		panel_5.setBounds(new Rectangle(3, 3, 3, 3));
		panel_5.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		panel_5.setAlignmentX(Component.RIGHT_ALIGNMENT);
		panel_5.setBackground(SystemColor.menu);
		panel_5.setBorder(new TitledBorder(null, "Status", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel_5.setBounds(10, 11, 323, 153);
		panel_3.add(panel_5);
		panel_5.setLayout(null);

		StateValue = new JLabel("State:  Unknown");
		StateValue.setBounds(10, 21, 192, 21);
		StateValue.setFont(new Font("Lucida Console", Font.PLAIN, 16));
		panel_5.add(StateValue);

		GainValue = new JLabel("");
		GainValue.setFont(new Font("Lucida Console", Font.PLAIN, 16));
		GainValue.setBounds(10, 131, 248, 21);
		panel_5.add(GainValue);

		OffsetValue = new JLabel("");
		OffsetValue.setFont(new Font("Lucida Console", Font.PLAIN, 16));
		OffsetValue.setBounds(10, 98, 261, 21);
		panel_5.add(OffsetValue);

		StatusValue = new JLabel("Status: Unknown");
		StatusValue.setFont(new Font("Lucida Console", Font.PLAIN, 16));
		StatusValue.setBounds(10, 66, 192, 21);
		panel_5.add(StatusValue);

		stab_count = new JLabel("");
		stab_count.setFont(new Font("Lucida Console", Font.PLAIN, 16));
		stab_count.setBounds(10, 42, 192, 21);
		panel_5.add(stab_count);

		// Hidden stabilizer picker; on focus it lists every client whose clientID contains "STAB".
		comboBox_1 = new JComboBox();
		comboBox_1.setVisible(false);
		comboBox_1.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent arg0) {
				comboBox_1.removeAllItems();

				for (ControllerClient client : server0.client_list) {
					if (client.clientID != null && client.clientID.contains("STAB"))
						comboBox_1.addItem(client.clientID);
				}
			}
		});
		comboBox_1.setBounds(30, 166, 119, 25);
		panel_3.add(comboBox_1);

		// Hidden Pair Stabilizer button: the first client whose clientID contains the picked text
		// becomes the stabilizer board of the selected client's stabilization, and a chart series
		// is added for the selected device; it relies on a device being selected in the list.
		JButton btnNewButton_7 = new JButton("Pair Stabilizer");
		btnNewButton_7.setVisible(false);
		btnNewButton_7.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				String stabclient = null;
				if (comboBox_1.getSelectedItem() != null) {
					stabclient = comboBox_1.getSelectedItem().toString();
				} else {
					return;
				}

				for (ControllerClient client : server0.client_list) {
					if (client.clientID != null)
						if (client.clientID.contains(stabclient)) {
							selectingClient.stabilization.stabilizer = client.board;
							stab_charts.addNewSeries(selectingClient.deviceID);
							return;
						}
				}
			}
		});
		btnNewButton_7.setBounds(211, 167, 109, 23);
		panel_3.add(btnNewButton_7);

		JPanel panel_21 = new JPanel();
		panel_21.setBounds(343, 11, 514, 322);
		panel_3.add(panel_21);
		panel_21.setLayout(new BorderLayout(0, 0));
		panel_21.add(stab_charts);

		spinner_9 = new JSpinner();
		spinner_9.setModel(new SpinnerNumberModel(new Integer(2000), null, null, new Integer(100)));
		spinner_9.setBounds(30, 203, 84, 25);
		panel_3.add(spinner_9);

		final JButton btnSetGasPpb = new JButton("set Gas");
		btnSetGasPpb.setVisible(false);
		btnSetGasPpb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
			}
		});
		btnSetGasPpb.setBounds(211, 214, 109, 23);
		panel_3.add(btnSetGasPpb);

		// Cycle time in minutes for the hidden set Interval button, which sends "@set stab Param
		// cycle_time $120$\n" at the default value.
		spinner_15 = new JSpinner();
		spinner_15.setModel(new SpinnerNumberModel(new Integer(120), null, null, new Integer(1)));
		spinner_15.setBounds(30, 239, 84, 25);
		panel_3.add(spinner_15);
		JButton btnSetInterval = new JButton("set Interval");
		btnSetInterval.setVisible(false);
		btnSetInterval.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectingClient != null && selectingClient.is_connected) {
					selectingClient.sendPacket("@set stab Param cycle_time $" + spinner_15.getValue() + "$\n");
				}
			}
		});
		btnSetInterval.setBounds(211, 248, 109, 23);
		panel_3.add(btnSetInterval);

		JLabel lblNewLabel_3 = new JLabel("ppb");
		lblNewLabel_3.setBounds(124, 208, 27, 14);
		panel_3.add(lblNewLabel_3);

		JLabel lblMin = new JLabel("min");
		lblMin.setBounds(124, 244, 27, 14);
		panel_3.add(lblMin);

		btnNewButton_13 = new JButton("Start");

		// One button both starts and stops stabilization; its label, "Start" or "Stop", decides
		// which branch runs.
		btnNewButton_13.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				if (btnNewButton_13.getText().contains("Start")) {
					String listdev = "";

					// Stabilized from the host
					if (isNoStabHost) {
						Stabilization stab = new Stabilization();

						// Every client whose clientID contains "900" is added, connected or not,
						// and each gets a gain chart series; the series are added before the user
						// confirms, and Cancel does not remove them.
						for (ControllerClient device : server0.client_list) {
							if (device.clientID != null) {
								if (device.clientID.contains("900")) {
									stab.stabilizeList.add(device);
									listdev = listdev + "\n- " + device.deviceID;
									stab_charts.addNewSeries(device.deviceID);
								}
							}
						}
						// With no matching device, the run ends before any confirmation dialog.
						if (stab.stabilizeList.size() == 0) {
							JOptionPane.showMessageDialog(null, "No F-900 device!");
							return;
						} else {
							JOptionPane.showMessageDialog(null, "Put devices is MONITOR and turn on DEVELOPER MODE");
						}

						// The OK/Cancel dialog returns OK_OPTION, which equals YES_OPTION (both
						// are 0), so the YES test accepts OK.
						int dialogResult = JOptionPane.showConfirmDialog(null,
								"Selecting 900 devices:" + listdev, "Confirm Devices", JOptionPane.OK_CANCEL_OPTION);
						if (dialogResult == JOptionPane.YES_OPTION) {
							// Create csv file
							try {
								// Gain rows are appended to gain.csv in the default folder. If
								// opening fails, they are not written.
								gain_writer = new PrintWriter(
										new BufferedWriter(new FileWriter(DefaultFolder + "\\gain.csv", true)));
							} catch (IOException e1) {
								e1.printStackTrace();
								textArea.append("\nError: cannot write " + DefaultFolder + "\\gain.csv");
								gain_writer = new PrintWriter(Writer.nullWriter());
							}
							// In host mode device_num counts only the stabilized devices, e.g.
							// three "900" clients give 3.
							stab.device_num = stab.stabilizeList.size();
							btnNewButton_13.setText("Stop");
							stab.isAutoStabilizationOn = true;
							stab.isHalted = false;
							// Published so the Stop press can halt this run later.
							selectingStabilizer = stab;
							// Each Start builds a new Stabilization, so its thread is started here.
							if (stab.first_start) {
								stab.start();
							}
						} else {
							// Cancel discards the collected devices, and the new Stabilization is
							// dropped without being started.
							stab.stabilizeList.clear();
						}
						// Every path through the host branch returns, so the halting code after
						// the if-chain is reached only by a Stop press.
						return;
					}
					/*
					 * Stabilized by a STAB device
					 */
					else {

						// Only the first connected client whose clientID contains "STAB" is used;
						// the handler returns once it has been handled.
						for (ControllerClient client : server0.client_list) {
							if (client.clientID != null) {
								if (client.clientID.contains("STAB") && client.is_connected) {
									// A finished run's thread has ended, so the next run gets a new one.
									if (!client.stabilization.first_start)
										client.stabilization = new Stabilization(client.board);

									// The stabilizer client itself is added only if its clientID
									// also contains "900".
									for (ControllerClient device : server0.client_list) {
										if (device.clientID != null) {
											if (device.clientID.contains("900")) {
												// Devices are appended to the stabilizeList, which
												// Cancel and the end of a run clear.
												client.stabilization.stabilizeList.add(device);
												listdev = listdev + "\n- " + device.deviceID;
											}
										}
									}

									if (client.stabilization.stabilizeList.size() == 0) {
										JOptionPane.showMessageDialog(null, "No F-900 device!");
										return;
									}

									int dialogResult = JOptionPane.showConfirmDialog(null,
											"Selecting Stabilizer:\n- " + client.deviceID + "\nSelecting 900 devices:"
													+ listdev,
											"Confirm Devices", JOptionPane.OK_CANCEL_OPTION);
									if (dialogResult == JOptionPane.YES_OPTION) {
										// Here device_num is one more than the list size, e.g. two
										// devices give 3.
										client.stabilization.device_num = 1 + client.stabilization.stabilizeList.size();
										btnNewButton_13.setText("Stop");
										selectingStabilizer = client.stabilization;
										selectingStabilizer.isAutoStabilizationOn = true;
										selectingStabilizer.isHalted = false;
										if (selectingStabilizer.first_start) {
											selectingStabilizer.start();
										}
										// As with scripting, server broadcasting is turned off
										// once the run begins.
										if (server0.is_broadcasting) {
											start_stop_server();
										}
									} else {
										client.stabilization.stabilizeList.clear();
									}
									return;
								}
							}
						} // End of for
						// Reached when no connected STAB client exists; the button stays on Start.
						JOptionPane.showMessageDialog(null, "No Stabilizer device!");
						return;

					} // End of no host stab

				} else if (btnNewButton_13.getText().contains("Stop")) {
					// Stop disables the button instead of relabeling it; nothing in this class
					// enables it again.
					btnNewButton_13.setEnabled(false);
				}
				// Halting sets isAutoStabilizationOn false and isHalted true, the reverse of what
				// Start sets, and then the reference is dropped.
				selectingStabilizer.isAutoStabilizationOn = false;
				selectingStabilizer.isHalted = true;

				selectingStabilizer = null;
			}
		});
		btnNewButton_13.setBounds(29, 283, 153, 34);
		panel_3.add(btnNewButton_13);

		JButton btnClearGraph = new JButton("Clear Graph");
		btnClearGraph.setVisible(false);
		btnClearGraph.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stab_charts.ClearDataset(selectingClient.deviceID);
			}
		});
		btnClearGraph.setBounds(231, 289, 89, 23);
		panel_3.add(btnClearGraph);

		tabbedPane.addTab("Calibration", null, tabbedPane_1, null);
		// Index 4 is the Calibration tab: Monitor 0, Connection 1, Scripting 2, Stabilization 3,
		// Calibration 4.
		tabbedPane.setEnabledAt(4, true);

		// Removes the Stabilization and Connection tabs in user mode; with isUserMode false this
		// block does not run.
		if (isUserMode) {
			tabbedPane.remove(panel_3);
			tabbedPane.remove(panel);
		}

		// --------------------------------950 Calibration Panel----------------------------------------
		panel_7 = new JPanel();
		tabbedPane_1.addTab("950", null, panel_7, null);
		panel_7.setLayout(null);

		panel_8 = new JPanel();
		panel_8.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"),
				"Flow: adjust according to flow meter", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel_8.setBounds(10, 97, 204, 63);
		panel_7.add(panel_8);
		panel_8.setLayout(null);

		spinner_1 = new JSpinner();
		// Sends a new flow unit only for a connected device, only when the value is above 0.001
		// and only while update_flow_unit is set; e.g. 0.045 goes out as "@set flow_unit
		// $0.045$\n" and is also stored in the board's flow sensor, so the host copy matches what
		// was sent.
		spinner_1.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {

				if (selectingClient != null && selectingClient.is_connected) {

					if (Float.parseFloat(spinner_1.getValue().toString()) > 0.001 && update_flow_unit) {
						selectingClient.sendPacket("@set flow_unit $" + spinner_1.getValue() + "$\n");
						selectingClient.board.flow_sensor.flow_unit = Float
								.parseFloat(spinner_1.getValue().toString());

					}

				}

				// Sets the flag again after an event that updateInfo suppressed.
				if (update_flow_unit == false) {
					update_flow_unit = true;
				}
			}
		});

		// Starts disabled; Panel_calibration_950_Enable turns it on when a device whose type
		// matches F9[2-6]0 is selected.
		spinner_1.setEnabled(false);
		spinner_1.setModel(new SpinnerNumberModel(new Float(0.0), new Float(0.0), null, new Float(0.001)));
		spinner_1.setBounds(135, 22, 61, 31);
		panel_8.add(spinner_1);

		JLabel lblFlowUnit = new JLabel("Flow Unit (mL/pulse)");
		lblFlowUnit.setBounds(10, 30, 115, 14);
		panel_8.add(lblFlowUnit);

		panel_10 = new JPanel();
		panel_10.setLayout(null);
		panel_10.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Custom CMD",
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel_10.setBounds(10, 256, 340, 43);
		panel_7.add(panel_10);

		btnSend = new JButton("Send");
		btnSend.setEnabled(false);
		btnSend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				if (selectingClient != null && selectingClient.is_connected) {
					// Sends the combo's current text, which may be an edited entry, with a newline
					// appended, then clears the log.
					selectingClient.sendPacket(cb_customCMD.getSelectedItem() + "\n");
					textArea.setText("");
				}
			}

		});
		btnSend.setBounds(273, 13, 57, 23);
		panel_10.add(btnSend);

		cb_customCMD = new JComboBox();
		// Preset command strings; the combo is editable, so any text typed into it is sent
		// instead.
		cb_customCMD.setModel(new DefaultComboBoxModel(new String[] { "@get param_info", "@set co2 gain $0.50$",
				"@set co2 offset $1.2$", "@set co2 stabilize_thd $0.002$", "@set o2g2 gain $51002$",
				"@set o2g2 offset $1200$", "@set o2g2 stabilize_thd $0.009$", "@set c2h4 gain $800$",
				"@set c2h4 offset $1500$", "@set c2h4 stabilize_thd $0.005$", "@set flow_rate $67$",
				"@set external_V $1.45$", "@set pump_V $1.00$", "@set pump_control $0$", "@set flow_mode $0$",
				"@set pflow_zero", "@set pflow_low $24.8$", "@set pflow_high $88.8$" }));
		cb_customCMD.setMaximumRowCount(16);
		cb_customCMD.setEditable(true);
		cb_customCMD.setBounds(10, 14, 240, 20);
		panel_10.add(cb_customCMD);

		panel_11 = new JPanel();
		panel_11.setLayout(null);
		panel_11.setBorder(
				new TitledBorder(UIManager.getBorder("TitledBorder.border"), "O2: ", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel_11.setBounds(432, 11, 274, 63);
		panel_7.add(panel_11);
		btnSetSpan = new JButton("Set Span");
		btnSetSpan.setEnabled(false);
		btnSetSpan.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {

				if (selectingClient != null && selectingClient.is_connected) {
					// Span commands put the spinner value between $ signs, e.g. the O2 default
					// sends "@set span_auto o2g2 $50.0$\n".
					selectingClient.sendPacket("@set span_auto o2g2 $" + spinner_2.getValue() + "$\n");
				}
			}
		});
		btnSetSpan.setBounds(140, 25, 89, 23);
		panel_11.add(btnSetSpan);

		spinner_2 = new JSpinner();
		spinner_2.setEnabled(false);
		spinner_2.setModel(new SpinnerNumberModel(new Float(50.0), null, null, new Float(1.0)));
		spinner_2.setBounds(27, 21, 61, 31);
		panel_11.add(spinner_2);

		JLabel label = new JLabel("%");
		label.setBounds(92, 29, 27, 14);
		panel_11.add(label);

		panel_12 = new JPanel();
		panel_12.setLayout(null);
		panel_12.setBorder(
				new TitledBorder(UIManager.getBorder("TitledBorder.border"), "CO2:", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel_12.setBounds(432, 97, 274, 63);
		panel_7.add(panel_12);

		btnSetSpan1 = new JButton("Set Span");
		btnSetSpan1.setEnabled(false);
		btnSetSpan1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectingClient != null && selectingClient.is_connected) {
					selectingClient.sendPacket("@set span_auto co2 $" + spinner_3.getValue() + "$\n");
				}
			}
		});
		btnSetSpan1.setBounds(140, 25, 89, 23);
		panel_12.add(btnSetSpan1);

		spinner_3 = new JSpinner();
		spinner_3.setEnabled(false);
		spinner_3.setModel(new SpinnerNumberModel(new Float(20.0), null, null, new Float(1.0)));
		spinner_3.setBounds(27, 21, 61, 31);
		panel_12.add(spinner_3);

		JLabel label_1 = new JLabel("%");
		label_1.setBounds(92, 29, 27, 14);
		panel_12.add(label_1);

		panel_13 = new JPanel();
		panel_13.setLayout(null);
		panel_13.setBorder(
				new TitledBorder(UIManager.getBorder("TitledBorder.border"), "C2H4: ", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel_13.setBounds(432, 182, 274, 63);
		panel_7.add(panel_13);

		btnSetSpan2 = new JButton("Set Span");
		btnSetSpan2.setEnabled(false);
		btnSetSpan2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectingClient != null && selectingClient.is_connected) {
					selectingClient.sendPacket("@set span_auto c2h4 $" + spinner_4.getValue() + "$\n");
				}
			}
		});
		btnSetSpan2.setBounds(140, 25, 89, 23);
		panel_13.add(btnSetSpan2);

		spinner_4 = new JSpinner();
		spinner_4.setEnabled(false);
		spinner_4.setModel(new SpinnerNumberModel(new Float(20.0), null, null, new Float(1.0)));
		spinner_4.setBounds(27, 21, 61, 31);
		panel_13.add(spinner_4);

		JLabel lblPpm = new JLabel("ppm");
		lblPpm.setBounds(92, 29, 27, 14);
		panel_13.add(lblPpm);

		panel_15 = new JPanel();
		panel_15.setLayout(null);
		panel_15.setBorder(
				new TitledBorder(UIManager.getBorder("TitledBorder.border"), "RH", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel_15.setBounds(10, 182, 373, 63);
		panel_7.add(panel_15);

		btnSetpointI950 = new JButton("Setpoint I");
		btnSetpointI950.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectingClient != null && selectingClient.is_connected) {
					selectingClient.sendPacket("@set humid ext_rh $" + spinner_7.getValue() + "$\n");
					selectingClient.sendPacket("@set humid ext_t $" + spinner_8.getValue() + "$\n");
					selectingClient.sendPacket("@set humid zero_auto \n");
					btnSetpointI950.setEnabled(false);
					btnNewButton_11.setEnabled(true);
				}
			}
		});
		btnSetpointI950.setEnabled(false);
		btnSetpointI950.setBounds(143, 25, 98, 23);
		panel_15.add(btnSetpointI950);

		spinner_7 = new JSpinner();
		spinner_7.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				boolean is_connected = false;
				if (selectingClient != null) {
					is_connected = selectingClient.is_connected;
				}
			}
		});
		spinner_7.setModel(new SpinnerNumberModel(new Float(35.0), null, null, new Float(0.1)));
		spinner_7.setEnabled(false);
		spinner_7.setBounds(10, 21, 45, 31);
		panel_15.add(spinner_7);

		label_2 = new JLabel("%");
		label_2.setBounds(56, 29, 27, 14);
		panel_15.add(label_2);

		spinner_8 = new JSpinner();
		spinner_8.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				boolean is_connected = false;
				if (selectingClient != null) {
					is_connected = selectingClient.is_connected;
				}
			}
		});
		spinner_8.setEnabled(false);
		spinner_8.setModel(new SpinnerNumberModel(new Float(25.0), null, null, new Float(0.1)));
		spinner_8.setBounds(75, 21, 45, 31);
		panel_15.add(spinner_8);

		lblC = new JLabel("C");
		lblC.setBounds(125, 29, 27, 14);
		panel_15.add(lblC);

		btnNewButton_11 = new JButton("Setpoint II");
		btnNewButton_11.setEnabled(false);
		btnNewButton_11.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectingClient != null && selectingClient.is_connected) {
					selectingClient.sendPacket("@set humid ext_rh $" + spinner_7.getValue() + "$\n");
					selectingClient.sendPacket("@set humid ext_t $" + spinner_8.getValue() + "$\n");
					selectingClient.sendPacket("@set humid span_auto \n");
					btnSetpointI950.setEnabled(true);
					btnNewButton_11.setEnabled(false);
				}
			}
		});
		btnNewButton_11.setBounds(251, 25, 98, 23);
		panel_15.add(btnNewButton_11);

		JPanel panel_9 = new JPanel();
		panel_9.setLayout(null);
		panel_9.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Zero sensors:",
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel_9.setBounds(10, 11, 373, 63);
		panel_7.add(panel_9);

		rdbtnC2H4950 = new JRadioButton("C2H4");
		rdbtnC2H4950.setSelected(true);
		rdbtnC2H4950.setBounds(6, 18, 82, 23);
		panel_9.add(rdbtnC2H4950);

		rdbtnO2950 = new JRadioButton("O2");
		rdbtnO2950.setBounds(97, 18, 53, 23);
		panel_9.add(rdbtnO2950);

		rdbtnCO2950 = new JRadioButton("CO2");
		rdbtnCO2950.setBounds(183, 18, 53, 23);
		panel_9.add(rdbtnCO2950);

		ButtonGroup group4 = new ButtonGroup();
		group4.add(rdbtnC2H4950);
		group4.add(rdbtnO2950);
		group4.add(rdbtnCO2950);

		button_setzero950 = new JButton("Set Zero");
		button_setzero950.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectingClient != null && selectingClient.is_connected) {
					// Maps the chosen radio button to the device's sensor name: C2H4 gives c2h4,
					// O2 gives o2g2 and CO2 gives co2. C2H4 is preselected and the group keeps one
					// choice, so a name is always chosen.
					String sensor = "";
					if (rdbtnC2H4950.isSelected()) {
						sensor = "c2h4";
					} else if (rdbtnO2950.isSelected()) {
						sensor = "o2g2";
					} else if (rdbtnCO2950.isSelected()) {
						sensor = "co2";
					}
					selectingClient.sendPacket("@set zero_auto " + sensor + "\n");
				}
			}
		});
		button_setzero950.setEnabled(false);
		button_setzero950.setBounds(274, 18, 89, 23);
		panel_9.add(button_setzero950);

		JPanel panel_26 = new JPanel();
		panel_26.setLayout(null);
		panel_26.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Pump Voltage", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel_26.setBounds(218, 97, 165, 63);
		panel_7.add(panel_26);
		
		JLabel lblPumpv = new JLabel("Pump (V)");
		lblPumpv.setBounds(10, 30, 56, 14);
		panel_26.add(lblPumpv);
		
		// The pump buttons send a bare pump_up or pump_down command with no value.
		JButton btnNewButton_9 = new JButton("+");
		btnNewButton_9.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectingClient != null && selectingClient.is_connected) {
					selectingClient.sendPacket("@set pump_up\n");
				}
			}
		});
		btnNewButton_9.setBounds(61, 26, 41, 23);
		panel_26.add(btnNewButton_9);
		
		JButton button = new JButton("-");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectingClient != null && selectingClient.is_connected) {
					selectingClient.sendPacket("@set pump_down\n");
				}
			}
		});
		button.setBounds(112, 26, 41, 23);
		panel_26.add(button);

		// group holds the 900 RH In/Out/Both choice, group1 the 900 CO2 sensor choice, group2 the
		// 900 C2H4 sensor choice, group3 the 900 zero-sensor choice and group_device the F9xx
		// preset buttons.
		ButtonGroup group = new ButtonGroup();
		ButtonGroup group1 = new ButtonGroup();
		ButtonGroup group2 = new ButtonGroup();
		ButtonGroup group3 = new ButtonGroup();
		ButtonGroup group_device = new ButtonGroup();
		// Automatic calibration
		JPanel panel_37 = new JPanel();
		tabbedPane_1.addTab("Automatic", null, panel_37, null);
		panel_37.setLayout(null);
		if (isUserMode)
			tabbedPane_1.remove(panel_37);

		// Calibration 950 Panel
		JPanel panel_39 = new JPanel();
		panel_39.setLayout(null);
		panel_39.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "F-950 Calibration",
				TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel_39.setBounds(501, 7, 164, 174);
		panel_37.add(panel_39);

		cbcal950_c2h4 = new JCheckBox("C2H4");
		cbcal950_c2h4.setSelected(true);
		cbcal950_c2h4.setBounds(10, 18, 67, 23);
		panel_39.add(cbcal950_c2h4);

		cbcal950_co2 = new JCheckBox("CO2");
		cbcal950_co2.setSelected(true);
		cbcal950_co2.setBounds(10, 55, 67, 23);
		panel_39.add(cbcal950_co2);

		cbcal950_o2 = new JCheckBox("O2");
		cbcal950_o2.setSelected(true);
		cbcal950_o2.setBounds(10, 94, 67, 23);
		panel_39.add(cbcal950_o2);

		cbcal950_rh = new JCheckBox("RH");
		cbcal950_rh.setSelected(true);
		cbcal950_rh.setBounds(10, 140, 67, 23);
		panel_39.add(cbcal950_rh);

		bt_950cal = new JButton("Start");
		// Start takes the first connected client whose clientID contains "CALI" and hands its
		// calibration every client matching F9[2-6]0, connected or not; Stop only clears the run
		// flags, leaving the worker thread and the calibratee list as they are.
		bt_950cal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (bt_950cal.getText().contains("Start")) {
					String listdev = "";
					for (ControllerClient client : server0.client_list) {
						if (client.clientID != null) {
							if (client.clientID.contains("CALI") && client.is_connected) {

								for (ControllerClient device : server0.client_list) {
									if (device.clientID != null) {
										// The pattern matches F9, a digit from 2 to 6 and 0
										// anywhere in the ID, e.g. an ID containing F940 qualifies
										// and one containing F910 does not.
										if (device.clientID.matches("(.*)(F9[2-6]0)(.*)")) {
											client.calibration.calibrateeList.add(device);
											listdev = listdev + "\n- " + device.deviceID;
										}
									}
								}
								// Calibratee list
								if (client.calibration.calibrateeList.size() == 0) {
									JOptionPane.showMessageDialog(null, "No F-9x device!");
									return;
								}

								int dialogResult = JOptionPane.showConfirmDialog(null,
										"Selecting Calibrator:\n- " + client.deviceID + "\nSelecting 950 devices:"
												+ listdev,
										"Confirm Devices", JOptionPane.OK_CANCEL_OPTION);
								if (dialogResult == JOptionPane.YES_OPTION) {
									bt_950cal.setText("Stop");
									selectingCalibrator = client.calibration;
									selectingCalibrator.isAutoCalibrationOn = true;
									selectingCalibrator.isHalted = false;
									// is_900 is false for both 950 Start buttons and true for both
									// 900 Start buttons, so the shared worker is told which family
									// it is driving.
									selectingCalibrator.is_900 = false;
									if (selectingCalibrator.first_start) {
										selectingCalibrator.start();
									}
									if (server0.is_broadcasting) {
										start_stop_server();
									}
								} else {
									client.calibration.calibrateeList.clear();
								}
								return;
							}
						}
					} // End of for
					// Reached when no connected CALI client exists; the button stays on Start.
					JOptionPane.showMessageDialog(null, "No Calibrator device!");
				} else {
					bt_950cal.setText("Start");
					selectingCalibrator.isAutoCalibrationOn = false;
					selectingCalibrator.isHalted = true;
				}
			}
		});

		bt_950cal.setBounds(83, 140, 67, 23);
		panel_39.add(bt_950cal);

		spcal950_c2h4 = new JSpinner();
		spcal950_c2h4.setModel(new SpinnerNumberModel(new Float(19.7), null, null, new Float(1.0)));
		spcal950_c2h4.setBounds(88, 14, 61, 31);
		panel_39.add(spcal950_c2h4);

		spcal950_co2 = new JSpinner();
		// Integer model with a minimum of 1, unlike the float spinners beside it; the preset
		// buttons set it to 16 or 95.
		spcal950_co2.setModel(new SpinnerNumberModel(new Integer(16), new Integer(1), null, new Integer(1)));
		spcal950_co2.setBounds(88, 53, 61, 31);
		panel_39.add(spcal950_co2);

		spcal950_o2 = new JSpinner();
		spcal950_o2.setModel(new SpinnerNumberModel(new Float(50.0), null, null, new Float(1.0)));
		spcal950_o2.setBounds(88, 90, 61, 31);
		panel_39.add(spcal950_o2);

		panel_43 = new JPanel();
		panel_43.setBorder(new TitledBorder(null, "Progress", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel_43.setBounds(379, 187, 478, 129);
		panel_37.add(panel_43);
		panel_43.setLayout(null);

		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		progressBar.setBounds(8, 20, 361, 22);
		panel_43.add(progressBar);

		progress_label = new JLabel("Status: Idle");
		progress_label.setFont(new Font("Tahoma", Font.ITALIC, 12));
		progress_label.setBounds(10, 45, 422, 14);
		panel_43.add(progress_label);

		// The list model must exist before the JList below is built on it, because JList rejects a
		// null model.
		list_model_clients = new DefaultListModel<String>();
		panel_31 = new JPanel();
		panel_4.add(panel_31, BorderLayout.NORTH);
		panel_31.setLayout(new BorderLayout(0, 0));

		panel_32 = new JPanel();
		panel_31.add(panel_32, BorderLayout.WEST);

		JPanel panel_30 = new JPanel();
		panel_30.setBorder(new SoftBevelBorder(BevelBorder.RAISED, null, null, null, null));
		panel_32.add(panel_30);
		GridBagLayout gbl_panel_30 = new GridBagLayout();
		gbl_panel_30.columnWidths = new int[] { 139, 0 };
		gbl_panel_30.rowHeights = new int[] { 175, 0 };
		gbl_panel_30.columnWeights = new double[] { 0.0, Double.MIN_VALUE };
		gbl_panel_30.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		panel_30.setLayout(gbl_panel_30);

		list = new JList<String>(list_model_clients);
		list.setVisibleRowCount(5);
		GridBagConstraints gbc_list = new GridBagConstraints();
		gbc_list.fill = GridBagConstraints.BOTH;
		gbc_list.gridx = 0;
		gbc_list.gridy = 0;
		panel_30.add(list, gbc_list);

		// This listener runs after the one registered below it, which sets selectingClient, so it
		// enables the calibration panels for the newly chosen device.
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {

				if (selectingClient != null) {
					// A device type matching F9[2-6]0 is asked for its parameters with "@get
					// param_csv" and gets only the 950 controls; CI900 or CALI types get only the
					// 900 controls; any other type leaves both panels as they were.
					if (selectingClient.devType.matches("(.*)(F9[2-6]0)(.*)")) {
						selectingClient.sendPacket("@get param_csv\n");
						Panel_calibration_950_Enable(true);
						Panel_calibration_900_Enable(false);
					} else if (selectingClient.devType.contains("CI900")
							|| selectingClient.devType.contains("CALI")) {
						Panel_calibration_900_Enable(true);
						Panel_calibration_950_Enable(false);
					}
				} else {
					// selectingClient is never set back to null, so this branch runs only before
					// any device has been selected.
					Panel_calibration_900_Enable(false);
					Panel_calibration_950_Enable(false);
				}
			}
		});

		// Two listeners react to a selection. This one sets selectingClient and swaps the chart
		// panel, and the one before it enables the matching calibration panel. Listeners run in
		// reverse order of registration, so that one runs after selectingClient is set.
		list.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent arg0) {

				// A cleared selection changes nothing; selectingClient keeps the last device.
				if (list.isSelectionEmpty()) {
					return;
				}

				for (ControllerClient client : server0.client_list) {
					if (client.clientID != null) {
						// The first client whose clientID contains the list text is used; a
						// disconnected one is reported and not selected, so the previous device
						// stays active.
						if (client.clientID.contains(list.getSelectedValue())) {
							if (!client.is_connected) {
								printDebugMessage(client.clientID, "device not connected!");
								return;
							}

							// The only place that assigns selectingClient.
							selectingClient = client;
							// Only F9[2-6]0 and CI900 clients show their own chart; for any other
							// client the previous chart stays.
							if (selectingClient.clientID.matches("(.*)(F9[2-6]0)(.*)")
									|| selectingClient.clientID.contains("CI900")) {
								panel_17.removeAll();
								panel_17.add(selectingClient.charts);
							}
							break;
						}
					}
				}

			}
		});

		JPanel panel_29 = new JPanel();
		panel_31.add(panel_29, BorderLayout.CENTER);
		panel_29.setLayout(null);

		textArea = new JTextArea();
		textArea.setBackground(SystemColor.window);
		textArea.setFont(new Font("Monospaced", Font.PLAIN, 11));
		textArea.setLineWrap(true);

		JScrollPane scroll = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scroll.setBorder(new SoftBevelBorder(BevelBorder.RAISED, null, null, null, null));
		scroll.setBounds(0, 0, 722, 185);
		panel_29.add(scroll);

		timer = new Timer();

		// Runs every 2000 ms after a 2000 ms delay; the task is given this controller instance.
		timer.schedule(new ControllerTimeInfoTask(this), 2000, 2000);

		try {
			// Opened in append mode, so rows already in the file are kept. FileNotFoundException
			// and UnsupportedEncodingException are both IOExceptions, so every open failure is
			// logged through printDebugMessage and leaves writer unset.
			writer = new PrintWriter(new BufferedWriter(new FileWriter(SaveFile, true)));

		} catch (FileNotFoundException e2) {
			printDebugMessage("ERROR", e2.toString());

		} catch (UnsupportedEncodingException e2) {
			printDebugMessage("ERROR", e2.toString());

		} catch (IOException e2) {
			printDebugMessage("ERROR", e2.toString());

		}
		// Verification table
		panel_verification_result = new JPanel();
		panel_verification_result.setLayout(new BorderLayout());
		panel_verification_result.setBorder(null);
		panel_verification_result.setBounds(8, 66, 460, 59);

		// Verification table
		String[] header = { "ID", "C2H4_PPB", "C2H4_PPM", "CO2_PCT", "CO2_PPM", "O2", "RH" };
		dtm = new DefaultTableModel(null, header);
		// Cell colours come from the cell text: "Fail" is red, "Pass" green and anything else
		// white. The row and column are view indexes used directly on the model, which holds while
		// the table is unsorted and its columns stay in place.
		verification_table = new JTable(dtm) {
			//set color for pass or fail
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
				Component comp = super.prepareRenderer(renderer, row, col);
				Object value = getModel().getValueAt(row, col);
				if (value.equals("Fail"))
					comp.setBackground(Color.red);
				else if (value.equals("Pass"))
					comp.setBackground(Color.green);
				else
					comp.setBackground(Color.white);
				return comp;
			}
		};
		scrollPane_results = new JScrollPane(verification_table);
		panel_43.add(panel_verification_result);
		panel_verification_result.add(scrollPane_results, BorderLayout.CENTER);

		verification_table.setFont(new Font("Tahoma", Font.PLAIN, 12));

		lb_remain_time = new JLabel("Timer");
		lb_remain_time.setBounds(379, 22, 89, 20);
		panel_43.add(lb_remain_time);

		panel_42 = new JPanel();
		panel_42.setBounds(10, 7, 153, 265);
		panel_37.add(panel_42);
		panel_42.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "F-900 Calibration",
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel_42.setLayout(null);

		// Its listener is attached near the end of initialize, after the About tab is built.
		btnStart = new JButton("Start");
		btnStart.setBounds(40, 235, 75, 23);
		panel_42.add(btnStart);

		checkBox_calc2h4ppb = new JCheckBox("C2H4 PPB");
		checkBox_calc2h4ppb.setSelected(true);
		checkBox_calc2h4ppb.setBounds(6, 23, 75, 23);
		panel_42.add(checkBox_calc2h4ppb);

		checkBox_calc2h4ppm = new JCheckBox("C2H4 PPM");
		checkBox_calc2h4ppm.setSelected(true);
		checkBox_calc2h4ppm.setBounds(6, 57, 75, 23);
		panel_42.add(checkBox_calc2h4ppm);
		// spinners
		spinner_calc2h4ppb = new JSpinner();
		spinner_calc2h4ppb.setBounds(82, 13, 61, 31);
		panel_42.add(spinner_calc2h4ppb);
		spinner_calc2h4ppb.setModel(new SpinnerNumberModel(new Integer(1523), null, null, new Integer(50)));

		spinner_calc2h4ppm = new JSpinner();
		spinner_calc2h4ppm.setBounds(82, 53, 61, 31);
		panel_42.add(spinner_calc2h4ppm);
		spinner_calc2h4ppm.setModel(new SpinnerNumberModel(new Float(19.7), null, null, new Float(1.0)));

		checkBox_calco2pct = new JCheckBox("CO2 PCT");
		checkBox_calco2pct.setForeground(Color.BLACK);

		checkBox_calco2pct.setBounds(6, 165, 75, 23);
		panel_42.add(checkBox_calco2pct);

		spinner_calco2pct = new JSpinner();
		spinner_calco2pct.setModel(new SpinnerNumberModel(new Integer(16), null, null, new Integer(1)));
		spinner_calco2pct.setBounds(82, 160, 61, 31);
		panel_42.add(spinner_calco2pct);

		checkBox_calo2 = new JCheckBox("O2");
		checkBox_calo2.setForeground(Color.BLACK);
		checkBox_calo2.setBounds(6, 200, 75, 23);
		panel_42.add(checkBox_calo2);

		spinner_calo2 = new JSpinner();
		spinner_calo2.setModel(new SpinnerNumberModel(new Float(50.0), null, null, new Float(0.1)));
		spinner_calo2.setBounds(82, 195, 61, 31);
		panel_42.add(spinner_calo2);

		checkBox_rh = new JCheckBox("RH");
		checkBox_rh.setBounds(6, 127, 46, 23);
		panel_42.add(checkBox_rh);

		checkBox_calco2ppm = new JCheckBox("CO2 PPM");
		checkBox_calco2ppm.setBounds(6, 95, 75, 23);
		panel_42.add(checkBox_calco2ppm);

		spinner_calco2ppm = new JSpinner();
		spinner_calco2ppm.setBounds(82, 92, 61, 31);
		panel_42.add(spinner_calco2ppm);
		spinner_calco2ppm.setModel(new SpinnerNumberModel(new Integer(2000), null, null, new Integer(100)));

		JPanel panel_38 = new JPanel();
		panel_38.setBounds(185, 7, 169, 292);
		panel_37.add(panel_38);
		panel_38.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "F-900 Verification",
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel_38.setLayout(null);

		Vc2h4ppmcb = new JCheckBox("C2H4 PPM");
		Vc2h4ppmcb.setSelected(true);
		Vc2h4ppmcb.setBounds(10, 54, 75, 23);
		panel_38.add(Vc2h4ppmcb);

		Vco2ppmcb = new JCheckBox("CO2 PPM");
		Vco2ppmcb.setBounds(10, 95, 75, 23);
		panel_38.add(Vco2ppmcb);

		Vo2cb = new JCheckBox("O2");
		Vo2cb.setForeground(Color.BLACK);
		Vo2cb.setBounds(10, 218, 75, 23);
		panel_38.add(Vo2cb);

		VRH = new JCheckBox("RH");
		VRH.setBounds(10, 127, 46, 23);
		panel_38.add(VRH);

		Vc2h4ppbcb = new JCheckBox("C2H4 PPB");
		Vc2h4ppbcb.setSelected(true);
		Vc2h4ppbcb.setBounds(10, 20, 75, 23);
		panel_38.add(Vc2h4ppbcb);

		btnNewButton_12 = new JButton("Start");
		btnNewButton_12.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (btnNewButton_12.getText().contains("Start")) {
					for (ControllerClient client : server0.client_list) {
						if (client.clientID != null) {
							// listdev is reset for every client examined, but only the chosen
							// calibrator's pass adds to it before the handler returns.
							String listdev = "";
							if (client.clientID.contains("CALI") && client.is_connected) {
								for (ControllerClient device : server0.client_list) {
									if (device.clientID != null) {
										if (device.clientID.contains("900")) {
											client.calibration.calibrateeList.add(device);
											listdev = listdev + "\n- " + device.deviceID;
										}
									}
								}
								// Calibratee list
								if (client.calibration.calibrateeList.size() == 0) {
									JOptionPane.showMessageDialog(null, "No CI-900 device!");
									return;
								}

								int dialogResult = JOptionPane.showConfirmDialog(null,
										"Selecting Calibrator:\n- " + client.deviceID + "\nSelecting 900 devices:"
												+ listdev,
										"Confirm Devices", JOptionPane.OK_CANCEL_OPTION);
								if (dialogResult == JOptionPane.YES_OPTION) {
									btnNewButton_12.setText("Stop");
									selectingCalibrator = client.calibration;
									selectingCalibrator.isAutoVerificationOn = true;
									selectingCalibrator.isHalted = false;
									selectingCalibrator.is_900 = true;
									if (selectingCalibrator.first_start) {
										selectingCalibrator.start();
									}
									if (server0.is_broadcasting) {
										start_stop_server();
									}
								} else {
									client.calibration.calibrateeList.clear();
								}
								return;
							}
						}
					} // End of for
					JOptionPane.showMessageDialog(null, "No Calibrator device!");

				} else {
					btnNewButton_12.setText("Start");
					selectingCalibrator.isAutoVerificationOn = false;
					selectingCalibrator.isHalted = true;
				}
			}
		});

		btnNewButton_12.setBounds(54, 256, 75, 23);
		panel_38.add(btnNewButton_12);

		spinner_vc2h4ppb = new JSpinner();
		spinner_vc2h4ppb.setModel(new SpinnerNumberModel(new Integer(1052), null, null, new Integer(100)));
		spinner_vc2h4ppb.setBounds(98, 11, 61, 31);
		panel_38.add(spinner_vc2h4ppb);

		spinner_vc2h4ppm = new JSpinner();
		spinner_vc2h4ppm.setModel(new SpinnerNumberModel(new Float(9.8), null, null, new Float(1.0)));
		spinner_vc2h4ppm.setBounds(98, 52, 61, 31);
		panel_38.add(spinner_vc2h4ppm);

		spinner_vco2ppm = new JSpinner();
		spinner_vco2ppm.setModel(new SpinnerNumberModel(new Integer(1000), null, null, new Integer(1)));
		spinner_vco2ppm.setBounds(98, 92, 61, 31);
		panel_38.add(spinner_vco2ppm);

		spinner_vo2 = new JSpinner();
		spinner_vo2.setModel(new SpinnerNumberModel(new Float(50.0), null, null, new Float(1.0)));
		spinner_vo2.setBounds(98, 212, 61, 31);
		panel_38.add(spinner_vo2);

		VResetZerocb = new JCheckBox("Reset Zero");
		VResetZerocb.setBounds(75, 127, 88, 23);
		panel_38.add(VResetZerocb);

		Vco2pctcb = new JCheckBox("CO2 PCT");
		Vco2pctcb.setForeground(Color.BLACK);
		Vco2pctcb.setBounds(10, 187, 75, 23);
		panel_38.add(Vco2pctcb);

		spinner_vco2pct = new JSpinner();
		spinner_vco2pct.setBounds(98, 180, 61, 31);
		panel_38.add(spinner_vco2pct);
		spinner_vco2pct.setModel(new SpinnerNumberModel(new Float(5.0), null, null, new Float(1.0)));

		JLabel lblGasDuration = new JLabel("Gas duration");
		lblGasDuration.setBounds(10, 295, 66, 14);
		panel_37.add(lblGasDuration);

		spinner_gas_duration = new JSpinner();
		spinner_gas_duration.setBounds(80, 283, 46, 31);
		panel_37.add(spinner_gas_duration);

		spinner_gas_duration.setModel(new SpinnerNumberModel(new Integer(5), new Integer(0), null, new Integer(1)));

		JLabel lblMinutes = new JLabel("Minutes");
		lblMinutes.setBounds(133, 295, 46, 14);
		panel_37.add(lblMinutes);

		panel_41 = new JPanel();
		panel_41.setLayout(null);
		panel_41.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "F-950 Verification",
				TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel_41.setBounds(676, 7, 181, 174);
		panel_37.add(panel_41);

		cbver950_c2h4 = new JCheckBox("C2H4");
		cbver950_c2h4.setSelected(true);
		cbver950_c2h4.setBounds(10, 18, 67, 23);
		panel_41.add(cbver950_c2h4);

		cbver950_co2 = new JCheckBox("CO2");
		cbver950_co2.setSelected(true);
		cbver950_co2.setBounds(10, 55, 67, 23);
		panel_41.add(cbver950_co2);

		cbver950_o2 = new JCheckBox("O2");
		cbver950_o2.setSelected(true);
		cbver950_o2.setBounds(10, 94, 67, 23);
		panel_41.add(cbver950_o2);

		cbver950_rh = new JCheckBox("RH");
		cbver950_rh.setSelected(true);
		cbver950_rh.setBounds(10, 120, 67, 23);
		panel_41.add(cbver950_rh);

		bt_950ver = new JButton("Start");
		bt_950ver.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same flow as 950 calibration, except the devices are clients whose clientID
				// contains "950" rather than those matching F9[2-6]0, and isAutoVerificationOn is
				// the flag set.
				if (bt_950ver.getText().contains("Start")) {
					String listdev = "";
					for (ControllerClient client : server0.client_list) {
						if (client.clientID != null) {
							if (client.clientID.contains("CALI") && client.is_connected) {

								for (ControllerClient device : server0.client_list) {
									if (device.clientID != null) {
										if (device.clientID.contains("950")) {
											client.calibration.calibrateeList.add(device);
											listdev = listdev + "\n- " + device.deviceID;
										}
									}
								}
								// Calibratee list
								if (client.calibration.calibrateeList.size() == 0) {
									JOptionPane.showMessageDialog(null, "No F-950 device!");
									return;
								}

								int dialogResult = JOptionPane.showConfirmDialog(null,
										"Selecting Calibrator:\n- " + client.deviceID + "\nSelecting 950 devices:"
												+ listdev,
										"Confirm Devices", JOptionPane.OK_CANCEL_OPTION);
								if (dialogResult == JOptionPane.YES_OPTION) {
									bt_950ver.setText("Stop");
									selectingCalibrator = client.calibration;
									selectingCalibrator.isAutoVerificationOn = true;
									selectingCalibrator.isHalted = false;
									selectingCalibrator.is_900 = false;
									if (selectingCalibrator.first_start) {
										selectingCalibrator.start();
									}
									if (server0.is_broadcasting) {
										start_stop_server();
									}
								} else {
									client.calibration.calibrateeList.clear();
								}
								return;
							}
						}
					} // End of for
					JOptionPane.showMessageDialog(null, "No Calibrator device!");
				} else {
					bt_950ver.setText("Start");
					selectingCalibrator.isAutoVerificationOn = false;
					selectingCalibrator.isHalted = true;
				}
			}
		});

		bt_950ver.setBounds(98, 140, 67, 23);
		panel_41.add(bt_950ver);

		spver950_c2h4 = new JSpinner();
		spver950_c2h4.setModel(new SpinnerNumberModel(new Float(9.8), null, null, new Float(1.0)));
		spver950_c2h4.setBounds(104, 14, 61, 31);
		panel_41.add(spver950_c2h4);

		spver950_co2 = new JSpinner();
		spver950_co2.setModel(new SpinnerNumberModel(new Integer(5), null, null, new Integer(1)));
		spver950_co2.setBounds(104, 51, 61, 31);
		panel_41.add(spver950_co2);

		spver950_o2 = new JSpinner();
		spver950_o2.setModel(new SpinnerNumberModel(new Float(20.9), null, null, new Float(1.0)));
		spver950_o2.setBounds(104, 90, 61, 31);
		panel_41.add(spver950_o2);

		cbver950_resetZero = new JCheckBox("Reset Zero");
		cbver950_resetZero.setVisible(false);
		cbver950_resetZero.setBounds(10, 146, 88, 23);
		panel_41.add(cbver950_resetZero);
		
		JPanel panel_40 = new JPanel();
		panel_40.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "F9xx: select device", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel_40.setBounds(379, 7, 112, 174);
		panel_37.add(panel_40);
		panel_40.setLayout(null);
		
		rdbtn_9x_950legacy = new JRadioButton("950 legacy");
		// Each preset rewrites the F9xx calibration and verification targets and the C2H4/RH
		// checkboxes, replacing any values the user typed.
		rdbtn_9x_950legacy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
					cbcal950_c2h4.setSelected(true);
					cbcal950_c2h4.setEnabled(true);
					spcal950_c2h4.setValue(19.7);
					spcal950_co2.setValue(16);
					spcal950_o2.setValue(50);
					cbcal950_rh.setEnabled(true);
					cbcal950_rh.setSelected(true);
					
					cbver950_c2h4.setSelected(true);
					cbver950_c2h4.setEnabled(true);
					spver950_c2h4.setValue(9.8);
					spver950_co2.setValue(5);
					spver950_o2.setValue(20.9);
					cbver950_rh.setEnabled(true);
					cbver950_rh.setSelected(true);
					
			}
		});
		rdbtn_9x_950legacy.setBounds(18, 17, 88, 23);
		panel_40.add(rdbtn_9x_950legacy);
		// The legacy preset is selected at start and matches the spinner defaults set above: 19.7,
		// 16 and 50 for calibration, 9.8, 5 and 20.9 for verification. setSelected fires no action
		// event, so those values come from the spinner models.
		rdbtn_9x_950legacy.setSelected(true);
		
		rdbtn_9x_920 = new JRadioButton("920");
		// The 920 preset unticks and disables C2H4 and RH in both panels and leaves both C2H4
		// spinner values unchanged.
		rdbtn_9x_920.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cbcal950_c2h4.setSelected(false);
				cbcal950_c2h4.setEnabled(false);
				spcal950_co2.setValue(95);
				spcal950_o2.setValue(50);
				cbcal950_rh.setSelected(false);
				cbcal950_rh.setEnabled(false);
				
				cbver950_c2h4.setSelected(false);
				cbver950_c2h4.setEnabled(false);
				spver950_co2.setValue(16);
				spver950_o2.setValue(20.9);
				cbver950_rh.setEnabled(false);
				cbver950_rh.setSelected(false);
			}
		});
		rdbtn_9x_920.setBounds(18, 83, 88, 23);
		panel_40.add(rdbtn_9x_920);
		
		rdbtn_9x_940 = new JRadioButton("940");
		// The 940 preset calibrates C2H4 at 10 and verifies at 1.5, with CO2 95/16 and O2 50/20.9.
		rdbtn_9x_940.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cbcal950_c2h4.setSelected(true);
				cbcal950_c2h4.setEnabled(true);
				spcal950_c2h4.setValue(10);
				spcal950_co2.setValue(95);
				spcal950_o2.setValue(50);
				cbcal950_rh.setEnabled(true);
				cbcal950_rh.setSelected(true);
				
				cbver950_c2h4.setSelected(true);
				cbver950_c2h4.setEnabled(true);
				spver950_c2h4.setValue(1.5);
				spver950_co2.setValue(16);
				spver950_o2.setValue(20.9);
				cbver950_rh.setEnabled(true);
				cbver950_rh.setSelected(true);
			}
		});
		rdbtn_9x_940.setBounds(18, 109, 88, 23);
		panel_40.add(rdbtn_9x_940);
		
		rdbtn_9x_960 = new JRadioButton("960");
		rdbtn_9x_960.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				cbcal950_c2h4.setSelected(true);
				cbcal950_c2h4.setEnabled(true);
				spcal950_c2h4.setValue(100);
				spcal950_co2.setValue(95);
				spcal950_o2.setValue(50);
				cbcal950_rh.setEnabled(true);
				cbcal950_rh.setSelected(true);
				
				cbver950_c2h4.setSelected(true);
				cbver950_c2h4.setEnabled(true);
				spver950_c2h4.setValue(19.7);
				spver950_co2.setValue(16);
				spver950_o2.setValue(20.9);
				cbver950_rh.setEnabled(true);
				cbver950_rh.setSelected(true);
			}
		});
		rdbtn_9x_960.setBounds(18, 135, 88, 23);
		panel_40.add(rdbtn_9x_960);
		
		rdbtn_9x_950 = new JRadioButton("950");
		// The 950 preset loads the same values as the 960 preset.
		rdbtn_9x_950.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cbcal950_c2h4.setSelected(true);
				cbcal950_c2h4.setEnabled(true);
				spcal950_c2h4.setValue(100);
				spcal950_co2.setValue(95);
				spcal950_o2.setValue(50);
				cbcal950_rh.setEnabled(true);
				cbcal950_rh.setSelected(true);
				
				cbver950_c2h4.setSelected(true);
				cbver950_c2h4.setEnabled(true);
				spver950_c2h4.setValue(19.7);
				spver950_co2.setValue(16);
				spver950_o2.setValue(20.9);
				cbver950_rh.setEnabled(true);
				cbver950_rh.setSelected(true);
			}
		});
		rdbtn_9x_950.setBounds(18, 57, 88, 23);
		panel_40.add(rdbtn_9x_950);

		group_device.add(rdbtn_9x_960);
		group_device.add(rdbtn_9x_940);
		group_device.add(rdbtn_9x_920);
		group_device.add(rdbtn_9x_950legacy);
		group_device.add(rdbtn_9x_950);
		
		// --------------------------------900 Calibration Panel----------------------------------------
		panel_14 = new JPanel();
		tabbedPane_1.addTab("900", null, panel_14, null);
		panel_14.setLayout(null);

		panel_22 = new JPanel();
		panel_22.setLayout(null);
		panel_22.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "RH: C2H4 PPB off/PPM on",
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel_22.setBounds(10, 121, 302, 102);
		panel_14.add(panel_22);

		btnSetpointII = new JButton("Setpoint II");
		btnSetpointII.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (selectingClient != null && selectingClient.is_connected) {
					// Each command is followed by a pause, and the sleeps run on the Swing event
					// thread, so the window stops responding for the whole sequence: 1.2 s (500 +
					// 500 + 200 ms) when Both is chosen.
					selectingClient.sendPacket("@set humid ext_rh $" + spinner_10.getValue() + "$\n");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					selectingClient.sendPacket("@set humid ext_t $" + spinner_11.getValue() + "$\n");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// In or Out picks one humidity channel; Both sends the in command, waits, then
					// sends the out command.
					if (rdbtnNewRadioButton.isSelected())
						selectingClient.sendPacket("@set humid in span_auto \n");
					else if (rdbtnNewRadioButton_1.isSelected())
						selectingClient.sendPacket("@set humid out span_auto \n");
					else {
						selectingClient.sendPacket("@set humid in span_auto \n");
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						selectingClient.sendPacket("@set humid out span_auto \n");
					}
					btnSetpointII.setEnabled(false);
					btnSetpointI.setEnabled(true);
				}
			}
		});
		btnSetpointII.setEnabled(false);
		btnSetpointII.setBounds(125, 68, 99, 23);
		panel_22.add(btnSetpointII);

		spinner_10 = new JSpinner();
		// RH is bounded from 0 to 100 in steps of 0.1; the temperature spinner beside it has no
		// bounds.
		spinner_10
				.setModel(new SpinnerNumberModel(new Float(25.0), new Float(0.0), new Float(100.0), new Float(0.1)));
		spinner_10.setEnabled(false);
		spinner_10.setBounds(10, 21, 45, 31);
		panel_22.add(spinner_10);

		label_3 = new JLabel("%");
		label_3.setBounds(56, 29, 27, 14);
		panel_22.add(label_3);

		spinner_11 = new JSpinner();
		spinner_11.setModel(new SpinnerNumberModel(new Float(25.0), null, null, new Float(0.1)));
		spinner_11.setEnabled(false);
		spinner_11.setBounds(75, 21, 45, 31);
		panel_22.add(spinner_11);

		label_4 = new JLabel("C");
		label_4.setBounds(125, 29, 27, 14);
		panel_22.add(label_4);

		rdbtnNewRadioButton = new JRadioButton("In");
		rdbtnNewRadioButton.setSelected(true);
		rdbtnNewRadioButton.setBounds(136, 25, 45, 23);
		panel_22.add(rdbtnNewRadioButton);

		rdbtnNewRadioButton_1 = new JRadioButton("Out");
		rdbtnNewRadioButton_1.setBounds(177, 25, 45, 23);
		panel_22.add(rdbtnNewRadioButton_1);

		radioButton_2 = new JRadioButton("Both");
		radioButton_2.setBounds(227, 25, 56, 23);
		panel_22.add(radioButton_2);
		
				group.add(rdbtnNewRadioButton);
				group.add(rdbtnNewRadioButton_1);
				group.add(radioButton_2);

				btnSetpointI = new JButton("Setpoint I");
				btnSetpointI.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						if (selectingClient != null && selectingClient.is_connected) {
							selectingClient.sendPacket("@set humid ext_rh $" + spinner_10.getValue() + "$\n");
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							selectingClient.sendPacket("@set humid ext_t $" + spinner_11.getValue() + "$\n");
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (rdbtnNewRadioButton.isSelected())
								selectingClient.sendPacket("@set humid in zero_auto \n");
							else if (rdbtnNewRadioButton_1.isSelected())
								selectingClient.sendPacket("@set humid out zero_auto \n");
							else {
								selectingClient.sendPacket("@set humid in zero_auto \n");
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								selectingClient.sendPacket("@set humid out zero_auto \n");
							}
							btnSetpointII.setEnabled(true);
							btnSetpointI.setEnabled(false);
						}
					}
				});
				btnSetpointI.setEnabled(false);
				btnSetpointI.setBounds(10, 68, 99, 23);
				panel_22.add(btnSetpointI);

		panel_23 = new JPanel();
		panel_23.setLayout(null);
		panel_23.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Custom CMD",
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel_23.setBounds(10, 254, 302, 43);
		panel_14.add(panel_23);

		button_1 = new JButton("Send");
		button_1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (selectingClient != null && selectingClient.is_connected) {
					// Sends the chosen or edited 900 command with a newline and clears the log.
					selectingClient.sendPacket(cb_customCMD2.getSelectedItem() + "\n");
					textArea.setText("");
				}
			}
		});
		button_1.setBounds(237, 13, 57, 23);
		panel_23.add(button_1);

		cb_customCMD2 = new JComboBox();
		cb_customCMD2.setModel(new DefaultComboBoxModel(
				new String[] { "@get param_info", "@set co2 gain $0.50$", "@set co2 offset $1.2$",
						"@set co2 stabilize_thd $0.002$", "@set o2g2 gain $51002$", "@set o2g2 offset $1200$",
						"@set o2g2 stabilize_thd $0.009$", "@set c2h4 gain $800$", "@set c2h4 offset $1500$",
						"@set c2h4 stabilize_thd $0.005$", "@set flow_rate $67$", "@set external_V $1.45$" }));
		cb_customCMD2.setMaximumRowCount(16);
		cb_customCMD2.setEditable(true);
		cb_customCMD2.setBounds(10, 14, 217, 20);
		panel_23.add(cb_customCMD2);

		JPanel panel_25 = new JPanel();
		panel_25.setLayout(null);
		panel_25.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "CO2: ", TitledBorder.LEADING,
				TitledBorder.TOP, null, null));
		panel_25.setBounds(411, 11, 429, 99);
		panel_14.add(panel_25);

		spinner_13 = new JSpinner();
		spinner_13.setModel(new SpinnerNumberModel(new Float(16), null, null, new Float(0.1)));
		spinner_13.setEnabled(false);
		spinner_13.setBounds(10, 50, 80, 31);
		panel_25.add(spinner_13);

		label_6 = new JLabel("%");
		label_6.setBounds(100, 58, 27, 14);
		panel_25.add(label_6);

		button_5 = new JButton("Set Span");
		button_5.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectingClient != null && selectingClient.is_connected) {
					String sensor;
					// PPM Sensor maps to co2_hires and PCT Sensor to co2_lores; e.g. the PPM
					// default sends "@set span_auto co2_hires $1000$\n".
					if (rdbtnStd.isSelected()) {
						sensor = "co2_hires";
					} else {
						sensor = "co2_lores";
					}
					selectingClient.sendPacket(
							"@set span_auto " + sensor + " $" + spinner_13.getValue() + "$\n");
				}
			}
		});
		button_5.setEnabled(false);
		button_5.setBounds(344, 25, 75, 23);
		panel_25.add(button_5);

		rdbtnStd = new JRadioButton("PPM Sensor");
		// Swaps unit and model with the sensor: ppm uses integers starting at 1000 in steps of
		// 100, % uses floats starting at 16 in steps of 0.1; the current value is lost on each
		// switch.
		rdbtnStd.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				if (rdbtnStd.isSelected()) {
					label_6.setText("ppm");
					spinner_13.setModel(new SpinnerNumberModel(new Integer(1000), null, null, new Integer(100)));
				} else {
					label_6.setText("%");
					spinner_13.setModel(new SpinnerNumberModel(new Float(16), null, null, new Float(0.1)));
				}
			}
		});
		// Selecting it after the listener is attached fires the listener once, so the CO2 spinner
		// starts at 1000 ppm rather than the 16 % model set above.
		rdbtnStd.setSelected(true);
		rdbtnStd.setBounds(167, 50, 81, 23);
		panel_25.add(rdbtnStd);

		rdbtnEr = new JRadioButton("PCT Sensor");
		rdbtnEr.setBounds(250, 49, 80, 23);
		panel_25.add(rdbtnEr);

		group1.add(rdbtnStd);
		group1.add(rdbtnEr);

		JLabel lblNewLabel_2 = new JLabel("Set Span Concentration");
		lblNewLabel_2.setBounds(10, 25, 146, 14);
		panel_25.add(lblNewLabel_2);

		JLabel lblChooseSensor = new JLabel("Select Sensor");
		lblChooseSensor.setBounds(173, 25, 89, 14);
		panel_25.add(lblChooseSensor);

		JPanel panel_28 = new JPanel();
		panel_28.setLayout(null);
		panel_28.setBorder(
				new TitledBorder(UIManager.getBorder("TitledBorder.border"), "C2H4: ", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel_28.setBounds(411, 121, 429, 102);
		panel_14.add(panel_28);

		spinner_14 = new JSpinner();
		spinner_14.setModel(new SpinnerNumberModel(new Integer(10), null, null, new Integer(1)));
		spinner_14.setEnabled(false);
		spinner_14.setBounds(10, 50, 82, 31);
		panel_28.add(spinner_14);

		lblPpm_1 = new JLabel("ppm");
		lblPpm_1.setBounds(101, 58, 27, 14);
		panel_28.add(lblPpm_1);

		button_2 = new JButton("Set Span");
		button_2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectingClient != null && selectingClient.is_connected) {
					String sensor;
					// PPB Sensor maps to c2h4_hires and PPM Sensor to c2h4_lores.
					if (rdbtnPpb.isSelected()) {
						sensor = "c2h4_hires";
					} else {
						sensor = "c2h4_lores";
					}
					selectingClient.sendPacket(
							"@set span_auto " + sensor + " $" + spinner_14.getValue() + "$\n");
				}
			}
		});
		button_2.setEnabled(false);
		button_2.setBounds(344, 21, 75, 23);
		panel_28.add(button_2);

		rdbtnPpb = new JRadioButton("PPB Sensor");
		// ppb uses integers starting at 500 in steps of 10; ppm uses integers starting at 10 in
		// steps of 1.
		rdbtnPpb.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				if (rdbtnPpb.isSelected()) {
					lblPpm_1.setText("ppb");
					spinner_14.setModel(new SpinnerNumberModel(new Integer(500), null, null, new Integer(10)));
				} else {
					lblPpm_1.setText("ppm");
					spinner_14.setModel(new SpinnerNumberModel(new Integer(10), null, null, new Integer(1)));
				}
			}
		});
		rdbtnPpb.setBounds(166, 54, 82, 23);
		panel_28.add(rdbtnPpb);

		rdbtnPpm = new JRadioButton("PPM Sensor");
		// Only the PPM button is selected, and the PPB button never changes state at start, so the
		// PPB listener does not fire and the spinner keeps its 10 ppm model.
		rdbtnPpm.setSelected(true);
		rdbtnPpm.setBounds(246, 54, 88, 23);
		group2.add(rdbtnPpm);
		group2.add(rdbtnPpb);
		panel_28.add(rdbtnPpm);

		JLabel label_7 = new JLabel("Select Sensor");
		label_7.setBounds(166, 25, 89, 14);
		panel_28.add(label_7);

		JLabel label_8 = new JLabel("Set Span Concentration");
		label_8.setBounds(10, 25, 146, 14);
		panel_28.add(label_8);

		panel_27 = new JPanel();
		panel_27.setLayout(null);
		panel_27.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Zero sensors:",
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel_27.setBounds(10, 11, 386, 86);
		panel_14.add(panel_27);

		rdbtnChPpm = new JRadioButton("C2H4 PPM");
		rdbtnChPpm.setBounds(93, 18, 82, 23);
		panel_27.add(rdbtnChPpm);

		rdbtnO = new JRadioButton("O2");
		rdbtnO.setBounds(177, 18, 53, 23);
		panel_27.add(rdbtnO);

		rdbtnCoPpm = new JRadioButton("CO2 PPM");
		rdbtnCoPpm.setBounds(232, 18, 73, 23);
		panel_27.add(rdbtnCoPpm);

		rdbtnCoPct = new JRadioButton("CO2 PCT");
		rdbtnCoPct.setBounds(307, 18, 73, 23);
		panel_27.add(rdbtnCoPct);

		rdbtnChPpb = new JRadioButton("C2H4 PPB");
		rdbtnChPpb.setSelected(true);
		rdbtnChPpb.setBounds(6, 18, 73, 23);
		panel_27.add(rdbtnChPpb);

		group3.add(rdbtnChPpm);
		group3.add(rdbtnO);
		group3.add(rdbtnCoPpm);
		group3.add(rdbtnCoPct);
		group3.add(rdbtnChPpb);

		btnSetZero = new JButton("Set Zero");
		btnSetZero.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (selectingClient != null && selectingClient.is_connected) {
					String sensor = "";
					// C2H4 PPM and PPB map to c2h4_lores and c2h4_hires, CO2 PPM and PCT to
					// co2_hires and co2_lores, and O2 to o2g2; C2H4 PPB is preselected, so a name
					// is always chosen.
					if (rdbtnChPpm.isSelected()) {
						sensor = "c2h4_lores";
					} else if (rdbtnChPpb.isSelected()) {
						sensor = "c2h4_hires";
					} else if (rdbtnO.isSelected()) {
						sensor = "o2g2";
					} else if (rdbtnCoPpm.isSelected()) {
						sensor = "co2_hires";
					} else if (rdbtnCoPct.isSelected()) {
						sensor = "co2_lores";
					}
					selectingClient.sendPacket("@set zero_auto " + sensor + "\n");
				}
			}
		});
		btnSetZero.setEnabled(false);
		btnSetZero.setBounds(274, 48, 89, 23);
		panel_27.add(btnSetZero);

		panel_24 = new JPanel();
		panel_24.setBounds(411, 234, 226, 73);
		panel_14.add(panel_24);
		panel_24.setLayout(null);
		panel_24.setBorder(
				new TitledBorder(UIManager.getBorder("TitledBorder.border"), "O2:", TitledBorder.LEADING, TitledBorder.TOP, null, null));

		spinner_12 = new JSpinner();
		spinner_12.setModel(new SpinnerNumberModel(new Integer(50), null, null, new Integer(1)));
		spinner_12.setEnabled(false);
		spinner_12.setBounds(27, 21, 61, 31);
		panel_24.add(spinner_12);

		label_5 = new JLabel("%");
		label_5.setBounds(92, 29, 27, 14);
		panel_24.add(label_5);

		button_3 = new JButton("Set Span");
		button_3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (selectingClient != null && selectingClient.is_connected) {
					// O2 span for the 900 tab; the integer default sends "@set span_auto o2g2
					// $50$\n".
					selectingClient.sendPacket("@set span_auto o2g2 $" + spinner_12.getValue() + "$\n");
				}
			}
		});
		button_3.setEnabled(false);
		button_3.setBounds(118, 25, 89, 23);
		panel_24.add(button_3);

		JPanel panel_44 = new JPanel();
		panel_44.setBackground(SystemColor.menu);
		tabbedPane.addTab("About...", null, panel_44, null);
		panel_44.setLayout(null);

		panel_46 = new JPanel();
		panel_46.setBorder(new SoftBevelBorder(BevelBorder.RAISED, null, null, null, null));
		panel_46.setBounds(197, 24, 490, 313);
		panel_44.add(panel_46);
		panel_46.setLayout(new BoxLayout(panel_46, BoxLayout.Y_AXIS));

		lblNewLabel_link = new JLabel("");
		lblNewLabel_link.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblNewLabel_link.setHorizontalAlignment(SwingConstants.CENTER);

		lblNewLabel_4 = new JLabel("555-010-0100");
		lblNewLabel_4.setHorizontalAlignment(SwingConstants.CENTER);
		lblNewLabel_4.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblNewLabel_link.setCursor(new Cursor(Cursor.HAND_CURSOR));

		lblNewLabel_AboutWhat = new JLabel();
		lblNewLabel_AboutWhat.setHorizontalAlignment(SwingConstants.CENTER);
		lblNewLabel_AboutWhat.setFont(new Font("Tahoma", Font.PLAIN, 14));

		lblNewLabel_AboutVersion = new JLabel();
		lblNewLabel_AboutVersion.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblNewLabel_AboutVersion.setHorizontalAlignment(SwingConstants.CENTER);

		lblNewLabel_AboutInfo = new JLabel();
		lblNewLabel_AboutInfo.setHorizontalAlignment(SwingConstants.CENTER);
		lblNewLabel_AboutInfo.setText("Anytown, Example Region");
		lblNewLabel_AboutInfo.setFont(new Font("Tahoma", Font.PLAIN, 12));

		panel_45 = new JPanel();
		panel_46.add(panel_45);
		panel_45.setBorder(null);
		panel_45.setBackground(SystemColor.text);
		// Six rows, one for each About label, with 5 px between rows.
		panel_45.setLayout(new GridLayout(6, 1, 0, 5));
		panel_45.add(lblNewLabel_AboutWhat);

		panel_45.add(lblNewLabel_AboutVersion);

		lblNewLabel_AboutCopyRight = new JLabel();
		lblNewLabel_AboutCopyRight.setHorizontalAlignment(SwingConstants.CENTER);
		lblNewLabel_AboutCopyRight.setFont(new Font("Tahoma", Font.PLAIN, 12));
		panel_45.add(lblNewLabel_AboutCopyRight);
		panel_45.add(lblNewLabel_AboutInfo);
		panel_45.add(lblNewLabel_4);

		panel_45.add(lblNewLabel_link);
		// title still holds the version-only text read before branding.
		lblNewLabel_AboutVersion.setText("Version " + title);
		goWebsite(lblNewLabel_link);

		Panel panel_47 = new Panel();
		panel_47.setBackground(SystemColor.text);
		panel_46.add(panel_47);

		lblNewLabel_logo = new JLabel("");
		panel_47.add(lblNewLabel_logo);
		lblNewLabel_logo.setHorizontalTextPosition(SwingConstants.CENTER);
		lblNewLabel_logo.setHorizontalAlignment(SwingConstants.CENTER);
		lblNewLabel_logo.setVerticalTextPosition(SwingConstants.TOP);
		lblNewLabel_logo.setVerticalAlignment(SwingConstants.TOP);
		lblNewLabel_logo.setBackground(SystemColor.text);

		// Any exception here, such as a missing image resource, is caught and ignored, leaving
		// whatever was set before it.
		try {
			// Branding comes from the working directory path: the first of three substrings it
			// contains picks the frame title, About text, link and images, and any other path gets
			// the default branding.
			String product = System.getProperty("user.dir");
			if (product != null) {
				if (product.contains("F-950")) {

					frmCidMonitor.setTitle(" F-950 Controller " + title);
					lblNewLabel_AboutWhat.setText("Controller Software for F-950/F-900 Ethylene Analyzers");
					lblNewLabel_AboutCopyRight.setText("(C) Copyright 2015 Example Instruments, Inc.");
					lblNewLabel_link
							.setText("<html>" + " Website :"
									+ " <a href=\"\">http://www.vendor-a.example/</a></html>");

					logo = new ImageIcon(this.getClass().getResource("/felix-logo.png")).getImage();
					frmCidMonitor.setIconImage(
							new ImageIcon(this.getClass().getResource("/felix-logo-small.png")).getImage());
				} else if (product.contains("F-900")) {
					frmCidMonitor.setTitle(" F-900 Controller " + title);
					lblNewLabel_AboutWhat.setText("Controller Software for F-950/F-900 Ethylene Analyzers");
					lblNewLabel_AboutCopyRight.setText("(C) Copyright 2015 Example Instruments, Inc.");
					lblNewLabel_link
							.setText("<html>" + " Website :"
									+ " <a href=\"\">http://www.vendor-a.example/</a></html>");

					logo = new ImageIcon(this.getClass().getResource("/felix-logo.png")).getImage();
					frmCidMonitor.setIconImage(
							new ImageIcon(this.getClass().getResource("/felix-logo-small.png")).getImage());
				} else if (product.contains("CI-900")) {
					frmCidMonitor.setTitle(" CI-900 Controller " + title);
					lblNewLabel_AboutWhat.setText("Controller Software for CI-950/CI-900 Ethylene Analyzers");
					lblNewLabel_AboutCopyRight.setText("(C) Copyright 2015 Sample Bioscience, Inc.");
					lblNewLabel_link
							.setText("<html>" + " Website :" + " <a href=\"\">http://www.vendor-b.example/</a></html>");
					logo = new ImageIcon(this.getClass().getResource("/cid-leaf.png")).getImage();
					// This branch also shrinks the About box to 406x200.
					panel_46.setBounds(232, 24, 406, 200);
					frmCidMonitor.setIconImage(
							new ImageIcon(this.getClass().getResource("/cid-logo-small.png")).getImage());
				} else {
					frmCidMonitor.setTitle(" F-950 Controller " + title);
					lblNewLabel_AboutWhat.setText("Controller Software for F-950/F-900 Ethylene Analyzers");
					lblNewLabel_AboutCopyRight.setText("(C) Copyright 2015 Example Instruments, Inc.");
					lblNewLabel_link
							.setText("<html>" + " Website :"
									+ " <a href=\"\">http://www.vendor-a.example/</a></html>");

					logo = new ImageIcon(this.getClass().getResource("/felix-logo.png")).getImage();
					frmCidMonitor.setIconImage(
							new ImageIcon(this.getClass().getResource("/felix-logo-small.png")).getImage());
				}
			}
		} catch (Exception e) {
		}

		lblNewLabel_logo.setIcon(new ImageIcon(logo));

		ButtonGroup buttonGroup = new ButtonGroup();
		// -----------------------------Action Listeners-------------------------------
		btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// 900 calibration Start: the first connected CALI client calibrates every client
				// whose clientID contains "900", with isAutoCalibrationOn and is_900 set; Stop
				// only clears the flags.
				if (btnStart.getText().contains("Start")) {
					String listdev = "";
					for (ControllerClient client : server0.client_list) {
						if (client.clientID != null) {
							if (client.clientID.contains("CALI") && client.is_connected) {

								for (ControllerClient device : server0.client_list) {
									if (device.clientID != null) {
										if (device.clientID.contains("900")) {
											client.calibration.calibrateeList.add(device);
											listdev = listdev + "\n- " + device.deviceID;
										}
									}
								}
								// Calibratee list
								if (client.calibration.calibrateeList.size() == 0) {
									JOptionPane.showMessageDialog(null, "No CI-900 device!");
									return;
								}

								int dialogResult = JOptionPane.showConfirmDialog(null,
										"Selecting Calibrator:\n- " + client.deviceID + "\nSelecting 900 devices:"
												+ listdev,
										"Confirm Devices", JOptionPane.OK_CANCEL_OPTION);
								if (dialogResult == JOptionPane.YES_OPTION) {
									btnStart.setText("Stop");
									selectingCalibrator = client.calibration;
									selectingCalibrator.isAutoCalibrationOn = true;
									selectingCalibrator.isHalted = false;
									selectingCalibrator.is_900 = true;
									if (selectingCalibrator.first_start) {
										selectingCalibrator.start();
									}
									if (server0.is_broadcasting) {
										start_stop_server();
									}
								} else {
									client.calibration.calibrateeList.clear();
								}
								return;
							}
						}
					} // End of for
					JOptionPane.showMessageDialog(null, "No Calibrator device!");
				} else {
					btnStart.setText("Start");
					// Disable automatic calibration
					selectingCalibrator.isAutoCalibrationOn = false;
					selectingCalibrator.isHalted = true;
				}
			}
		});
		// Hidden until show_verification adds the first result row.
		panel_verification_result.setVisible(false);

	}

	/**
	 * Appends one row of strings in header order (ID followed by six readings) and shows the
	 * results panel; cells reading "Pass" or "Fail" are coloured by the table's renderer.
	 */
	public static void show_verification(String[] row_data) {
		dtm.addRow(row_data);
		panel_verification_result.setVisible(true);
	}

	/**
	 * A row of -1 clears the whole table; any other value removes that one row, and an index with
	 * no row is ignored. The panel is hidden afterwards even if rows remain.
	 */
	public static void remove_verification(int row) {

		if (row == -1) {
			int rowCount = dtm.getRowCount();
			// Remove rows one by one from the end of the table
			for (int i = rowCount - 1; i >= 0; i--) {
				// Working from the end keeps the remaining indexes valid, e.g. with 3 rows it
				// removes 2, then 1, then 0.
				try {
					dtm.removeRow(i);
				} catch (ArrayIndexOutOfBoundsException e) {
				}
			}

		} else {
			try {
				dtm.removeRow(row);
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		}
		panel_verification_result.setVisible(false);
	}

	public void Panel_calibration_900_Enable(boolean value) {
		spinner_10.setEnabled(value);
		spinner_11.setEnabled(value);
		btnSetpointI.setEnabled(value);
		button_2.setEnabled(value);
		button_3.setEnabled(value);
		btnSetZero.setEnabled(value);
		button_5.setEnabled(value);
		spinner_12.setEnabled(value);
		spinner_13.setEnabled(value);
		spinner_14.setEnabled(value);
	}

	/**
	 * Same for the 950 tab; its Setpoint II button is likewise left to Setpoint I.
	 */
	public void Panel_calibration_950_Enable(boolean value) {
		// 950 panel
		spinner_1.setEnabled(value);
		spinner_2.setEnabled(value);
		spinner_3.setEnabled(value);
		spinner_4.setEnabled(value);
		spinner_7.setEnabled(value);
		spinner_8.setEnabled(value);
		btnSend.setEnabled(value);
		btnSetSpan.setEnabled(value);
		btnSetSpan1.setEnabled(value);
		btnSetSpan2.setEnabled(value);
		btnSetpointI950.setEnabled(value);
		button_setzero950.setEnabled(value);
	}

	/**
	 * Toggles broadcasting by the server button's label. Start parses the port field again and
	 * starts the server thread only if it is not already running; Stop clears is_broadcasting and
	 * leaves the thread running. A non-numeric port field makes Integer.parseInt throw before any
	 * state changes.
	 */
	public static void start_stop_server() {
		if (btnNewButton_2.getText().contains("Start")) {
			server0.port_number = Integer.parseInt(textField.getText());
			if (!server0.is_thread_running)
				server0.start();
			server0.is_broadcasting = true;
			btnNewButton_2.setText("Stop");

		} else {
			server0.is_broadcasting = false;
			btnNewButton_2.setText("Start");
		}
	}

	/*
	 * ___________________USB Related Functions
	 */
	public void connectUSBSerial() {

		// Takes the port currently chosen in the combo box.
		selectedCOMPort = comboBox.getSelectedItem().toString();

		// A port whose name already appears in some clientID is reported and not opened a second
		// time.
		for (ControllerClient client : server0.client_list) {
			if (client.clientID != null) {
				if (client.clientID.contains(selectedCOMPort)) {
					textArea.append(client.clientID + " client already exists!\n");
					return;
				}
			}
		}
		// The new client is given the shared list; only if open succeeds is it added, started and
		// sent the "@get ID\n" handshake.
		ControllerClientSerial client = new ControllerClientSerial(selectedCOMPort, server0.client_list);
		if (client.open()) {
			server0.client_list.add(client);
			client.start();
			client.sendPacket(serialScanHandshakeMsg);
		}
	}

	/*
	 * This function scans only HID devices
	 * 
	 */
	public void scan_USBHID(int vendor, int product) {
		// Lists HID devices with this vendor and product id, drops those whose path is already in
		// HIDdev_list, and opens the rest; each one that opens becomes a started
		// ControllerClientUSB in the shared list.
		List<HIDDeviceInfo> dev_list = USBHIDdev.getlistDevices(vendor, product);

		if (dev_list.size() > 0) {
			for (HIDDeviceInfo opened : HIDdev_list) {

				// Removal goes through the iterator, because calling dev_list.remove inside this
				// loop would throw ConcurrentModificationException.
				for (Iterator<HIDDeviceInfo> i = dev_list.iterator(); i.hasNext();) {

					HIDDeviceInfo found = i.next();
					if (found.getPath().equals(opened.getPath())) {
						i.remove();
					}
				}
			}

			for (HIDDeviceInfo info : dev_list) {

				USBHIDdev dev = new USBHIDdev(vendor, product, (byte) 0, info.getPath());
				if (dev.open()) {
					ControllerClient client = new ControllerClientUSB(dev, server0.client_list);
					server0.client_list.add(client);
					client.start();
					// Only devices that opened are recorded, so one that failed to open is tried
					// again on the next scan.
					HIDdev_list.add(info);
					try {
						// A 1 s pause follows each newly opened device, so a scan takes about 1 s
						// per new device.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	// Serial connection
	String serialScanData = "";
	public static List<String> COMdev_list = new ArrayList();
	public static List<String> COMdev_blacklist = new ArrayList();
	/**
	 * Handshake sent to each newly opened serial client, asking it for its ID.
	 */
	String serialScanHandshakeMsg = "@get ID\n";
	public static JTextArea textArea_2;
	private JScrollPane scrollPane_1;

	public void scan_bluetoothSPP() {

	}

	/**
	 * Print debug messages on monitor
	 * 
	 * @param tag
	 * @param debug_message
	 */

	public static void printDebugMessage(String tag, String debug_message) {
		// Formats tag, colon, space, message; an empty tag gives lines such as ": No device
		// selected!".
		textArea.append(tag + ": " + debug_message + "\n");
	}

	/**
	 * Set by the USB HID Start/Stop button; updateInfo scans only while it is true.
	 */
	boolean USBHID_Scan = false;

	/**
	 * Update information after each timer shot
	 */
	public void updateInfo() {

		// Refreshes the Monitor and Stabilization labels from the selected device and rescans USB
		// HID when due. The check passes at most once per 3000 ms, and the timestamp is updated
		// even while scanning is off; if called every 2 s, it passes on every second call, so
		// scans come 4 s apart.
		if ((System.currentTimeMillis() - HIDDEV_scan_timestamp) > 3000) {
			if (USBHID_Scan) {
				// Two vendor and product id pairs are scanned on each pass.
				scan_USBHID(1155, 22304);
				scan_USBHID(1155, 38146);
			}
			HIDDEV_scan_timestamp = System.currentTimeMillis();
		}

		// Without a selection, only the HID scan runs.
		if (list.isSelectionEmpty()) {
			return;
		}

		for (ControllerClient client : server0.client_list) {
			if (client.deviceID != null) {
				// Unlike the selection listener, this matches the list text against deviceID.
				if (client.deviceID.contains(list.getSelectedValue())) {
					if (!client.is_connected) {
						printDebugMessage(client.clientID, "device not connected!");
						return;
					}

					// Each label shows the float reading with a fixed prefix and unit, e.g. a C2H4
					// reading of 1.5 shows "1.5ppm".
					C2H4Value.setText(Float.toString(client.board.c2h4_sensor.measurement) + "ppm");
					CO2Value.setText(" CO2 " + Float.toString(client.board.co2_sensor.measurement) + "%(ppm)");
					O2Value.setText("  O2 " + Float.toString(client.board.o2_sensor.measurement) + "%");
					TemperatureValue.setText(" T " + Float.toString(client.board.temperature_sensor.measurement) + "C");
					RHValue.setText("RH " + Float.toString(client.board.rh_sensor.measurement) + "%");
					FlowrateValue.setText("Flow " + Float.toString(client.board.flow_sensor.measurement) + "ml/min");

					// Chamber
					ChamberInBtn.setText(client.board.ChamberIN);
					ChamberOutBtn.setText(client.board.ChamberOUT);
					LoopBtn.setText(client.board.Loop);
					
					//Stabilization
					if(client.stabilization != null) {
						// Stabilization values are shown only for clients that have a
						// Stabilization object.
						GainValue.setText("C2H4 Gain " + Float.toString(client.stabilization.C2H4gain));
						OffsetValue.setText("C2H4 Offset " + Float.toString(client.stabilization.C2H4offset));
						StateValue.setText("State: " + Integer.toString(client.stabilization.state));
						StatusValue.setText("C2H4 ADC: " + Float.toString(client.stabilization.C2H4ADC));
					}
					

					// Only devices matching F9[2-6]0 push their flow unit into the flow spinner on
					// the 950 tab.
					if (client.deviceID.matches("(.*)(F9[2-6]0)(.*)")) {
						// Prevents the spinner's change listener from sending this device value
						// back as a new flow unit; an unchanged value fires no event, so the flag
						// is restored here too.
						update_flow_unit = false;
						spinner_1.setValue(client.board.flow_sensor.flow_unit);
						update_flow_unit = true;
					}
					// Only the first matching client is displayed.
					break;
				}
			}
		}
	}
}
