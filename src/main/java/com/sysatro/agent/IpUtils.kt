/*
 * Collects the IPv4 addresses of interfaces that are up and not loopback, as dotted strings with
 * duplicates removed, in enumeration order.
 */
package com.sysatro.agent

import java.net.NetworkInterface

object IpUtils {
    fun ipv4Addresses(): List<String> {
        val ips = mutableListOf<String>()
        // getNetworkInterfaces can return null when there are no interfaces, giving an empty list.
        val ifaces = NetworkInterface.getNetworkInterfaces() ?: return ips
        while (ifaces.hasMoreElements()) {
            val ni = ifaces.nextElement()
            if (!ni.isUp || ni.isLoopback) continue
            val addrs = ni.inetAddresses
            while (addrs.hasMoreElements()) {
                val a = addrs.nextElement()
                val host = a.hostAddress ?: continue
                // A colon only appears in IPv6 text form, so its presence identifies IPv6
                // addresses.
                if (host.contains(":")) continue // skip ipv6
                if (host == "127.0.0.1") continue
                ips.add(host)
            }
        }
        return ips.distinct()
    }
}
