package ch.bruker.bfb.nodetree.node.pcuio;

import ch.bruker.bfb.nodetree.node.io.FloatCommandsIfc;
import ch.bruker.bfb.nodetree.node.io.PropertyIdIfc;
import ch.bruker.util.BConversion;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * CMU's PcuIO PWM Command per PcuIO. It holds the PWM values of the heaters
 * and valves.
 */
public class PwmCommand implements Serializable, FloatCommandsIfc
{
  private static final long serialVersionUID = -9183126199419549251L;

  /**
   * Preset in the constructor with all seven ids; put and getFloatPropetry unbox the stored Float,
   * so an id missing from the map throws NullPointerException.
   */
  private final Map<PropertyIdIfc, Object> properties = new HashMap<>();
  /**
   * Seven values at four ints each: 7 x 4 = 28.
   */
  private final int[]     message                     = new int[28];
  private boolean hasChange = false;


  public
  PwmCommand()
  {
    this.properties.put( PwmPropertyId.PCU_PWM_EXHAUST_HEATER0, 0.0f );
    this.properties.put( PwmPropertyId.PCU_PWM_EXHAUST_HEATER1, 0.0f );
    this.properties.put( PwmPropertyId.PCU_PWM_BOTTOM_HEATER, 0.0f );
    this.properties.put( PwmPropertyId.PCU_PWM_VALVE_UP, 0.0f );
    this.properties.put( PwmPropertyId.PCU_PWM_VALVE_DOWN1, 0.0f );
    this.properties.put( PwmPropertyId.PCU_PWM_VALVE_DOWN2, 0.0f );
    this.properties.put( PwmPropertyId.PCU_PWM_VALVE_RESERVE, 0.0f );
    // Builds the message so it holds the zero values before any put.
    this.updateMessage();
  }

  /**
   * Puts the float value of the corresponding key in the internal map.
   *
   * @param id PropertyIdIfc key
   * @param value Float value
   */
  @Override
  public
  void
  put( PropertyIdIfc id, float value )
  {
    // Only a real value change sets hasChange; the message itself is rebuilt only in
    // getHeaterValvePwmMessage.
    if (((Float)properties.get( id )) != value)
    {
      properties.put( id, value );
      hasChange = true;
    }
  }

  /**
   * Gets an object for a given PwmPropertyId.
   *
   * @param id PwmPropertyId indicating requested object
   * @return Requested object
   */
  public
  Object
  get( PwmPropertyId id )
  {

    return this.properties.get( id );
  }

  /**
   * Shortcut for an object that must be a float value.
   *
   * @param id PropertyIdIfc of requested float value
   * @return Requested float value
   */
  public
  Float
  getFloatPropetry( PropertyIdIfc id )
  {

    return (Float)this.properties.get( id );
  }

  @Override
  public
  String
  getFloatPropetryAsString( PropertyIdIfc id )
  {
    return Float.toString( this.getFloatPropetry( id ) );
  }

  /**
   * Returns the integer array with the pwm values, ready to be send to the pcu
   *
   * @return int[] message
   */
  public
  int[]
  getHeaterValvePwmMessage()
  {
    // Returns the internal array, not a copy, so the next call overwrites it. Fetching the message
    // also clears the change flag.
    this.updateMessage();
    hasChange = false;
    return this.message;
  }

  private
  void
  updateMessage()
  {
    // Percent values are sent as fractions, for example 50 % becomes 0.5f. Each value takes four
    // ints, at offsets 0 through 24.
    this.addFloatToMessage( BConversion.floatToLittleEndianIntArray( this.getFloatPropetry( PwmPropertyId.PCU_PWM_EXHAUST_HEATER0 ) / 100.0f ), 0 );
    this.addFloatToMessage( BConversion.floatToLittleEndianIntArray( this.getFloatPropetry( PwmPropertyId.PCU_PWM_EXHAUST_HEATER1 ) / 100.0f ), 4 );
    this.addFloatToMessage( BConversion.floatToLittleEndianIntArray( this.getFloatPropetry( PwmPropertyId.PCU_PWM_BOTTOM_HEATER ) / 100.0f ), 8 );
    this.addFloatToMessage( BConversion.floatToLittleEndianIntArray( this.getFloatPropetry( PwmPropertyId.PCU_PWM_VALVE_UP ) / 100.0f ), 12 );
    this.addFloatToMessage( BConversion.floatToLittleEndianIntArray( this.getFloatPropetry( PwmPropertyId.PCU_PWM_VALVE_DOWN1 ) / 100.0f ), 16 );
    this.addFloatToMessage( BConversion.floatToLittleEndianIntArray( this.getFloatPropetry( PwmPropertyId.PCU_PWM_VALVE_DOWN2 ) / 100.0f ), 20 );
    this.addFloatToMessage( BConversion.floatToLittleEndianIntArray( this.getFloatPropetry( PwmPropertyId.PCU_PWM_VALVE_RESERVE ) / 100.0f ), 24 );
  }

  private
  void
  addFloatToMessage( int[] floatNumber, int offset )
  {

    // Copies only the first four elements of the converted value.
    for( int i = 0; i < 4; i++ )
    {
      this.message[offset + i] = floatNumber[i];
    }
  }

  public
  boolean hasChanged()
  {
    return hasChange;
  }

  public
  void clearChanged()
  {
    hasChange = false;
  }

}
