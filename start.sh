#!/usr/bin/env bash
# Starts the program as its users do: the stand-in servers (broker, lite/sync) on 127.0.0.1, then
# the MIDlet in MicroEmulator's window on a 240x320 device (under Xvfb when there is no display).
# Settings: STUB_PORT (default 8719), STUB_ORIGIN (folder or http://127.0.0.1:PORT that serves the
# *.example hosts; default: the folder it is started in).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=runtime
CP="target/classes:$(cat target/cp.txt)"
PORT="${STUB_PORT:-8719}"
java -Dstub.port="$PORT" -Dstub.origin="${STUB_ORIGIN:-.}" -cp "$CP" stub.StubServer &
STUB=$!
trap 'kill $STUB 2>/dev/null' EXIT
RUN=""
[ -z "${DISPLAY:-}" ] && RUN="xvfb-run -a"
$RUN java -Dbrowser.server="http://127.0.0.1:$PORT" -cp "$CP" org.microemu.app.Main \
    --resizableDevice 240 320 --impl org.microemu.cldc.file.FileSystem com.qq.main.MainMidlet
