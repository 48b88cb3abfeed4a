/*
 * Base for a main controller: subclasses supply start-up, shut-down, the firmware name space and
 * whether a second Ethernet adapter is needed. The constructor keeps nothing from its arguments.
 */
package ch.bruker.jac.logic;

import ch.bruker.bfb.nodetree.BfbNodeTreeManagerIfc;
import ch.bruker.jac.JacUtil;
import ch.bruker.jac.config.Configuration;

public abstract class AbstractMainController {
	
	public AbstractMainController(Configuration configuration,
			BfbNodeTreeManagerIfc nodeTreeManager)
	{
		
	}
	
	public abstract void startUp(Configuration configuration);
		
	public abstract void shutDown();
		
	/**
	 * Ignores the state and returns CHECK_OK; subclasses override it to do a real check.
	 */
	public PeriodicalCheck.PeriodicalCheckResponse periodicalCheckPerSecond
		(PeriodicalCheck.PeriodicalCheckState currentState)
	{
		return PeriodicalCheck.PeriodicalCheckResponse.CHECK_OK;
	}
	
	public abstract JacUtil.FirmwareNameSpace getFirmwareNameSpace();
	
	public abstract boolean needsSecundaryEthernetAdapter();
}
