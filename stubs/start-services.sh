#!/usr/bin/env bash
# Starts, when not already up, the services the app talks to on this machine:
#   PostgreSQL 15 (127.0.0.1:5432, role and database "bencinas"),
#   the Parse backend (parse-server, http://127.0.0.1:18337/parse/, config parse-server.config.js),
#   the stand-in server for the station API, vehicle table, directions and places (server.js, :18080).
# Idempotent, from any directory, as root. Logs, pids and Parse files are in /tmp/bencinas.
#   stubs/start-services.sh          start what is not running, wait until it answers
#   stubs/start-services.sh stop     stop the two node servers it started (PostgreSQL stays up)
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN=/tmp/bencinas
STUB_PORT=18080
PARSE_PORT=18337
PARSE_HEALTH="http://127.0.0.1:$PARSE_PORT/parse/health"
STUB_CHECK="http://127.0.0.1:$STUB_PORT/v3/combustibles/vehicular/estaciones"
mkdir -p "$RUN/parse"

if [ "${1:-}" = stop ]; then
  for name in parse-server stub-server; do
    if [ -f "$RUN/$name.pid" ] && kill "$(cat "$RUN/$name.pid")" 2>/dev/null; then echo "stopped $name"; fi
    rm -f "$RUN/$name.pid"
  done
  exit 0
fi

fail() { echo "start-services: $*" >&2; exit 1; }
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
answers() { # URL answers 200
  node -e 'fetch(process.argv[1], {signal: AbortSignal.timeout(2000)})
    .then((r) => process.exit(r.ok ? 0 : 1), () => process.exit(1))' "$1"
}

# PostgreSQL, and the role and database the Parse backend uses.
pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
for _ in $(seq 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
pg_isready -q -h 127.0.0.1 -p 5432 || fail "PostgreSQL does not answer on 127.0.0.1:5432"
sql() { (cd / && runuser -u postgres -- psql -qtAX -c "$1"); }
[ "$(sql "SELECT 1 FROM pg_roles WHERE rolname = 'bencinas'")" = 1 ] ||
  sql "CREATE ROLE bencinas LOGIN PASSWORD 'bencinas'"
[ "$(sql "SELECT 1 FROM pg_database WHERE datname = 'bencinas'")" = 1 ] ||
  sql "CREATE DATABASE bencinas OWNER bencinas"

[ -d "$DIR/node_modules" ] || (cd "$DIR" && npm ci --no-audit --no-fund)

# start NAME PORT CHECK_URL WORKDIR COMMAND...: runs COMMAND in the background unless CHECK_URL
# already answers, then waits (60 s at most) until it does.
start() {
  local name=$1 port=$2 check=$3 workdir=$4 log="$RUN/$1.log"; shift 4
  if answers "$check"; then echo "$name already answers on port $port"; return; fi
  port_open "$port" && fail "port $port is taken by something that is not $name"
  (cd "$workdir" && exec setsid "$@" >"$log" 2>&1 </dev/null) &
  local pid=$!
  echo "$pid" >"$RUN/$name.pid"
  for _ in $(seq 120); do
    kill -0 "$pid" 2>/dev/null || { tail -n 30 "$log" >&2; fail "$name (pid $pid) exited; log: $log"; }
    if answers "$check"; then echo "$name started on port $port (pid $pid, log $log)"; return; fi
    sleep 0.5
  done
  tail -n 30 "$log" >&2
  fail "$name (pid $pid) did not answer $check within 60 s; log: $log"
}

start parse-server "$PARSE_PORT" "$PARSE_HEALTH" "$RUN/parse" \
  node "$DIR/node_modules/parse-server/bin/parse-server" "$DIR/parse-server.config.js"
start stub-server "$STUB_PORT" "$STUB_CHECK" "$RUN" node "$DIR/server.js" "$STUB_PORT" "$DIR/data"
