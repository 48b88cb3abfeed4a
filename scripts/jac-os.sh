#!/usr/bin/env bash
# Runs COMMAND (the controller) on a test host beside what a JAC's operating system serves: the SSH
# server that the Service GUI logs in to for the log files (standin.ssh.SshHost from CLASSPATH, with
# the user and password that the GUI holds) and port 80, where the GUI and the reader ask for
# BrukerDeviceId.xml, forwarded to the controller's web server on port 1980. All end with COMMAND.
#   scripts/jac-host.sh NAME ADDRESS scripts/jac-os.sh CLASSPATH COMMAND...
classpath=$1
shift
address=$(ip -o -4 addr show dev eth0 | awk '{ print $4 }' | cut -d/ -f1)
socat TCP-LISTEN:80,bind="$address",fork,reuseaddr TCP:"$address":1980 &
java -cp "$classpath" standin.ssh.SshHost "$address" 22 USERNAME_PLACEHOLDER PASSWORD_PLACEHOLDER &
"$@" &
main=$!
trap 'kill $(jobs -p) 2>/dev/null; wait' TERM INT
wait $main
rc=$?
kill $(jobs -p) 2>/dev/null
wait
exit $rc
