/*
 * Builds a calibration panel with one group of four numeric parameters, LSENS_CALIB1 to
 * LSENS_CALIB4, bound to the owning tab's DataManager. The same view is shown at every user level.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.servicegui.DataManager;

public class LevelsensorStatusPanel extends StatusPanel {
    private static final long serialVersionUID = 268596395372232474L;

	public LevelsensorStatusPanel(StatusTab statusTab) {
    	super(statusTab);
    	
    	DataManager dataManager = statusTab.dataManager;
    	JacPublicDefinitions.UserLevel ul = JacPublicDefinitions.UserLevel.USER;

    	userView = new UIView(
   			 new UIParamGroup("Sensor Calibration",0,0,1,1,
   					new UINumericParam("LSENS_CALIB1", dataManager, ul),
   					new UINumericParam("LSENS_CALIB2", dataManager, ul),
   					new UINumericParam("LSENS_CALIB3", dataManager, ul),
   					new UINumericParam("LSENS_CALIB4", dataManager, ul)
                ));
        // Service and developer levels reference the same UIView object as the user level. All
        // three share one set of widgets, each tagged USER.
        serviceView = userView;
        developerView = userView;
        
        // Called once all three view fields are set.
        reload();
    }
    
}
