// Stand-in for the public NTP pool the light show asks for the time: an SNTP responder (RFC 4330)
// on UDP 127.0.0.1:123. Each request is answered with this machine's clock as the receive and
// transmit timestamps and the request's transmit timestamp as the originate timestamp, so the
// client computes its offset from a real exchange.
const dgram = require('dgram');

const HOST = '127.0.0.1';
const PORT = 123;
// Seconds from 1 January 1900 to 1 January 1970
const OFFSET_1900_TO_1970 = 2208988800;

function writeTimestamp(packet, offset, ms) {
  packet.writeUInt32BE(Math.floor(ms / 1000) + OFFSET_1900_TO_1970, offset);
  packet.writeUInt32BE(Math.floor(((ms % 1000) / 1000) * 0x100000000), offset + 4);
}

module.exports = function startSntp() {
  const socket = dgram.createSocket('udp4');
  socket.on('message', (request, client) => {
    const received = Date.now();
    const reply = Buffer.alloc(48);
    // Leap indicator 0, the request's version, mode 4 (server); stratum 1
    reply[0] = (request[0] & 0x38) | 4;
    reply[1] = 1;
    request.copy(reply, 24, 40, 48);
    writeTimestamp(reply, 32, received);
    writeTimestamp(reply, 40, Date.now());
    socket.send(reply, client.port, client.address);
  });
  socket.bind(PORT, HOST, () => {
    console.log(`SNTP responder on udp://${HOST}:${PORT}`);
  });
};
