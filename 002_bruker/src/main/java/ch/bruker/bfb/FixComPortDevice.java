/*
 * A com-port device identified by a fixed port name, which ComPortHandler uses directly as its
 * port.
 */
package ch.bruker.bfb;

public class FixComPortDevice extends AbstractComportDevice
{

  private static final long serialVersionUID = -7346466551997875312L;

  public FixComPortDevice(String portName)
  {
    this.portName = portName;
  }

  @Override
  public String toString()
  {
    return this.portName;
  }

}
