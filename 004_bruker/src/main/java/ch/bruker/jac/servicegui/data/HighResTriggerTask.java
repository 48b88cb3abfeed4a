package ch.bruker.jac.servicegui.data;

import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.api.ApiTalker;

/**
 * Task that attempts to signal to the Jac-API to capture more data.
 */
public class HighResTriggerTask implements Runnable {

	private final ApiTalker api;

	public HighResTriggerTask(ApiTalker api) {
		this.api = api;
	}


	/**
	 * A RemoteException is only logged. There is no retry here.
	 */
	@Override
	public void run() {
		try {
			api.sendHighResLoggingSignal();
		} catch (ApiTalker.RemoteException e) {
			SGUtils.log("Error while triggering high resolution: %s", e.getCause().getMessage());
		}
	}

}
