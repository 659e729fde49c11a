/**
 * Groups one device's seven sensor objects, all built around the same client, with the chamber-in,
 * chamber-out, loop and monitor-mode strings and the active flag that
 * ControllerClient.processPacket fills from data lines. The no-argument constructor leaves every
 * sensor null, and run does nothing.
 */
public class Board extends Thread{	
    
    public MonitorClient client;
    public ControllerClient cclient;
	public FlowSensor flow_sensor;
	public C2H4Sensor c2h4_sensor;
	public CO2Sensor co2_sensor;
	public O2Sensor o2_sensor;
	public TemperatureSensor temperature_sensor;
	public RHSensor rh_sensor;
	public PressureSensor pressure_sensor;
	
	//CI900
	public String ChamberIN = null;
	public String ChamberOUT = null;
	public String Loop = null;
	public String MonitorMode = "";

	public boolean is_active = false;

    public Board(){		
    }
        
    public Board(MonitorClient client){
    	this.client = client;
        
        flow_sensor = new FlowSensor(client);
    	c2h4_sensor = new C2H4Sensor(client);
    	co2_sensor = new CO2Sensor(client);
    	o2_sensor = new O2Sensor(client);
    	temperature_sensor = new TemperatureSensor(client);
    	rh_sensor = new RHSensor(client);
    	pressure_sensor = new PressureSensor(client);
    }
       
    /**
     * Only one of client or cclient is set, depending on which constructor runs; the other stays
     * null.
     */
    public Board(ControllerClient client){
    	this.cclient = client;
        
        flow_sensor = new FlowSensor(client);
    	c2h4_sensor = new C2H4Sensor(client);
    	co2_sensor = new CO2Sensor(client);
    	o2_sensor = new O2Sensor(client);
    	temperature_sensor = new TemperatureSensor(client);
    	rh_sensor = new RHSensor(client);
    	pressure_sensor = new PressureSensor(client);
    }
    
	public void run(){			
    }
    
}
