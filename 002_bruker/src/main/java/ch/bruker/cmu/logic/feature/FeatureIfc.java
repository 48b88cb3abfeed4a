/*
 * What a feature offers: setup from a configuration, a loop step and a firmware-download callback.
 */
package ch.bruker.cmu.logic.feature;

import ch.bruker.jac.config.Configuration;

public interface FeatureIfc {
  public void initialize(Configuration config);

  public void loop();

  public void onBfbFirmwareDownload();

}
