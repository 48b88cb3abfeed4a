/*
 * Shows the JAC hub board's measurements. On hardware initialization it looks up the JAC node,
 * adds the three value rows on the Swing thread and registers itself, wrapped in a telegram
 * handler, for the node's messages. Each telegram then refreshes the rows.
 */
package ch.bruker.debug.gui;

import ch.bruker.bfb.nodetree.node.SpecificJac1NodeIfc;
import ch.bruker.bfb.nodetree.node.hubjac1.HubJac1MeasurementTelegram;
import ch.bruker.bfb.nodetree.node.hubjac1.HubJac1MeasurementTelegramEventHandler;
import ch.bruker.bfb.nodetree.node.hubjac1.HubJac1MeasurementTelegramEventHandlerIfc;
import ch.bruker.debug.gui.util.SensorValuePanel;

import javax.swing.SwingUtilities;

/**
 * The panel of the JAC's hub board: while it is connected, the values of its measurement telegram.
 */
public class JacHub1Panel extends HardwarePanel implements HubJac1MeasurementTelegramEventHandlerIfc {
	private static final long serialVersionUID = 1L;
	private final SensorValuePanel superCapTemperature = new SensorValuePanel("Super cap temperature", "K");
	private final SensorValuePanel superCapVoltage = new SensorValuePanel("Super cap voltage", "V");
	private final SensorValuePanel supplyVoltage = new SensorValuePanel("Supply voltage", "V");

	public JacHub1Panel() {
		super("JAC hub 1");
	}

	@Override
	public void hardwareInitialized() {
		super.hardwareInitialized();
		// GUIMain must already hold a node tree manager here. Without a JAC node, the tab only
		// reports the board as connected and shows no rows.
		SpecificJac1NodeIfc node = GUIMain.getBfbNodeTreeManager().getRemoteJac1Node();
		if (node != null) {
			SwingUtilities.invokeLater(() -> {
				rows.add(superCapTemperature);
				rows.add(superCapVoltage);
				rows.add(supplyVoltage);
				revalidate();
			});
			// The same row components are added again on each initialization.
			// HardwarePanel.hardwareRemoved takes them out of the rows in between.
			node.registerInputStateEventHandler(new HubJac1MeasurementTelegramEventHandler(this));
		}
	}

	@Override
	public void hubJac1MeasurementTelegramReceived(HubJac1MeasurementTelegram telegram) {
		// Telegrams arrive on the delivering thread, so the rows are only touched inside
		// invokeLater.
		SwingUtilities.invokeLater(() -> {
			superCapTemperature.setValue(telegram.superCapTemperature);
			superCapVoltage.setValue(telegram.superCapVoltage);
			supplyVoltage.setValue(telegram.supplyVoltage);
		});
	}
}
