/*
 * Holds one message as seven fields plus a one-byte checksum, and converts it to and from a JSON
 * object with json-simple. The field constructor computes the checksum itself. The JSON
 * constructor keeps the checksum that was received, so verifyChecksum can compare it with one
 * recomputed from the parsed fields. toJSONString writes exactly the keys that the JSON
 * constructor reads, so a packet survives a round trip.
 */
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A JSON packet between devices and the host. Its checksum is ControllerClient.checksum over the
 * fields in order.
 */
public class Packet {
	public String senderID;
	public String receiverID;
	public int packet_type;
	public int object_type;
	public int object_id;
	public int object_property;
	public String value;
	public byte checksum;

	public Packet(String senderID, String receiverID, int packet_type, int object_type, int object_id,
			int object_property, String value) {
		this.senderID = senderID;
		this.receiverID = receiverID;
		this.packet_type = packet_type;
		this.object_type = object_type;
		this.object_id = object_id;
		this.object_property = object_property;
		this.value = value;
		checksum = computeChecksum();
	}

	/**
	 * A missing key makes String.valueOf return the text "null": string fields then hold that text
	 * and parseInt throws NumberFormatException. A top level that is not an object throws
	 * ClassCastException.
	 */
	public Packet(String json) throws ParseException {
		JSONObject o = (JSONObject) new JSONParser().parse(json);
		senderID = String.valueOf(o.get("senderID"));
		receiverID = String.valueOf(o.get("receiverID"));
		packet_type = Integer.parseInt(String.valueOf(o.get("packet_type")));
		object_type = Integer.parseInt(String.valueOf(o.get("object_type")));
		object_id = Integer.parseInt(String.valueOf(o.get("object_id")));
		object_property = Integer.parseInt(String.valueOf(o.get("object_property")));
		value = String.valueOf(o.get("value"));
		// json-simple parses numbers as Long, and the cast keeps only the low 8 bits: a checksum
		// sent as 200 becomes 200 and then -56, which is the same byte toJSONString later writes
		// as -56.
		checksum = (byte) Integer.parseInt(String.valueOf(o.get("checksum")));
	}

	byte computeChecksum() {
		// Fields are joined in declaration order, with ints in decimal and no separators. For
		// example, senderID "A", receiverID "B", ints 1, 2, 3, 4 and value "x" give "AB1234x".
		String fields = senderID + receiverID + packet_type + object_type + object_id + object_property + value;
		return ControllerClient.checksum(fields, fields.length());
	}

	public boolean verifyChecksum() {
		return checksum == computeChecksum();
	}

	@SuppressWarnings("unchecked")
	public String toJSONString() {
		JSONObject o = new JSONObject();
		o.put("senderID", senderID);
		o.put("receiverID", receiverID);
		o.put("packet_type", packet_type);
		o.put("object_type", object_type);
		o.put("object_id", object_id);
		o.put("object_property", object_property);
		o.put("value", value);
		o.put("checksum", checksum);
		return o.toJSONString();
	}
}
