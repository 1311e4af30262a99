#!/bin/sh
# Gives the printer stand-in (java/stubs/PrinterStandIn.java) an address of its own, where ports
# 9100/9101 are free while the capture service holds them on this machine: network namespace
# velnotra-printer, joined to this machine by a veth pair, 10.200.0.1 here and 10.200.0.2 there.
# Needs root and iproute2; does nothing when the namespace exists.
set -e
NS=velnotra-printer
ip netns list | grep -qw "$NS" && exit 0
ip netns add "$NS"
ip link add vn-host type veth peer name vn-printer
ip link set vn-printer netns "$NS"
ip addr add 10.200.0.1/24 dev vn-host
ip link set vn-host up
ip netns exec "$NS" ip addr add 10.200.0.2/24 dev vn-printer
ip netns exec "$NS" ip link set vn-printer up
ip netns exec "$NS" ip link set lo up
