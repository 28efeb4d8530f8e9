#!/bin/sh
# Stands in for the phone's network: runs a command inside a network namespace that this run makes and
# removes, with only a loopback device that carries multicast and one private device address
# (NETNS_ADDRESS, link-local 169.254.7.1 by default; the app ignores loopback addresses), so the
# app's SSDP, media server and renderer stay on this machine. Needs root (ip netns).
# Two Wi-Fi gateways (NETNS_GATEWAYS, the first is the phone's at the start) are told apart by their
# MAC addresses, as the phone reads them from /proc/net/arp: permanent neighbour entries on a veth pair
# left down, so nothing is ever sent to them.
# The namespace has no registry: Maven's dependencies and plugins are fetched before it is entered.
# Usage, from anywhere: stubs/host/netns.sh mvn -B -ntp -o test [...]
set -eu
cd "$(dirname "$0")/../.."
NETNS_ADDRESS=${NETNS_ADDRESS:-169.254.7.1}
NETNS_GATEWAYS=${NETNS_GATEWAYS:-169.254.7.253 169.254.7.254}
export NETNS_ADDRESS NETNS_GATEWAYS
ns=twoplayer$$
mvn -B -ntp -q test -DskipTests
mvn -B -ntp -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2
ip netns add $ns
trap 'ip netns del $ns' EXIT INT TERM
ip -n $ns link set lo up
ip -n $ns link set lo multicast on
ip -n $ns addr add $NETNS_ADDRESS/32 dev lo
ip -n $ns route add 224.0.0.0/4 dev lo
ip -n $ns link add gw0 type veth peer name gw1
i=0
for gateway in $NETNS_GATEWAYS; do
	i=$((i + 1))
	ip -n $ns neigh add $gateway lladdr 02:00:5e:10:00:0$i dev gw0 nud permanent
done
ip netns exec $ns "$@"
