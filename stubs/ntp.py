#!/usr/bin/env python3
# Stand-in written for this project: a small NTP (SNTP) responder on UDP 123 of this machine, in
# place of the time server 0.pool.ntp.org that the app's clock check asks (Apache commons-net
# NTPUDPClient). Its clock is the local one shifted by --offset seconds. Standard library only.
"""Usage: python3 stubs/ntp.py [--offset SECONDS] [--host 127.0.0.1] [--port 123]
Prints "ready" on stdout once bound; logs each request on stderr."""

import argparse, signal, socket, struct, sys, time

NTP_EPOCH = 2208988800  # seconds from 1900-01-01 to 1970-01-01


def ntp_time(t):
    """64-bit NTP timestamp (seconds since 1900, 32.32 fixed point) of a Unix time."""
    t += NTP_EPOCH
    return (int(t) << 32) | int((t % 1) * (1 << 32))


def main():
    ap = argparse.ArgumentParser(description="Stand-in NTP server with a settable offset.")
    ap.add_argument("--offset", type=float, default=0.0, help="seconds added to the local clock (may be negative)")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=123)
    args = ap.parse_args()

    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind((args.host, args.port))
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("ready", flush=True)
    try:
        while True:
            req, addr = sock.recvfrom(1024)
            received = time.time() + args.offset
            if len(req) < 48 or req[0] & 0x07 != 3:  # only client (mode 3) requests
                sys.stderr.write("ntp: ignored %d bytes from %s\n" % (len(req), addr))
                continue
            version = (req[0] >> 3) & 0x07 or 3
            originate = req[40:48]  # the client's transmit timestamp
            reply = struct.pack("!BBbb II 4s Q 8s QQ",
                                (0 << 6) | (version << 3) | 4,  # no leap warning, same version, mode 4 (server)
                                2, req[2], -20,                  # stratum 2, client's poll, precision ~1 us
                                0, 0x0100, b"\x7f\x00\x00\x01",  # root delay, root dispersion, reference id
                                ntp_time(received - 60),         # reference timestamp: last "sync" a minute ago
                                originate, ntp_time(received), ntp_time(time.time() + args.offset))
            sock.sendto(reply, addr)
            sys.stderr.write("ntp: answered %s (offset %+.3f s)\n" % (addr[0], args.offset))
            sys.stderr.flush()
    except KeyboardInterrupt:
        pass
    finally:
        sock.close()


if __name__ == "__main__":
    main()
