#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator 2.0.4 on a 240x320 full-screen canvas.
# Extra arguments are passed to the emulator (for example --rms memory). The server's stand-in
# (stubs/server) runs beside it, at the JAD's serverURL, storing in target/server. The camera's
# stand-in (stubs/camera, built ahead of the emulator's classes) sees the image file that
# CAMERA_IMAGE names (stubs/camera/sample.png when unset; CAMERA_IMAGE= gives no camera).
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/run.classpath >/dev/null
python3 stubs/server/server.py 8642 target/server &
trap "kill $!" EXIT
java -Dcamera.image="${CAMERA_IMAGE-stubs/camera/sample.png}" -cp "target/classes:$(cat target/run.classpath)" org.microemu.app.Main \
	--resizableDevice 240 320 "$@" EtchASketch --propertiesjad EtchASketch.jad
