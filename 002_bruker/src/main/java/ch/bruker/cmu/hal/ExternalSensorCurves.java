package ch.bruker.cmu.hal;

import ch.bruker.cmu.config.CmuDefinitions;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.util.BUtil;

import java.util.HashMap;
import java.util.Map;

public final class ExternalSensorCurves {

    /**
     * One parameter per sensor type. A second addSensor for the same type replaces the first.
     */
    private Map<CmuDefinitions.ExternalSensorType, Parameter> params = new HashMap<>();

    public void addSensor( CmuDefinitions.ExternalSensorType type, Parameter param ) {
        this.params.put(type, param );
    }

    /**
     * Currently we assume that this procedure should allways return millibar
     * @param    rawValue   raw sensor value
     */
    public static float getValue( float rawValue, CmuDefinitions.ExternalSensorType sensorType ) {
        float value = Float.NaN;
        
        switch( sensorType ) {
        // A 4 to 20 mA signal in amperes is mapped linearly onto 700 to 1200 mbar: 12e-3 gives 950
        // and 20e-3 gives 1200. At or below 4e-3 the result stays NaN.
        case PRESS_SENS_KELLER_PAA_33X_700MB_TO_1200MB_MA:
            if( rawValue > 4.0e-3f )
                 value = (rawValue - 4.0e-3f) / 16.0e-3f * (1200.0f - 700.0f) + 700.0f;
             break;
        // The vacuum gauges' voltage as it is.
        case VAC_SENS_MKS972_VOLT_DIRECT:
        case VAC_SENS_PKR361_VOLT_DIRECT:
            value = rawValue;
            break;
        // MKS 972: logarithmic output of 1 V per decade, 6 V at 1 mbar; 5 V gives 0.1 mbar.
        case VAC_SENS_MKS972_MKS_STANDARD:
            value = (float) Math.pow(10, rawValue - 6.0f);
            break;
        // Pfeiffer PKR 361: p = 10^(1.667 U - 11.33) mbar; 3.2 V gives about 1e-6 mbar.
        case VAC_SENS_PKR361_STANDARD:
            value = (float) Math.pow(10, 1.667f * rawValue - 11.33f);
            break;
        // Any other type yields NaN.
        default:
            BUtil.println("Unknown he pressure sensor type: " + sensorType.name() );
        
        }
        
        return value;
    }

    public void setParameterValue( float rawValue, CmuDefinitions.ExternalSensorType sensorType ) {
        
        try {
            Parameter p = this.params.get(sensorType);
            if( p != null ) {
                // A NaN result is still written. A parameter that is not a FloatParameter throws
                // and is caught below.
                float value = getValue( rawValue, sensorType );
                ((FloatParameter)p).setValueAndUpdate( value );
            } else {
                BUtil.println("No parameter is associated with sensor type: " + sensorType.name() );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
