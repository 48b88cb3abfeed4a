/*
 * Base for COM port devices whose identity is their toString text: equals and compareTo compare
 * those strings, so subclasses define identity through toString, while hashCode derives only from
 * the device field.
 */
package ch.bruker.bfb;

import java.io.Serializable;

/**
 * Abstract class for ComPortDevices
 * 
 *
 */
public abstract class AbstractComportDevice implements Comparable<AbstractComportDevice>, Serializable
{
	private static final long serialVersionUID = 2266322648230829230L;
	protected ComPortHandler.Devices device = null;
	protected String portName = null;
	public abstract String toString();
	
	/**
	 * Devices are identified by their string representation <code>toString()</code>
	 */
    public boolean equals(Object o) {
        if (o instanceof AbstractComportDevice) {
            return this.toString().equals(o.toString());
        } else {
            return false;
        }
    }

	public int hashCode()
	{
		int prime = 47;
		// A null device hashes to 47, the prime alone.
		return prime + ((device == null) ? 0 : device.hashCode());
	}

	public int compareTo(AbstractComportDevice other)
	{
	    return toString().compareTo(other.toString());
	}

}
