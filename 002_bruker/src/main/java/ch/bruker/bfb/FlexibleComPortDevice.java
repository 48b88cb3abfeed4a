/*
 * A device keyed by a Devices value; ComPortHandler resolves its real port at runtime, and
 * toString returns only the enum name.
 */
package ch.bruker.bfb;

public class FlexibleComPortDevice extends AbstractComportDevice
{

  private static final long serialVersionUID = 9128866526542052782L;

  public FlexibleComPortDevice(ComPortHandler.Devices ofDevice)
  {
    this.device = ofDevice;
  }

  @Override
  public String toString()
  {
    return this.device.name();
  }
}
