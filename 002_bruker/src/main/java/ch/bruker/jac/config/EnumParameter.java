package ch.bruker.jac.config;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 
 * Gives access to enumeration of Parameters.
 * Those may either represent values describing some state or simply some (user- or 
 * factory-readable) code.
 * The (univalent) description is stored in the TreeMap enumMap.
 * The default-value must also be a valid value (is checked).
 * 
 */
public abstract class EnumParameter extends Int32Parameter
{
	/**
	 * Map storing values and descriptions.
	 */
	protected final TreeMap<Integer, String> enumMap;
	
	/**
	 * GUI should represent this parameter as control status parameter 
	 * instead of enum parameter even if it is not readonly.
	 */
	private boolean guiAccessAsControlStatusParameter = false;
	
	
	/**
	 * Default constructor with arrays.
	 * 
	 * @param defaultValue Initial default value.
	 * @param min Initial minimum value.
	 * @param max Initial maximum value.
	 * @param enumestrings An array with value-descriptions corresponding to the value-span
	 * 					   (which gets a mapping with the equivalent index, i.e. an 
	 *                      undefined size and demanded min and max values cause ignoring
	 *                      of the elements of this array of Strings)
	 * @param storageClass Storage class of parameter.
	 * @param format String indicating the format of this parameter for reading/writing to/from streams
	 * @param accessLevel Access level of parameter.
	 */
	public EnumParameter(int defaultValue, int min, int max, String[] enumstrings, ParameterStorageClass storageClass, String format, ParameterAccessLevel accessLevel)
	{
		// Enum values step by 1, so every integer from min to max is a candidate.
		super(defaultValue, min, max, 1, storageClass, format, accessLevel);
		
		enumMap = new TreeMap<Integer, String>();
		if(enumstrings != null) // An array containing all possible enum-strings is given:
		{
			int index = 0;
			// Entry i of enumstrings describes value min + i. The array needs at least max - min +
			// 1 elements; extra ones are ignored.
			for(int value = min; value <= max; value++)
			{
				enumMap.put(value, enumstrings[index]);
				index++;
			}
		}
		else 					// No values are given...
		{
			/**
			 * ...thus add entries that meet the given requirements
			 */
			for(value = min; value <= max; value++)
			{
				enumMap.put(value, "");
			}
		}
		// Must follow the loops. It sets value, which the empty-array loop leaves at max + 1. It
		// also replaces a default that has no entry with the lowest key.
		initValueDefaultAndLimits(defaultValue);
	}
	
	/**
	 * A TreeMap is used because it is sorted by its keys, hence sorted by the 
	 * enum values instead of the lexicographical ordering by String.
	 *
	 */
	public EnumParameter(int defaultValue, TreeMap<Integer, String> tm, ParameterStorageClass storageClass, String format, ParameterAccessLevel accessLevel)
	{
		// tm must not be empty, since firstKey() throws otherwise. Keys may have gaps; min and max
		// are the lowest and highest key.
		super(defaultValue, tm.firstKey().intValue(), tm.lastKey().intValue(), 1, storageClass, format, accessLevel);
		// Copied, so later changes to tm do not affect this parameter.
		enumMap = new TreeMap<Integer, String>(tm);		
	}
	
	/**
	 * Object with default value and a range.
	 */
	public static class EnumParameterRange
	{
		int defaultValue;
		TreeMap<Integer, String> entries;
		
		/**
		 * @param defaultValue
		 * @param entries
		 */
		public EnumParameterRange(int defaultValue, TreeMap<Integer, String> entries)
		{
			// Keeps the caller's map by reference; the constructor that uses it copies it.
			setValues(defaultValue, entries);
		}
		
		/**
		 * @param defaultValue
		 * @param entries
		 */
		private void setValues(int defaultValue, TreeMap<Integer, String> entries)
		{
			this.defaultValue = defaultValue;
			this.entries = entries;
		}
		
	}
	
	
	/**
	 * All new Constructor based on the Parameter constructor
	 * @param name
	 * @param guiGroupDefinition
	 * @param isDefaultSelected
	 * @param displayedName
	 * @param enumParameterRange
	 * @param storageClass
	 * @param accessLevel
	 * @param logType
	 */
	public EnumParameter(String name, GuiGroupDefinition guiGroupDefinition,
			IsDefaultSelected isDefaultSelected, String displayedName,
			EnumParameterRange enumParameterRange, 
			ParameterStorageClass storageClass, ParameterAccessLevel accessLevel,
			ParameterLogType logType)
	{
		super(name, guiGroupDefinition, isDefaultSelected, displayedName, 
				new Int32ParameterRange(enumParameterRange.defaultValue,
						enumParameterRange.entries.firstKey().intValue(),
						enumParameterRange.entries.lastKey().intValue()),
				new Int32ParameterResolution(1, ""),
				storageClass, accessLevel, logType);
		enumMap = new TreeMap<Integer, String>(enumParameterRange.entries);
	}

	/**
	 * is EnumParameter?
	 */
	@Override
	public final boolean isEnumParameter()
	{
		return true;
	}

	/**
	 * Removes all defined Entries.
	 */
	public synchronized void clearEntries()
	{
		// Leaves min, max, the default and the value as they were.
		enumMap.clear();
	}
	
	/**
	 * Removes the defined entry.
	 * @param value to be removed from the EnumParameter's entries
	 */
	public synchronized void removeEntry(int value)
	{
		enumMap.remove(value);
		// The default is recomputed first, so that vaidateValue falls back to a value that still
		// exists.
		initDefaultAndLimits(defaultValue);
		vaidateValue();
	}

	/**
	 * Sets the value of this enum parameter to the value and value-description
	 * given as parameters and deletes all others.
	 * @param value to be the one and only
	 * @param valueDescription the description corresponding to value
	 */
	public synchronized void setSingleEntry(int value, String valueDescription)
	{
		enumMap.clear();
		enumMap.put(value, valueDescription);
		// Value, default, min and max all become this one value.
		initValueDefaultAndLimits(value);
	}
	
	
	/**
	 * Add an entry (generally in supplementary to already existing ones).
	 * @param furtherValue the new valid value
	 * @param furtherValueDescription the description corresponding to furtherValue
	 */
	public synchronized void addEntry(int furtherValue, String furtherValueDescription)
	{
		TreeMap<Integer, String> tm = new TreeMap<Integer, String>();
		tm.put(furtherValue, furtherValueDescription);
		addEntries(tm);
	}	
	
	/**
	 * Add a set of entries (in addition to already existing ones).
	 */
	public synchronized void addEntries(TreeMap<Integer, String> tm)
	{
		enumMap.putAll(tm);
		// Adding entries cannot invalidate the current value, so it is not rechecked.
		initDefaultAndLimits(defaultValue);
	}
	
	
	/**
	 * Replaces all entries and sets a new default value, leaving the current value as it is.
	 * @param newDefaultValue the new default value; falls back to the first entry if it is not an entry
	 * @param entries the new entries
	 */
	public synchronized void setEntriesLeaveValue(int newDefaultValue, TreeMap<Integer, String> entries)
	{
		enumMap.clear();
		enumMap.putAll(entries);
		initDefaultAndLimits(newDefaultValue);
	}

	/**
	 * Sets a new default value; falls back to the first entry if it is not a valid entry.
	 */
	public synchronized void setNewDefaultValue(int newDefaultValue)
	{
		initDefaultAndLimits(newDefaultValue);
	}

	
	
	/**
	 * Gets the value-description (if defined) of the saved value.
	 * 
	 * @return String describing value of enumeration.
	 */
	public synchronized String getValueDescription()
	{
		return getValueDescription(getValue());
	}

	public final synchronized String getValueDescription(int value)
	{
		String valueDescription = enumMap.get(value);
		if (valueDescription == null)
		{			
			// Unknown values read as "-"; getSpecificValueDescription returns null instead.
			valueDescription = "-";
		}
		
		return valueDescription;
	}

	
	/**
	 * Gets the number of entries
	 * 
	 * @return size of the EnumParameters Map
	 */
	public synchronized int getNumberOfEntries()
	{
		return enumMap.size();		
	}
	
	/**
	 * Returns a copy of the enumMap.
	 * 
	 * @return TreeMap with possible enum Parameter Entries.
	 */
	public synchronized TreeMap<Integer, String> getListOfValidEntries() 
	{
		// Returns a copy, so callers cannot change the valid entries through it.
		TreeMap<Integer, String> tm = new TreeMap<Integer, String>();
		Set<Map.Entry<Integer, String>> s = enumMap.entrySet();
		Iterator<Map.Entry<Integer, String>> entryIt = s.iterator();
		
		while(entryIt.hasNext())
		{
			Map.Entry<Integer, String> entry = entryIt.next();
			tm.put(entry.getKey(), entry.getValue());
		}
		return tm;
	}

	/**
	 * Returns the description of a specific enum-value.
	 * @param enumvalue of which the description should be returned
	 */
	public synchronized String getSpecificValueDescription(int enumvalue)
	{
		return enumMap.get(enumvalue);
	}


	/**
	 * Copying all the enum entries from another enum parameter.
	 * CAUTION: deletes existing entries.
	 * @param otherEnumParameter
	 */
	public synchronized void importEnumRangeFromOther(EnumParameter otherEnumParameter) 
	{	
		clearEntries();
		addEntries(otherEnumParameter.enumMap);		
		vaidateValue();
		
	}

	/**
	 * Forces to GUI to represent changes of this parameter as status parameter.
	 */
	public synchronized void setGuiAccessAsControlStatusParameter()
	{
		guiAccessAsControlStatusParameter = true;
	}
	
	/**
	 * Checks, if this parameter should be represented as control status parameter.
	 * @return if this parameter should be represented as control status parameter.
	 */
	public synchronized boolean isEnumParameterInControlStatusFormat() 
	{
		return guiAccessAsControlStatusParameter;
	}
	
	/**
	 * Sets the parameter value.
	 * 
	 * @param value The new value.
	 * @return True if the value is acceptable and the enum map has an entry for this value.
	 */
	@Override
	protected synchronized boolean setValueInternal(int value)
	{
		// Only mapped keys are accepted, not every integer in min..max. With keys {1, 5}, the
		// value 3 is rejected.
		boolean valueInRange = false;
		if(enumMap.containsKey(value))
		{
			super.setValueInternal(value);
			valueInRange = true;
		}

		return valueInRange;		
	}

	@Override
	public synchronized void appendToLogString(StringBuffer logString) 
	{
		super.appendToLogString(logString);

		String valueDescription = getValueDescription();
		if (valueDescription != null)
		{
			logString.append("<");
			logString.append(valueDescription);
			logString.append(">");
		}
	}
		
	/**
	 * Update default value and min and max values of the 
	 * enum range.
	 * @param newDefaultValue the new default value
	 */
	protected synchronized void initDefaultAndLimits(int newDefaultValue)
	{
		// Determine values of this list:
		if (!enumMap.isEmpty())
		{
			// A default that has no entry falls back to the lowest key.
			if (enumMap.containsKey(newDefaultValue))
				this.defaultValue = newDefaultValue;
			else
				this.defaultValue = enumMap.firstKey();
			
			min = enumMap.firstKey();
			max = enumMap.lastKey();
		}
		else
		{
			// An empty map collapses min, max and the default to 0.
			min = 0;
			max = 0;
			this.defaultValue = 0;
		}		
	}
	
	/**
	 * Re-Initialize also current internal value.
	 * @param newDefaultValue the new default value
	 */
	private synchronized void initValueDefaultAndLimits(int newDefaultValue)
	{
		initDefaultAndLimits(newDefaultValue);
		// Like the default, value falls back to the lowest key if the argument has no entry.
		value = this.defaultValue;
	}
	
	/**
	 * Checks whether the actual value is within the range of the enumMap (which 
	 * is the case as long as the value wasn't removed).
	 * If value is not within range anymore, it is set to default value (which is
	 * a valid value).
	 */
	private synchronized void vaidateValue()
	{
		if (!enumMap.isEmpty())
		{
			if (!enumMap.containsKey(value))
				value = defaultValue;
		}
		else
			value = 0;
	}

	
}
