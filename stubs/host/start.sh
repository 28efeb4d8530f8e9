#!/bin/sh
# Stands in for the phone's network and launcher: runs the app start (AppStart) in the network
# namespace of netns.sh, with the namespace's device address as the Wi-Fi address, so the app's
# SSDP, media server and renderer stay on this machine. Needs root. Usage, from anywhere:
#   stubs/host/start.sh -Dstart.seconds=30 -Dstart.media=/path/to/folder -Dstart.prefs=EnableServerWhenConnected=true
exec "$(dirname "$0")/netns.sh" sh -c 'exec mvn -B -ntp -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
	-Dstart.address="$NETNS_ADDRESS" "$@"' start "$@"
