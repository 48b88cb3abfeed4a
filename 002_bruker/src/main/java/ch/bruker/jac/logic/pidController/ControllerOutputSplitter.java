package ch.bruker.jac.logic.pidController;

/**
 * Distributes the output of a controller to several actuators; called after each new output.
 */
public interface ControllerOutputSplitter {
	void calculateOutputs();
}
