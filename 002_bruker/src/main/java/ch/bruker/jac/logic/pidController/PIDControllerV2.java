package ch.bruker.jac.logic.pidController;

import ch.bruker.jac.logic.parameterHistory.BooleanHistory;
import ch.bruker.jac.logic.parameterHistory.FloatHistory;

/**
 * A PID Controller that controls the actual-value to a set-point and uses an
 * integrator with anti-windup features, a low-pass derivative that is only computed for sample-times above
 * 0.01 sec and an optional overshoot reduction 
 */
public class PIDControllerV2 {
	
	BooleanHistory enabled;
	
	FloatHistory actualValue;
	FloatHistory setPoint;
	FloatHistory output;
	
	FloatHistory proportionalKp;
	FloatHistory integralTi;
	FloatHistory differentialTd;
	
	FloatHistory minOutput;
	FloatHistory maxOutput;
		
	ControllerOutputSplitter splitter;
	
	/**
	 * NaN marks the filter as uninitialised. stopRegulator() sets it back to NaN so the derivative
	 * restarts at 0.
	 */
	double actualValueLowPass = Double.NaN;
	/**
	 * This value is fixed and serves both integration and differentiation, so calculateOutput() is
	 * expected to run once per second.
	 */
	double sampleTimeSeconds = 1d ; // one second sample time (low pass)
	double differential = 0;
	double integrator;
	
	boolean overshootRedutionEnabled = true;
	boolean lastWasEnabled = true;
	
	public PIDControllerV2 (BooleanHistory enabled, FloatHistory actualValue, FloatHistory setPoint, FloatHistory output, 
			FloatHistory proportionalConst, FloatHistory integralTime, FloatHistory differentialTd, 
			FloatHistory minOutput, FloatHistory maxOutput, ControllerOutputSplitter splitter) {
		
		this.enabled = enabled;
		
		this.actualValue = actualValue; 
		this.setPoint = setPoint;
		this.output = output;
		
		this.proportionalKp = proportionalConst;
		this.integralTi = integralTime;
		this.differentialTd = differentialTd;
		this.minOutput = minOutput;
		this.maxOutput = maxOutput;
		
		this.splitter= splitter;
	}
	
	/**
	 * This PID-Controller consists of parallel connected P, I, and D-blocks
	 * output = Kp*( e(t) + {Int e} + {dev e} )
	 * differential is filtered with a exponential moving averager 
	 * integrator is limited with Anti-windup
	 */
	public synchronized void calculateOutput(){
		if(enabled.getValue()){
			// PID is "on"; if the actual value is infinite or NaN set the output to 0
			if(actualValue.getValue().isInfinite() || actualValue.getValue().isNaN()){
				output.setValueBestEffort(0F);
				return;
			}
			
			//Calculate derivative value with exponential moving average filter to form a Low-Pass filter 
			if(Double.isNaN(this.actualValueLowPass)){
				this.actualValueLowPass = actualValue.getValue();
				differential = 0;
			}else if(setPoint.getValue(-1).floatValue() != setPoint.getValue().floatValue()){ // in case of sudden setPoint changes reset the differential filter 
				this.actualValueLowPass = actualValue.getValue();				
			}else{
				
				double actualValueLowPassOld = this.actualValueLowPass;
				// This is an exponential moving average with factor 0.5. With old 10 and actual 20
				// the filter becomes 15 and differential is (10-15)/1 = -5. A rising actual value
				// therefore pulls the output down.
				this.actualValueLowPass = 0.5F*actualValue.getValue()+0.5*actualValueLowPass;
				if(sampleTimeSeconds>0.01F){
					differential = (actualValueLowPassOld-this.actualValueLowPass)/this.sampleTimeSeconds ;
				}else{// don't divide by nearly zero if sample time is not known
					differential = 0;
				}
			}
			
			//Calculate proportional, differential and integral values
			double e = setPoint.getValue()-actualValue.getValue();
			
			//////// Integral with Anti-Windup
			double differentialIntegral = proportionalKp.getValue()/integralTi.getValue() *e*sampleTimeSeconds;
			double integratorTemp = integrator+differentialIntegral;
			
			//////// Calculate the actual Output
			double actualP_ID = integratorTemp + proportionalKp.getValue()*(e+differential*differentialTd.getValue()); 
			
			// The increment is scaled so the integrator covers only its share of the headroom.
			// With integrator 50, increment 10, output 100 and max 80, it becomes 10*30/50 = 6.
			// The ">1" guards keep each divisor at least 1.
			if(actualP_ID>maxOutput.getValue() && actualP_ID-integrator>1){//check for output overflow
				differentialIntegral = differentialIntegral * ((maxOutput.getValue()-integrator) / (actualP_ID-integrator));
			}else if(actualP_ID<minOutput.getValue() && integrator-actualP_ID>1){//check for output underflow
				differentialIntegral = differentialIntegral * ((integrator-minOutput.getValue()) / (integrator-actualP_ID));
			}
			integrator+=differentialIntegral;
			
			///fixing Overshoot after minOutput or maxOutput limitation
			if(overshootRedutionEnabled){
				// Example: Kp 1 and Ti 30 give 0.1. An integrator of 40 with an unconstrained
				// output of 50 and a negative error moves to 41.
				double overShootReduction = 3d*proportionalKp.getValue()/integralTi.getValue();
				//recalculate the actualP_ID without constraints
				actualP_ID = integrator + proportionalKp.getValue()*(e+differential*differentialTd.getValue());
				
				if(integrator<minOutput.getValue()){
					integrator = (float) minOutput.getValue();
				}else if(integrator>maxOutput.getValue()){
					integrator = (float) maxOutput.getValue();
				}
				
				if(integrator<actualP_ID && e<0){ //smoothly adapt the integrator if overshoot happens
					integrator = overShootReduction*actualP_ID+(1-overShootReduction)*integrator;
				}else if(integrator>actualP_ID && e>0){//smoothly adapt the integrator if overshoot happens
					integrator = overShootReduction*actualP_ID+(1-overShootReduction)*integrator;
				}
			}
			
			// ensure no limiter is crossed
			if(integrator<minOutput.getValue()){
				integrator = (float) minOutput.getValue();
			}else if(integrator>maxOutput.getValue()){
				integrator = (float) maxOutput.getValue();
			}
			
			//Recalculate a new Output out of the stabilized integrator
			actualP_ID = integrator + proportionalKp.getValue()*(e+differential*differentialTd.getValue());
			
			if(actualP_ID<minOutput.getValue()){
				actualP_ID = (float) minOutput.getValue();
			}else if(actualP_ID>maxOutput.getValue()){
				actualP_ID = (float) maxOutput.getValue();
			}
			
			//Set P+I+D-controller output to output
			output.setValueBestEffort((float) actualP_ID);
			 
			// The splitter is optional and runs only after the new output has been written.
			if(splitter!=null){
				splitter.calculateOutputs();
			}
			lastWasEnabled = true;
		}else{ // The state where the PID is "off"
			// lastWasEnabled starts true. The first disabled call therefore also resets the
			// regulator, and later disabled calls do nothing.
			if(lastWasEnabled){
				stopRegulator();
				lastWasEnabled = false;
			}
		}
	}
		
	public synchronized void setOvershootReduction(boolean enabled){
		this.overshootRedutionEnabled = enabled;
	}
	
	public synchronized void stopRegulator(){
		// Leaves the integrator and the output at minOutput, so re-enabling starts from the lower
		// limit.
		integrator = (float) minOutput.getValue();
		actualValueLowPass = Double.NaN;
		output.setValueBestEffort((float)minOutput.getValue());
	}
}
