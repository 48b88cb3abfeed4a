/*
 * Keeps a shared, synchronized table that maps com-port device objects to port names, and finds
 * the port of the JACHUBS device by scanning /dev for ttyACM entries. Fixed devices are named by
 * their own port string. Flexible devices are looked up in the table and report PORT_UNDEFINED
 * until addPort or updatePortDeviceMapping stores a name for them.
 */
package ch.bruker.bfb;

import ch.bruker.util.BUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Map;
import java.util.TreeMap;

public class ComPortHandler
{

  public enum Devices
  {
    JACHUBS;
  };

  public static final String PORT_UNDEFINED = "undefined";

  public static AbstractComportDevice jacHubs = new FlexibleComPortDevice(Devices.JACHUBS);

  public static Map<AbstractComportDevice, String> devicePortNameTable = new TreeMap<AbstractComportDevice, String>();

  public static synchronized void addPort(FixComPortDevice fcpd)
  {
    devicePortNameTable.put(fcpd, fcpd.toString());
  }

  public static synchronized void addPort(FlexibleComPortDevice fcpd, String portName)
  {
    devicePortNameTable.put(fcpd, portName);
  }

  public static synchronized void updatePortDeviceMapping(AbstractComportDevice forDevice)
  {
    // Only jacHubs is remapped; any other device leaves the table unchanged. If no ttyACM device
    // exists, the stored name is null, and getComPortName then reports PORT_UNDEFINED.
    if (forDevice.equals(jacHubs))
    {
      devicePortNameTable.put(jacHubs, getJacHubPort());
    }
  }

  public static synchronized String getComPortName(AbstractComportDevice ofDevice)
  {
    // Non-flexible devices skip the table and return toString, which for FixComPortDevice is the
    // port name itself.
    if (ofDevice instanceof FlexibleComPortDevice)
    {
      String portname = devicePortNameTable.get(ofDevice);

      if (portname != null)
        return portname;
      else
        return PORT_UNDEFINED;
    }
    else
    {
      return ofDevice.toString();
    }
  }

  public static synchronized String getJacHubPort()
  {
    String ret = null;
    File[] acmFiles = getAcmPorts();

    if (acmFiles != null && acmFiles.length > 0)
    {
      // With several matches, the first entry is used; listFiles gives no guaranteed order, so
      // which one is picked is not fixed.
      if (acmFiles.length > 1)
        BUtil.print("Warning: found more than one acm device!");

      ret = acmFiles[0].getPath();
    }

    return ret;
  }

  public static synchronized File[] getAcmPorts()
  {
    File devdir = new File("/dev");
    // Stays null when /dev is missing or is not a directory; listFiles may also return null on an
    // I/O error.
    File[] acmFiles = (File[]) null;

    if ((devdir.exists()) && devdir.isDirectory())
    {
      final class AcmFileFiler implements FilenameFilter
      {
        public AcmFileFiler()
        {
        }

        @Override
        public boolean accept(File dir, String name)
        {
          // Case-insensitive prefix match, so "ttyACM0" and "ttyacm1" are both accepted.
          if (name.toLowerCase().startsWith("ttyacm"))
          {
            return true;
          }
          else
            return false;
        }
      }
      ;

      acmFiles = devdir.listFiles(new AcmFileFiler());
    }

    return acmFiles;
  }

}
