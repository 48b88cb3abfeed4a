/*
 * Tests the current flow and temperature pair against the limit area in limitsParameter; operation
 * decides whether lying inside or outside that area counts as OK, and the constructor rejects
 * every other operation. checkOk gives the verdict, getExactReason builds a message with both
 * formatted values, and getCheckString describes the rule; each catches any exception, prints its
 * stack trace and returns a fixed fallback.
 */
package ch.bruker.cmu.logic.feature.compr;

import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc;
import ch.bruker.jac.config.FloatParameter;

import java.util.Locale;

public class ComrpessorAreaCheck  implements ErrorCheckIfc {
	
	private final FloatParameter flowParameterToCheck;
	private final FloatParameter tempParameterToCheck;
	private final CompressorLimitsByteArrayParam limitsParameter;
	private final OkOperation operation;
	
	/**
	 * Prefixes the format with "%" and appends the unit, so a special format must be a full
	 * conversion without the percent sign.
	 */
	private String print (FloatParameter param) {
		
		String format = ".3f";
		
		if (param.getFormat() != null && !param.getFormat().isEmpty()) {
			if (param.hasSpecialFloatFormat()) {
				format = param.getFormat();
			}
			else {
				// A plain format ".1" becomes "%.1f": 12.3456 with unit "K" gives "12.3K", while
				// with no format the default gives "12.346K"; Locale.US keeps the decimal point.
				format = param.getFormat() + "f";
			}
		}
		
		return String.format(Locale.US, "%" + format, param.getValue()) + param.getUnit();
	}
	

	public ComrpessorAreaCheck (
			final FloatParameter  flowParameterToCheck,
			final FloatParameter  tempParameterToCheck,
			final OkOperation  operation,
			final CompressorLimitsByteArrayParam limitsParameter
			) {
		this.flowParameterToCheck 	= flowParameterToCheck;
		this.tempParameterToCheck 	= tempParameterToCheck;
		this.limitsParameter 		= limitsParameter;
		this.operation 				= operation;
		
		if (operation == OkOperation.INSIDE || operation == OkOperation.OUTDSIDE) {
			// OK
		}
		else {
			throw new RuntimeException("Only OkOperation.INSIDE and OkOperation.OUTDSIDE allowed");
		}
	}
	
	/**
	 * Any exception while reading the values or limits yields false, so a failure counts as not
	 * OK; the ErrorState argument is ignored.
	 */
	@Override
	public boolean checkOk(final ErrorState dummy) {
		try {
		switch (operation) {
		case INSIDE:
			return limitsParameter.isInsideLimit1(flowParameterToCheck.getValue(), tempParameterToCheck.getValue());
		case OUTDSIDE:
			return !limitsParameter.isInsideLimit1(flowParameterToCheck.getValue(), tempParameterToCheck.getValue());
		default:
			return true;
		}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached only on exception
		return false;
	}

	
	@Override
	public String getExactReason() {
		try {
		switch (operation) {
		case INSIDE:
			return print(flowParameterToCheck) + "/" + print(tempParameterToCheck) + " lies outside " + limitsParameter.getActiveModel() + " approved range";
		case OUTDSIDE:
			return print(flowParameterToCheck) + "/" + print(tempParameterToCheck) + " lies inside " + limitsParameter.getActiveModel() + " approved range";
		}
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Should never happen
		return "";
	}

	@Override
	public String getCheckString() {
		
		try {
		switch (operation) {
		case INSIDE:
			return "Check: inside " + limitsParameter.getActiveModel() + " area; Hysteresis: -";
		case OUTDSIDE:
			return "Check: outside " + limitsParameter.getActiveModel() + " area; Hysteresis: -";
		}
		
		}catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return "Check: not allowed";
	}
}
