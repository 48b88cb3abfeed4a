/*
 * Represents a log whose files are gone. It keeps only the span and header copied from the source
 * log, answers header requests from that copy, and refuses any parsing.
 */
package ch.bruker.jac.servicegui.data;

import ch.bruker.jac.servicegui.collections.Pool;
import ch.bruker.jac.servicegui.data.io.Source;

import java.io.IOException;

public class PrunedLog extends Log {
	private static final long serialVersionUID = 1L;

	PrunedLog(Log log) {
		span = log.span;
		header = log.header;
	}

	@Override
	public Header getHeader(Source source, Pool pool) {
		// With no file left to read, a log pruned before its header was loaded cannot supply one.
		if (header == null) throw new IllegalStateException("Header missing in pruned log");
		return header;
	}

	@Override
	Demuxer getDemuxer(Source source, Pool pool) throws IOException {
		throw new IllegalStateException("A pruned log can never be parsed!");
	}

	@Override
	public void reset(Source source, Pool pool) {
		// nothing to do
	}

	@Override
	void release(Source source) {
		// nothing to do
	}
}
