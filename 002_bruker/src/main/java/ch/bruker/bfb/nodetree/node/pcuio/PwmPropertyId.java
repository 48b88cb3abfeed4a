package ch.bruker.bfb.nodetree.node.pcuio;

import ch.bruker.bfb.nodetree.node.io.PropertyIdIfc;

import java.io.Serializable;

/**
 * Available PcuIO PWM Properties. Each parameter has a default name and
 * a unit.
 */
public enum PwmPropertyId implements Serializable, PropertyIdIfc
{

  /**
   * PWM - Exhaust Heater 0
   */
  PCU_PWM_EXHAUST_HEATER0( "Exhaust Heater 0", "%" ),

  /**
   * PWM - Exhaust Heater 1
   */
  PCU_PWM_EXHAUST_HEATER1( "Exhaust Heater 1", "%" ),

  /**
   * PWM - Bottom Heater
   */
  PCU_PWM_BOTTOM_HEATER( "Bottom Heater", "%" ),
  
  /**
   * PWM - Valve UP
   */
  PCU_PWM_VALVE_UP( "V2: Valve Up", "%" ),
  
  /**
   * PWM - Valve Down1
   */
  PCU_PWM_VALVE_DOWN1( "V3: Valve Down1", "%" ),
  
  /**
   * PWM - Valve Down2
   */
  PCU_PWM_VALVE_DOWN2( "V4: Valve Down2", "%" ),
  
  /**
   * PWM - Reserve Output
   */
  PCU_PWM_VALVE_RESERVE( "V5: Valve Up2", "%" );
  
  
  /**
   * Display name and unit. Every constant uses "%", and PwmCommand divides these percent values by
   * 100 before placing them in its message.
   */
  private String defaultName;
  private String unit;

  private
  PwmPropertyId( String defaultName, String unit )
  {
    this.defaultName = defaultName;
    this.unit = unit;
  }

  /**
   * Sets an empty unit instead of null.
   */
  private
  PwmPropertyId( String defaultName )
  {
    this.defaultName = defaultName;
    this.unit = "";
  }

  @Override
  public
  String
  getName()
  {
    return defaultName;
  }

  @Override
  public
  String
  getUnit()
  {
    return unit;
  }
}
