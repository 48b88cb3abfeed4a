package ch.bruker.jac.servicegui.data;

import ch.bruker.jac.servicegui.AppState;
import ch.bruker.jac.servicegui.GuiMode;
import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.api.ApiTalker;
import ch.bruker.jac.servicegui.collections.Pool;
import ch.bruker.jac.servicegui.data.cache.Container;
import ch.bruker.jac.servicegui.data.io.Source;
import ch.bruker.jac.servicegui.systems.JacType;

import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Map;

/**
 * Heartbeat maintaining the live connection. <br/>
 * Refreshes the cache when more data has been appended to the current log file and re-reads the
 * log files when a log rotation is detected.
 */
public class Heartbeat implements Runnable {

	private final LoadingCache<CacheKey, Container> cache;
	private final Source source;
	private final TimeLine timeLine;
	private final AppState appState;
	private final TimeMap timeMap;
	private final Pool pool;

	/** the Current log-file. <code>null</code> if not existing */
	private CurrentLog currentLog;
	private long timeRefSize = 0;
	private int strikes = 0;
	/** whether the API connection was confirmed since the last connection loss */
	private boolean apiConnected = false;

	/**
	 * Takes the CurrentLog found in the time map. If none is found, the first run forces
	 * re-indexing.
	 */
	Heartbeat(LoadingCache<CacheKey, Container> cache, AppState appState, TimeLine timeLine, Source source, TimeMap timeMap, Pool pool) {
		this.cache = cache;
		this.source = source;
		this.timeLine = timeLine;
		this.appState = appState;
		this.timeMap = timeMap;
		this.pool = pool;

		// find the current file in the time map; null triggers re-indexing on the next run
		currentLog = null;
		for (Tag<Log> tag : timeMap.logs.hwClockMap.descendingMap().values()) {
			if (tag.getValue() instanceof CurrentLog) {
				currentLog = (CurrentLog) tag.getValue();
			}
		}

		// setup initial size to compare
		try {
			// If the size cannot be read, timeRefSize stays 0, so the first readable non-empty
			// size triggers a time-ref re-read.
			timeRefSize = source.current.getSize("time_refs.bin");
		} catch (IOException e) {
			SGUtils.log("Could not determine initial time_refs-size.");
		}
	}


	/**
	 * One beat. All failures end in setConnected(false) and a reconnect attempt. A
	 * RuntimeException is thrown only when the source has terminated.
	 */
	@Override
	public void run() {
		try {
			// check the size of the time_ref.bin. Indicates new data in at least the current
			// directory.
			long currentTimeRefSize = source.current.getSize("time_refs.bin");
			boolean requireReindexing = false;

			if (currentLog == null) {
				SGUtils.log("No 'current'-logfile. Triggering re-indexing through log rotation\u2026");
				requireReindexing = true;
			}

			// reconnect if required
			if (!JacType.AV4I_BSMS.equals(source.origin.type)) {
				try {
					source.api.requireConnection();
					source.api.ping();
				} catch (ApiTalker.RemoteException re) {
					apiConnected = false;
					appState.setConnected(false);
					// no reason to proceed when there is no API connection atm
					return;
				}
				// send time stamp in normal mode after reconnect. Certainly not when TRACKING
				if (!appState.mode.isInteractive && !apiConnected) {
					// only if the time server is not disabled
					if (!appState.noTimeServer) {
						source.api.sendGmtTimestamp();
					}
					source.api.resetBlacklist();
					if (currentLog != null) {
						currentLog.reset(source, pool);
					}
					requireReindexing = true;
					SGUtils.log("Api reconnected.");
				}
				apiConnected = true;
			}

			if (currentTimeRefSize > timeRefSize) {
				// give the writer time to finish before the time refs are re-read
				SGUtils.log("Update: Timerefs.bin");
				Thread.sleep(1000);
				timeLine.readTimeRefs();
				timeLine.updateCoverage();
				timeMap.verifyTagMappings();

				timeRefSize = currentTimeRefSize;
			}

			// CASES:
			// 1) current bin size increases → force cache reload
			// 2) current bin size decreases → update timeline map
			int dataSizeDiff = requireReindexing ? -1 : currentLog.dataSizeDiff(source);
			if (dataSizeDiff > 0) {
				// refresh the last entry of the cache
				FileTimeTile fileTimeTile = timeLine.getCurrent();
				cache.refresh(new CacheKey(fileTimeTile, ""));
				// A failed tile load is turned into an IOException, so it is handled as a
				// connection loss.
				if (!appState.timeTileLoadOk()) throw new IOException("Refreshing cache failed - time tile load failed");

			} else if (dataSizeDiff < 0) {
				// rotate mapped tags, launch re-index (rotate cache keys)
				SGUtils.log("Rotation: Current.bin");
				Thread.sleep(2000);
				try {
					// An IllegalArgumentException from remove is ignored so that the log files are
					// still re-read.
					timeMap.logs.remove(currentLog);
				} catch (IllegalArgumentException ignore) {
				}
				Map<HwClock, Log> map = null;
				// This retries every 2 s until readLogFiles stops throwing IllegalStateException,
				// so this beat can block for a long time.
				do {
					try {
						map = timeLine.readLogFiles(pool);
					} catch (IllegalStateException e) {
						SGUtils.log("No data present yet. Retrying in 2s\u2026");
						Thread.sleep(2000);
					}
				} while (map == null);

				timeMap.logs.putAll(map);
				timeLine.updateCoverage();
				// find the new current log
				currentLog = null;
				// With the break, the CurrentLog under the highest HwClock key is chosen and
				// reset.
				for (Tag<Log> tag : timeMap.logs.hwClockMap.descendingMap().values()) {
					if (tag.getValue() instanceof CurrentLog) {
						currentLog = (CurrentLog) tag.getValue();
						currentLog.reset(source, pool);
						break;
					}
				}

				// currentLog stays null, so the next beat sets requireReindexing and retries the
				// rotation.
				if (currentLog == null) {
					SGUtils.log("No 'current'-log present after log-rotate. Retry in 5s\u2026");
					Thread.sleep(5000);
				} else if (requireReindexing) {
					// make sure each entry of the current tile is re-loaded
					FileTimeTile fileTimeTile = timeLine.getCurrent();
					ImmutableSet<String> params = appState.getPerLoggedPars(null);
					if (params != null) {
						for (String s : params) {
							CacheKey key = new CacheKey(fileTimeTile, s);
							cache.invalidate(key);
						}
					}
				}
			}

			appState.setConnected(true);
			return;
		} catch (IOException e) {
			// interpreted as connection loss
			if (!appState.isMode(GuiMode.LIVE_DISCONNECTED) && !appState.isMode(GuiMode.TRACKING_DISCONNECTED)) {
				SGUtils.log("Lost connection to %s", source);
			}
		} catch (Exception e) {
			// the heart bit keeps beating
			SGUtils.log("Could not refresh live data:");
			e.printStackTrace();
			strikes++;
		}
		apiConnected = false;
		appState.setConnected(false);
		// try to re-connect
		try {
			if (source.reconnect()) {
				strikes = 0;
				SGUtils.log("Reconnected to %s", source);
			}
		} catch (Source.SourceTerminationException ste) {
			// data source is gone, switch to stand-alone mode
			SGUtils.log("Data source terminated. Switching to stand-alone mode\u2026");
			appState.mode = GuiMode.STANDALONE;
			appState.updates.post(GuiMode.STANDALONE);
			// Thrown after STANDALONE is posted, so the caller sees this beat fail.
			throw new RuntimeException();
		} catch (Exception e) {
			// the heart bit keeps beating even if something goes wrong
			System.out.println("Some other exception:");
			e.printStackTrace();
		}
	}

}
