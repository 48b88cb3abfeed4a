/*
 * Tests Configuration in three areas: checks on client writes by access level and user key, the
 * error message box, and persistence of non-volatile parameters and the application BIS to
 * internal and USB flash. The @After method clears the static Parameter.flashWritingEnabled flag,
 * which every parameter shares, so that one test's enabled writing does not carry into another.
 * The flash test runs only in the sandbox environment and uses a second Configuration over the
 * same folders to stand for a restart.
 */
package ch.bruker.jac.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.bruker.jac.JacUtil;
import ch.bruker.jac.config.JacPublicDefinitions.ConfigurationError;
import ch.bruker.jac.config.Parameter.ParameterAccessLevel;
import ch.bruker.jac.config.Parameter.ParameterStorageClass;

import java.io.File;
import java.util.Vector;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

public class ConfigurationTest {

    /** A CMU RZ application BIS, without its checksum. */
    public static final String APP_BIS = "$Bis,1,2024-01-01,200,App,1#$Production,Z100001,0042,A,V1,CH,2024-01-01#"
            + "$Name,CMU RZ#$Type,1.0,5,0,cmu-rz#$EndBis,";

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void disableFlashWriting() {
        Parameter.flashWritingEnabled = false;
    }

    @Test
    public void clientWritesAreCheckedAgainstTheUsersLevel() {
        Authentication auth = new Authentication();
        Configuration config = new Configuration(auth);
        // One parameter per access level, named after the level, with range 0..10. The value 3 is
        // therefore always in range, and only the level decides the result.
        for (ParameterAccessLevel level : ParameterAccessLevel.values()) {
            config.addParameter(level.name(), new SimpleInt32Parameter(0, 0, 10, 1, ParameterStorageClass.VOLATILE, "", level));
        }
        // The default key is refused on the protected, private and read-only parameters, each with
        // its own error. An unknown name and a float write to an int parameter give their own
        // errors too.
        int user = Authentication.DEFAULT_ACCESS_KEY;
        assertEquals(ConfigurationError.JAC_DEF_OK, config.updateIntParameter("PAR_PUBLIC", 3, user));
        assertEquals(ConfigurationError.JAC_DEF_PARAMETER_IS_PROTECTED, config.updateIntParameter("PAR_PROTECTED", 3, user));
        assertEquals(ConfigurationError.JAC_DEF_PARAMETER_IS_PRIVATE, config.updateIntParameter("PAR_PRIVATE", 3, user));
        assertEquals(ConfigurationError.JAC_DEF_PARAMETER_IS_READ_ONLY, config.updateIntParameter("PAR_READ_ONLY", 3, user));
        assertEquals(ConfigurationError.JAC_DEF_PARAMETER_DOES_NOT_EXIST, config.updateIntParameter("NONE", 3, user));
        assertEquals(ConfigurationError.JAC_DEF_PARAMETER_TYPE_MISMATCH, config.updateFloatParameter("PAR_PUBLIC", 3f, user));

        Vector<Integer> keys = new Vector<Integer>();
        // A successful login at level 1 adds a new key to the vector. That key may write protected
        // parameters but still not private ones.
        assertEquals(Authentication.UserLoginError.OK, auth.validateUser("service", "<SERVICE_PASSWORD>", 1, keys));
        int service = keys.get(0);
        assertEquals(ConfigurationError.JAC_DEF_OK, config.updateIntParameter("PAR_PROTECTED", 4, service));
        assertEquals(ConfigurationError.JAC_DEF_PARAMETER_IS_PRIVATE, config.updateIntParameter("PAR_PRIVATE", 4, service));
        // Confirms that the accepted write really changed the stored value.
        assertEquals(4, ((Int32Parameter) config.getParameter("PAR_PROTECTED")).getValue());

        // After logout the same key number is refused again, so a key's rights end with its login.
        auth.logout(service, "service");
        assertEquals(ConfigurationError.JAC_DEF_PARAMETER_IS_PROTECTED, config.updateIntParameter("PAR_PROTECTED", 5, service));
    }

    @Test
    public void errorsGoToTheMessageBoxesOnce() {
        Configuration config = new Configuration(new Authentication());
        // errorLog is static. The messages appear in ERROR_MESSAGE_BOX_2 in the order they were
        // logged, each read returns the next one, and an empty string follows once all have been
        // read.
        Configuration.errorLog("first");
        Configuration.errorLog("second");
        Parameter box = config.getParameter(JacPublicDefinitions.ERROR_MESSAGE_BOX_2);
        assertEquals("first", ((StringParameter) box).getValue());
        assertEquals("second", ((StringParameter) box).getValue());
        assertEquals("", ((StringParameter) box).getValue());
    }

    /**
     * Package-visible so that other tests in this package can share the same skip condition.
     */
    static void assumeSandbox() {
        Assume.assumeTrue("needs scripts/jac-sandbox.sh", "1".equals(System.getenv("JAC_SANDBOX")));
    }

    @Test
    public void storedValuesComeBackAfterARestart() throws Exception {
        assumeSandbox();
        // Creates the flash folders that the parameter files are written into.
        JacUtil.createPaths();
        Authentication auth = new Authentication();
        Configuration config = new Configuration(auth);
        SimpleInt32Parameter setpoint = new SimpleInt32Parameter(1, 0, 100, 1, ParameterStorageClass.NON_VOLATILE, "", ParameterAccessLevel.PAR_PUBLIC);
        config.addParameter("TEST_SETPOINT", setpoint);
        BisParameter appBis = new BisParameter();
        config.addParameter("APPLICATION_BIS", appBis);

        // A non-volatile parameter is stored in a file named after the parameter, in the parameter
        // flash folder.
        File file = new File(JacUtil.JAC_PARAM_FLASH_PATH + "TEST_SETPOINT");
        // The value changes in memory only. Enabling flash writing then writes the current value,
        // 42, to the file.
        setpoint.setValueAndUpdate(42);
        assertFalse("written while flash writing is disabled", file.exists());
        config.enableFlashWriting();
        assertTrue(file.exists());

        // the BIS is written at once, with its checksum and the sha256sum line the web servers check
        Vector<Integer> keys = new Vector<Integer>();
        // The level 2 login provides the key, and privateAccess opens the otherwise closed BIS for
        // writing.
        auth.validateUser("prod", "<DEVELOPER_PASSWORD>", 2, keys);
        appBis.privateAccess();
        // also with a line break in front of it, as pasted from a file
        assertEquals(ConfigurationError.JAC_DEF_OK, config.updateStringParameter("APPLICATION_BIS", "\n" + APP_BIS, keys.get(0)));
        assertEquals(ConfigurationError.JAC_DEF_OK, config.updateStringParameter("APPLICATION_BIS", APP_BIS, keys.get(0)));
        File bisFile = new File(JacUtil.JAC_PARAM_FLASH_PATH + "APPLICATION_BIS");
        // sha256sum -c exits with 0 only when the stored BIS matches the hash in its companion
        // file.
        Process check = new ProcessBuilder("sha256sum", "-c", bisFile.getPath() + ".sha256").inheritIO().start();
        assertEquals(0, check.waitFor());

        // A fresh Configuration over the same flash folder acts as a restarted controller.
        Configuration restarted = new Configuration(new Authentication());
        SimpleInt32Parameter setpoint2 = new SimpleInt32Parameter(1, 0, 100, 1, ParameterStorageClass.NON_VOLATILE, "", ParameterAccessLevel.PAR_PUBLIC);
        restarted.addParameter("TEST_SETPOINT", setpoint2);
        BisParameter appBis2 = new BisParameter();
        restarted.addParameter("APPLICATION_BIS", appBis2);
        // early loaded at registration, the others with the persistent values
        assertEquals("cmu-rz", appBis2.getBis().typeGroup.getNameSpcae());
        assertEquals(5, appBis2.getBis().typeGroup.getSystemType());
        assertEquals(1, setpoint2.getValue());
        restarted.loadPersistentParameterValues();
        assertEquals(42, setpoint2.getValue());

        // a connected USB stick is written too and wins when loading
        new File(JacUtil.JAC_USB_FLASH_PATH, "usbconnected").createNewFile();
        config.enableFlashWriting();
        setpoint.setValueAndUpdate(43);
        assertTrue(new File(JacUtil.JAC_PARAM_USB_FLASH_PATH + "TEST_SETPOINT").exists());
        setpoint.setValueBestEffort(44);
        setpoint.saveToInternalFlashFile();
        restarted.loadPersistentParameterValues();
        assertEquals(43, setpoint2.getValue());

        // the stick's firmware for the application BIS is copied for installation, no other
        new File(JacUtil.JAC_CURRENT_FIRMWARE_USB_FLASH_PATH, "jac-pcu_20240101.deb").createNewFile();
        assertFalse(restarted.copyUsbStickFirmwareFileToInstallDir());
        new File(JacUtil.JAC_CURRENT_FIRMWARE_USB_FLASH_PATH, "jac-cmu-rz_20240101.deb").createNewFile();
        assertTrue(restarted.copyUsbStickFirmwareFileToInstallDir());
        assertTrue(new File(JacUtil.JAC_FIRMWARE_PATH, "jac-cmu-rz_20240101.deb").exists());
        assertFalse(new File(JacUtil.JAC_FIRMWARE_PATH, "jac-pcu_20240101.deb").exists());
    }
}
