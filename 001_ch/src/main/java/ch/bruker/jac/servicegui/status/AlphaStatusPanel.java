/*
 * Builds the status panel variant for one device type: three views holding the same eight
 * parameters, one view per user level, all bound to the status tab's DataManager, then loads them.
 * The views differ only in the UserLevel passed to each parameter, so any change to the parameter
 * list has to be repeated in all three to keep them alike.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.servicegui.DataManager;

public class AlphaStatusPanel extends StatusPanel {

	private static final long serialVersionUID = 424742685963937223L;

	public AlphaStatusPanel(final StatusTab statusTab) {
		super(statusTab);
		// Read after super(statusTab) has run, since the superclass constructor must come first.
		DataManager dm = statusTab.dataManager;

		// Seven numeric parameters and one boolean, each named by the key it is bound to in dm,
		// all at UserLevel.USER.
		userView = new UIView(
				new UIParamGroup("Parameter", 0, 0, 1, 1,
						new UINumericParam("DISSOLUTION_FLUSH_TIME", dm, JacPublicDefinitions.UserLevel.USER),
						new UINumericParam("DISSOLUTION_BOOST_TIME", dm, JacPublicDefinitions.UserLevel.USER),
						new UINumericParam("DISSOLUTION_RELAX_TIME", dm, JacPublicDefinitions.UserLevel.USER),
						new UIBooleanParam("SOLVENT_CONTROLLED_BY_TEMP", dm, JacPublicDefinitions.UserLevel.USER),
						new UINumericParam("NEEDLE_VALVE_1_OFFSET", dm, JacPublicDefinitions.UserLevel.USER),
						new UINumericParam("NEEDLE_VALVE_2_OFFSET", dm, JacPublicDefinitions.UserLevel.USER),
						new UINumericParam("MICROWAVE_FREQUENCY", dm, JacPublicDefinitions.UserLevel.USER),
						new UINumericParam("MICROWAVE_POWER", dm, JacPublicDefinitions.UserLevel.USER))
				);

		// Same names and order as userView, with UserLevel.SERVICE.
		serviceView = new UIView(
				new UIParamGroup("Parameter", 0, 0, 1, 1,
						new UINumericParam("DISSOLUTION_FLUSH_TIME", dm, JacPublicDefinitions.UserLevel.SERVICE),
						new UINumericParam("DISSOLUTION_BOOST_TIME", dm, JacPublicDefinitions.UserLevel.SERVICE),
						new UINumericParam("DISSOLUTION_RELAX_TIME", dm, JacPublicDefinitions.UserLevel.SERVICE),
						new UIBooleanParam("SOLVENT_CONTROLLED_BY_TEMP", dm, JacPublicDefinitions.UserLevel.SERVICE),
						new UINumericParam("NEEDLE_VALVE_1_OFFSET", dm, JacPublicDefinitions.UserLevel.SERVICE),
						new UINumericParam("NEEDLE_VALVE_2_OFFSET", dm, JacPublicDefinitions.UserLevel.SERVICE),
						new UINumericParam("MICROWAVE_FREQUENCY", dm, JacPublicDefinitions.UserLevel.SERVICE),
						new UINumericParam("MICROWAVE_POWER", dm, JacPublicDefinitions.UserLevel.SERVICE))
				);

		// Same names and order again, with UserLevel.DEVELOPER.
		developerView = new UIView(
				new UIParamGroup("Parameter", 0, 0, 1, 1,
						new UINumericParam("DISSOLUTION_FLUSH_TIME", dm, JacPublicDefinitions.UserLevel.DEVELOPER),
						new UINumericParam("DISSOLUTION_BOOST_TIME", dm, JacPublicDefinitions.UserLevel.DEVELOPER),
						new UINumericParam("DISSOLUTION_RELAX_TIME", dm, JacPublicDefinitions.UserLevel.DEVELOPER),
						new UIBooleanParam("SOLVENT_CONTROLLED_BY_TEMP", dm, JacPublicDefinitions.UserLevel.DEVELOPER),
						new UINumericParam("NEEDLE_VALVE_1_OFFSET", dm, JacPublicDefinitions.UserLevel.DEVELOPER),
						new UINumericParam("NEEDLE_VALVE_2_OFFSET", dm, JacPublicDefinitions.UserLevel.DEVELOPER),
						new UINumericParam("MICROWAVE_FREQUENCY", dm, JacPublicDefinitions.UserLevel.DEVELOPER),
						new UINumericParam("MICROWAVE_POWER", dm, JacPublicDefinitions.UserLevel.DEVELOPER))
				);

		// Called only after all three views are assigned, so reload sees every view filled in.
		reload();
	}

}
