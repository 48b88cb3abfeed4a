/*
 * A map of settings keyed by the Type enum, holding serializable values; TreeMap keeps the keys in
 * the enum's declaration order. Each Type lists its allowed Option values.
 * completeWithWDefaultValues fills in each of the four keys that is still absent, so after calling
 * it every Type has a value.
 */
package ch.bruker.util;

import java.io.File;
import java.io.Serializable;
import java.util.TreeMap;

public class UserSettings extends TreeMap<UserSettings.Type, Serializable> implements Serializable {
	private static final long serialVersionUID = 4208947184868184516L;

	public static enum Option {
		BASE_DIV("Baseline & Division"), MIN_MAX("Minimum & Maximum"),
		GMT("GMT"), ORIGINAL("Original from data"), LOCAL("From this computer"),
		ON("On"), OFF("Off");
		
		
		private Serializable value;
		
		private Option(Serializable value) {
			this.value = value;
		}
		
		public Serializable getValue() {
			return value;
		}
		
		@Override
		public String toString() {
			return value.toString();
		}
	}
	
	public static enum Type {
		GRAPH_SCALING_METHOD("Graph scaling method", Option.BASE_DIV, Option.MIN_MAX),
		TIME_ZONE("Time zone", Option.ORIGINAL, Option.GMT, Option.LOCAL),
		DEFAULT_LOG_FOLDER("Default log folder"), 
		ENABLE_PEAK_DETECTION("Show graph peaks as shaded area", Option.ON, Option.OFF);
		
		private String label;
		private Serializable[] options;
		
		/**
		 * When no options are given, as for DEFAULT_LOG_FOLDER, options is a zero-length array.
		 */
		private Type(String label, Serializable ... options) {
			this.label = label;
			this.options = options;
		}
		
		public String getLabel() {
			return label;
		}
		
		public Serializable[] getOptions() {
			return options;
		}
	}
	
	/**
	 * Fills in the given map, or a new one when the argument is null; keys already present keep
	 * their values. The defaults are the first option of each list, except for the log folder,
	 * which has no options and gets the user.home directory as a File.
	 */
	public static UserSettings completeWithWDefaultValues(UserSettings userSettings) {
		UserSettings us = (userSettings == null ? new UserSettings() : userSettings);
		
		if (!us.containsKey(Type.GRAPH_SCALING_METHOD))
			us.put(Type.GRAPH_SCALING_METHOD, Type.GRAPH_SCALING_METHOD.options[0]);
		
		if (!us.containsKey(Type.TIME_ZONE))
			us.put(Type.TIME_ZONE, Type.TIME_ZONE.options[0]);
		
		if (!us.containsKey(Type.DEFAULT_LOG_FOLDER))
			us.put(Type.DEFAULT_LOG_FOLDER, new File(System.getProperty ("user.home")));
		
		if (!us.containsKey(Type.ENABLE_PEAK_DETECTION))
			us.put(Type.ENABLE_PEAK_DETECTION, Option.ON);
		
		return us;
	}
}
