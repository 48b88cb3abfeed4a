/*
 * Decides which file time tiles to load next for a cache of containers. Missing keys come in
 * either as background misses (registerMissedKey) or as explicit requests (requestKey). Each key
 * is traced back through the parents of cache time tiles to the file tiles that must be loaded.
 * reorder() turns the active wish list into a queue sorted by distance from the cursor, and
 * consumers take Tasks through the Iterator methods. A Task collects its keys and then reports
 * success (tick), which hands downsampling of child tiles to a single-thread worker, or failure
 * (tock), which counts the attempt. processRequests switches to the request list and blocks until
 * the work drains, then switches back.
 */
package ch.bruker.jac.servicegui.data;

import ch.bruker.jac.servicegui.AppState;
import ch.bruker.jac.servicegui.Colors;
import ch.bruker.jac.servicegui.NamedThreadFactory;
import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.Trigger;
import ch.bruker.jac.servicegui.data.cache.Container;
import ch.bruker.util.PlotFrame;
import ch.bruker.util.ProgressTask;

import com.google.common.base.MoreObjects;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Multiset;
import com.google.common.eventbus.Subscribe;
import com.google.common.math.LinearTransformation;
import com.google.common.math.PairedStatsAccumulator;

import java.awt.Color;
import java.awt.Frame;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.swing.JOptionPane;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.Period;

public class CacheTaskProducer implements Iterator<CacheTaskProducer.Task> {

  /**
   * A file tile whose failure count reaches this value is skipped by reorder until a tick resets
   * its count to zero.
   */
  private static final int MAX_ATTEMPTS = 5;
  private final AppState appState;
  private final LoadingCache<CacheKey, Container> cache;

  /**
   * A single thread, so downsampling jobs run one after another and getActiveCount shows whether
   * any job is running.
   */
  final ThreadPoolExecutor dsWorker;

  final ScheduledReordering scheduledReordering;

  /**
   * Background misses; concurrent sets allow iteration while other threads add or remove keys.
   */
  private final Set<CacheKey> misses;

  private final Set<CacheKey> requests;

  enum WishList {
    MISSES, REQUESTS
  };

  /**
   * Selects the set that reorder reads; volatile because processRequests switches it while
   * reorders run asynchronously.
   */
  private volatile WishList activeWishList = WishList.MISSES;

  /**
   * Replaced as a whole by reorder and read by the iterator methods; both happen under this
   * object's monitor.
   */
  private volatile LinkedList<FileTimeTile> queue;

  /**
   * Tasks that next() has handed out and that have not yet been ticked or tocked; ancestors uses
   * this set so it does not queue a tile that is in progress.
   */
  final Set<Task> pending;

  public final Collection<Task> stats = new ConcurrentLinkedQueue<Task>();

  Multiset<FileTimeTile> failedAttempts = ConcurrentHashMultiset.create();

  /**
   * Parameter ids whose misses are dropped, and the ids removed from the set, at the next reorder().
   */
  private Set<String> pendingRemovals =
      Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  public CacheTaskProducer(LoadingCache<CacheKey, Container> cache, AppState appState) {
    this.cache = cache;
    this.appState = appState;

    this.pending = Collections.newSetFromMap(new ConcurrentHashMap<Task, Boolean>());
    this.queue = new LinkedList<>();
    this.misses = Collections.newSetFromMap(new ConcurrentHashMap<CacheKey, Boolean>());
    this.requests = Collections.newSetFromMap(new ConcurrentHashMap<CacheKey, Boolean>());

    dsWorker =
        (ThreadPoolExecutor) Executors.newFixedThreadPool(1,
            new NamedThreadFactory("Downsampling Worker", Thread.NORM_PRIORITY));

    scheduledReordering = new ScheduledReordering();
  }

  @Subscribe
  public void handleScopeUpdate(Interval scope) {
    appState.doAsync(new Runnable() {
      @Override
      public void run() {
        reorder();
      }
    });
  }

  @Subscribe
  public void handleCursorUpdate(DateTime cursor) {
    appState.doAsync(new Runnable() {
      @Override
      public void run() {
        reorder();
      }
    });
  }

  @Subscribe
  public void handleTrigger(Trigger trigger) {
    if (trigger.is("reorderQueue"))
      appState.doAsync(new Runnable() {
        @Override
        public void run() {
          reorder();
        }
      });
  }

  public void reorder() {
    /* Step 1: drop misses of parameters pending removal */
    Set<String> removals = new HashSet<>(pendingRemovals);
    // The removals are copied first, so an id added during the loop is kept for the next reorder
    // instead of being cleared unseen.
    for (Iterator<CacheKey> iter = misses.iterator(); iter.hasNext();) {
      CacheKey miss = iter.next();
      if (removals.contains(miss.parId))
        iter.remove();
    }
    pendingRemovals.removeAll(removals);

    /* Step 2: construct an ordered set of missing `TimeTile`s, with priorities according to cursor */
    long cursor = appState.getCursor().getMillis();
    Interval scope = appState.getScope();
    // Clamps the cursor into the scope: with scope [100, 200], a cursor of 250 becomes 200 and a
    // cursor of 50 becomes 100.
    if (!scope.contains(cursor))
      if (cursor > scope.getEndMillis())
        cursor = scope.getEndMillis();
      else
        cursor = scope.getStartMillis();
    HwClock timestamp = appState.millisToHwClock(cursor);
    Comparator<TimeTile> distancePriority = new TimeTile.DistancePriority(timestamp);
    TreeSet<FileTimeTile> missingFileTimeTiles = new TreeSet<>(distancePriority);
    Set<CacheKey> pendingKeys = (activeWishList == WishList.MISSES) ? misses : requests;
    for (CacheKey key : pendingKeys) {
      // contains uses the comparator, so tiles that DistancePriority ranks as equal count as
      // duplicates; the cast below holds because ancestors only returns keys of file tiles.
      if (missingFileTimeTiles.contains(key.tt))
        continue;
      if (failedAttempts.count(key.tt) >= MAX_ATTEMPTS)
        continue;

      missingFileTimeTiles.add((FileTimeTile) key.tt);
    }
    // An empty result leaves the current queue unchanged.
    if (!missingFileTimeTiles.isEmpty())
      synchronized (this) {
        queue = new LinkedList<>(missingFileTimeTiles);
      }
  }

  @Override
  synchronized public boolean hasNext() {
    return !queue.isEmpty();
  }

  @Override
  public synchronized Task next() {
    // Returns null on an empty queue instead of throwing, so callers must check hasNext or the
    // result.
    FileTimeTile dueTimeTile = queue.pollFirst();
    if (dueTimeTile == null)
      return null;
    Task task = new Task(dueTimeTile);
    // From this point ancestors ignores this tile until tick or tock removes the task.
    pending.add(task);
    return task;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  public ImmutableSet<CacheKey> getMisses() {
    return ImmutableSet.copyOf(misses);
  }

  public void removeMiss(String par) {
    // Takes effect in step 1 of the next reorder, not at once.
    pendingRemovals.add(par);
  }

  public void registerMissedKey(CacheKey key) {
    // File tiles whose start lies outside the file coverage are dropped without being recorded.
    if (key.tt instanceof FileTimeTile &&
        !appState.getFileCoverage().contains(key.tt.span.lowerEndpoint()))
      return;
    final Collection<CacheKey> ancestors = ancestors(key);
    misses.addAll(ancestors);
    // Requests, by contrast, schedule nothing; processRequests reorders for them.
    scheduleReorderIfNecessary();
  }

  /**
   * Runnable form of scheduleReorderIfNecessary for callers that run it from an executor.
   */
  public class ScheduledReordering implements Runnable {
    @Override
    public void run() {
      scheduleReorderIfNecessary();
    }
  }

  synchronized private void scheduleReorderIfNecessary() {
    // Only queues a reorder when misses are active and the queue has run dry; otherwise the
    // current queue keeps running.
    if (activeWishList == WishList.MISSES && queue.isEmpty())
      appState.doAsync(new Runnable() {
        @Override
        public void run() {
          reorder();
        }
      });
  }

  public void requestKey(CacheKey key) {
    requests.addAll(ancestors(key));
  }

  /**
   * A file-tile key yields itself, unless a task for that tile is pending or its start lies
   * outside the coverage. A cache-tile key recurses into every parent not yet in the cache. For
   * example, a cache tile with one cached parent and one uncached file-tile parent B yields just
   * the key for B.
   */
  private Collection<CacheKey> ancestors(CacheKey key) {
    /* use depth-first search */
    LinkedList<CacheKey> missingParents = new LinkedList<>();
    if (key.tt instanceof FileTimeTile) {
      for (Task pendingTask : pending) // are we currently processing this key?
        if (key.tt.equals(pendingTask.timeTile))
          return missingParents;
      if (!appState.getFileCoverage().contains(key.tt.span.lowerEndpoint()))
        return missingParents;
      missingParents.add(key);
    } else {
      for (TimeTile parent : ((CacheTimeTile) key.tt).parents) {
        CacheKey k = new CacheKey(parent, key.parId);
        if (!cache.asMap().containsKey(k))
          missingParents.addAll(ancestors(k));
      }
    }
    return missingParents;
  }

  public void reset() {
    activeWishList = WishList.MISSES;
    misses.clear();
    requests.clear();
    pending.clear();
    synchronized (this) {
      queue.clear();
    }
    // With all sets empty, reorder finds nothing and leaves the cleared queue in place.
    reorder();
  }

  /**
   * Blocks, polling once a second, until the queue is empty, no task is pending and the worker is
   * idle, or the thread
   * is interrupted. The finally block restores background misses.
   */
  public void processRequests() throws InterruptedException {
    if (requests.isEmpty())
      return;
    try {
      activeWishList = WishList.REQUESTS;
      reorder();
      int queueSize = 0;
      synchronized (this) {
        queueSize = queue.size();
      }
      // Kept at one or more, so the percentage division below never divides by zero.
      int tasks = Math.max(queue.size(), 1);
      DateTime start = DateTime.now();
      ProgressTask.update("Processing logfiles…");
      // Runs while tiles are queued, tasks are pending or the worker is busy; interrupting the
      // thread ends the wait.
      while (!Thread.currentThread().isInterrupted()
          && (queueSize > 0 || !pending.isEmpty() || dsWorker.getActiveCount() > 0)) {
        long elapsed = DateTime.now().getMillis() - start.getMillis();
        synchronized (this) {
          queueSize = queue.size();
        }
        // Projects the remaining time from the average time per finished tile: with tasks 10,
        // queueSize 6 and 8000 ms elapsed, this gives 8000 / 4 * 6 = 12000 ms.
        if (tasks != queueSize) {
          long projected = elapsed / (tasks - queueSize) * queueSize;
          Duration duration = Duration.millis(projected);
          String durationLabel = SGUtils.PERIOD_FORMATTER.print(new Period(duration));
          if (durationLabel.isEmpty())
            ProgressTask.update("Almost there...");
          else
            ProgressTask.update(durationLabel + " remaining.");
          synchronized (this) {
            queueSize = queue.size();
          }
          // Pending tasks count as done: with tasks 10, queueSize 6 and 1 pending, the result is
          // (10 - 6 + 1) * 100 / 10 = 50.
          ProgressTask.update((tasks - queueSize + pending.size()) * 100 / tasks);
        }
        Thread.sleep(1000);
      }
    } finally {
      // Runs even after an interrupt, so background misses are always reinstated.
      activeWishList = WishList.MISSES;
      reorder();
    }
  }

  class Task {

    final FileTimeTile timeTile;

    final Set<String> pars;

    final long start;

    double duration;

    Task(FileTimeTile timeTile) {
      this.timeTile = timeTile;
      this.pars = new HashSet<>();
      start = System.nanoTime();
    }

    /**
     * Takes every requested or missed key for this tile and removes it from both sets so it is not
     * queued again. An empty parameter id is replaced by the parameters that appState reports for
     * the tile's start.
     */
    Set<CacheKey> getKeys() {
      Iterator<CacheKey> it = Iterators.concat(requests.iterator(), misses.iterator());
      LinkedHashSet<CacheKey> keys = new LinkedHashSet<>();
      while (it.hasNext()) {
        CacheKey key = it.next();
        if (!key.tt.equals(timeTile))
          continue;
        keys.add(key);
        pars.add(key.parId);
        misses.remove(key);
        requests.remove(key);
      }
      if (pars.contains("")) {
        pars.addAll(appState.getPerLoggedPars(timeTile.span.lowerEndpoint()));
        pars.remove("");
        for (String par : pars) {
          CacheKey key = new CacheKey(timeTile, par);
          keys.add(key);
          misses.remove(key);
          requests.remove(key);
        }
      }
      return keys;
    }

    /**
     * Called on success. It records the duration, keeps the task in stats only if it had
     * parameters, starts downsampling the children and clears the tile's failure count.
     */
    void tick() {
      System.out.print(".");
      pending.remove(this);
      // Converts nanoseconds to milliseconds, so 2,500,000 ns gives 2.5.
      duration = 1.0e-6 * (System.nanoTime() - start);
      if (!pars.isEmpty())
        stats.add(this);

      CacheTaskProducer.this.createChildren(timeTile, pars);
      failedAttempts.setCount(timeTile, 0);
    }

    void tock() {
      pending.remove(this);

      // A tile with no upper bound is still growing, so its failures are not counted and it stays
      // eligible for retry.
      if (!timeTile.span.hasUpperBound())
        return; // Do not increment counter if there is more data to come. //
      failedAttempts.add(timeTile);
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this).add("size", timeTile.length())
          .add("pars", pars.size()).toString();
    }

  }

  /**
   * Runs on the worker thread. A child container is built through the cache loader only once every
   * parent container for that parameter is cached and none of those parents has a sample period of
   * zero. Each new child then recurses into its own children.
   */
  private void createChildren(final TimeTile tt, final Set<String> pars) {
    dsWorker.submit(new Runnable() {
      @Override
      public void run() {
        for (CacheTimeTile child : tt.children) {
          nextPar:
          for (String par : pars) {
            final LinkedList<CacheKey> depKeys = new LinkedList<>();
            for (TimeTile dtt : child.parents)
              depKeys.add(new CacheKey(dtt, par));
            final ImmutableMap<CacheKey, Container> parents = cache.getAllPresent(depKeys);
            // getAllPresent returns only cached entries, so a smaller map means a parent is still
            // missing; the child waits for a later call.
            if (parents.size() < child.parents.size())
              continue;
            for (TimeTile tt : child.parents)
              if (tt.getDt() == 0) {
                SGUtils.err("Could not create downsampled cache for %s / %s.", tt, par);
                continue nextPar;
              }
            /* downsampled container can now be created within cache loader */
            try {
              final CacheKey key = new CacheKey(child, par);
              cache.get(key);
              // Submits a new worker job for this single parameter, so grandchildren follow once
              // this child is cached.
              createChildren(child, Collections.singleton(par));
              misses.remove(key);
            } catch (ExecutionException e) {
              e.printStackTrace();
            }
          }
        }
      }
    });
  }

  /**
   * Groups the recorded tasks by parameter set and plots tile length against duration for closed
   * tiles that have a sample period. Each group with at least five points gets a least-squares
   * line; a later task with the same length overwrites the earlier point.
   */
  public void printStats(Frame owner) {
    HashMap<Set<String>, TreeMap<Integer, Integer>> rushes = new HashMap<>();
    for (Task task : stats) {
      TreeMap<Integer, Integer> hist = rushes.get(task.pars);
      if (hist == null) {
        hist = new TreeMap<>();
        rushes.put(task.pars, hist);
      }
      if (task.timeTile.span.hasUpperBound() && !task.timeTile.isDtMissing())
        hist.put(task.timeTile.length(), (int) task.duration);
    }
    PlotFrame plot =
        new PlotFrame(owner, "Caching performance", "Time tile length", "Duration / ms");
    boolean draw = false;
    for (Map.Entry<Set<String>, TreeMap<Integer, Integer>> e : rushes.entrySet()) {
      Set<String> pars = e.getKey();
      TreeMap<Integer, Integer> hist = e.getValue();
      PairedStatsAccumulator s = new PairedStatsAccumulator();
      if (hist.size() < 5)
        continue;
      draw = true;
      for (Map.Entry<Integer, Integer> f : hist.entrySet()) {
        plot.add(f.getKey(), f.getValue());
        s.add(f.getKey(), (double) f.getValue());
      }
      Color c = Colors.getHashColor(1.0f, 1.0f, hist);
      plot.markerColor = Colors.fixOpacity(c, 0.3f);
      plot.strokeWidth = 0;
      plot.markerSize = 4;
      plot.draw();

      plot.strokeColor = c;
      plot.strokeWidth = 1;
      plot.markerSize = 0;
      LinearTransformation t = s.leastSquaresFit();
      plot.add(0, t.transform(0));
      int xMax = (int) s.xStats().max();
      double yMax = t.transform(xMax);
      plot.add(xMax, yMax);
      plot.draw();
      // The slope is in ms per point, so times 1e6 it is ns per point, then divided by the
      // parameter count: a slope of 0.002 with 4 parameters gives 500.0.
      String label =
          String
              .format("%.1f ns/point + %.1f ms (%d pars)", 1e6 * t.slope() / pars.size(),
                  t.transform(0.0), pars.size());
      plot.label(xMax, yMax, label, 1.0);
    }
    if (draw) {
      plot.setParent(owner);
      plot.finish(true);
    } else
      JOptionPane.showMessageDialog(owner, "Not yet enough data collected.");
  }
}
