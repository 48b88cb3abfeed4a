/*
 * Base for features; the constructor takes a configuration but ignores it.
 */
package ch.bruker.cmu.logic.feature;

import ch.bruker.jac.config.Configuration;

public abstract class AbstractFeature implements FeatureIfc {
  public AbstractFeature(Configuration config) {}
}
