#!/usr/bin/env bash
# Starts a one-node Redis Cluster on 127.0.0.1:$REDIS_PORT (default 7000) for the tests and the example,
# unless a node already answers there, and waits until the cluster is ok.
set -e
PORT="${REDIS_PORT:-7000}"
if ! redis-cli -p "$PORT" ping >/dev/null 2>&1; then
    rm -f "/tmp/redis-node-$PORT.conf"
    redis-server --port "$PORT" --cluster-enabled yes --cluster-config-file "/tmp/redis-node-$PORT.conf" \
        --cluster-announce-ip 127.0.0.1 --save '' --appendonly no --daemonize yes
    for _ in $(seq 50); do redis-cli -p "$PORT" ping >/dev/null 2>&1 && break; sleep 0.2; done
    redis-cli -p "$PORT" cluster addslotsrange 0 16383 >/dev/null
fi
for _ in $(seq 50); do
    redis-cli -p "$PORT" cluster info | grep -q cluster_state:ok && exit 0
    sleep 0.2
done
echo "Redis Cluster node on port $PORT is not ok" >&2
exit 1
