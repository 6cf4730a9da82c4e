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
# Java 17 turns a reflective call, after 15 of them, into a generated accessor class that
# MicroEmulator's MIDlet class loader cannot link (NoClassDefFoundError on
# jdk/internal/reflect/ConstructorAccessorImpl, e.g. from the guide's Class.newInstance): keep
# reflection on the JVM's native accessors.
java -Dsun.reflect.inflationThreshold=2147483647 -cp "$CP" host.SuiteWindow --device org/microemu/device/default/suite-device.xml "$@" target/suite.jad
