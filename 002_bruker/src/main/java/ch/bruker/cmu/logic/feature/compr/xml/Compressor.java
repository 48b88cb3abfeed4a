/*
 * JAXB mapping of one compressor entry: the element text is the name, and attributes give the id
 * and the systems using it.
 */
package ch.bruker.cmu.logic.feature.compr.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement
public class Compressor {


	@XmlValue
	String name;

	@XmlAttribute
	int id;
	
	/**
	 * Space-separated integers; left null when the attribute is absent.
	 */
	@XmlList
	@XmlAttribute
	List<Integer> usedInSystem;

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	} 

}
