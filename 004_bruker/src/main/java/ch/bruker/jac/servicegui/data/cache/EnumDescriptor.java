package ch.bruker.jac.servicegui.data.cache;

import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.collections.FailFastHashMap;
import ch.bruker.jac.servicegui.data.DiscreteSample;
import ch.bruker.jac.servicegui.data.Sample;
import ch.bruker.jac.servicegui.graphical.PanelState;
import ch.bruker.jac.servicegui.graphical.Plot;
import ch.bruker.jac.servicegui.graphical.StatePlot;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;

/**
 * Builds the descriptor of an enumerated signal from its XML tag map. Each "entry#<state>" tag
 * adds a label for an integer state. The smallest state decides whether states are read as signed
 * or unsigned bytes, and that choice is passed to every EnumContainer it creates. Labels are
 * looked up again when samples are displayed.
 */
public class EnumDescriptor extends Descriptor {

	private static final long serialVersionUID = 1L;
	private final HashMap<Integer, String> labels = new HashMap<Integer, String>();
	public final boolean signedStates;

	public EnumDescriptor(final FailFastHashMap<String, String> xmlTags) {
		super(xmlTags, (byte) 1);

		int minKey = Integer.MAX_VALUE, maxKey = Integer.MIN_VALUE;
		for (String tag : xmlTags.keySet()) {
			if (tag.startsWith("entry")) {
				final String label = xmlTags.get(tag);
				// A tag "entry#3" splits into two parts and labels state 3; "entry" or "entry#3#x"
				// throws, and a non-numeric state makes parseInt throw.
				final String[] split = tag.split("#");
				if (split.length != 2) {
					throw new RuntimeException("Invalid entry tag: Bad length");
				}
				final int state = Integer.parseInt(split[1]);
				minKey = Math.min(state, minKey);
				maxKey = Math.max(state, maxKey);
				labels.put(state, label);
			}
		}

		// signedness is derived from the used states
		signedStates = minKey < 0;
		// Unsigned states may reach 255, signed ones only 127; a violation is reported but
		// construction continues.
		if (maxKey > 255 || signedStates && (maxKey > 127)) {
			SGUtils.err("Invalid state range in parameter %s: must not exceed the range of 8 bit, either signed or unsigned.", id);
		}

		// states reserved as undefined values
		if (signedStates && labels.containsKey((int) EnumContainer.UNDEFINED_SIGNED)) {
			SGUtils.err("%x is a protected state an should not be used for signed enums.", EnumContainer.UNDEFINED_SIGNED);
		}
		// The unsigned reserved value is the byte -1 masked to 255, matching the int key stored
		// for state 255.
		if (signedStates && labels.containsKey((int) EnumContainer.UNDEFINED_SIGNED) ||
				!signedStates && labels.containsKey(EnumContainer.UNDEFINED_UNSIGNED & 0xFF)) {
			SGUtils.err("%x is a protected state an should not be used for unsigned enums.", EnumContainer.UNDEFINED_UNSIGNED);
		}
	}

	@Override
	public Container createContainer(final int rows, final boolean isRaw) {
		return new EnumContainer(rows, signedStates);
	}

	@Override
	public String getLabel(final Sample s) {
		// Any Sample that is not a DiscreteSample throws ClassCastException; an unlabelled state
		// returns an empty string.
		final DiscreteSample sample = (DiscreteSample) s;
		final String label = labels.get(sample.state);
		if (label == null) {
			return "";
		} else {
			return label;
		}
	}

	@Override
	public Plot createPlot(final PanelState state) {
		final StatePlot statePlot = new StatePlot(this, state);
		// The plot is registered with the application's update list before being returned.
		state.app.updates.register(statePlot);
		return statePlot;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(super.hashCode(), labels);
	}

	public static EnumDescriptor mock(final String id, final String name, final int order) {
		// The map has no entry tags, so a mock enum has no labels and is unsigned.
		final FailFastHashMap<String, String> map = new FailFastHashMap<>();
		map.put("id", id);
		map.put("name", name);
		map.put("position_in_byte_sequence", "-1");
		map.put("gui_group", "Meta");
		map.put("gui_order", String.valueOf(order));
		map.put("is_default_selected_on_gui", "true");
		map.put("is_logged_event_based", "false");
		return new EnumDescriptor(map);
	}

	public ImmutableMap<Integer, String> getLabels() {
		// Returns a snapshot, so later changes to labels do not appear in it.
		return ImmutableMap.copyOf(labels);
	}
}
