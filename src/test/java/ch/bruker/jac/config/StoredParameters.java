package ch.bruker.jac.config;

/**
 * Stores a non-volatile parameter in the controller's flash folder, as the controller does when it
 * is written, so that a program started afterwards loads it.
 */
public final class StoredParameters {

    public static void store(String name, Parameter parameter) throws Exception {
        new java.io.File(ch.bruker.jac.JacUtil.JAC_PARAM_FLASH_PATH).mkdirs();
        parameter.setName(name);
        Parameter.flashWritingEnabled = true;
        try {
            parameter.conditionalSaveToFile();
        } finally {
            Parameter.flashWritingEnabled = false;
        }
    }

    /** points the CMU's BSMS client at this BSMS and nowhere else */
    public static void storeBsmsAddress(String address, int port) throws Exception {
        SimpleBooleanParameter proxy = new SimpleBooleanParameter(true, Parameter.ParameterStorageClass.NON_VOLATILE,
                Parameter.ParameterAccessLevel.PAR_PRIVATE);
        proxy.setValue(false);
        store("CMU_USE_BSMS_PROXY_ADDRESS", proxy);
        SimpleBooleanParameter fix = new SimpleBooleanParameter(false, Parameter.ParameterStorageClass.NON_VOLATILE,
                Parameter.ParameterAccessLevel.PAR_PRIVATE);
        fix.setValue(true);
        store("CMU_USE_FIX_BSMS_ADDRESS", fix);
        SimpleStringParameter ip = new SimpleStringParameter("", Parameter.ParameterStorageClass.NON_VOLATILE,
                Parameter.ParameterAccessLevel.PAR_PRIVATE);
        ip.setValue(address);
        store("CMU_BSMS_IP", ip);
        SimpleInt32Parameter corbaPort = new SimpleInt32Parameter(0, 0, 100000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "6",
                Parameter.ParameterAccessLevel.PAR_PRIVATE);
        corbaPort.setValue(port);
        store("CMU_BSMS_CORBA_SERVER_PORT", corbaPort);
    }
}
