/*
 * Keeps a cache of data containers keyed by time tile and parameter, fills it on demand, answers
 * sample queries from it, and writes and restores it as a zipped "digest". The constructor
 * restores the pool, containers and time map from the digest, binds the time map to the timeline,
 * reads log headers, then starts the periodic jobs that share the cache: producer, consumer,
 * garbage collector, visualizer and, when online, heartbeat and API tasks. Loads run through the
 * cache loader, which parses each time tile once for all requested parameters and posts
 * CacheUpdate events shortly afterwards. Export, CSV export and shutdown each write the digest
 * through writeDigest. shutdown stops every executor before writing, so no job changes the cache
 * while it is serialized.
 */
package ch.bruker.jac.servicegui.data;

import ch.bruker.jac.servicegui.AppState;
import ch.bruker.jac.servicegui.Jac;
import ch.bruker.jac.servicegui.NamedThreadFactory;
import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.collections.Pool;
import ch.bruker.jac.servicegui.data.cache.Container;
import ch.bruker.jac.servicegui.data.cache.Descriptor;
import ch.bruker.jac.servicegui.data.cache.EnumDescriptor;
import ch.bruker.jac.servicegui.data.cache.FixedDescriptor;
import ch.bruker.jac.servicegui.data.cache.NullContainer;
import ch.bruker.jac.servicegui.data.io.Source;
import ch.bruker.jac.servicegui.systems.JacType;
import ch.bruker.util.AbortableProgressTask;
import ch.bruker.util.BUtil;
import ch.bruker.util.JOptionPaneTB;
import ch.bruker.util.ProgressTask;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Range;
import com.google.common.collect.TreeRangeMap;
import com.google.common.eventbus.EventBus;
import com.google.common.io.ByteStreams;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * This is the workhorse managing loading of files, caching and so on.
 */
public class DataStore {

    private static final boolean DEBUG_TIMETILES = false;
    /**
     * System-message log names: getSysMsg prefers the first, together with its ".1.gz"
     * predecessor, and falls back to the second; export includes system messages when either name
     * is listed.
     */
    private static final String SYS_MSG_1 = "jac.log";
    private static final String SYS_MSG_2 = "SystemMessages.log";
    /**
     * Digest file name, used in the local cache directory, in the archives as a fallback, and as
     * the entry name inside exports.
     */
    private static final String CACHE_ON_DISK_FILENAME = "digest.zip";

    public TimeLine timeLine;
    private final Pool pool;
    public TimeMap timeMap;
    /**
     * Built without size or time limits, so entries stay until invalidated; the producer,
     * consumer, garbage collector and heartbeat all receive this same instance.
     */
    LoadingCache<CacheKey, Container> containerCache;
    private final GarbageCollector garbageCollector;
    private final ContainerFactory factory;
    /** Target for publishing asynchronously mutations of the cache*/
    private final EventBus bus;
    /**
     * A single-threaded scheduler, so the periodic jobs never overlap and a slow job delays all
     * the others.
     */
    private final ScheduledExecutorService cronjobs;
    /**
     * A separate single thread whose only task is posting CacheUpdate events 100 ms after a load.
     */
    private final ScheduledExecutorService delayedAnnouncer;
    public final CacheTaskConsumer queueConsumer;
    public final CacheTaskProducer queueProducer;
    /** The data source providing archive and current data */
    private final Source source;
    public CacheVisualizer cacheVisualizer;
    /**
     * 0 selects tiles automatically by resolution; a positive value limits both fromCache methods
     * to tiles with exactly this dt (set by forceCacheLayer).
     */
    private int forcedDt = 0;
    /**
     * Event data per file tile, keyed by hardware clock; the range fromCache reads it when zoomed
     * in and requests it as an "errordata" key on a miss.
     */
    private final Cache<FileTimeTile, SortedMap<HwClock, EventData>> errorDataCache;
    /**
     * Reflects only the tile loadAll processed most recently: set true before each tile's result
     * is checked and false when dispatchLoad returned null.
     */
    private boolean timeTileLoadOk = true;

    /**
     * Restores the digest by default.
     */
    public DataStore(final AppState appState, final Source source) {
        this(appState, source, true);
    }

    /**
     * Construction order matters: the loader exists before the restore calls putAll, the final
     * pool is assigned only once the restore outcome is known, and the factory and jobs are
     * created last because they capture the cache, time map and pool.
     */
    public DataStore(final AppState appState, final Source source, boolean loadCache) {
        this.source = source;
        this.bus = appState.updates;

        // * Initialize basic stuff
        this.timeMap = new TimeMap();
        // Built before the restore, which adds deserialized tiles and coverage to it.
        this.timeLine = new TimeLine(source, appState);
        this.delayedAnnouncer = Executors.newSingleThreadScheduledExecutor();

        // * Prepare the cache working horse
        this.containerCache = CacheBuilder.newBuilder().build(new CacheLoader<CacheKey, Container>() {
            // Single-key load goes through loadAll; the loader may not return null, so a tile that
            // yields no container for the parameter is cached as an empty NullContainer and is not
            // reloaded on every access.
            @Override
            public Container load(final CacheKey key) throws Exception {
                Map<CacheKey, Container> loaded = this.loadAll(Collections.singleton(key));
                if (loaded.get(key) == null) {
                    return new NullContainer(0);
                }
                return loaded.get(key);
            }

            @Override
            public Map<CacheKey, Container> loadAll(final Iterable<? extends CacheKey> keys) throws Exception {
                // Groups parameters per tile so each tile is parsed once; keys (A,x), (A,y) and
                // (B,x) lead to two dispatchLoad calls, with {x,y} and {x}.
                HashMultimap<TimeTile, String> ttMap = HashMultimap.create();
                HashMap<CacheKey, Container> ret = new HashMap<>();
                final LinkedList<CacheUpdate> updates = new LinkedList<>();

                // Group the requested parameters per time tile
                for (CacheKey key : keys) {
                    ttMap.put(key.tt, key.parId);
                }

                for (TimeTile timeTile : ttMap.keySet()) {
                    Set<String> pars = ttMap.get(timeTile);
                    Map<String, Container> containers = timeTile.dispatchLoad(factory, pars);
                    // Reset for every tile, so after a full run the flag is true even if an
                    // earlier batch had failed.
                    timeTileLoadOk = true;

                    // A null result stops the whole batch at once: the containers gathered so far
                    // are returned, later tiles are not parsed and nothing is announced, because
                    // the schedule call below is skipped.
                    if (containers == null) {
                        SGUtils.err("Failed to load %s for %d pars.", timeTile, pars.size());
                        timeTileLoadOk = false;
                        return ret;
                    } else if (containers.size() < pars.size()) {
                        // Fewer containers than parameters is only logged; a single-key load turns
                        // the missing key into a NullContainer.
                        SGUtils.log("Got a bit less when parsing %s: %d instead %d pars.", timeTile, containers.size(), pars.size());
                    }

                    for (Map.Entry<String, Container> entry : containers.entrySet()) {
                        Container container = entry.getValue();
                        CacheKey key = new CacheKey(timeTile, entry.getKey());
                        // Counts, at load time, the child tiles whose container for the same
                        // parameter is not cached yet; a tile with three children, one of them
                        // cached, starts at 2.
                        container.remainingChildren = new AtomicInteger(countAbsentChildren(key));
                        ret.put(key, container);
                    }

                    // The tile span is converted to wall-clock time; a zero-length span yields no
                    // update, though its containers are still returned.
                    Interval span = timeLine.toInterval(timeTile.span);
                    if (span.toDurationMillis() == 0) {
                        // Empty spans are not announced
                        continue;
                    }
                    // One update per tile naming every requested parameter, including any that
                    // produced no container.
                    updates.add(new CacheUpdate(timeTile, span, pars));
                }

                // Announce changes
                delayedAnnouncer.schedule(new Runnable() {

                    // Runs on the announcer thread 100 ms after scheduling, so subscribers are
                    // never called on the loading thread while loadAll is still running.
                    public void run() {
                        for (CacheUpdate u : updates) {
                            bus.post(u);
                        }
                    }
                }, 100, TimeUnit.MILLISECONDS);

                return ret;
            }

        });


        // Local digest first; otherwise a temporary copy from the archives, or null when neither
        // exists.
        File digest = new File(source.localCache.getAbsolutePath(), CACHE_ON_DISK_FILENAME);
        if (!digest.exists()) {
            digest = this.archivedDigestAsLocalFile();
        }

        // * Load disk cache, only for serializable stuff (pool, containers, timemap)
        Pool loadedPool = new Pool();
        // With loadCache false nothing is restored, even though an archived digest may already
        // have been copied to a temporary file above.
        if (!loadCache) {
            SGUtils.log("Starting without cache.");
        } else if (digest != null && digest.exists()) {
            ZipFile diskCacheZip = null;
            try {
                // Every entry read below turns its failure into an IllegalStateException, which
                // the Throwable branch catches to flush all partially restored state.
                diskCacheZip = new ZipFile(digest);
                SGUtils.log("Loading disk cache…");
                try {
                    loadedPool = (Pool) this.loadFromZip(diskCacheZip, "Pool.ser");
                } catch (Exception ignore) {
                    throw new IllegalStateException("Could not load cached descriptors");
                }
                try {
                    // Each restored key also registers its tile in the timeline and widens
                    // cacheCoverage by the span that tile backs.
                    HashMap<CacheKey, Container> map = (HashMap<CacheKey, Container>) this.loadFromZip(diskCacheZip, "Containers.ser");
                    this.containerCache.putAll(map);
                    for (Map.Entry<CacheKey, Container> entry : map.entrySet()) {
                        CacheKey key = entry.getKey();
                        this.timeLine.timeTiles.add(key.tt);
                        this.timeLine.cacheCoverage.span(key.tt.backedSpan());
                        // A tile with a null span aborts the restore through the Throwable branch,
                        // so nothing of this digest is kept.
                        if (key.tt.span == null) {
                            throw new IllegalStateException("Deserialized TT has null-y span: " + key.tt);
                        }
                    }
                    // File coverage is rebuilt from the file tiles that the loop above added to
                    // the timeline.
                    for (FileTimeTile tt : this.timeLine.fileTimeTiles()) {
                        this.timeLine.fileCoverage.add(tt.span);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IllegalStateException("Could not load cached data-containers");
                }
                try {
                    // Replaces the fresh time map entirely; it is bound to the timeline only after
                    // the restore block.
                    this.timeMap = (TimeMap) this.loadFromZip(diskCacheZip, "TimeMap.ser");
                } catch (Exception ignore) {
                    throw new IllegalStateException("Could not load cached time map");
                }
                SGUtils.log("Cache restored.");
                try {
                    diskCacheZip.close();
                } catch (IOException ignore) {
                }

            } catch (IOException e) {
                // Only reached when the zip itself cannot be opened, since entry failures arrive
                // as IllegalStateException; nothing was restored, so nothing needs cleaning up.
                SGUtils.log("Could not load cache digest. Continuing without.");
            } catch (Throwable e) {
                // An OutOfMemoryError gets its own error message; any other failure logs its
                // message before the flush.
                if (e instanceof OutOfMemoryError) {
                    SGUtils.err("Cannot load cache digest due to limited stack size. " +
                            "Consider increasing the JVM stack size by adding \"-Xss…\" as argument!");
                } else {
                    SGUtils.log("Could not restore cache: %s", e.getMessage());
                }
                SGUtils.log("The cache is flushed and re-generated.");
                try {
                    diskCacheZip.close();
                } catch (IOException ignore) {
                }


                // At least one file seems to be potentially broken. Perform cleanup operations.
                digest.delete();
                // The digest was deleted just above so the next start does not retry it; the
                // cache, timeline and time map are reset because they may hold part of the
                // restored data.
                this.containerCache.invalidateAll();
                this.timeLine.clear();
                this.timeMap.clear();
            }
        } else {
            SGUtils.log("No cache digest present.");
        }

        // Holds the deserialized pool whenever Pool.ser was read, even if a later entry failed and
        // the rest was flushed; otherwise an empty pool.
        this.pool = loadedPool;
        // Must follow the restore, which may have replaced timeMap with the deserialized one.
        this.timeMap.bindTimeLine(this.timeLine);

        // * Parse high-level information on touched files (not their content)
        this.timeLine.readTimeRefs();
        // Time references are read first, then the log files; both steps read file-level
        // information only, not contents.
        Map<HwClock, Log> logFiles = timeLine.readLogFiles(pool);
        for (Map.Entry<HwClock, Log> entry : logFiles.entrySet()) {
            HwClock hwClock = entry.getKey();
            Log log = entry.getValue();
            // A header already known from the restored time map is carried over to the newly read
            // log, which then replaces the old tag.
            Tag<Log> present = timeMap.logs.get(hwClock);
            if (present != null) {
                log.header = present.getValue().header;
            }
            timeMap.logs.put(hwClock, log);
        }

        // Coverage is recomputed and tag mappings checked only after all logs are in the time map.
        this.timeLine.updateCoverage();
        this.timeMap.verifyTagMappings();

        // * Initialize concrete
        errorDataCache = CacheBuilder.newBuilder().maximumSize(5).build();
        // The error-data cache holds at most five tiles; Guava evicts older entries beyond that
        // size.
        factory = new ContainerFactory(containerCache, errorDataCache, source, timeMap, appState, pool);
        cronjobs = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Cronjob"));
        queueProducer = new CacheTaskProducer(containerCache, appState);
        // The producer reorders its queue every second, and the consumer polls it every 100 ms;
        // both also listen on the update bus.
        cronjobs.scheduleWithFixedDelay(queueProducer.scheduledReordering, 0, 1, TimeUnit.SECONDS);
        appState.updates.register(queueProducer);
        queueConsumer = new CacheTaskConsumer(containerCache, queueProducer);
        cronjobs.scheduleWithFixedDelay(queueConsumer, 0, 100, TimeUnit.MILLISECONDS);
        appState.updates.register(queueConsumer);

        // The collector starts after 1 s and then runs every 500 ms, working on the same cache and
        // time map.
        garbageCollector = new GarbageCollector(containerCache, appState, timeMap);
        cronjobs.scheduleWithFixedDelay(garbageCollector, 1000, 500, TimeUnit.MILLISECONDS);

        cacheVisualizer = new CacheVisualizer(this, appState, queueProducer);
        cronjobs.scheduleWithFixedDelay(cacheVisualizer, 500, 200, TimeUnit.MILLISECONDS);

        // The heartbeat runs for this device type and for any source with an API.
        boolean AVI4_BSMS = JacType.AV4I_BSMS.equals(source.origin.type);
        if (AVI4_BSMS || source.api != null) {
            Heartbeat heartbeat = new Heartbeat(containerCache, appState, timeLine, source, timeMap, pool);
            cronjobs.scheduleWithFixedDelay(heartbeat, 500, 500, TimeUnit.MILLISECONDS);
        }

        // API-only tasks: a time-server sync every 10 hours unless disabled, a high-resolution
        // trigger every 30 s after 5 s, and a USB-flash check every 2 s.
        if (source.api != null) {
            if (!appState.noTimeServer) {
                cronjobs.scheduleAtFixedRate(new TimeServer(source.api, timeLine), 0, 10, TimeUnit.HOURS);
            }
            cronjobs.scheduleAtFixedRate(new HighResTriggerTask(source.api),
                    5, 30, TimeUnit.SECONDS);
            cronjobs.scheduleAtFixedRate(new UsbFlashWritingAllowedTask(source.api, appState),
                    0, 2, TimeUnit.SECONDS);
        }
    }

    /**
     * Copies the archived digest to a temporary file; returns null when the archives do not list
     * it or the copy fails.
     */
    private File archivedDigestAsLocalFile() {
        Collection<String> files = source.archives.ls();
        if (!files.contains(CACHE_ON_DISK_FILENAME)) {
            return null;
        }
        try {
            File tmp = File.createTempFile("digest", ".zip");
            try (InputStream from = source.archives.open(CACHE_ON_DISK_FILENAME);
                 FileOutputStream to = new FileOutputStream(tmp)) {
                ByteStreams.copy(from, to);
            }
            return tmp;
        } catch (IOException e) {
            SGUtils.log("Could not import cache digest.");
            return null;
        }
    }

    /**
     * This is just a rough estimate of the expected file size.
     *
     * @param pars  null for all parameters of the latest header
     * @param light (in-cache-export) may be null
     * @param full  (logfile-export) may be null
     */
    public long exportSize(Set<String> pars, Interval full, Interval light) throws IOException {

        // Scaling factors turn each source size into estimated export bytes; each += casts back to
        // long and drops the fraction, so 1000 bytes of raw log adds 550.
        final float zRawLog = 0.55f;
        final float zContainers = 0.038f;
        final float zTimeMap = 0.04f;
        final float zCurrData = 0.022f;
        final float zCurrHead = 0.07f;

        // Without a parameter set, every descriptor of the latest log's header counts.
        if (pars == null) {
            pars = timeMap.logs.getLast().getValue().getHeader(source, pool).descriptors.keySet();
        }

        long size = 0;

        // * Consider raw logs (full span)
        for (Tag<Log> logTag : timeMap.logs.get(full)) {
            // The current log is skipped here because Current.bin and Current.xml are added below,
            // whatever the intervals.
            if (logTag.getValue() instanceof CurrentLog) {
                // Done below.
            } else {
                String filename = ((ArchiveLog) logTag.getValue()).filename;
                try {
                    size += source.archives.getSize(filename) * zRawLog;
                } catch (IOException e) {
                    SGUtils.log("Could not determine size of %s.", filename);
                }
            }
        }

        // * current data
        try {
            // A missing current file adds nothing.
            size += zCurrData * source.current.getSize("Current.bin");
        } catch (IOException ignore) {
        }

        // * current.xml
        try {
            size += zCurrHead * source.current.getSize("Current.xml");
        } catch (IOException ignore) {
        }

        // * containers
        for (final String par : pars) {
            // Every 60 s cache tile in the timeline counts for each parameter; its descriptor
            // comes from the log in force at the tile start, or from the latest log's header if
            // that log has none.
            for (CacheTimeTile tt : timeLine.cacheTimeTiles().withDt(60)) {
                Tag<Log> tag = timeMap.logs.getLower(tt.span.lowerEndpoint());
                final Descriptor d;
                if (tag != null && tag.getValue().header != null) {
                    d = tag.getValue().header.descriptors.get(par);
                } else {
                    // Assume current header present
                    d = timeMap.logs.getLast().getValue().header.descriptors.get(par);
                }
                if (d == null) {
                    continue; // invalid logfile or explict empty string
                }
                // For example, a tile of length 1440 and a 4-byte descriptor add 1440 × 4 × 0.038
                // = 218.88, truncated to 218.
                size += tt.length() * d.byteSize * zContainers;
            }
        }

        // * timeMap and Whole
        size += SGUtils.sizeOf(timeMap) * zTimeMap;

        return size;
    }

    /**
     * @param light Limited scope for export of in-ram cache (inclusive of current data, exclusive of archives).
     * @param full  Limited scope for export of logfiles (inclusive both)
     */
    public void export(Component parent, Set<String> pars, Interval full, Interval light, File target) {
        // Zip layout: prefix/SystemMessages.log, then prefix/system_logs/ holding time_refs.bin,
        // the digest, the current files and the archive logs.
        AbortableProgressTask.update("Exporting log…");
        final Range<HwClock> digestSpan;

        // ! light export
        if (light != null) {
            // A light export limits the digest to this hardware-clock range and queues the missing
            // 60 s containers for it.
            digestSpan = timeLine.toHwClock(light);

            // Request caching of the light range at 60 s dt
            for (CacheTimeTile tt : timeLine.cacheTimeTiles().in(light).withDt(60)) {
                // An empty parameter name is requested as a single key with an empty id, not
                // expanded into separate parameters.
                if (pars.contains("")) {
                    queueProducer.requestKey(new CacheKey(tt, ""));
                } else {
                    for (String par : pars) {
                        CacheKey key = new CacheKey(tt, par);
                        if (containerCache.asMap().containsKey(key)) {
                            continue; // already present
                        }
                        queueProducer.requestKey(key);
                    }
                }
            }
        } else {
            digestSpan = null; // all
        }

        try (final ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target)))) {
            Jac jac = source.origin;

            // Prepare an identifier: Dir
            final String prefix = jac.productId + "_" + jac.serialNumber + "_" + DateTime.now().getMillis();
            // The prefix joins product id, serial number and the current epoch millis, so repeated
            // exports get different top directories.
            String dir = prefix + "/";

            // * SystemMessages.log
            Collection<String> lsContents = source.sysMsg.ls();
            if (lsContents.contains(SYS_MSG_1) || lsContents.contains(SYS_MSG_2)) {
                out.putNextEntry(new ZipEntry(dir + "SystemMessages.log"));
                try (FileInputStream sysMsgIn = new FileInputStream(getSysMsg())) {
                    ByteStreams.copy(sysMsgIn, out);
                }
            }

            dir = dir + "system_logs/";

            // * time_refs.bin
            out.putNextEntry(new ZipEntry(dir + "time_refs.bin"));
            ByteStreams.copy(source.current.open("time_refs.bin"), out);

            // * caches and current
            this.garbageCollector.invalidateInactivePars(false);
            // The requests queued above are processed synchronously before the digest is written;
            // the finally block resets and reorders the producer and calls the collector again
            // with true, even when writing fails.
            try {
                queueProducer.processRequests(); // of the requested keys
                AbortableProgressTask.update("Writing data…");
                out.putNextEntry(new ZipEntry(dir + CACHE_ON_DISK_FILENAME));
                // writeDigest finishes a nested zip inside this single entry and leaves the outer
                // stream open.
                this.writeDigest(pars, digestSpan, out);
            } finally {
                queueProducer.reset();
                queueProducer.reorder();
                garbageCollector.invalidateInactivePars(true);
            }

            // Current files are included only when the full interval overlaps the current tile's
            // span; the source is released after Current.bin in every case.
            if (timeLine.getCurrent() != null) {
                Interval currentRange = TimeLine.m(timeLine.toDateTime(timeLine.getCurrent().span));
                if (full != null && full.overlaps(currentRange)) {
                    out.putNextEntry(new ZipEntry(dir + "Current.xml"));
                    ByteStreams.copy(source.current.open("Current.xml"), out);

                    out.putNextEntry(new ZipEntry(dir + "Current.bin"));
                    try {
                        ByteStreams.copy(source.current.open("Current.bin"), out);
                    } finally {
                        source.current.release();
                    }
                }
            }

            // * Logs
            Collection<Tag<Log>> fullLogs = new HashSet<>();

            // Cached data reaches the export through the digest, so raw logs are needed only past
            // the cache end, plus the log getLower returns for the cache end itself.
            if (light != null) {
                // Add only partially overlapping ones
                HwClock cacheEnd = timeLine.cacheCoverage.upperEndpoint();
                Range<HwClock> uncacheable = Range.greaterThan(cacheEnd);
                Range<HwClock> requested = uncacheable.intersection(timeLine.toHwClock(light));
                fullLogs.addAll(timeMap.logs.get(requested));
                // And the first one before cache end.
                if (timeMap.logs.getLower(cacheEnd) != null) {
                    fullLogs.add(timeMap.logs.getLower(cacheEnd));
                }
            }

            // Adds the logs within the full interval and the one getLower returns for its start,
            // so a log that began before the start is also included.
            if (full != null) {
                fullLogs.addAll(timeMap.logs.get(full));
                if (timeMap.logs.getLower(full.getStart()) != null) {
                    fullLogs.add(timeMap.logs.getLower(full.getStart()));
                }
            }

            SGUtils.log("Number of logfiles: %d", fullLogs.size());

            for (Tag<Log> logTag : fullLogs) {
                // Current data is written separately above, so current logs are never copied again
                // here.
                if (logTag.getValue() instanceof CurrentLog) {
                    // Current data is exported separately above
                    continue;
                }

                ArchiveLog log;
                // Only CurrentLog was excluded above; any other non-ArchiveLog value is logged and
                // skipped.
                try {
                    log = (ArchiveLog) logTag.getValue();
                } catch (ClassCastException e) {
                    SGUtils.err("Pruned data required in export: %s", logTag.getValue());
                    continue;
                }

                // ZipOutputStream rejects repeated names with a ZipException starting "duplicate
                // entry:"; such logs are skipped, while other ZipExceptions are printed and the
                // copy is still attempted.
                try {
                    out.putNextEntry(new ZipEntry(dir + log.filename));
                } catch (ZipException e) {
                    if (e.getMessage().startsWith("duplicate entry:")) {
                        continue; // skip duplicates
                    } else e.printStackTrace();
                }
                try {
                    // A read failure is printed and the export goes on with the next log; this
                    // entry may stay incomplete.
                    ByteStreams.copy(source.archives.open(log.filename), out);
                } catch (IOException ioe) {
                    System.out.println("closed!!!: " + logTag.getValue());
                }
            }

            SGUtils.log("Export completed. File: %s", target);

            out.flush();
            out.closeEntry();
            out.close();
        } catch (Exception e) {
            // Any failure shows an error dialog over parent; the target file may be left partly
            // written, and the producer is reset in all cases.
            SGUtils.err("Export failed.");
            String msg = "<html>Export failed: <br><br><em>" + e.getMessage() + "</em></html>";
            JOptionPaneTB.showMessageDialog(parent, msg, "Export failed", JOptionPane.ERROR_MESSAGE,
                    SGUtils.PROGRAM_ICONS);
            e.printStackTrace();
        } finally {
            this.queueProducer.reset();
        }
    }

    /**
     * Takes care of the heavylifting.
     */
    public void exportCsv(Set<String> pars, final Interval range, final boolean borderIncluded, final Duration dt, File selectedFile) {

        // Number of rows: for 10 minutes at dt 60 s this is 10 with borderIncluded and 11 without.
        int n = (int) (range.toDurationMillis() / dt.getMillis()) + (borderIncluded ? 0 : 1);
        final TreeMap<String, ArrayList<Sample>> data;

        // An empty name stands for every non-event-logged parameter of the latest log.
        if (pars.contains("")) {
            pars = this.getPerLoggedPars(null);
        }

        // Add all parameters
        data = this.fromCacheOrSource(pars, range, dt, n);
        // The data above is complete at this point, since fromCacheOrSource blocks until the
        // requested containers are processed.
        final char sep = ';';
        final char nl = '\n';
        // A single header, taken at the range end, supplies the descriptors for every column.
        Header header = this.getHeaderAt(range.getEnd());

        FileWriter out = null;
        try {
            out = new FileWriter(selectedFile);

            // Add title
            StringBuilder headings = new StringBuilder();
            headings.append("DateTime").append(sep);
            // Works on a copy so parameters without a descriptor can be dropped; headings and rows
            // iterate the same unchanged set, so column order matches.
            final Set<String> mutablePars = new HashSet<>(pars);
            Iterator<String> iterator = mutablePars.iterator();
            while (iterator.hasNext()) {
                String par = iterator.next();
                Descriptor d = header.descriptors.get(par);
                if (d == null) {
                    SGUtils.err("No descriptor present for %s!", par);
                    iterator.remove();
                    continue;
                }

                headings.append(d.name);
                // A unit is shown in brackets, giving "name [unit];", or just "name;" without one.
                if (d.unit.isEmpty()) {
                    headings.append(sep);
                } else {
                    headings.append(" [").append(d.unit).append("]").append(sep);
                }
            }
            headings.append(nl);
            out.write(headings.toString());

            // Write it all
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            ProgressTask.update("Writing .csv…");
            for (int i = 0; i < n; i++) {
                ProgressTask.update(100 * i / n);
                // Rows stop at the length of the first remaining parameter's list; if every
                // parameter was dropped, next() throws NoSuchElementException, which the generic
                // catch turns into an IllegalStateException.
                if (i >= data.get(mutablePars.iterator().next()).size()) {
                    return; // No more data
                }
                // The timestamp comes from start + i × dt, not from the sample itself.
                out.write(formatter.print(range.getStartMillis() + i * dt.getMillis()) + sep);
                for (String par : mutablePars) {
                    Sample sample = data.get(par).get(i);
                    out.write(header.descriptors.get(par).getRepr(sample));
                    out.write(sep);
                }
                out.write(nl);
            }
        } catch (IOException e) {
            // IOExceptions are only printed, while other exceptions propagate wrapped; the finally
            // block closes the writer in both cases and after the early return.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("CSV export failed: " + e.getMessage(), e);
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Caching with temporary focus.
     *
     * @return Data Sorted map in format {par-name: data}
     */
    private TreeMap<String, ArrayList<Sample>> fromCacheOrSource(final Set<String> pars, final Interval range, final Duration dt, int n) {


        // * Gather corresponding timetiles
        TreeRangeMap<DateTime, TimeTile> sourceMap = TreeRangeMap.create();
        // Tiles coarser than dt are skipped; TreeRangeMap.put overwrites overlapping ranges, so of
        // several overlapping tiles, the one put last in priority order supplies that region.
        SGUtils.log("FromCacheOrSource n = " + n);
        double dtMillis = dt.getMillis();
        for (TimeTile tt : timeLine.timeTiles().
                in(range).sortedBy(new TimeTile.ResolutionPriority(dtMillis / 1000))) {
            if (tt.getDt() > dtMillis) {
                continue; // Not suitable to display
            }
            sourceMap.put(timeLine.toDateTime(tt.span), tt);
        }


        // * Make sure everything is cached (on demand).
        for (Map.Entry<Range<DateTime>, TimeTile> region : sourceMap.asMapOfRanges().entrySet()) {
            // Every parameter is requested for every chosen tile, without checking first whether
            // it is already cached.
            TimeTile tt = region.getValue();
            for (String par : pars) {
                final CacheKey key = new CacheKey(tt, par);
                queueProducer.requestKey(key);
            }
        }

        // The interval is protected from the garbage collector while requests run and samples are
        // read; the finally block lifts protection with null.
        TreeMap<String, ArrayList<Sample>> data = new TreeMap<>();
        this.garbageCollector.protectInterval(timeLine.toHwClock(range));
        try {
            queueProducer.processRequests();
            for (String par : pars) {
                // Each parameter yields up to n samples from the now-filled cache.
                data.put(par, fromCache(par, range, n));
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the failure is wrapped for the caller.
            e.printStackTrace();
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Caching interrupted", e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Caching failed", e);
        } finally {
            this.queueProducer.reset();
            this.queueProducer.reorder();
            this.garbageCollector.protectInterval(null);
        }
        return data;
    }

    public ImmutableSet<String> getPerLoggedPars(HwClock focus) {
        // Uses the latest log when focus is null, otherwise the log getLower returns for focus;
        // event-logged descriptors are excluded.
        ImmutableSet.Builder<String> builder = ImmutableSet.builder();
        final Log log;
        if (focus == null) {
            log = timeMap.logs.getLast().getValue();
        } else {
            log = timeMap.logs.getLower(focus).getValue();
        }
        for (Map.Entry<String, Descriptor> entry : log.getHeader(getSource(), getPool()).descriptors.entrySet()) {
            if (entry.getValue().eventLogged) {
                continue;
            }
            builder.add(entry.getKey());
        }
        return builder.build();
    }

    private void injectMetaPars(final AppState appState) {
        // Registers synthetic parameters computed from timeline state; the tile layers report the
        // start timestamp of the tile covering a time, or ABSENT where there is none.
        appState.putMetaPar(new MetaPar(EnumDescriptor.mock("TIMETILES", "Time tiles", 1)) {
            public Sample getSample(final long millis) {
                Optional<FileTimeTile> tt = timeLine.fileTimeTiles().at(millis).first();
                if (!tt.isPresent()) {
                    return Sample.ABSENT;
                } else {
                    return new DiscreteSample(tt.get().span.lowerEndpoint().ts, false, 1);
                }
            }
        });

        appState.putMetaPar(new MetaPar(EnumDescriptor.mock("DS1", "Downsampling layer 1", 2)) {
            public Sample getSample(final long millis) {
                Optional<CacheTimeTile> tt = timeLine.cacheTimeTiles().at(millis).withDt(60).first();
                if (!tt.isPresent()) {
                    return Sample.ABSENT;
                } else {
                    return new DiscreteSample(tt.get().span.lowerEndpoint().ts, false, 1);
                }
            }
        });

        appState.putMetaPar(new MetaPar(EnumDescriptor.mock("COVFEFE", "Coverage state", 3)) {
            public Sample getSample(final long millis) {
                // An unknown coverage state is reported as -1, otherwise as its ordinal.
                TimeLine.CoverageState coverageState = timeLine.getCoverage().get(new DateTime(millis));
                return new DiscreteSample(coverageState == null ? -1 : coverageState.ordinal(),
                        false, 1);
            }
        });

        // The upper bound for the mapping descriptor is the lower endpoint of the last
        // file-coverage range; iterator().next() throws NoSuchElementException when there is no
        // coverage.
        int max = timeLine.getFileCoverage().asDescendingSetOfRanges().iterator().next().lowerEndpoint().ts;

        appState.putMetaPar(new MetaPar(FixedDescriptor.mock("MAPPING", "Time mapping", 5, 0, max)) {
            public Sample getSample(final long millis) {
                int ts = timeLine.toHwClock(millis).ts;
                return new ContinuousSample(ts, ts, ts, 1);
            }
        });

        appState.putMetaPar(new MetaPar(EnumDescriptor.mock("DS2", "Downsampling layer 2", 3)) {
            public Sample getSample(final long millis) {
                Optional<CacheTimeTile> tt = timeLine.cacheTimeTiles().at(millis).withDt(600).first();
                if (!tt.isPresent()) {
                    return Sample.ABSENT;
                } else {
                    return new DiscreteSample(tt.get().span.lowerEndpoint().ts, false, 1);
                }
            }
        });

    }

    public void shutdown() {

        // Executors stop first so no job changes the cache or time map while the digest is
        // written.
        this.terminateExecutors();

        ProgressTask.update("Writing cache…");

        // * Write the cache from RAM
        FileOutputStream outputStream = null;
        // Writes the full digest (all parameters, all ranges) over any local copy; a file that
        // cannot be created leaves no digest.
        try {
            File digest = new File(this.source.localCache.getAbsolutePath(), CACHE_ON_DISK_FILENAME);
            outputStream = new FileOutputStream(digest);
            this.writeDigest(null, null, outputStream);
        } catch (FileNotFoundException ignore) {
        } finally {
            try {
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // * Write current AND time-refs from RAM, only if the source is online
        if (source.api != null) {
            // Only with an API: time refs and current files are copied into the local cache, and
            // Current.bin releases the source afterwards, as in export.
            try {
                File timeRefs = new File(source.localCache.getAbsolutePath(), "time_refs.bin");
                outputStream = new FileOutputStream(timeRefs);
                ByteStreams.copy(source.current.open("time_refs.bin"), outputStream);
            } catch (IOException ignore) {
            } finally {
                BUtil.closeIgnoringExceptions(outputStream);
            }

            try {
                File timeRefs = new File(source.localCache.getAbsolutePath(), "Current.xml");
                outputStream = new FileOutputStream(timeRefs);
                ByteStreams.copy(source.current.open("Current.xml"), outputStream);
            } catch (IOException ignore) {
            } finally {
                BUtil.closeIgnoringExceptions(outputStream);
            }

            try {
                File timeRefs = new File(source.localCache.getAbsolutePath(), "Current.bin");
                outputStream = new FileOutputStream(timeRefs);
                try {
                    ByteStreams.copy(source.current.open("Current.bin"), outputStream);
                } finally {
                    source.current.release();
                }
            } catch (IOException ignore) {
            } finally {
                BUtil.closeIgnoringExceptions(outputStream);
            }
        }

        // The source is destroyed last, after all of its streams have been read.
        source.destroy();
        SGUtils.log("Shutdown complete.\n");
    }

    /**
     * @return Number of child tiles of the key's tile whose container for the same parameter is not cached yet
     */
    private int countAbsentChildren(CacheKey key) {
        // A tile without children yields 0.
        int n = 0;
        for (TimeTile child : key.tt.children) {
            if (containerCache.asMap().containsKey(new CacheKey(child, key.parId))) {
                // already cached
            } else {
                n++;
            }
        }
        return n;
    }

    /**
     * For speedy rebuild of the TimeTile-data, we can register the range to be prefetched.
     */
    public void prepareData(final long millis, final Collection<String> pars) {
        // Without a file tile at millis nothing happens; otherwise the tile's full usage is
        // registered and uncached parameters are queued as missed keys, not loaded at once.
        Optional<FileTimeTile> optionalTt = timeLine.fileTimeTiles().at(millis).first();
        if (!optionalTt.isPresent()) {
            return;
        }
        FileTimeTile tt = optionalTt.get();
        this.garbageCollector.registerUncachedFullUsage(tt);
        for (String par : pars) {
            CacheKey key = new CacheKey(tt, par);
            if (containerCache.asMap().containsKey(key)) {
            } else {
                this.queueProducer.registerMissedKey(key);
            }
        }
    }

    /**
     * Translate the layer number specified to a Dt and enforce it.
     *
     * @param layer 0 for automatic selection
     */
    public void forceCacheLayer(int layer) {
        // Layer n takes the dt of the n-th tile at time 0 in sorted order; with dts [1, 60, 600],
        // layer 2 gives 60. Layer 0 or a negative layer leaves the loop unrun and sets forcedDt to
        // 0.
        Iterator<TimeTile> timeTiles = timeLine.timeTiles().at(0).sorted().iterator();
        int dt = 0;

        if (layer == 0) {
            this.forcedDt = 0;
            SGUtils.err("Automatic cache layer.", layer, dt);
        }
        try {
            for (int i = 0; i < layer; i++) {
                dt = timeTiles.next().getDt();
            }
            this.forcedDt = dt;
            SGUtils.err("Enforcing cache layer %d with dt = %d", layer, dt);
        } catch (NoSuchElementException ignore) {
            // A layer beyond the available tiles leaves forcedDt unchanged.
            SGUtils.err("No cache layer %d available. Ignoring.", layer);
        }
    }

    /**
     * Retrieve only sample.
     *
     * @param millis Is converted to HwClock timestamps
     */
    public Sample fromCache(final String par, final long millis) {
        // Tiles covering millis are tried in descending resolution-priority order; a forced dt
        // replaces them with tiles of that dt only.
        final HwClock ts = timeLine.toHwClock(millis);

        SortedSet<TimeTile> timeTiles =
                timeLine.timeTiles().at(millis).sortedBy(new TimeTile.ResolutionPriority(0)).descendingSet();

        // Enforce dt (e.g. to enable quick flipping between the options)
        if (forcedDt > 0) {
            // With no matching tile the loop is skipped and UNCACHED is returned.
            timeTiles = timeLine.timeTiles().withDt(forcedDt).at(millis).sorted();
        }

        for (TimeTile tt : timeTiles) {
            // Header and descriptor depend only on millis and par, so a missing one returns ABSENT
            // whatever the tile.
            Header header = this.getHeaderAt(new DateTime(millis));
            if (header == null) {
                return Sample.ABSENT;
            }
            Descriptor d = header.descriptors.get(par);
            if (d == null) {
                return Sample.ABSENT;
            }
            if (d.eventLogged) {
                // Take the event data.
                Tag<EventData> logEvent = timeMap.eventData.getLower(ts);
                // Event-logged parameters are answered from the event data at or before ts,
                // independent of the tile.
                if (logEvent == null) {
                    return Sample.ABSENT;
                }
                Sample s = logEvent.getValue().get(par);
                if (s == null) {
                    return Sample.ABSENT;
                }
                return s;
            } else {
                CacheKey key = new CacheKey(tt, par);
                // Usage is registered before the null check, so cache misses count as usage too.
                Container c = containerCache.getIfPresent(key);
                this.garbageCollector.registerUncachedPartialUsage(tt);
                if (c == null) {
                    continue; // cache miss: Try next timetile
                } else if (tt.isDtMissing()) {
                    SGUtils.log("Access with unknown dt: %s @ %s", par, tt);
                    continue;
                } else {
                    int idx = tt.indexOf(ts);
                    // A negative index ends the search with ABSENT, while a missing container
                    // moves on to the next tile; UNCACHED at the end means no tile had a
                    // container.
                    if (idx < 0) {
                        // Do not try another tile
                        return Sample.ABSENT;
                    } else {
                        return c.getSample(idx, 1);
                    }
                }
            }
        }
        return Sample.UNCACHED;
    }

    /**
     * Retrieves up to {@code count} samples spread over the interval from the cached containers.
     * <p>
     * This works independently of TimeTile boundaries. Containers that are missing are registered
     * as missed keys for later caching.
     */
    public ArrayList<Sample> fromCache(String par, Interval interval, int count) {

        // The result may be shorter or longer than count, depending on coverage and inserted error
        // samples.
        final ArrayList<Sample> samples = new ArrayList<>(count);

        // * Determine samples to be returned
        double msPerPixel = interval.toDurationMillis() / (double) count;

        // Example: one hour with count 3600 gives 1000 ms per sample, so priority is computed for
        // 1 s per sample.
        ImmutableSortedSet<TimeTile> timeTiles =
                timeLine.timeTiles().in(interval).
                        sortedBy(new TimeTile.ResolutionPriority(msPerPixel / 1000d));

        // Enforce dt (e.g. to enable quick flipping between the options)
        if (forcedDt > 0) {
            timeTiles = timeLine.timeTiles().withDt(forcedDt).in(interval).sorted();
        }

        // Without tiles an empty list is returned, not count ABSENT samples.
        if (timeTiles.isEmpty()) {
            return new ArrayList<>();
        }

        // * Collect useful timetiles and their range as well as uncovered ranges
        int dtBase = Integer.MAX_VALUE;
        // dtBase becomes the smallest dt among the candidate tiles and is used ×1000 as the
        // look-ahead step below.
        TreeRangeMap<DateTime, TimeTile> sourceMap = TreeRangeMap.create();

        // Cached containers of this parameter per time tile
        HashMap<TimeTile, Container> parCache = new HashMap<>();
        // The dt of the last tile in sorted order is the one missing data is requested for.
        int targetDt = timeTiles.last().getDt();

        for (TimeTile tt : timeTiles) {
            CacheKey key = new CacheKey(tt, par);
            Container container = containerCache.asMap().get(key);

            if (tt.getDt() < dtBase) {
                dtBase = tt.getDt();
            }

            // A NullContainer is a known empty result, so it is neither requested again nor
            // sampled.
            if (container instanceof NullContainer) {
                // Avoid false cache misses
            } else if (container == null) {
                // Other missing containers are skipped silently; with targetDt 60, a covered tile
                // of dt 600 is not requested.
                if (!(tt.getDt() == targetDt || !tt.covered())) {
                    continue;   // Only request missing data if either a proper Dt is reached OR
                    // if the TT is not covered at all.
                }
                this.queueProducer.registerMissedKey(key);
            } else {
                // Only cached tiles enter the range map; later puts overwrite overlapping regions,
                // so iteration order decides which tile supplies each region.
                Range<DateTime> ttSpan = timeLine.toDateTime(tt.span);
                parCache.put(tt, container);
                sourceMap.put(ttSpan, tt);
            }
        }

        // Drop uncovered spans wider than one pixel
        for (Range<DateTime> mask : this.timeLine.getUncoveredSet().asRanges()) {
            // Unbounded gaps are always removed; bounded gaps only when wider than one sample. At
            // 1000 ms per sample, a 2500 ms gap gives pxl 2 and is removed, while a 1500 ms gap
            // gives 1 and is kept.
            if (!mask.hasUpperBound() || !mask.hasLowerBound()) {
                sourceMap.remove(mask);
            } else {
                long pxl = (mask.upperEndpoint().getMillis() -
                        mask.lowerEndpoint().getMillis()) / (long) msPerPixel;
                if (pxl > 1) sourceMap.remove(mask);
            }
        }


        // * Compile full list of samples.
        for (Map.Entry<Range<DateTime>, TimeTile> entry : sourceMap.asMapOfRanges().entrySet()) {
            // Regions come in ascending time order, so samples are appended left to right.
            Interval range = TimeLine.m(entry.getKey());
            TimeTile tt = entry.getValue();

            Interval sourceRange
                    = range.overlap(interval);
            // Regions outside the requested interval, or from tiles without a known dt, add
            // nothing.
            if (sourceRange == null || tt.isDtMissing()) {
                continue;
            }

            final NavigableMap<HwClock, Sample> errorData = new TreeMap<>();

            // Error data only when zoomed in far enough
            if (msPerPixel < 500) {
                // Below 500 ms per sample, error data is used if cached; otherwise it is requested
                // and this pass goes on without it.
                if (errorDataCache.getIfPresent(tt) == null) {
                    this.queueProducer.registerMissedKey(new CacheKey(tt, "errordata"));
                } else {
                    // Load error data for this par
                    for (Map.Entry<HwClock, EventData> e : errorDataCache.getIfPresent(tt).entrySet()) {
                        if (e.getValue().containsKey(par)) {
                            errorData.put(e.getKey(), e.getValue().get(par));
                        }
                    }
                }
            }

            this.garbageCollector.registerUncachedPartialUsage(tt);

            Container container = parCache.get(tt);

            // Convert loop bound from millisecond timestamp to abstract sample numbers
            double sampleBnd = interval.getStartMillis() + (long) (samples.size() * msPerPixel);

            // Pads ABSENT up to the region start: start 0, 1000 ms per sample and 3 samples so far
            // with the region at 5200 add samples at 3000, 4000 and 5000, leaving sampleBnd at
            // 6000.
            while (sampleBnd < sourceRange.getStartMillis()) {
                samples.add(Sample.ABSENT);
                sampleBnd = interval.getStartMillis() + (long) (samples.size() * msPerPixel);
            }

            HwClock hwClock = timeLine.toHwClock((long) sampleBnd);
            // A start past the tile's upper end skips the region.
            if (tt.span.hasUpperBound() && hwClock.ts > tt.span.upperEndpoint().ts) {
                continue; // Over the edge, nothing to do
            }

            hwClock = new HwClock(hwClock.ts);

            // Each step looks dtBase × 1000 ms past the current sample time; the index difference
            // is how many tile entries are combined into one sample.
            int leftIdx = tt.indexOf(hwClock);
            final int dt = dtBase * 1000;
            // Runs up to one sample past the region end, but stops as soon as the look-ahead
            // leaves the tile.
            while (sampleBnd <= sourceRange.getEndMillis() + msPerPixel) {
                hwClock = timeLine.toHwClock((long) sampleBnd + dt);
                if (!tt.span.contains(hwClock)) {
                    break;
                }
                int rightIdx = tt.indexOf(hwClock);
                int len = rightIdx - leftIdx;
                final Sample sample;
                sample = container.getSample(leftIdx, len);

                // An event one tile step before the right edge is inserted, flagged, ahead of the
                // regular sample; it is removed so it is used once, and sampleBnd advances an
                // extra step so times stay aligned with list positions.
                HwClock errTs = new HwClock(hwClock.ts - tt.getDt());
                if (errorData.containsKey(errTs)) {
                    // Flag the sample left of the event, yes
                    Sample errSample = errorData.get(errTs);
                    errorData.remove(errTs); // ensure it is not re-used.
                    errSample.addFlag();
                    samples.add(errSample);
                    sampleBnd += msPerPixel;
                }
                samples.add(sample);

                leftIdx = rightIdx;
                sampleBnd += msPerPixel;
            }
        }

        return samples;
    }

    /**
     * @param cursor The time to sample the header
     */
    public Header getHeaderAt(DateTime cursor) {
        // Fall back to the first log header
        Tag<Log> logTag = timeMap.logs.getLower(timeLine.toHwClock(cursor));
        // Uses the log getLower returns for the cursor, and the first log when there is none.
        if (logTag == null) {
            logTag = timeMap.logs.getFirst();
        }
        return logTag.getValue().getHeader(source, pool);
    }

    /**
     * Writes the pool, the cached containers and the time map as zip entries to the stream.
     *
     * @param pars   null for all
     * @param range  null for all
     * @param stream Finished but not closed
     */
    public void writeDigest(final Collection<String> pars, final Range<HwClock> range, final OutputStream stream) {
        // * Gather containers
        HashMap<CacheKey, Container> toDisk = new HashMap<>();
        // A null range means Range.all(), so every tile is enclosed.
        final Range<HwClock> real_range;
        if (range == null) {
            real_range = Range.all();
        } else {
            real_range = range;
        }

        ZipOutputStream zipos = null;
        zipos = new ZipOutputStream(stream);
        try {
            // Include the descriptors.
            addToZip(zipos, "Pool.ser", this.pool);

            // File tiles are never written; cache tiles must lie wholly inside the range and match
            // the parameter filter, and cleanUp runs on each written tile before serialization.
            for (Map.Entry<CacheKey, Container> entry : containerCache.asMap().entrySet()) {
                CacheKey key = entry.getKey();
                Container container = entry.getValue();
                if (key.tt instanceof FileTimeTile) {
                    continue; // File tiles are not written
                }
                if (!real_range.encloses(key.tt.span)) {
                    continue; // Coverage limitation
                }
                if (pars != null && !pars.contains(key.parId)) {
                    continue; // Parameter limitation
                }
                key.tt.cleanUp();
                toDisk.put(key, container);
            }

            addToZip(zipos, "Containers.ser", toDisk);

            try {
                // The time map is locked while serialized; if the lock wait is interrupted the
                // entry is skipped, and a restore of that digest then fails on the missing
                // TimeMap.ser and flushes the cache.
                this.timeMap.lock();
                addToZip(zipos, "TimeMap.ser", this.timeMap);
            } catch (InterruptedException ignore) {
            } finally {
                this.timeMap.unlock();
            }
        } catch (IOException e) {
            SGUtils.err("Could not write cache digest: " + e.getMessage());
        } finally {
            try {
                zipos.finish(); // Finish only, the caller handles close() on "stream"
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void addToZip(ZipOutputStream stream, String filename, Object o) throws IOException {
        // A new ObjectOutputStream per entry gives each entry its own stream header, so it can be
        // read alone; the flush must come before closeEntry because of the buffer, and the stream
        // is not closed, since that would close the zip.
        SGUtils.log(" - %s", filename);
        stream.putNextEntry(new ZipEntry(filename));
        ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(stream));
        oos.writeObject(o);
        oos.flush();
        stream.closeEntry();
    }

    private Object loadFromZip(ZipFile file, String filename) throws IOException, ClassNotFoundException {
        // READING_OBJECT is set only while reading and reset in finally even on failure; a missing
        // entry makes getEntry return null and the read fails.
        ZipEntry entry = file.getEntry(filename);
        ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(file.getInputStream(entry)));
        TimeTile.READING_OBJECT = true;
        try {
            Object o = ois.readObject();
            return o;
        } finally {
            TimeTile.READING_OBJECT = false;
            ois.close();
        }
    }

    /**
     * Shuts the executors down, forcing them to stop after a timeout.
     */
    public void terminateExecutors() {
        // All four executors stop accepting tasks first, then cron jobs get 10 s and the workers 2
        // s each; any still running are forced down and given up to 5 s more.
        this.cronjobs.shutdown();
        this.delayedAnnouncer.shutdown();
        this.queueProducer.dsWorker.shutdown();
        this.queueConsumer.workers.shutdown();
        SGUtils.log("Shutting down. Stopping cronjobs…");
        try {
            this.cronjobs.awaitTermination(10, TimeUnit.SECONDS);
            this.queueConsumer.workers.awaitTermination(2, TimeUnit.SECONDS);
            this.queueProducer.dsWorker.awaitTermination(2, TimeUnit.SECONDS);
            if (!this.cronjobs.isTerminated()) {
                this.cronjobs.shutdownNow();
                SGUtils.log("(terminated remaining cron jobs after timeout)");
                cronjobs.awaitTermination(5, TimeUnit.SECONDS);
            }
            if (!this.queueProducer.dsWorker.isTerminated()) {
                this.queueProducer.dsWorker.shutdownNow();
                SGUtils.log("(terminated remaining downsampling jobs after timeout)");
                this.queueProducer.dsWorker.awaitTermination(5, TimeUnit.SECONDS);
            }
            if (!this.queueConsumer.workers.isTerminated()) {
                this.queueConsumer.workers.shutdownNow();
                SGUtils.log("(terminated remaining queue jobs after timeout)");
                this.queueConsumer.workers.awaitTermination(5, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            // On interrupt the remaining waits are skipped and the flag is restored.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * This includes a concatenation of jac.log.1.gz and jac.log (if applicable).
     *
     * @throws IOException if the archive content could not be read.
     */
    public File getSysMsg() throws IOException {
        // With jac.log present, the rotated ".1.gz" copy is written before the live file so older
        // lines come first; otherwise SystemMessages.log alone is used. Line endings are
        // normalized in both cases.
        File tmp = File.createTempFile("SystemMessages", ".txt");

        try (FileOutputStream out = new FileOutputStream(tmp)) {
            Collection<String> files = source.sysMsg.ls();
            if (files.contains(SYS_MSG_1)) {
                // from jac.log
                String archived = SYS_MSG_1 + ".1.gz";
                if (source.sysMsg.ls().contains(archived)) {
                    try (GZIPInputStream log = new GZIPInputStream(source.sysMsg.open(archived))) {
                        SGUtils.eolNormalizingStreamCopy(log, out);
                    }
                }
                try (InputStream in = source.sysMsg.open(SYS_MSG_1)) {
                    SGUtils.eolNormalizingStreamCopy(in, out);
                }
            } else {
                try (InputStream in = source.sysMsg.open(SYS_MSG_2)) {
                    SGUtils.eolNormalizingStreamCopy(in, out);
                }
            }
        }

        return tmp;
    }

    public Jac getJac() {
        return this.source.origin;
    }

    public Source getSource() {
        return source;
    }

    /**
     * Unregisters the queue producer, the queue consumer and this store from the given bus.
     */
    public void unregisterEvents(EventBus updates) {
        updates.unregister(queueProducer);
        updates.unregister(queueConsumer);
        updates.unregister(this);
    }

    /**
     * @return True on success or if the object didnt exist.
     */
    public boolean invalidateDigest() {
        // Same as the static variant, for this store's own source.
        File digest = new File(source.localCache.getAbsolutePath(), CACHE_ON_DISK_FILENAME);
        if (digest.exists()) {
            return digest.delete();
        }
        return true;
    }

    /**
     * @return True on success or if the object didnt exist.
     */
    public static boolean invalidateDigest(Source source) {
        File digest = new File(source.localCache.getAbsolutePath(), CACHE_ON_DISK_FILENAME);
        if (digest.exists()) {
            return digest.delete();
        }
        return true;
    }

    public Pool getPool() {
        return pool;
    }

    public boolean timeTileLoadOk() {
        return timeTileLoadOk;
    }
}
