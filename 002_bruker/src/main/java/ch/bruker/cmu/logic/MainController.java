/*
 * Entry point the framework drives for this firmware. The constructor builds the hardware layer
 * and a CmuController from the configuration, then registers that controller with the node tree
 * manager for both node events and firmware-download events. startUp, shutDown and the
 * once-per-second check then forward straight to the controller, so everything past this wiring
 * happens there.
 */
package ch.bruker.cmu.logic;

import ch.bruker.bfb.nodetree.BfbNodeTreeManagerIfc;
import ch.bruker.cmu.hal.HardwareAbstraction;
import ch.bruker.jac.JacUtil;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.logic.AbstractMainController;
import ch.bruker.jac.logic.PeriodicalCheck;

public final class MainController extends AbstractMainController {
  private final CmuController cmuController;
	/**
	 * Static and writable, so a change made anywhere alters what getFirmwareNameSpace returns for
	 * every instance; it starts as JAC.
	 */
	public static JacUtil.FirmwareNameSpace firmwareNameSpace = JacUtil.FirmwareNameSpace.JAC;


  public MainController( Configuration configuration, BfbNodeTreeManagerIfc nodeTreeManager ) {
    super( configuration, nodeTreeManager );
    final HardwareAbstraction hal = new HardwareAbstraction( configuration );
    this.cmuController = new CmuController(hal, configuration);
    nodeTreeManager.registerListener(cmuController);
    nodeTreeManager.registerFirmwareDownloadListener(cmuController);
  }


  /* ************************************************************************************************
   * Parameter lifecycle
   * ***********************************************************************************************/


  @Override
  public void startUp(Configuration configuration ) {
   cmuController.startUp(configuration);
 }


  @Override
  public void shutDown() {
   cmuController.shutDown();
  }

  @Override
  public PeriodicalCheck.PeriodicalCheckResponse periodicalCheckPerSecond( PeriodicalCheck.PeriodicalCheckState currentState ) {
    // The framework's current check state is not passed on; the controller decides the response
    // alone.
    return cmuController.periodicalCheckPerSecond();
  }
  
  @Override
  public JacUtil.FirmwareNameSpace getFirmwareNameSpace() {
  	return firmwareNameSpace;
  }
	@Override
		public boolean needsSecundaryEthernetAdapter() {
			return true;
		}
}
