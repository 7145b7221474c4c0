#!/usr/bin/env bash
# Starts the backend stand-in (stubs/) on 127.0.0.1, builds the app pointed at it and runs
# `test` (the whole suite) or `start` (StartApp: the app's first screen under Robolectric).
set -eu
cd "$(dirname "$0")/.."
port="${STUB_PORT:-8765}"
case "${1:-test}" in
  start) set -- test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false ;;
  *) set -- test ;;
esac
[ -d stubs/node_modules ] || npm ci --prefix stubs --no-audit --no-fund
mkdir -p target
PORT="$port" node stubs/server.js > target/stub.log 2>&1 &
stub=$!
trap 'kill $stub' EXIT
for _ in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.2; done
mvn -B -Dbackend.url="http://127.0.0.1:$port/" "$@"
