#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator 2.0.4 on a 240x320 full-screen canvas.
# Extra arguments are passed to the emulator (for example --rms memory).
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/run.classpath >/dev/null
exec java -cp "target/classes:$(cat target/run.classpath)" org.microemu.app.Main \
	--resizableDevice 240 320 "$@" EtchASketch --propertiesjad EtchASketch.jad
