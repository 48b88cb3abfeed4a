#!/usr/bin/env bash
# Runs a command (as root) in a private mount namespace where the folders the JAC writes to
# (/opt/jac, /tmp/jac, /media/jacUsb, /var/log/jac) are empty tmpfs, so nothing of the host is
# touched. Sets JAC_SANDBOX=1, which the tests that write there require.
#   scripts/jac-sandbox.sh mvn -B verify
set -e
exec unshare -m --propagation private bash -c '
	set -e
	for d in /opt/jac /tmp/jac /media/jacUsb /var/log/jac; do
		mkdir -p "$d"
		mount -t tmpfs tmpfs "$d"
	done
	export JAC_SANDBOX=1
	exec "$@"' jac-sandbox "$@"
