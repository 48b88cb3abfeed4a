/*
 * JAXB mapping of one polygon vertex: the id attribute sets its index in CompressorLimit's arrays,
 * and the flow and temp child elements give its position.
 */
package ch.bruker.cmu.logic.feature.compr.xml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Coordinate {

	@XmlAttribute(name="id")
	private int id;

	@XmlElement
	private float flow;
	
	@XmlElement
	private float temp;

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the flow
	 */
	public float getFlow() {
		return flow;
	}

	/**
	 * @return the temp
	 */
	public float getTemp() {
		return temp;
	}
	
}
