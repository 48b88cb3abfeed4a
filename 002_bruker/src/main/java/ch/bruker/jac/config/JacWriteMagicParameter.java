/*
 * Acts as a private, volatile integer switch over two string parameters: writing one of two fixed
 * constants grants private access to the matching string parameter, and any other value restores
 * the original access levels of both. The change happens only in updateRelatedObjects, so it takes
 * effect when that hook runs after the value is set.
 */
package ch.bruker.jac.config;

// -----------------------------------------------------------------------------------------------------------------------
public class JacWriteMagicParameter extends SimpleInt32Parameter {

	private final StringParameter jacBis;
	private final StringParameter appBis;
	private final int JAC_BIS_MAGIC = -1961874357;
	private final int APP_BIS_MAGIC = -1251619466;
	
	// -------------------------------------------------------------------------------------------------------------------
	public JacWriteMagicParameter (StringParameter jacBis, StringParameter appBis)
	{
		super (0, Integer.MIN_VALUE, Integer.MAX_VALUE, 1,  ParameterStorageClass.VOLATILE, "", ParameterAccessLevel.PAR_PRIVATE);
		this.jacBis = jacBis;
		this.appBis = appBis;
	}

	// -------------------------------------------------------------------------------------------------------------------
	/**
	 * Grants private access to the matching string parameter if a magic value is written,
	 * otherwise restores the original access levels of both.
	 */
	public JacPublicDefinitions.ConfigurationError updateRelatedObjects() 
	{
		if (getValue() == JAC_BIS_MAGIC){
			jacBis.privateAccess();
		} else if (getValue() == APP_BIS_MAGIC) {
			appBis.privateAccess();
		} else {
			// Only a value that matches neither constant reaches this branch, so switching
			// straight from one constant to the other leaves the first parameter's private access
			// in place.
			jacBis.restoreOriginalAccessLevel();
			appBis.restoreOriginalAccessLevel();
		}
		return JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
	}
}
// -------------------------------------------------------------------------------------------------------------------
