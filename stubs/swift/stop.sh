#!/bin/bash
# Stand-in for the storage service used by the tests and the example:
# stops the single-node Swift started by start.sh (by the PIDs it kept).
# Usage: stop.sh [--clean]   (--clean also removes the state folder)
set -eu

STATE=${SWIFT_STATE:-/dev/shm/backend-swift}
RUN=$STATE/run
NAMES="proxy object container account memcached"

# gone PID: no such process, or only a zombie left
gone() {
    local stat
    stat=$(cat "/proc/$1/stat" 2>/dev/null) || return 0
    case ${stat##*) } in Z*|X*) return 0 ;; esac
    return 1
}

# ours PID: the process is one start.sh launched (guards against reused PIDs)
ours() { tr '\0' ' ' 2>/dev/null <"/proc/$1/cmdline" | grep -qF -e "$STATE/" -e memcached; }

pids=""
for n in $NAMES; do
    pid=$(cat "$RUN/$n.pid" 2>/dev/null) || continue
    if ! gone "$pid" && ours "$pid"; then
        kill -TERM "$pid" 2>/dev/null || true
        pids="$pids $pid"
    fi
done

for _ in $(seq 50); do # up to 10 s
    left=""
    for pid in $pids; do gone "$pid" || left="$left $pid"; done
    pids=$left
    [ -z "$pids" ] && break
    sleep 0.2
done
for pid in $pids; do
    echo "killing $pid" >&2
    kill -KILL "$pid" 2>/dev/null || true
done
for pid in $pids; do
    for _ in $(seq 25); do gone "$pid" && break; sleep 0.2; done
done

rm -f "$RUN"/*.pid
if [ "${1:-}" = --clean ]; then
    rm -rf "$STATE"
fi
