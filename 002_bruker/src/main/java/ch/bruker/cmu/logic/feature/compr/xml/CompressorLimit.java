/*
 * JAXB mapping of a limit polygon; its polyvertex elements are split into parallel flow and
 * temperature arrays.
 */
package ch.bruker.cmu.logic.feature.compr.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CompressorLimit {

	@XmlElement(name="polyvertex")
	private List<Coordinate> coordinates;

	public List<Coordinate> getCoordinates() {
		return coordinates;
	}

	public float [] getLimitFlowArray () {
	
		// Each vertex lands at its id, so ids must run from 0 to size-1: id 3 among three vertices
		// throws, and a missing id leaves 0.0.
		float [] flows = new float[coordinates.size()];
		
		for (Coordinate c : coordinates) {
			flows[c.getId()] = c.getFlow();
		}
		
		return flows;
	}
	
	public float [] getLimitTempArray () {
		
		float [] temps = new float[coordinates.size()];
		
		for (Coordinate c : coordinates) {
			temps[c.getId()] = c.getTemp();
		}
		
		return temps;
	}
}
