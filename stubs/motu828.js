// Stand-in for the MOTU 828 audio interface (a device): announces itself with the 828's discovery
// JSON over UDP once a second, serves its control WebSocket and holds its monitor level.
// Settings: MOTU_HOST, where to announce (127.0.0.1), MOTU_UDP_PORT (1280), MOTU_WS_PORT (1281).
const dgram = require('dgram');
const { WebSocketServer } = require('ws');

const host = process.env.MOTU_HOST || '127.0.0.1';
const udpPort = Number(process.env.MOTU_UDP_PORT || 1280);
const wsPort = Number(process.env.MOTU_WS_PORT || 1281);
let level = 24; // monitor attenuation in dB

// frame: id (2 bytes), index (2), length (2), value, big-endian; the monitor level is id 5011, index 0
const levelFrame = () => Buffer.from([0x13, 0x93, 0, 0, 0, 1, level]);

const server = new WebSocketServer({ port: wsPort });
server.on('connection', (ws) => {
  ws.send(levelFrame());
  ws.on('message', (f) => {
    if (f.length < 7 || f.readUInt16BE(0) !== 5011 || f.readUInt16BE(2) !== 0) return;
    level = f[6];
    console.log(`monitor level: -${level} dB`);
    for (const client of server.clients) client.send(levelFrame());
  });
});

const udp = dgram.createSocket('udp4');
const hello = JSON.stringify({ deviceName: '828', ip: `<src_ip>:${wsPort}`, model: '828', serial: '828-0001' });
setInterval(() => udp.send(hello, udpPort, host), 1000);
console.log(`828 stand-in: control on ws port ${wsPort}, announcing to ${host}:${udpPort}`);
