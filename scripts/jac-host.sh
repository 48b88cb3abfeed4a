#!/usr/bin/env bash
# Runs COMMAND (as root) as a test host: inside a new network namespace NAME whose interface eth0
# has ADDRESS/24, as on a JAC. This machine reaches it over the other end of the link, which gets
# the next address (e.g. 10.200.0.1 -> 10.200.0.2). The namespace goes away when COMMAND ends or
# this script is stopped.
#   scripts/jac-host.sh NAME ADDRESS COMMAND...
set -e
name=$1 address=$2
shift 2
peer=${address%.*}.$(( ${address##*.} + 1 ))
# an earlier host on this address is gone only once its namespace is (its processes ended)
for i in $(seq 100); do [ -z "$(ip -o addr show to "$peer")" ] && break; sleep 0.2; done
ip netns add "$name"
trap 'ip netns del "$name" 2>/dev/null || true' EXIT
ip link add "h-$name" type veth peer name eth0 netns "$name"
ip addr add "$peer/24" dev "h-$name"
ip link set "h-$name" up
ip netns exec "$name" ip addr add "$address/24" dev eth0
ip netns exec "$name" ip link set eth0 up
ip netns exec "$name" ip link set lo up
ip netns exec "$name" "$@" &
child=$!
trap 'kill $child 2>/dev/null || true' TERM INT
wait $child || wait $child
