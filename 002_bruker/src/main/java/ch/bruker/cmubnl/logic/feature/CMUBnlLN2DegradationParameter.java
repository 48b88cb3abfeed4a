package ch.bruker.cmubnl.logic.feature;

import ch.bruker.cmu.logic.feature.FeatureIfc;
import ch.bruker.cmurz.logic.feature.IRFilter;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SensorValueFloatParameter;
import ch.bruker.util.BUtil;

import java.util.Vector;

/**
 * Class handling the degradation of the liquid N2 level
 *
 */
public class CMUBnlLN2DegradationParameter extends BooleanParameter implements
		FeatureIfc {
	/**
	 * serial id
	 */
	private static final long serialVersionUID = 7438863920848724194L;
	/**
	 * original LN2 level
	 */
	private FloatParameter lN2Level;
	/**
	 * Filtered LN2 level
	 */
	private SensorValueFloatParameter lN2LevelFiltered;
	/**
	 * LN2 level at t0
	 */
	private SensorValueFloatParameter hLN2t0;
	/**
	 * Was hLN2t0 set flag
	 */
	private boolean hLN2t0WasSet = false;
	/**
	 * LN2 level filter
	 */
	IRFilter irPressureFilter;

	/**
	 * Public parameter, registers the filtered LN2 level parameters
	 * @param config .
	 */
	public CMUBnlLN2DegradationParameter(final Configuration config) {
		// The feature is itself a volatile public boolean parameter with initial value false.
		super(false, Parameter.ParameterStorageClass.VOLATILE,
				Parameter.ParameterAccessLevel.PAR_PUBLIC);
        lN2LevelFiltered = new SensorValueFloatParameter(Float.NaN, 0, 100, 0.1f,
                Parameter.ParameterStorageClass.VOLATILE, ".1",
                Parameter.ParameterAccessLevel.PAR_READ_ONLY); //starts implicitely not valid
        config.addParameter("CMU_N2_LEVEL_FILTERED", lN2LevelFiltered,
                "LN2 level filtered", "%");
        
        hLN2t0 = new SensorValueFloatParameter(Float.NaN, 0, 100, 0.1f,
                Parameter.ParameterStorageClass.VOLATILE, ".1",
                Parameter.ParameterAccessLevel.PAR_READ_ONLY); //starts implicitely not valid
        config.addParameter("CMU_N2_LEVEL_FILTERED_T0", hLN2t0,
                "LN2 level filtered(t0)", "%");
	}

	@Override
	public void initialize(final Configuration config) {

      // Must run before loop(), which dereferences lN2Level and the filter.
      lN2Level = (FloatParameter)config.getParameter("CMU_N2_LEVEL");

      // filtering: moving average over 20 samples
      final Vector<Double> filtB = new Vector<Double>();
      // 20 taps of 0.05 sum to 1.0, so a constant level passes through unchanged. For example, a
      // steady 50 % gives 50 %.
      for (int x = 0; x < 20; x++) {
          filtB.add(0.05);
      }
      final Vector<Double> filtA = new Vector<Double>();
      // A single denominator coefficient of 1.0 means there is no feedback. The output depends
      // only on the last 20 inputs.
      filtA.add(1.0);
      irPressureFilter = new IRFilter(filtB, filtA);
	  
	}

	@Override
	public synchronized void loop() {
		// Feed filter
        double filteredValue = irPressureFilter.calculateNextValue(lN2Level.getValue());
        
        // If filter value is not valid yet.
        if (!irPressureFilter.useFilterValue()) {
            // While the filter is not yet valid, the raw reading is published. The filtered
            // parameter therefore follows the input from the first loop instead of staying NaN.
            lN2LevelFiltered.setValueAndUpdate(lN2Level.getValue());
        } else {
            lN2LevelFiltered.setValueAndUpdate((float) filteredValue);
        }
	}

	@Override
	public void onBfbFirmwareDownload() {

	}
	
	/**
	 * Storing t0 happens here. If the filter is not yet valid, t0 is left unchanged and an
	 * out-of-range error is returned.
	 */
	@Override
    public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
        JacPublicDefinitions.ConfigurationError error = JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
        
        if (!sethLN2t0()) {
            error = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_RELATED_PARAMETER_OUT_OF_RANGE;
        }
        
        return error;
    }


	
	 /**
     * Store the current N2 Filtered level as reference t0
     * Only if filtered value is valid
     * 
     * @return true if filtered value was valid
     */
    public synchronized boolean sethLN2t0() {
        
        // The null test covers a call before initialize(). The stored value is whatever the last
        // loop() published.
        if (irPressureFilter != null && irPressureFilter.useFilterValue()) {
            final float value = lN2LevelFiltered.getValue();
            hLN2t0.setValueAndUpdate(value);
            BUtil.println("Liquid N2 level at t0 is: "+value + "%");
            hLN2t0WasSet = true;
            return true;
        }
        
        return false;
    }
  
    /**
     * Reset the h-N2(t0) set flag
     * 
     */
    public synchronized void resethLN2T0WasSet() {
      hLN2t0WasSet = false;
    }
    
    /**
     * Is h-N2(t0) set
     * @return true if h-N2(t0) set
     */
    public synchronized boolean gethLN2T0WasSet()
    {
      return hLN2t0WasSet;
    }

}
