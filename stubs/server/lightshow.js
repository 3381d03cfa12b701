// Stand-in for the SonicLights light-show control server, which commands the phones in the crowd:
// a TCP server on 127.0.0.1:1338 that keeps the connected phones and sends each a line per
// command, either a code of digits ("612") or "SYNC <epochMillis> <code>" for a code that is to
// take effect at that time. Runs and tests drive it over HTTP on the main server:
//   POST /test/lightshow  { code, at? } -> { clients, line }
//        at: epoch ms, which makes a SYNC line.
const net = require('net');
const express = require('express');

const HOST = '127.0.0.1';
const PORT = 1338;

module.exports = function (app) {
  const phones = new Set();

  const server = net.createServer(socket => {
    phones.add(socket);
    console.log(`lightshow: phone connected (${phones.size})`);
    socket.on('data', () => {});
    socket.on('error', () => {});
    socket.on('close', () => {
      phones.delete(socket);
      console.log(`lightshow: phone left (${phones.size})`);
    });
  });
  server.listen(PORT, HOST, () => {
    console.log(`lightshow control server on ${HOST}:${PORT}`);
  });

  app.post('/test/lightshow', express.json({ type: () => true }), (req, res) => {
    const body = req.body || {};
    const code = String(body.code === undefined ? '' : body.code);
    if (!/^[0-9]{2,5}$/.test(code)) {
      res.status(400).json({ error: 'code must be 2 to 5 digits' });
      return;
    }
    let line = code;
    if (body.at !== undefined) {
      line = `SYNC ${Math.round(Number(body.at))} ${code}`;
    }
    for (const socket of phones) {
      socket.write(line + '\n');
    }
    res.json({ clients: phones.size, line });
  });
};
