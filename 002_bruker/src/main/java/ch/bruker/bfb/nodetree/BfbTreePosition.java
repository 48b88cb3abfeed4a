package ch.bruker.bfb.nodetree;

import ch.bruker.bfb.AbstractComportDevice;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Identifies a node within the whole node tree. <br>
 * The position is made of the root device (the serial port) <br>
 * and the hub port numbers on the routing path from the root <br>
 * to the node. The root position has final hub layer 0.
 */
public class BfbTreePosition implements Comparable<BfbTreePosition>, Serializable{

	private static final long serialVersionUID = 8165676581886112382L;
	/**
	 * finalHubLayer counts the hubs between root and node, so 0 means the node sits directly on
	 * the serial port.
	 */
	private static final int ROOT_FINAL_HUB_LAYER = 0;
	
	@SuppressWarnings("unused")
	private AbstractComportDevice rootDevice;
	
	private int[] position;
	private int finalHubLayer;
	
	public BfbTreePosition(AbstractComportDevice rootDevice){
		this.position = new int[3];
		for(int i = 0; i < position.length ; i++){
			this.position[i] = 0;
		}
		this.finalHubLayer = ROOT_FINAL_HUB_LAYER;
		this.rootDevice = rootDevice;
	}
	
	/**
	 * The clone keeps the child from sharing the parent's array. The parent must be at layer 2 or
	 * less, because at layer 3 the write to index 3 throws ArrayIndexOutOfBoundsException.
	 */
	public BfbTreePosition(BfbTreePosition parent,int childNumber) {
		this.finalHubLayer = parent.finalHubLayer + 1;
		this.position = parent.position.clone();
		this.position[parent.finalHubLayer] = childNumber;
		this.rootDevice = parent.rootDevice;
	}
	
	/**
	 * Only routingInfo[0] is read, and the root device stays null. For example, 0x86 gives layer
	 * 2, port 2 at layer 0 and port 1 at layer 1. getIntValue turns this back into 0x86.
	 */
	public BfbTreePosition(int[] routingInfo){
		// bits 6-7 hold the layer count, each layer's port number takes 2 bits
		this.finalHubLayer = (routingInfo[0] & 0xc0) >> 6;

		this.position = new int[3];
		for(int i = 0; i < finalHubLayer; i++){
			// The shift binds tighter than &, so this masks bits 2i and 2i+1 and then moves them
			// down to 0..3.
			this.position[i] = (routingInfo[0] & 3 << 2*i) >> 2*i;
		}
		this.rootDevice = null;
	}

	public AbstractComportDevice getComPort() {
		return this.rootDevice;
		
	}

	public boolean isRootPosition() {
		if(this.finalHubLayer == ROOT_FINAL_HUB_LAYER){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return number of hubs in the routing path. 0 if the node 
	 * is directly connected to the serial port
	 */
	public int getFinalHubLayer() {
		return this.finalHubLayer;
	}

	/**
	 * 
	 * @param layer layer 0 is the first layer
	 * @return the port number at the given layer
	 */
	public int getPosition(int layer) {
		return this.position[layer];
	}
	
	/**
	 * Port entries at or beyond finalHubLayer are not compared.
	 */
	public boolean equals(BfbTreePosition t){
		if( t.finalHubLayer != finalHubLayer ){
			return false;
		} else {
			for(int i = 0; i < finalHubLayer; i++){
				if(position[i] != t.getPosition(i)){
					return false;
				}
			}
			return true;
		}
		
		
	}
	@Override
	public boolean equals(Object obj) {
		
		if(obj instanceof BfbTreePosition){
			return equals((BfbTreePosition) obj);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		final int prime = 19;
		int result = 1;
		result = prime * result + ((position == null) ? 0 : Arrays.hashCode(Arrays.copyOf(position, finalHubLayer)));
		return result;
	}

	public int getParentPortNumber(){
		
		if(finalHubLayer > 0){
			// For ports 2/1 at layer 2 this returns 1, the port on the last hub.
			return position[finalHubLayer-1];
		} else {
			return -1;
		}
		
	}
	
	public int getIntValue(){
		int value = 0;
		value |= (finalHubLayer << 6);
		
		for(int i = 0; i < finalHubLayer; i++){
			value |= (position[i] << 2*i);
		}
		
		return value;
	}
	
	/**
	 * The number after Layer is finalHubLayer+1. A root whose toString is COM1, at layer 2 with
	 * ports 1 and 0, prints COM1 Layer 3/1/0.
	 */
	public String getPositionString(){
		
		String pos = rootDevice.toString() + " Layer ";
		pos += (finalHubLayer + 1);
		
		for(int i = 0; i < finalHubLayer; i++){
			pos += "/" + position[i];
		}
		
		return pos;
		
	}
	
	/**
	 * 
	 * @param t the possible parent node position
	 * @return true if t is a parent of this node position
	 */
	public boolean isChildOf(BfbTreePosition t) {
		// True for any descendant, not only a direct child. A layer-0 t matches every deeper
		// position, and the root device is not compared.
		if( t.finalHubLayer >= finalHubLayer ){
			return false;
		} else {
			for(int i = 0; i < t.finalHubLayer; i++){
				if(position[i] != t.getPosition(i)){
					return false;
				}
			}
			return true;
		}
	}

	@Override
	public int compareTo(BfbTreePosition p) {
		// With the same root, fewer layers sort first. With equal layers, the first differing port
		// decides, and the higher port sorts first.
		if(rootDevice.equals(p.rootDevice)){
			if(p.finalHubLayer > finalHubLayer){
				return -1;
			} else if(p.finalHubLayer < finalHubLayer){
				return 1;
			} else {
				for(int i = 0; i < finalHubLayer; i++){
					if(position[i] > p.getPosition(i)){
						return -1;
					} else if(position[i] < p.getPosition(i)){
						return 1;
					}
				}
				return 0;
			}
		} else {
			return rootDevice.compareTo(p.rootDevice);
		}
	}

}
