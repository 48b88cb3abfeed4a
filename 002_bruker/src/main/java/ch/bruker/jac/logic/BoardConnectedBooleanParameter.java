/*
 * Read-only, volatile availability flag that latches every change to false, so a disconnect is not
 * lost even if the value turns true again before anyone checks.
 */
package ch.bruker.jac.logic;

import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleBooleanParameter;

public class BoardConnectedBooleanParameter extends SimpleBooleanParameter {

	private boolean wasDisconnected;
	
	public BoardConnectedBooleanParameter() {
		super(false, Parameter.ParameterStorageClass.VOLATILE, Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		setValueDescriptions( "available", "not available");
	}
	
	@Override
	protected synchronized void setValueInternal(boolean value)
	{
		super.setValueInternal(value);
		if(!value) // (!value == disconnected) event
			wasDisconnected = true;
	}
	
	/**
	 * Both methods share the object lock, so reading and clearing can't miss a concurrent
	 * disconnect.
	 */
	public synchronized boolean getAndResetDisconnectedEvent()
	{
		boolean tmp = wasDisconnected;
		wasDisconnected = false;
		return tmp;
	}
}
