#!/bin/bash
# The app's Parse backend on this machine: parse-server (npm, pinned in build/parse/package.json) on a
# PostgreSQL cluster of its own (in /tmp, where the postgres user can reach it), both on 127.0.0.1.
# The app id and the server URL (and so the port) are the app's settings in src/main/res/values/settings.xml.
# Usage: parse-server.sh start|stop   (start does nothing when the server already answers)
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
dir=$root/build/parse
run=$dir/run
setting() { sed -n "s:.*name=\"$1\">\([^<]*\)<.*:\1:p" "$root/src/main/res/values/settings.xml"; }
app_id=$(setting parse_app_id)
url=$(setting parse_server_url)
port=$(echo "$url" | sed 's|.*://[^:/]*:\([0-9]*\)/.*|\1|')
mount=$(echo "$url" | sed 's|.*://[^/]*\(/.*[^/]\)/*$|\1|')
pgport=54329
pg=/tmp/hottel-parse-pg
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
as_pg() { if [ "$(id -u)" = 0 ]; then (cd "$pg" && runuser -u postgres -- "$@"); else "$@"; fi; }
up() { node -e "fetch('${url}health').then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))"; }

case "${1:-}" in
start)
    up && exit 0
    [ -d "$dir/node_modules/parse-server" ] || (cd "$dir" && npm ci --no-audit --no-fund)
    mkdir -p "$run" "$pg"
    if [ ! -f "$pg/data/PG_VERSION" ]; then
        [ "$(id -u)" = 0 ] && chown postgres "$pg"
        as_pg "$pgbin/initdb" -D "$pg/data" -U postgres --auth=trust >"$run/initdb.log"
    fi
    if ! as_pg "$pgbin/pg_ctl" status -D "$pg/data" >/dev/null; then
        as_pg "$pgbin/pg_ctl" start -w -D "$pg/data" -l "$pg/postgres.log" \
            -o "-h 127.0.0.1 -p $pgport -k ''" >/dev/null
    fi
    as_pg "$pgbin/createdb" -h 127.0.0.1 -p $pgport -U postgres parse 2>/dev/null || true  # made once
    cd "$run"  # parse-server writes its logs/ here
    nohup node "$dir/node_modules/parse-server/bin/parse-server" --appId "$app_id" --masterKey hottel-local-master \
        --databaseURI "postgres://postgres@127.0.0.1:$pgport/parse" --serverURL "${url%/}" --host 127.0.0.1 \
        --port "$port" --mountPath "$mount" --allowClientClassCreation true >"$run/parse-server.log" 2>&1 &
    echo $! >"$run/parse-server.pid"
    for _ in $(seq 60); do up && exit 0; sleep 1; done
    echo "parse-server did not start; see $run/parse-server.log" >&2
    exit 1
    ;;
stop)
    if [ -f "$run/parse-server.pid" ]; then
        kill "$(cat "$run/parse-server.pid")" 2>/dev/null || true
        rm -f "$run/parse-server.pid"
    fi
    if [ -f "$pg/data/PG_VERSION" ] && as_pg "$pgbin/pg_ctl" status -D "$pg/data" >/dev/null; then
        as_pg "$pgbin/pg_ctl" stop -w -D "$pg/data" -m fast >/dev/null
    fi
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
