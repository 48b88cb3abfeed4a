/*
 * Generates fake parameter activity for testing. run starts a daemon thread that, roughly once a
 * second, may write a short or a rare long error text into the ERROR parameter. A second daemon
 * thread, started only when SIMULATE_ALL_EVENT_BASED_PARAMS is true, repeatedly sleeps a random
 * time and then sets a randomly chosen event-logged parameter to a value from a random signal
 * generator. getNextRandom creates these generators lazily and keeps one per parameter in the
 * simulators map, so each parameter follows a single continuing signal across calls.
 */
package ch.bruker.jac.config;

import ch.bruker.util.BUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ParameterSimulator implements Runnable {

	private static final boolean SIMULATE_ERROR_MESSAGES = true;
	private static final boolean SIMULATE_ALL_PERIODICAL_PARAMS = false; // simulates all parameters and error messages periodically
	private static final boolean SIMULATE_ALL_EVENT_BASED_PARAMS = false; // simulates all event based parameters 
	private static final boolean SIMULATE_ADDITIONAL_EVENT_BASED_TEST_PARAMS = false; // simulates additional event based test parameters 

	private static final long PERIODICAL_INTERVAL = 1000;
	private static final double ERROR_MSG_PROB = 0.04;

	private static final double SHORT_EVENT_DIST_PROB = 0.01;
	private static final int SHORT_EVENT_DIST = 10;
	private static final int LONG_EVENT_DIST = 1000000;

	private static final String SHORT_ERROR_MSG = "Short & freq sim err msg.";
	private static final String LONG_ERROR_MSG = "This is a very long but on the other hand also a very rare simulated (i.e. fake) error message. Purpose of this error message is to test whether multi-line error messages are handled correctly. Therefore this message text is blown up artificially a little bit, as you might have noticed already.";

	private Configuration configuration;
	private Map<Parameter,RandomSingalGenerator> simulators = new HashMap<Parameter,RandomSingalGenerator>();

	private SimpleInt32Parameter testParam1;
	private SimpleInt32Parameter testParam4;
	private SimpleDoubleParameter testParam2;
	private SimpleFloatParameter testParam3;

	// Thread that periodically simulates error messages
	private Thread periodicalSimulator = new Thread("Periodical Parameter Simulator Thread") {
		public void run() {
			BUtil.println("Periodical parameter simulator thread started");
			while (!this.isInterrupted()) {

				if (SIMULATE_ERROR_MESSAGES) {
					ErrorParameter e = (ErrorParameter) configuration.getParameter("ERROR");
					// With ERROR_MSG_PROB at 0.04, a short message appears on about one pass in 25
					// and the long one on about one in 250. The suffix, the current milliseconds
					// mod 1000, makes consecutive short messages differ.
					if (certainProbability(ERROR_MSG_PROB)) {
						String text = SHORT_ERROR_MSG + " " + System.currentTimeMillis()%1000;
						System.out.println(text);
						e.setValueAndUpdate(text);
					}
					if (certainProbability(ERROR_MSG_PROB/10)) {
						System.out.println("Long error message");
						e.setValueAndUpdate(LONG_ERROR_MSG);
					}
				}

				try {
					// Jitters the period uniformly between 0.9 and 1.1 times PERIODICAL_INTERVAL,
					// which is 900 to 1100 ms.
					Thread.sleep((int) (PERIODICAL_INTERVAL*(0.9+0.2*Math.random())));
				} catch (InterruptedException ie) {
					this.interrupt();
				}
			}
		}
	};
	private Thread eventBasedSimulator = new Thread("Event-based Parameter Simulator Thread") {
		public void run() {
			BUtil.println("Event-based periodical parameter simulator thread started");
			while (!this.isInterrupted()) {
				// wait a certain time (depending on probabilistical model)
				long expectedSleepTime = certainProbability(SHORT_EVENT_DIST_PROB)?SHORT_EVENT_DIST:LONG_EVENT_DIST;
				try {
					Thread.sleep((long) (expectedSleepTime*Math.random()*2));
				} catch (InterruptedException ie) {
					this.interrupt();
				}
				// pick a random event logged parameter
				Vector<Parameter> params = configuration.getEventLoggedParameters();
				int randomIndex = (int) (Math.random()*params.size());
				Parameter param = configuration.getEventLoggedParameters().get(randomIndex);
				// change the value of the parameter
				if (param.isBoolParameter()) {
					BooleanParameter b = (BooleanParameter) param;		
					double nextRandom_1 = getNextRandom(param, 0.0, 1.0);								
					// Booleans use a discrete generator over 0..1, so the draw is 0 or 1 and the
					// threshold maps it to false or true.
					boolean nextRandom = nextRandom_1 > 0.5;
					b.setValue(nextRandom);
					BUtil.println("Event-based boolean change. New value: "+nextRandom);
				} else if (param.isEnumParameter()) {
					EnumParameter e = (EnumParameter) param;
					int n = e.getNumberOfEntries();
					// The generator yields an index from 0 to n-1 into the valid keys rather than
					// a key, so enums with gaps between their values still get only valid entries.
					int index = (int) getNextRandom(param, 0, n-1);
					int nextRandom = e.getListOfValidEntries().keySet().toArray(new Integer[n])[index];
					e.setValue(nextRandom);
					BUtil.println("Event-based enum change. New value: "+nextRandom+"("+e.getSpecificValueDescription(nextRandom)+")");
				} else if (param.isFloatParameter()) {
					FloatParameter f = (FloatParameter) param;	
					float nextRandom = (float) getNextRandom(param, f.getMin(), f.getMax());
					f.setValue(nextRandom);
					BUtil.println("Event-based float change. New value: "+nextRandom);
				} else if (param.isIntParameter()) {
					Int32Parameter i = (Int32Parameter) param;	
					int nextRandom = (int) getNextRandom(param, i.getMin(), i.getMax());								
					i.setValue(nextRandom);
					BUtil.println("Event-based int change. New value: "+nextRandom);
				} else if (param.isDoubleParameter()) {
					DoubleParameter d = (DoubleParameter) param;	
					double nextRandom = getNextRandom(param, d.getMin(), d.getMax());
					d.setValue(nextRandom);
					BUtil.println("Event-based double change. New value: "+nextRandom);
				}
			}
		}
	};

	public ParameterSimulator(Configuration configuration) {
		this.configuration = configuration;	
		periodicalSimulator.setDaemon(true);
		eventBasedSimulator.setDaemon(true);
	}
	public void run() {
		if (SIMULATE_ALL_EVENT_BASED_PARAMS) this.eventBasedSimulator.start();
		this.periodicalSimulator.start();			
	}

	private double getNextRandom(Parameter param, double min, double max) {
		double result = 0.0;	
		RandomSingalGenerator simulator = simulators.get(param);
		if (simulator == null) {
			// theta = 10^(-3u) for a uniform u in [0,1), so theta lies in (0.001, 1]. It scales
			// how fast the signal drifts and how often it jumps; u = 0.5 gives theta ≈ 0.032.
			double theta = Math.pow(10, Math.random()*(-3)); 
			boolean isDiscrete = param.isBoolParameter() || param.isEnumParameter();
			if (isDiscrete) simulator = new DiscreteRandomSignalGenerator((int) min, (int) max, theta);
			else simulator = new ContinuousRandomSignalGenerator(min, max, theta);
			simulators.put(param, simulator);
		}
		result = simulator.next();
		return result;
	}
	/**
	 * Returns true with probability d, because Math.random is uniform in [0,1). A d of 0 or less
	 * never fires, and a d of 1 or more always does.
	 */
	private static boolean certainProbability(double d) {
		if (Math.random() < d) {
			return true;
		} else {
			return false;
		}		
	}
	/**
	 * Produces a slowly drifting value. It starts in the middle half of [min,max] and heads toward
	 * a target in the middle 80% of the range. It picks a new target with probability 0.01·theta
	 * per call.
	 */
	static class ContinuousRandomSignalGenerator implements RandomSingalGenerator {

		double min;
		double max;
		double target;
		double lastValue;
		double theta;

		public ContinuousRandomSignalGenerator(double min, double max, double theta) {
			this.min = min;
			this.max = max;			
			this.theta = theta;
			lastValue = (max-min)*(Math.random()*0.5+0.25)+min;
			changeTarget();			
		}
		public double next() {
			double deltaToTarget = (target-lastValue);
			// Moves a random fraction, at most theta percent, of the remaining distance. With min
			// 0, max 100, theta 1, last value 50 and target 80, the step is at most 0.3.
			double delta = deltaToTarget*Math.random()*0.01*theta;
			lastValue += delta;
			if (Math.random() < 0.01*theta) changeTarget();
			// The noise is never negative and is at most 0.1%·theta of the range. The sum is then
			// clamped into [min,max].
			double noise = Math.random()*(max-min)*0.001*theta;
			double bounded = Math.min(Math.max(lastValue+noise,min),max);
			if (bounded < min || bounded > max) {
				BUtil.println("Sensor value out of bounds");
			}
			return bounded;	
		}

		private void changeTarget() {
			target = (max-min)*(Math.random()*0.8+0.1)+min;
		}
	}
	/**
	 * Holds a constant integer and redraws it with probability 0.01·theta per call. A redraw may
	 * return the same value.
	 */
	static class DiscreteRandomSignalGenerator implements RandomSingalGenerator {

		int min;
		int max;		
		int lastValue;
		double theta;

		public DiscreteRandomSignalGenerator(int min, int max, double theta) {
			this.min = min;
			this.max = max;			
			this.theta = theta;			
			changeValue();			
		}
		public double next() {
			if (Math.random() < 0.01*theta) changeValue();
			return (double) lastValue;	
		}

		private void changeValue() {
			// Rounding gives the two end values half the weight of the inner ones: over 0..2 the
			// draws split about 25%, 50% and 25%.
			lastValue = (int) Math.round(Math.random()*(max-min)+min);			
		}
	}

	interface RandomSingalGenerator {
		public abstract double next();
	}
}
