#!/bin/sh
# Stands in for the phone's network: runs the app start (stubs/host AppStart) inside a network
# namespace that this run makes and removes, with only a loopback device, so the app's SSDP,
# media server and renderer stay on this machine. The namespace's lo also carries the device's
# Wi-Fi address (START_ADDRESS, a link-local one by default): the app ignores loopback addresses.
# Needs root (ip netns). Usage, from anywhere:
#   stubs/host/start.sh -Dstart.seconds=30 -Dstart.media=/path/to/folder -Dstart.prefs=EnableServerWhenConnected=true
set -eu
cd "$(dirname "$0")/../.."
addr=${START_ADDRESS:-169.254.7.1}
ns=appstart$$
# The namespace has no registry: compile and fetch everything first.
mvn -B -ntp -q test-compile
mvn -B -ntp -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2
ip netns add $ns
trap 'ip netns del $ns' EXIT INT TERM
ip -n $ns link set lo up
ip -n $ns link set lo multicast on
ip -n $ns addr add $addr/32 dev lo
ip -n $ns route add 224.0.0.0/4 dev lo
# Closing a ParcelFileDescriptor (album art, thumbnails) reflects on java.io.FileDescriptor.
export JDK_JAVA_OPTIONS="--add-opens=java.base/java.io=ALL-UNNAMED"
ip netns exec $ns mvn -B -ntp -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
	-Dstart.address=$addr "$@"
