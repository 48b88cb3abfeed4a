#!/usr/bin/env bash
# Runs COMMAND (as root) as on a workstation without a network: in a network namespace of its own
# with only loopback (the Service GUI's start probes fixed addresses, which reach nothing here),
# and, where CUPS is installed (Debian's cups-daemon and cups-client), a print server of its own on
# localhost with one queue, "office", so that the GUI's File > Print can print to a file.
#   scripts/offline.sh COMMAND...
if [ "$OFFLINE_NETNS" != 1 ]; then
	OFFLINE_NETNS=1 exec unshare -n "$0" "$@"
fi
ip link set lo up
if command -v cupsd > /dev/null; then
	cups=$(mktemp -d)
	mkdir -p "$cups/spool" "$cups/cache" "$cups/state" "$cups/logs"
	printf '%s\n' "Listen localhost:631" "Listen $cups/cups.sock" "<Location />" "Allow all" "</Location>" > "$cups/cupsd.conf"
	printf '%s\n' "ServerRoot $cups" "RequestRoot $cups/spool" "CacheDir $cups/cache" "StateDir $cups/state" \
		"ErrorLog $cups/logs/error_log" "AccessLog $cups/logs/access_log" "PageLog $cups/logs/page_log" \
		"FileDevice Yes" > "$cups/cups-files.conf"
	cupsd -f -c "$cups/cupsd.conf" -s "$cups/cups-files.conf" &
	trap 'kill $! 2>/dev/null; wait; rm -rf "$cups"' EXIT
	for i in $(seq 50); do [ -S "$cups/cups.sock" ] && break; sleep 0.1; done
	CUPS_SERVER=$cups/cups.sock lpadmin -p office -E -v file:/dev/null
fi
"$@"
