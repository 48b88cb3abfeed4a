/*
 * JAXB mapping of one Limits element: its compressor list and a single Limit1 polygon. The map
 * methods key compressors by id in a TreeMap, so results are sorted by id, a repeated id keeps the
 * last name, and a missing compressor list gives an empty map.
 */
package ch.bruker.cmu.logic.feature.compr.xml;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CompressorLimits {
	
	@XmlElement(name="Compressor")
	private List<Compressor> compressors;
	
	@XmlElement(name="Limit1")
	private CompressorLimit limit1;

	public CompressorLimit getLimit1() {
		return limit1;
	}
	
	
	
	
	public List<Compressor> getCompressors() {
		return compressors;
	}

	/**
	 * A compressor listing systems 1 and 3 is included for systemType 3 but not for 2; one without
	 * the attribute is always included.
	 */
	public Map<Integer,String> getCompressorsAsMap(int systemType) {
		
		Map<Integer,String> map = new TreeMap<>();

		if (compressors != null) {
			for (Compressor c :compressors) {
				if (c.usedInSystem != null) {
					if (c.usedInSystem.contains(systemType)) {
						map.put(c.getId(), c.getName());
					}
				}
				else {
					// if usedInSystem is not existing assume it is used in every system
					map.put(c.getId(), c.getName());
				}
			}
			
			return map;
		}
		else {
			return map;
		}
	}
	
	public Map<Integer,String> getCompressorsAsMap() {
		
		Map<Integer,String> map = new TreeMap<>();

		if (compressors != null) {
			for (Compressor c :compressors) {
				
				map.put(c.getId(), c.getName());
			}
			
			return map;
		}
		else {
			return map;
		}
	}
	
	public Map<Integer,List<Integer>> getCompressorsUsedInSystemMap() {
		
		Vector<Integer> allSystems = new Vector<>();
		// A lone -1 stands for every system; this one list instance is shared by all compressors
		// lacking the attribute.
		allSystems.add(-1);
		
		Map<Integer,List<Integer>> map = new TreeMap<>();

		if (compressors != null) {
			for (Compressor c :compressors) {
				if (c.usedInSystem != null) {
					map.put(c.getId(), c.usedInSystem);
				}
				else {
					// if usedInSystem is not existing assume it is used in every system
					map.put(c.getId(), allSystems);
				}
			}
			
			return map;
		}
		else {
			return map;
		}
	}
}
