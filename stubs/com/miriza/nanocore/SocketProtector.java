// Stand-in for the maker's NanoCore SocketProtector (part of a native core that can't be had): the
// callback that keeps the core's own sockets off the tunnel.
package com.miriza.nanocore;

public interface SocketProtector {
    boolean protect(int socket);
}
