/*
 * Contract for storing a float under a property id and reading one back as a string.
 */
package ch.bruker.bfb.nodetree.node.io;

public interface FloatCommandsIfc {
	public void put(PropertyIdIfc id, float value);
	public String getFloatPropetryAsString(PropertyIdIfc id);
}
