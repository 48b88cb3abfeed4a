/*
 * JAXB root for the CompressorLimits document, read through its fields, so the capitalized field
 * names are the element names; it carries a version, an integer date, a checksum string and the
 * list of Limits blocks.
 */
package ch.bruker.cmu.logic.feature.compr.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CompressorLimits")
@XmlAccessorType(XmlAccessType.FIELD)
public class CompressorLimitsXml {

	@XmlElement
	private int XmlVersion;

	@XmlElement
	private int Date;
	
	@XmlElement
	private String Checksum;
	
	

	
	@XmlElement(name = "Limits")
	private List<CompressorLimits> limits;



	/**
	 * @return the date
	 */
	public int getDate() {
		return Date;
	}



	/**
	 * @return the xmlVersion
	 */
	public int getXmlVersion() {
		return XmlVersion;
	}
	
	
	/**
	 * @return the checksum
	 */
	public String getChecksum() {
		return Checksum;
	}



	/**
	 * @return the limits
	 */
	public List<CompressorLimits> getLimits() {
		return limits;
	}

}
