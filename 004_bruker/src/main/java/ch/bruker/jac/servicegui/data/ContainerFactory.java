/*
 * Builds containers for both kinds of tile. A file tile is loaded from the log that covers its
 * start: the requested parameters are demultiplexed, side data goes into the time map and the
 * error-data cache, and the tile's sample period is set. A cache tile takes each parent's
 * container from the cache and appends them downsampled into one new container. A failed file load
 * returns null.
 */
package ch.bruker.jac.servicegui.data;

import ch.bruker.jac.servicegui.AppState;
import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.collections.Pool;
import ch.bruker.jac.servicegui.data.cache.Container;
import ch.bruker.jac.servicegui.data.cache.Descriptor;
import ch.bruker.jac.servicegui.data.cache.NullContainer;
import ch.bruker.jac.servicegui.data.io.Source;

import com.google.common.cache.Cache;
import com.google.common.cache.LoadingCache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Creates containers: for file time tiles by demultiplexing the underlying log, for cache time
 * tiles by downsampling their parents' containers.
 */
class ContainerFactory {

  private final LoadingCache<CacheKey, Container> containerCache;
  private final Source source;
  private final Pool pool;
  private final Cache<FileTimeTile, SortedMap<HwClock, EventData>> errorDataCache;
  private TimeMap timeMap;
  private AppState appState;

  public ContainerFactory(LoadingCache<CacheKey, Container> containerCache,
      Cache<FileTimeTile, SortedMap<HwClock, EventData>> errorDataCache, Source source,
      TimeMap timeMap, AppState appState, Pool pool) {
    this.containerCache = containerCache;
    this.errorDataCache = errorDataCache;
    this.source = source;
    this.timeMap = timeMap;
    this.appState = appState;
    this.pool = pool;
  }

  private Container downsample(CacheTimeTile cacheTimeTile, String par, Descriptor descriptor,
      Map<CacheKey, Container> parents) {
    // A null descriptor yields a NullContainer of the tile's length instead of real data.
    if (descriptor == null)
      return new NullContainer(cacheTimeTile.length());

    Container targetContainer = descriptor.createContainer(cacheTimeTile.length(), false);
    // Parents are sorted with ConcatOrder and appended in that order; the cursor tracks where the
    // previous parent ended.
    final SortedSet<CacheKey> depKeys = new TreeSet<>(new ConcatOrder());
    for (TimeTile tt : cacheTimeTile.parents)
      depKeys.add(new CacheKey(tt, par));

    HwClock cursor = cacheTimeTile.span.lowerEndpoint();
    for (CacheKey key : depKeys) {
      final Container container = parents.get(key);
      // Fails when a parent container is absent from the parents map or is mapped to null, for
      // example when it was never cached.
      if (container == null)
        throw new IllegalStateException("Dependency for " + cacheTimeTile + " missing in cache: "
            + key);
      container.remainingChildren.decrementAndGet();
      // Example: a child dt of 40 and a parent dt of 10 give a factor of 4; a parent starting at
      // ts 1000 with the cursor at 960 gives an offset of (1000 - 960) / 10 = 4.
      final int factor = cacheTimeTile.getDt() / key.tt.getDt();
      final int offset = (key.tt.span.lowerEndpoint().ts - cursor.ts) / key.tt.getDt();
      final int old_len = targetContainer.getLength();
      final int expected_new_length = old_len + ((container.getLength() + offset) / factor);
      targetContainer.appendDownsampled(container, offset, factor);
      targetContainer.getLength();
      // The next parent's offset is measured from where this one ends.
      cursor = key.tt.span.upperEndpoint();
    }
    return targetContainer;
  }

  public Map<String, Container> load(FileTimeTile tt, Collection<String> pars) {

    HashMap<String, Container> containers = new HashMap<>();
    // Uses the log tag found by getUpper for the tile's start; without one the load fails with
    // null.
    Tag<Log> logTag = timeMap.logs.getUpper(tt.span.lowerEndpoint());
    if (logTag == null) {
      SGUtils.err("Load request for time tile without Log-header");
      return null;
    }
    final Log log = logTag.getValue();
    // create Demuxer and feed Log into it:
    Demuxer demuxer = null;
    try {
      // For a CurrentLog, the caller's pars collection is extended in place with the per-logged
      // parameters.
      demuxer = log.getDemuxer(source, pool);

      // Special case live logging: append "real-time parameters"
      if (log instanceof CurrentLog)
        pars.addAll(appState.getPerLoggedPars(tt.span.lowerEndpoint()));

      // extract all given parameters
      for (String p : pars)
        demuxer.extract(p);

      // run the Demuxer to generate the `containers` object
      demuxer.run();
      log.release(source);
      // For an open-ended tile, the edge the demuxer reached pushes out the end of the time line.
      if (!tt.span.hasUpperBound()) {
        HwClock edge = demuxer.getEdge();
        if (edge != null) {
          appState.bumpTimeLineEnd(edge);
        }
      }
    } catch (Exception e) {
      // Resets the log so a later attempt starts fresh; for an archive log this invalidates the
      // archive.
      log.reset(source, pool);
      SGUtils.err("Could not parse %s: ", tt);
      e.printStackTrace();
      return null;
    } finally {
      log.release(source);
    }
    // Reached only when demuxing succeeded, since the catch block returns.
    containers.putAll(demuxer.getContainers());
    timeMap.errorMessages.putAll(demuxer.getErrors());
    timeMap.systemInfo.putAll(demuxer.getSystemInfo());
    timeMap.eventData.putAll(demuxer.getEventData());
    errorDataCache.put(tt, demuxer.getErrorData());

    // The period is overwritten on every load while the tile is open, but set only once for a
    // closed tile and only if positive.
    int dt = demuxer.getSamplePeriod();
    // Set dt on this tt:
    // * in case we don't have one yet and the new one is positive, or
    // * if the tile is still open-ended
    if ((tt.isDtMissing() && dt > 0) || !tt.span.hasUpperBound())
      tt.setDt(dt);
    return containers;
  }

  public Map<String, Container> load(CacheTimeTile cacheTimeTile, Collection<String> pars) {
    HashMap<String, Container> ret = new HashMap<String, Container>();
    for (String par : pars) {
      Map<CacheKey, Container> parents = new HashMap<>();
      for (TimeTile tt : cacheTimeTile.parents) {
        final CacheKey key = new CacheKey(tt, par);
        // getIfPresent puts null for a parent that is not cached, and downsample then throws
        // IllegalStateException.
        parents.put(key, containerCache.getIfPresent(key));
      }
      ret.put(par, downsample(cacheTimeTile, par, cacheTimeTile.mergedDescriptor(this, par),
          parents));
    }
    return ret;
  }

  Header getHeaderFor(FileTimeTile fileTimeTile) {
    // Looks the log up by the tile's exact start with get, unlike load, which uses getUpper.
    return timeMap.logs.get(fileTimeTile.span.lowerEndpoint()).getValue()
        .getHeader(source, pool);
  }

}
