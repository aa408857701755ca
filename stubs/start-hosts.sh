#!/bin/bash
# Starts the hosts the data acquisition program and its tests talk to, all on 127.0.0.1:
# PostgreSQL (stands in for Oracle; role and database "daq", schema applied), Redis on 6379,
# a one-node Redis Cluster on 7000, and the stand-in program of this folder (MongoDB 27017, FTP 2121,
# ZooKeeper 2181, Kafka 9092, HTTP peers 18080). Run as root from any folder; a second run does no harm.
set -euo pipefail

STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
REPO="$(dirname "$STUBS")"
BASE=/tmp/daq
cd /
SETTINGS="$REPO/src/main/resources/daqConfig.properties"
SCHEMA="$REPO/src/main/resources/sql/schema.sql"
STUB_PORTS="27017 2121 2181 9092 18080"

log() { echo "[start-hosts] $*"; }

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# value of a key in the settings file, or the default
setting() {
	local v=""
	if [ -f "$SETTINGS" ]; then
		v="$(sed -n "s/^[[:space:]]*${1//./\\.}[[:space:]]*[=:][[:space:]]*//p" "$SETTINGS" | tail -1 | tr -d '\r' | sed 's/[[:space:]]*$//')"
	fi
	echo "${v:-$2}"
}

# --- packages -----------------------------------------------------------------
missing=""
dpkg -s postgresql >/dev/null 2>&1 || missing="$missing postgresql"
dpkg -s redis-server >/dev/null 2>&1 || missing="$missing redis-server"
dpkg -s redis-tools >/dev/null 2>&1 || missing="$missing redis-tools"
if [ -n "$missing" ]; then
	log "installing$missing"
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

mkdir -p "$BASE/http" "$(setting ftp.root "$BASE/ftp")"

# --- PostgreSQL ---------------------------------------------------------------
PG_VERSION="$(ls /etc/postgresql 2>/dev/null | sort -V | tail -1)"
if [ -z "$PG_VERSION" ]; then
	PG_VERSION="$(ls /usr/lib/postgresql | sort -V | tail -1)"
fi
if [ ! -d "/etc/postgresql/$PG_VERSION/main" ]; then
	log "creating PostgreSQL cluster $PG_VERSION/main"
	pg_createcluster "$PG_VERSION" main
fi
if ! pg_isready -q -h 127.0.0.1 -p 5432; then
	log "starting PostgreSQL $PG_VERSION"
	pg_ctlcluster --skip-systemctl-redirect "$PG_VERSION" main start || true
	for _ in $(seq 1 60); do
		pg_isready -q -h 127.0.0.1 -p 5432 && break
		sleep 1
	done
	pg_isready -h 127.0.0.1 -p 5432
fi

pg_admin() { runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -d postgres "$@"; }
pg_admin <<'SQL'
SET client_min_messages TO warning;
DO $$
BEGIN
	IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'daq') THEN
		CREATE ROLE daq LOGIN PASSWORD 'daq';
	END IF;
END
$$;
ALTER ROLE daq LOGIN PASSWORD 'daq';
DROP DATABASE IF EXISTS daq WITH (FORCE);
CREATE DATABASE daq OWNER daq;
SQL
log "database daq recreated"
if [ -f "$SCHEMA" ]; then
	PGPASSWORD=daq PGOPTIONS='-c client_min_messages=warning' psql -q -h 127.0.0.1 -U daq -d daq -v ON_ERROR_STOP=1 -f "$SCHEMA"
	log "schema applied: $SCHEMA"
else
	log "no schema at $SCHEMA, database left empty"
fi

# --- Redis on 6379 ------------------------------------------------------------
if [ "$(redis-cli -p 6379 ping 2>/dev/null)" != "PONG" ]; then
	log "starting Redis on 6379"
	redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save "" --appendonly no
fi

# --- Redis Cluster: one node on 7000 owning every slot --------------------------
if [ "$(redis-cli -p 7000 ping 2>/dev/null)" != "PONG" ]; then
	log "starting Redis Cluster node on 7000"
	mkdir -p "$BASE/redis7000"
	redis-server --daemonize yes --bind 127.0.0.1 --port 7000 --save "" --appendonly no \
		--cluster-enabled yes --cluster-config-file "$BASE/redis7000/nodes.conf" \
		--cluster-announce-ip 127.0.0.1 --dir "$BASE/redis7000" --logfile "$BASE/redis7000/redis.log"
	for _ in $(seq 1 30); do
		[ "$(redis-cli -p 7000 ping 2>/dev/null)" = "PONG" ] && break
		sleep 0.5
	done
fi
if redis-cli -p 7000 cluster info | grep -q '^cluster_slots_assigned:0'; then
	redis-cli -p 7000 cluster addslotsrange 0 16383 >/dev/null
fi
for _ in $(seq 1 60); do
	redis-cli -p 7000 cluster info | grep -q '^cluster_state:ok' && break
	sleep 0.5
done
if ! redis-cli -p 7000 cluster info | grep -q '^cluster_state:ok'; then
	log "Redis Cluster on 7000 is not ok:"
	redis-cli -p 7000 cluster info
	exit 1
fi

# --- stand-in program (MongoDB, FTP, ZooKeeper, Kafka, HTTP peers) --------------
all_open() {
	local p
	for p in $STUB_PORTS; do
		port_open "$p" || return 1
	done
}
running() { [ -f "$BASE/stubs.pid" ] && kill -0 "$(cat "$BASE/stubs.pid")" 2>/dev/null; }

if all_open; then
	log "stand-in hosts already up"
else
	if ! running; then
		log "building the stand-in program"
		mkdir -p "$BASE"
		if ! mvn -q -B -f "$STUBS/pom.xml" package >"$BASE/stubs-build.log" 2>&1; then
			tail -n 50 "$BASE/stubs-build.log"
			exit 1
		fi
		log "starting the stand-in program, log in $BASE/stubs.log"
		setsid nohup java -Xmx1g -jar "$STUBS/target/daq-stubs.jar" "$SETTINGS" \
			>"$BASE/stubs.log" 2>&1 </dev/null &
		echo $! >"$BASE/stubs.pid"
	fi
	for _ in $(seq 1 120); do
		all_open && break
		if ! running; then
			break
		fi
		sleep 1
	done
	if ! all_open; then
		for p in $STUB_PORTS; do
			port_open "$p" || log "port $p never opened"
		done
		tail -n 50 "$BASE/stubs.log" || true
		exit 1
	fi
	log "stand-in hosts up"
fi
log "all hosts up"
