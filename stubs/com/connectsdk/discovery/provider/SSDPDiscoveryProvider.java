// Stand-in for the Connect SDK's SSDPDiscoveryProvider: only registered by name (DiscoveryTask loads it); the
// DiscoveryManager stand-in itself reads the TVs on the network from the TVs file.
package com.connectsdk.discovery.provider;

public class SSDPDiscoveryProvider {
}
