package ch.bruker.debug.gui;

import ch.bruker.bfb.BfbMessageEventHandlerIfc;
import ch.bruker.bfb.nodetree.BfbNodeTreeManagerIfc;
import ch.bruker.bfb.nodetree.node.SpecificBfbSensorNodeIfc;
import ch.bruker.bfb.nodetree.node.cmuio.InputStateIfc;
import ch.bruker.bfb.nodetree.node.io.FloatCommandsIfc;
import ch.bruker.bfb.nodetree.node.io.PropertyIdIfc;
import ch.bruker.debug.gui.util.AbstractFloatCommandsPanel;
import ch.bruker.debug.gui.util.SensorValuePanel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.SwingUtilities;

/**
 * The panel of a board that sends telegrams: while such a board is connected, a row per sensor
 * value of its telegrams, updated with each telegram, and an editable row per float command, which
 * is sent to the board when Enter is pressed.
 */
public class BoardPanel extends HardwarePanel {
	private static final long serialVersionUID = 1L;
	private final transient Function<BfbNodeTreeManagerIfc, ? extends SpecificBfbSensorNodeIfc> lookup;
	private final PropertyIdIfc[] sensorValues;
	private final transient Function<Consumer<InputStateIfc>, BfbMessageEventHandlerIfc> parser;
	private final transient FloatCommandsIfc command;
	private final PropertyIdIfc[] commands;
	private final transient BiConsumer<SpecificBfbSensorNodeIfc, FloatCommandsIfc> send;
	private final List<SensorValuePanel> sensorPanels = new ArrayList<SensorValuePanel>();
	private transient volatile SpecificBfbSensorNodeIfc node;

	/**
	 * @param lookup finds the connected board's node in the node tree
	 * @param sensorValues the values of its telegrams that are shown
	 * @param parser makes the handler of its telegrams that hands each parsed one to the consumer
	 * @param command the float commands, commands the properties of it that can be edited
	 * @param send sends the command to the node
	 */
	@SuppressWarnings("unchecked")
	public <N extends SpecificBfbSensorNodeIfc> BoardPanel(String boardName, Function<BfbNodeTreeManagerIfc, N> lookup,
			PropertyIdIfc[] sensorValues, Function<Consumer<InputStateIfc>, BfbMessageEventHandlerIfc> parser,
			FloatCommandsIfc command, PropertyIdIfc[] commands, BiConsumer<N, FloatCommandsIfc> send) {
		super(boardName);
		this.lookup = lookup;
		this.sensorValues = sensorValues;
		this.parser = parser;
		this.command = command;
		this.commands = commands;
		this.send = (node, floatCommands) -> send.accept((N) node, floatCommands);
	}

	@Override
	public void hardwareInitialized() {
		super.hardwareInitialized();
		final SpecificBfbSensorNodeIfc found = lookup.apply(GUIMain.getBfbNodeTreeManager());
		if (found == null) {
			return;
		}
		node = found;
		SwingUtilities.invokeLater(() -> {
			rows.removeAll();
			sensorPanels.clear();
			for (PropertyIdIfc value : sensorValues) {
				SensorValuePanel panel = new SensorValuePanel(value);
				sensorPanels.add(panel);
				rows.add(panel);
			}
			for (PropertyIdIfc property : commands) {
				rows.add(new AbstractFloatCommandsPanel(property, command) {
					private static final long serialVersionUID = 1L;

					@Override
					public boolean hardwareAvailable() {
						return node != null;
					}

					@Override
					public void sendChange(float newValue) {
						command.put(prop, newValue);
						send.accept(node, command);
					}
				});
			}
			revalidate();
			repaint();
		});
		found.registerInputStateEventHandler(parser.apply(state -> SwingUtilities.invokeLater(() -> {
			for (SensorValuePanel panel : sensorPanels) {
				panel.update(state);
			}
		})));
	}

	@Override
	public void hardwareRemoved() {
		super.hardwareRemoved();
		node = null;
		SwingUtilities.invokeLater(sensorPanels::clear);
	}
}
