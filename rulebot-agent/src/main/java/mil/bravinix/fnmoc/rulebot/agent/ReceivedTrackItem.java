/*
 * Holds one received item: a message, a byte count, a time, an elapsed value, a set of properties
 * and an optional session link. toString writes a bracketed text form that parse reads back field
 * by field, and toXML writes the same data as a product element. setSession keeps the link two-way
 * by telling the old session to drop this item and the new one to add it. equals and hashCode
 * compare every field except the session.
 */
package mil.bravinix.fnmoc.rulebot.agent;

import java.io.Serializable;
import java.util.Map;
import java.util.Properties;

public class ReceivedTrackItem implements Serializable, Cloneable {
	private String message;
	private long bytes;
	private long time;
	private long elapsed;
	private ReceivedSession session;
	private Properties properties;
	
	/**
	 * Stores the caller's Properties reference, so later changes to that object show up in
	 * toString, toXML and equals.
	 */
	public ReceivedTrackItem(Properties properties, String message, long time, long bytes, long elapsed) {
		this.properties = properties;
		this.message = message;
		this.bytes = bytes;
		this.time = time;
		this.elapsed = elapsed;
	}
	
	/**
	 * Bytes and elapsed start at zero.
	 */
	public ReceivedTrackItem(Properties properties, String message, long time) {
		this(properties, message, time, 0L, 0L);
	}

	/**
	 * @return Returns the bytes.
	 */
	public long getBytes() {
		return bytes;
	}

	/**
	 * @param bytes The bytes to set.
	 */
	public void setBytes(long bytes) {
		this.bytes = bytes;
	}
	
	/**
	 * @return Returns the message.
	 */
	public String getMessage() {
		return message;
	}
	/**
	 * @param message The message to set.
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// Each property is written as name="value", joined by commas. For example, properties
		// {a=1}, message "m", bytes 5, time 10 and elapsed 2 give
		// ReceivedTrackItem["m",5,10,2,a="1"].
		for (Map.Entry<Object,Object> entry: properties.entrySet()) {
			if (buf.length() > 0)
				buf.append(',');
			buf.append(entry.getKey().toString() + "=\"" + entry.getValue().toString() + "\"");
		}
		return "ReceivedTrackItem[\"" + message + "\","  + bytes + "," + time + "," + elapsed + "," + buf.toString() + "]";
	}
	
	public static ReceivedTrackItem parse(String str) {
		// Drops the "ReceivedTrackItem[" prefix and the closing bracket, so content in the example
		// is "m",5,10,2,a="1".
		String content = str.substring("ReceivedTrackItem[".length(), str.length() - 1);
		// The search starts at index 1 to skip the opening quote, and the message ends at the
		// first quote followed by a comma. In the example this gives quote_position 2 and message
		// m.
		int quote_position = content.indexOf("\",", 1);
		String message = content.substring(1, quote_position);
		int pos1 = quote_position + 2;
		int pos2 = content.indexOf(',', pos1);
		long bytes = Long.parseLong(content.substring(pos1, pos2));
		pos1 = pos2 + 1;
		pos2 = content.indexOf(',', pos1);
		long time = Long.parseLong(content.substring(pos1, pos2));
		pos1 = pos2 + 1;
		pos2 = content.indexOf(',', pos1);
		long elapsed = Long.parseLong(content.substring(pos1, pos2));
		Properties properties = new Properties();
		// Starts on the comma after elapsed; the pre-increment in the loop steps past it to the
		// first property name, or to the end when there are no properties.
		int name_start = pos2;

		// Each pass reads a name up to =" and a value up to the next quote. It then sets
		// name_start just past that quote, onto the separating comma, which the next pre-increment
		// skips.
		while (++name_start < content.length()) {
			int equal_position = content.indexOf("=\"", name_start);
			String name = content.substring(name_start, equal_position);
			int value_start = equal_position + 2;
			int value_end = content.indexOf("\"", value_start);
			String value = content.substring(value_start, value_end);
			properties.setProperty(name,  value);
			name_start = value_end + 1;
		}
		return new ReceivedTrackItem(properties, message, time, bytes, elapsed);
	}
	
	public boolean equals(Object o) {
		if (o == this)
			return true;
		// Comparing classes exactly means that an instance of a subclass is never equal to a plain
		// instance.
		if (o == null || o.getClass() != this.getClass())
			return false;
		ReceivedTrackItem v = (ReceivedTrackItem) o;
		return (
				(properties == v.properties || (properties != null && properties.equals(v.properties)))
			&&
				(message == v.message || (message != null && message.equals(v.message)))
			&&
				time == v.time
			&&
				bytes == v.bytes
			&&
				elapsed == v.elapsed
			);
	}
	
	public int hashCode() {
		int result = 7;
	    result = 31 * result + (properties == null ? 0 : properties.hashCode());
	    result = 31 * result + (message == null ? 0 : message.hashCode());
	    result = 31 * result + (int) (time ^ (time >>> 32));
	    result = 31 * result + (int) (bytes ^ (bytes >>> 32));
	    result = 31 * result + (int) (elapsed & (elapsed >>> 32));
	    return result;
	}
	
	/**
	 * @return Returns the session.
	 */
	public ReceivedSession getSession() {
		return session;
	}
	/**
	 * @param session The session to set.
	 */
	public void setSession(ReceivedSession session) {
		// The old session must release this item before the reference is replaced. Passing null
		// only detaches the item.
		if (this.session != null) {
			this.session.removeItem(this);
		}
		this.session = session;
		if (this.session != null) {
			this.session.addItem(this);
		}
	}
	
	public String toXML() {
		StringBuffer buf = new StringBuffer();
		for (Map.Entry<Object,Object> entry: properties.entrySet()) {
			if (buf.length() > 0)
				buf.append(' ');
			buf.append(entry.getKey().toString() + "=\"" + entry.getValue().toString() + "\"");
		}
		// The properties come first as attributes, followed by the fixed msg, bytes, mseconds and
		// receivedtime attributes, with all values written as they are.
		return "<product " + buf.toString() + " msg=\"" + this.getMessage() + "\" bytes=\"" + this.getBytes() + "\" mseconds=\"" + this.getElapsed() + "\" receivedtime=\"" + this.getTime() + "\" />";
	}
	
	public Object clone() {
		try {
			// Object.clone makes a shallow copy, so the clone shares the same Properties object.
			ReceivedTrackItem clone = (ReceivedTrackItem) super.clone();
			// the copy is not part of any session's item list yet
			clone.session = null;
			return clone;
		}
		catch (CloneNotSupportedException e) {
			// this should never happen
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * @return Returns the time.
	 */
	public long getTime() {
		return time;
	}
	/**
	 * @param time The time to set.
	 */
	public void setTime(long time) {
		this.time = time;
	}
	/**
	 * @return Returns the elapsed.
	 */
	public long getElapsed() {
		return elapsed;
	}
	/**
	 * @param elapsed The elapsed to set.
	 */
	public void setElapsed(long elapsed) {
		this.elapsed = elapsed;
	}
}
