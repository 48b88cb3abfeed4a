/*
 * An enum parameter whose value selects the serial baud rate of one compressor's RS232 tunnel
 * node. When the configuration applies a change, updateRelatedObjects converts the value with
 * BfbUtil and sends the rate to the node found through the node holder.
 */
package ch.bruker.cmu.hal;

import ch.bruker.bfb.BfbUtil;
import ch.bruker.bfb.nodetree.node.SpecificRs232TunnelIfc;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;
import ch.bruker.serial.SerialBaudRate;
import ch.bruker.util.com.ComDeviceEnum;

import java.util.TreeMap;

public final class CompressorRs232BaudrateParameter extends EnumParameter {

	private static final long	serialVersionUID	= -6006319840349670895L;

	/**
	 * Used together with compressorNumber on every update to look up this compressor's tunnel
	 * node.
	 */
	private final NodeHolderIfc	nodeHolder;
	private final ComDeviceEnum			compressorNumber;

	public CompressorRs232BaudrateParameter(final int defaultValue, final TreeMap<Integer, String> entries, final Parameter.ParameterStorageClass storageClass, final String format,
			final Parameter.ParameterAccessLevel accessLevel, final NodeHolderIfc nodeHolder, final ComDeviceEnum compressorNumber) {
		super(defaultValue, entries, storageClass, format, accessLevel);
		this.nodeHolder = nodeHolder;
		this.compressorNumber = compressorNumber;

	}

	@Override
	public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
		JacPublicDefinitions.ConfigurationError success = JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
		clearChange();
		try {
			// The node is looked up on each call and may be null, in which case no rate is sent.
			// Any exception is only printed, and success is never changed, so the method returns
			// JAC_DEF_OK in every case.
			SpecificRs232TunnelIfc rs232TunnelNode = nodeHolder.getSpecificCompressorRs232Node(compressorNumber);

			SerialBaudRate b = BfbUtil.getBfbBaudrate(getValue());
			// set the baudrate locally
			if (rs232TunnelNode != null)
				rs232TunnelNode.setRs232Baud(b);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

}
