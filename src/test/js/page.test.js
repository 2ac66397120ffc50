const test = require('node:test');
const assert = require('node:assert');
const fs = require('fs');
const { JSDOM } = require('jsdom');
const { WebSocketServer } = require('ws');

const html = fs.readFileSync(`${__dirname}/../../main/assets/motu828_monitor.html`, 'utf8');

function openPage() {
  const calls = [];
  const { window } = new JSDOM(html, {
    runScripts: 'dangerously',
    beforeParse(w) { w.NativeBridge = { startScan: () => calls.push('startScan') }; },
  });
  return { window, calls };
}

const until = async (check) => {
  for (let i = 0; i < 200 && !check(); i++) await new Promise((r) => setTimeout(r, 10));
  assert.ok(check());
};

test('Scan calls startScan and is offered again when the scan is done', () => {
  const { window, calls } = openPage();
  const scan = window.document.getElementById('scan');
  scan.click();
  assert.deepStrictEqual(calls, ['startScan']);
  assert.ok(scan.hidden);
  window.onNativeScanDone();
  assert.ok(!scan.hidden);
});

test('a device found twice is listed once; choosing it connects and the level goes both ways', async (t) => {
  const server = new WebSocketServer({ port: 0 });
  t.after(() => server.close());
  const received = [];
  server.on('connection', (ws) => {
    ws.on('message', (f) => received.push([...f]));
    ws.send(Buffer.from([0x13, 0x93, 0, 0, 0, 1, 30]));
  });
  const { window } = openPage();
  t.after(() => window.close());
  const url = `ws://127.0.0.1:${server.address().port}`;
  window.onNativeDeviceFound('828', '127.0.0.1', url, 'S1', '828');
  window.onNativeDeviceFound('828', '127.0.0.1', url, 'S1', '828');
  const devices = window.document.getElementById('devs').children;
  assert.strictEqual(devices.length, 1);
  assert.match(devices[0].textContent, /828.*828.*127\.0\.0\.1/);

  devices[0].click();
  await until(() => window.S.vol === 30);
  assert.strictEqual(window.document.getElementById('vol').textContent, '-30 dB');
  assert.match(window.document.getElementById('state').textContent, /Connected/);
  window.eval('setVol(S.vol-1)');
  await until(() => received.length === 1);
  assert.deepStrictEqual(received[0], [0x13, 0x93, 0, 0, 0, 1, 29]);
});

test('setVol keeps the level within 0..100', () => {
  const { window } = openPage();
  window.setVol(-3);
  assert.strictEqual(window.S.vol, 0);
  window.setVol(130);
  assert.strictEqual(window.S.vol, 100);
  assert.strictEqual(window.document.getElementById('vol').textContent, '-100 dB');
});
