#!/usr/bin/env bash
# Starts the suite in MicroEmulator's window (its launcher lists every MIDlet), after starting
# the stand-in servers the MIDlets need; they stop when the window closes.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/emulator.cp
CP="$(cat target/emulator.cp):target/suite.jar"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
# Stand-in servers (stubs/), each on a loopback port named in suite.jad.
java -cp "$CP" server.GuideServer & pids+=($!)
java -cp "$CP" server.GameServer & pids+=($!)
java -cp "$CP" server.SyncServer & pids+=($!)
java -cp "$CP" host.SuiteWindow --device org/microemu/device/default/suite-device.xml "$@" target/suite.jad
