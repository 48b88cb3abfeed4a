/*
 * CORBA servant that gives remote clients access to a Configuration: it reads parameters out,
 * writes pushed values back, and passes login, logout and challenge requests to the
 * configuration's authentication object. getParameters looks up each requested id and has
 * readParameterContent copy its typed min, max, step size, value and allowed entries into
 * JacValueType unions. pushParameters hands each incoming JacProperty to writeParameterContent,
 * which picks a typed update call from the union's discriminator and passes along the caller's
 * key. Both paths report a failure as JacParamNotAvailable naming the parameter id involved.
 */
package ch.bruker.jac.server.corba;

import ch.bruker.jac.config.Authentication;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.ByteArrayParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.DoubleParameter;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.StringParameter;
import ch.bruker.jac.server.corba.ifc.jac.JacControlPOA;
import ch.bruker.jac.server.corba.ifc.jac.JacControlPackage.JacPropertyEntryName;
import ch.bruker.jac.server.corba.ifc.jac.JacControlPackage.JacPropertyExt;
import ch.bruker.jac.server.corba.ifc.jac.JacParamNotAvailable;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacIoError;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacProperty;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacValueType;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacValueTypes;
import ch.bruker.util.BUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class JacControlServant extends JacControlPOA 
{
	/**
	 * Single shared configuration that every remote call reads from or writes to.
	 */
	private final Configuration	configuration;
	
	public JacControlServant(Configuration configuration) 
	{
		this.configuration = configuration;
	}
	
	@Override
	public JacPropertyExt[] getParameters(String parIds[])
			throws JacParamNotAvailable {
	    // Declared outside the try so the generic catch can tell which id was being handled when
	    // the failure happened.
	    int i = 0;
	    JacPropertyExt propertyExtArray[] = (JacPropertyExt[]) null;
		try {
		    propertyExtArray = new JacPropertyExt[parIds.length];
		    for (i = 0; i < parIds.length; i++) {
		    	final Parameter param = configuration.getParameter(parIds[i]);
		    	// One unknown id fails the whole request; the caller gets no partial array.
		    	if (param == null)
		    		throw new JacParamNotAvailable(parIds[i], "parameter unknown");
		    	
		    	final JacPropertyExt propertyExt = new JacPropertyExt();
		    	readParameterContent(param, propertyExt);
		    	propertyExtArray[i] = propertyExt;
		    }
		    return propertyExtArray;
		}
		catch (JacParamNotAvailable pna)
		{
			BUtil.println("Parameter not available: " + pna.parId);
			pna.printStackTrace();
			// Rethrown as it is, so the generic catch below does not wrap it a second time.
			throw pna;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Also covers a null parIds array, which fails on parIds.length while i is still 0;
			// e.g. a failure on the third id gives JacParamNotAvailable(parIds[2], message).
			if (parIds != null && parIds[i] != null)
				throw new JacParamNotAvailable(parIds[i], e.getMessage());
			else
				throw new JacParamNotAvailable("undefined_parameter", e.getMessage());
		}
	}
    /**
     * read the parameter content
     */
    private final void readParameterContent(Parameter fromParameter, JacPropertyExt toParameter)
    {
    	// All four unions are created before the type branches, so the string, boolean and
    	// byte-array types, which fill only value, still have min, max and step objects for the
    	// switch below to mark empty.
    	toParameter.min  = new JacValueType();
    	toParameter.max  = new JacValueType();
    	toParameter.stepSize  = new JacValueType();
    	toParameter.value = new JacValueType();
    	
    	// first arrange the entry fields
    	JacPropertyEntryName[] empty = new JacPropertyEntryName[0];
    	// Default for types without a list of choices; the enum and boolean branches replace it.
    	toParameter.allowedValues = empty;
    	
    	if (fromParameter instanceof Int32Parameter)
    	{
    		final Int32Parameter intParam = (Int32Parameter)fromParameter;
    		toParameter.min.Int32Val(intParam.getMin());
    		toParameter.max.Int32Val(intParam.getMax());
    		toParameter.stepSize.Int32Val(intParam.getStepSize());
    		toParameter.value.Int32Val(intParam.getValue());
    		// EnumParameter is handled inside the Int32 branch, so an enum gets the integer range
    		// plus its entry list.
    		if (intParam instanceof EnumParameter)
    		{
    			final EnumParameter enumParameter = (EnumParameter)intParam;
    			final TreeMap<Integer, String> entries = enumParameter.getListOfValidEntries();
    			// The array is sized to the map and TreeMap iterates in ascending key order, so
    			// entries {0:"Off",1:"On"} become [(0,"Off"),(1,"On")] with every slot filled.
    			final JacPropertyEntryName toEntries[] = new JacPropertyEntryName[entries.size()];
    			final Set<Map.Entry<Integer, String>> s = entries.entrySet();
    			final Iterator<Map.Entry<Integer, String>> entryIt = s.iterator();
    			for (int i=0; entryIt.hasNext(); i++)
    			{
    				final Map.Entry<Integer, String> entry = entryIt.next();
    				// Each entry gets its own union object instead of sharing one.
    				JacValueType val = new JacValueType();
    				val.Int32Val(entry.getKey());
    				toEntries[i] = new JacPropertyEntryName(val, entry.getValue());
    			}
				toParameter.allowedValues = toEntries;
    		}
    	}
    	else if (fromParameter instanceof FloatParameter)
    	{
    		final FloatParameter floatParam = (FloatParameter)fromParameter;
    		toParameter.min.FloatVal(floatParam.getMin());
    		toParameter.max.FloatVal(floatParam.getMax());
    		toParameter.stepSize.FloatVal(floatParam.getStepSize());
    		toParameter.value.FloatVal(floatParam.getValue());
    	}
    	else if (fromParameter instanceof BooleanParameter)
    	{
    		final BooleanParameter boolParam = (BooleanParameter)fromParameter;
    		toParameter.value.BooleanVal(boolParam.getValue());
    		// set the allowed values with their descriptions
    		final JacPropertyEntryName toEntries[] = new JacPropertyEntryName[2];
    		JacValueType val = new JacValueType();
    		val.BooleanVal(true);
    		toEntries[0] = new JacPropertyEntryName(val, boolParam.getValueDescription(true));
    		// A new object for the false entry, so the first entry keeps its own true value.
    		val = new JacValueType();
    		val.BooleanVal(false);
    		toEntries[1] = new JacPropertyEntryName(val, boolParam.getValueDescription(false));
			toParameter.allowedValues = toEntries;
    	}
    	else if (fromParameter instanceof DoubleParameter)
    	{
    		final DoubleParameter doubleParam = (DoubleParameter)fromParameter;
    		toParameter.min.DoubleVal(doubleParam.getMin());
    		toParameter.max.DoubleVal(doubleParam.getMax());
    		toParameter.stepSize.DoubleVal(doubleParam.getStepSize());
    		toParameter.value.DoubleVal(doubleParam.getValue());
    	}
    	else if (fromParameter instanceof StringParameter)
    	{
    		final StringParameter stringParam = (StringParameter)fromParameter;
    		toParameter.value.StringVal(stringParam.getValue());
    	}
    	else if (fromParameter instanceof ByteArrayParameter)
    	{
    		final ByteArrayParameter byteArrayParam = (ByteArrayParameter)fromParameter;
    		toParameter.value.ByteArray(byteArrayParam.getValue());
    	}
    	
    	// Switches on the declared type rather than the runtime class to decide which range fields
    	// count as empty.
    	switch (fromParameter.getType())
    	{
    	case STRING_PARAMETER:
    	case BOOL_PARAMETER:
    	case BYTE_ARRAY_PARAMETER:
    		// these types have no range, mark min, max and step size as empty
    		toParameter.min.EmptyValue(true);
    		toParameter.max.EmptyValue(true);
    		toParameter.stepSize.EmptyValue(true);
    		break;
    	default:
    		break;
    	}
    	
    	// Fields shared by all parameter types are set after the type-specific part.
    	toParameter.parId = fromParameter.getName();
		toParameter.parName = fromParameter.getDisplayedName();
	  	toParameter.unit = fromParameter.getUnit();
	  	toParameter.format = fromParameter.getFormat();
		// Sends the numeric value of the access level.
		toParameter.accessLevel = fromParameter.getAccessLevel().value;
    }
	
	 
	 
	@Override
	public void pushParameters(int jacKey, final JacProperty[] parameters)
			throws JacParamNotAvailable
	{
		JacProperty prop;
		// Kept outside the try so the generic catch can name the property that failed.
		int i = 0;
		try {
		    // A null array is treated as nothing to push.
		    if (parameters != null) {
		      for (i = 0; i < parameters.length; i++) {
			prop = parameters[i];
			// Applied in order; a failure stops the loop, and values already written stay in the
			// configuration.
			writeParameterContent(prop, jacKey);
		      }
		    }
		}
		catch (JacParamNotAvailable pna)
		{
			BUtil.println("JacControlServant.pushParameters(): " + pna.statement);
			pna.printStackTrace();
			throw pna;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Same fallback id as in getParameters when the array or the failing entry is null.
			if (parameters != null && parameters[i] != null)
				throw new JacParamNotAvailable(parameters[i].parId, e.getMessage());
			else
				throw new JacParamNotAvailable("undefined_parameter", e.getMessage());
		}
	 }
	
    /**
     * write the parameter content into the configuration
     */
    private final void writeParameterContent(JacProperty fromParameter, int jacKey)
    throws JacParamNotAvailable
    {
    	final String name = fromParameter.parId;
    	final JacPublicDefinitions.ConfigurationError status;
    	// Dispatches on the union discriminator; each branch logs the value and calls the matching
    	// typed update with the caller's key.
    	if (fromParameter.value.discriminator() == JacValueTypes.ValueInt32)
    	{
    		BUtil.println("Param pushed: "+fromParameter.parId+": "+
    				fromParameter.value.Int32Val());
			status = configuration.updateIntParameter(name, fromParameter.value.Int32Val(), jacKey);
    	}
    	else if (fromParameter.value.discriminator() == JacValueTypes.ValueFloat)
    	{
    		BUtil.println("Param pushed: "+fromParameter.parId+": "+
    				fromParameter.value.FloatVal());
    		status = configuration.updateFloatParameter(name, fromParameter.value.FloatVal(), jacKey);
    	}
    	else if (fromParameter.value.discriminator() == JacValueTypes.ValueBoolean)
    	{
    		BUtil.println("Param pushed: "+fromParameter.parId+": "+
    				fromParameter.value.BooleanVal());
    		status = configuration.updateBooleanParameter(name, fromParameter.value.BooleanVal(), jacKey);
    	}
    	else if (fromParameter.value.discriminator() == JacValueTypes.ValueString)
    	{
    		final String val = fromParameter.value.StringVal();
    		// Only the log line is cut to the first 20 characters; the full string is stored.
    		if (val.length() > 20)
    			BUtil.println("Param pushed: "+fromParameter.parId+": \""+
					val.substring(0, 20)+"...\"");
    		else
    			BUtil.println("Param pushed: "+fromParameter.parId+": \""+
					val+"\"");
    		status = configuration.updateStringParameter(name, fromParameter.value.StringVal(), jacKey);
    	}
    	else if (fromParameter.value.discriminator() == JacValueTypes.ValueByteArray)
    	{
    		BUtil.println("Param pushed: "+fromParameter.parId);
    		status = configuration.updateByteArrayParameter(name, fromParameter.value.ByteArray(), jacKey);
    	}
    	else if (fromParameter.value.discriminator() == JacValueTypes.ValueDouble)
    	{
    		BUtil.println("Param pushed: "+fromParameter.parId+": "+
    				fromParameter.value.DoubleVal());
    		status = configuration.updateDoubleParameter(name, fromParameter.value.DoubleVal(), jacKey);
    	}
    	else
    	{
    		BUtil.println("Param pushed: "+fromParameter.parId+": "+
    				"type missmatch");
    		// An unrecognised value kind never reaches the configuration and is reported as a type
    		// mismatch.
    		status = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_TYPE_MISMATCH;
    	}
     	
    	// Any status other than JAC_DEF_OK becomes an exception carrying that status's message.
    	if (status != JacPublicDefinitions.ConfigurationError.JAC_DEF_OK)
    		throw new JacParamNotAvailable(name, status.getMessage());
    }
    
	//
	// Implementation of the jacServer interface
	//
	
	@Override
	public int login(String user, String passWd, int pswLevel) throws JacIoError {
		// Used as an out-parameter; validateUser may add a session key to it.
		final Vector<Integer> keyHolder = new Vector<Integer>();
		final Authentication.UserLoginError error = configuration.getAuthenication().validateUser(user, passWd, pswLevel, keyHolder);
		// Every error except the two named cases falls through to the final "Password incorrect"
		// exception.
		switch (error)
		{
		case OK:
			// A user-level login gets no session key of its own, only the default one.
			return keyHolder.isEmpty() ? Authentication.DEFAULT_ACCESS_KEY : keyHolder.get(0);
		case USER_UNKNOWN:
			throw new JacIoError(0, "Unknown user");
		case LEVEL_INCORRECT:
			throw new JacIoError(0, "Unknown user level");
		default:
			break;
		}
		throw new JacIoError(0, "Password incorrect");
	}
	
	@Override
	public synchronized void logout(int jacKey, String user) throws JacIoError
	{
		// Synchronized on the servant, unlike login, so logouts run one at a time.
		configuration.getAuthenication().logout(jacKey, user);
	}
	
	@Override
	public int getChallengeNumber()
	{
		// Passes the call straight to the authentication object; this servant does no work of its
		// own.
		return configuration.getAuthenication().getChallengeNumber();
	}
}
