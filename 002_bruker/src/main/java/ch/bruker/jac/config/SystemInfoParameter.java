package ch.bruker.jac.config;

/**
 * Extends a String parameter by a flag indicating if the value was already
 * initialized with a real value.
 *
 */
public class SystemInfoParameter extends SimpleStringParameter {

    /**
     * yes if the parameter has been set with a valid value.
     */
    private boolean valid = false;
    
    /**
     * Default value indicator.
     */
    private String defaultValue = "";

    /**
     * Creates a new parameter.
     */
    public SystemInfoParameter() {
        // Volatile, read-only parameter starting as an empty string. It is not valid until
        // setValidValue is called.
        super("",
                ParameterStorageClass.VOLATILE,
                ParameterAccessLevel.PAR_READ_ONLY);
    }

    /**
     * Sets the default value and applies it without changing the validity.
     *
     * @param value The string value
     */
    public synchronized void setDefaultValue(String value) {
        this.defaultValue = value;
        // The default is stored even if the update fails, since the returned status is ignored.
        // Validity is left as it was.
        setValueAndUpdate(value);
    }

    /**
     * Sets a valid value enabling the validity.
     *
     * @param value The string value
     */
    public synchronized void setValidValue(String value) {
        setValueAndUpdate(value);
        // Validity is set regardless of the update status. Nothing in this class clears it again.
        this.valid = true;
    }

    /**
     * Returns yes, if the parameter has a valid value.
     *
     * @return yes, if the parameter has a valid value.
     */
    public synchronized boolean isValid() {
        return valid;
    }

    /**
     * Returns the default value.
     *
     * @return the default value.
     */
    public synchronized String getDefaultValue() {
        return defaultValue;
    }
}
