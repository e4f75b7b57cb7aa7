#!/usr/bin/env bash
# Starts the app's backend on this machine (PostgreSQL, then Parse Server at
# http://localhost:1337/parse), runs the given command, and stops both again.
#   backend/run.sh mvn -q test
# Installs what a fresh machine lacks: Debian's postgresql and the npm packages of the lockfile.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
data="$here/.data"
pg=/usr/lib/postgresql/15/bin
pgport=54329

if [ ! -x "$pg/pg_ctl" ]; then
  apt-get update -q && apt-get install -y -q postgresql
fi
[ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund)

mkdir -p "$data"
if [ ! -d "$data/pg" ]; then
  install -d -o postgres "$data/pg"
  runuser -u postgres -- "$pg/initdb" -D "$data/pg" -U postgres --auth=trust > /dev/null
fi
chown postgres "$data"
runuser -u postgres -- "$pg/pg_ctl" -D "$data/pg" -l "$data/pg.log" -w \
  -o "-c listen_addresses=127.0.0.1 -c port=$pgport -c unix_socket_directories=''" start > /dev/null
server=
stop() {
  [ -n "$server" ] && kill "$server" 2> /dev/null && wait "$server" 2> /dev/null || true
  runuser -u postgres -- "$pg/pg_ctl" -D "$data/pg" -m fast -w stop > /dev/null || true
}
trap stop EXIT
"$pg/psql" -h 127.0.0.1 -p $pgport -U postgres -tAc "select 1 from pg_database where datname='elrevia'" | grep -q 1 \
  || "$pg/createdb" -h 127.0.0.1 -p $pgport -U postgres elrevia

(cd "$here" && PARSE_SERVER_LOGS_FOLDER="$data/logs" exec node server.js >> "$data/server.log" 2>&1) &
server=$!
for _ in $(seq 100); do
  curl -sf http://localhost:1337/parse/health > /dev/null && break
  kill -0 "$server" 2> /dev/null || { cat "$data/server.log"; exit 1; }
  sleep 0.2
done
"$@"
