#!/bin/bash
# Stand-in for the storage service used by the tests and the example:
# starts a single-node OpenStack Swift (Debian packages) on 127.0.0.1.
# Idempotent. Env: SWIFT_STATE (default /dev/shm/backend-swift), SWIFT_PORT (8080).
# Users (tempauth, no reseller prefix): Storage-acme:joe / Storage-beta:bob, password "secret".
# Stop with stop.sh [--clean].
set -eu

HERE=$(cd "$(dirname "$0")" && pwd)
STATE=${SWIFT_STATE:-/dev/shm/backend-swift}
PORT=${SWIFT_PORT:-8080}
URL=http://127.0.0.1:$PORT
ETC=$STATE/etc RUN=$STATE/run LOG=$STATE/log
NAMES="memcached account container object proxy"

if [ ! -x /usr/bin/swift-proxy-server ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends \
        swift swift-proxy swift-account swift-container swift-object python3-swift memcached curl
fi

# alive NAME: the pid file names a live (not zombie) process of ours
alive() {
    local pid stat
    pid=$(cat "$RUN/$1.pid" 2>/dev/null) || return 1
    stat=$(cat "/proc/$pid/stat" 2>/dev/null) || return 1
    case ${stat##*) } in Z*|X*) return 1 ;; esac
    tr '\0' ' ' 2>/dev/null <"/proc/$pid/cmdline" | grep -qF -e "$STATE/" -e memcached
}

# answers: the test user gets a token and an account HEAD with it is 2xx
answers() {
    local token code
    token=$(curl -s -m 5 -o /dev/null -D - -H 'X-Storage-User: Storage-acme:joe' \
        -H 'X-Storage-Pass: secret' "$URL/auth/v1.0" | tr -d '\r' |
        sed -n 's/^[Xx]-[Aa]uth-[Tt]oken: *//p') || return 1
    [ -n "$token" ] || return 1
    code=$(curl -s -m 5 -o /dev/null -w '%{http_code}' -I -H "X-Auth-Token: $token" \
        "$URL/v1/Storage-acme") || return 1
    case $code in 2??) return 0 ;; esac
    return 1
}

all_alive() { for n in $NAMES; do alive "$n" || return 1; done; }

if all_alive && answers; then
    echo "swift stand-in already running at $URL (state $STATE)"
    exit 0
fi

# Leftovers from a partial run go first (state folder kept).
"$HERE/stop.sh"

mkdir -p "$ETC" "$RUN" "$LOG" "$STATE/srv/d1" "$STATE/cache"

server_conf() { # NAME PORT
    cat >"$ETC/$1-server.conf" <<CONF
[DEFAULT]
bind_ip = 127.0.0.1
bind_port = $2
workers = 0
user = root
swift_dir = $ETC
devices = $STATE/srv
mount_check = false
disable_fallocate = true
recon_cache_path = $STATE/cache
log_name = $1-server

[pipeline:main]
pipeline = $1-server

[app:$1-server]
use = egg:swift#$1
CONF
}
server_conf object 6200
server_conf container 6201
server_conf account 6202

cat >"$ETC/proxy-server.conf" <<CONF
[DEFAULT]
bind_ip = 127.0.0.1
bind_port = $PORT
workers = 0
user = root
swift_dir = $ETC
log_name = proxy-server

[pipeline:main]
# basicauth before bulk too: bulk's sub-requests carry only X-Auth-Token
pipeline = catch_errors gatekeeper healthcheck proxy-logging cache basicauth bulk tempauth dlo slo proxy-logging proxy-server

[app:proxy-server]
use = egg:swift#proxy
account_autocreate = true
allow_account_management = true
error_suppression_interval = 0

[filter:basicauth]
paste.filter_factory = basicauth:filter_factory

[filter:tempauth]
use = egg:swift#tempauth
reseller_prefix = ''
token_life = 86400
user_Storage-acme_joe = secret .admin
user_Storage-beta_bob = secret .admin

[filter:catch_errors]
use = egg:swift#catch_errors

[filter:gatekeeper]
use = egg:swift#gatekeeper

[filter:healthcheck]
use = egg:swift#healthcheck

[filter:proxy-logging]
use = egg:swift#proxy_logging

[filter:cache]
use = egg:swift#memcache
memcache_servers = 127.0.0.1:11211

[filter:bulk]
use = egg:swift#bulk

[filter:dlo]
use = egg:swift#dlo

[filter:slo]
use = egg:swift#slo
CONF

# Rings: one replica, one device each (kept across restarts).
ring() { # NAME PORT
    [ -f "$ETC/$1.ring.gz" ] && return 0
    swift-ring-builder "$ETC/$1.builder" create 10 1 1 >/dev/null
    swift-ring-builder "$ETC/$1.builder" add --region 1 --zone 1 --ip 127.0.0.1 \
        --port "$2" --device d1 --weight 100 >/dev/null
    swift-ring-builder "$ETC/$1.builder" rebalance >/dev/null
}
ring object 6200
ring container 6201
ring account 6202

launch() { # NAME CMD...: in its own session, stderr/stdout to the log, PID kept
    local name=$1; shift
    setsid "$@" </dev/null >>"$LOG/$name.log" 2>&1 &
    echo $! >"$RUN/$name.pid"
}
launch memcached /usr/bin/memcached -u root -l 127.0.0.1 -p 11211
for n in account container object; do
    launch "$n" "/usr/bin/swift-$n-server" "$ETC/$n-server.conf" -v
done
launch proxy env PYTHONPATH="$HERE" /usr/bin/swift-proxy-server "$ETC/proxy-server.conf" -v

for _ in $(seq 120); do # up to about 60 s
    all_alive || break
    if answers; then
        echo "swift stand-in running at $URL (state $STATE)"
        exit 0
    fi
    sleep 0.5
done
echo "swift stand-in failed to start; log tails:" >&2
for n in $NAMES; do
    alive "$n" || echo "--- $n is not running" >&2
    echo "--- $LOG/$n.log" >&2
    tail -n 20 "$LOG/$n.log" >&2 || true
done
"$HERE/stop.sh"
exit 1
