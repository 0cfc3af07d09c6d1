// The injected provider (src/main/assets/public/mobile-native-provider.js), run twice in a fake window
// as the plugin injects it: at document start and again on page load.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const source = fs.readFileSync(path.join(__dirname, '../../main/assets/public/mobile-native-provider.js'), 'utf8');

// What DappBrowserPlugin.dispatchResult evaluates: the payload's JSON text, quoted.
function dispatchResult(context, payload) {
  vm.runInContext('window.__tordeZoNativeWalletResolve && window.__tordeZoNativeWalletResolve('
    + JSON.stringify(JSON.stringify(payload)) + ');', context);
}

test('requests reach the wallet interface and settle from the plugin\'s answers', async () => {
  const sent = [];
  const window = { TordeZoNativeWallet: { postMessage: (json) => sent.push(JSON.parse(json)) } };
  const context = vm.createContext({ window });
  vm.runInContext(source, context);
  const provider = window.ethereum;
  const chain = provider.request({ method: 'eth_chainId' });

  vm.runInContext(source, context);
  assert.strictEqual(window.ethereum, provider);
  const sign = window.ethereum.request({ method: 'personal_sign', params: ['0x6869'] });
  assert.deepStrictEqual(sent.map((call) => [call.method, call.params]), [['eth_chainId', undefined], ['personal_sign', ['0x6869']]]);
  assert.notStrictEqual(sent[0].id, sent[1].id);

  dispatchResult(context, { id: sent[1].id, error: { code: 4001, message: 'Rejected by user.' } });
  dispatchResult(context, { id: sent[0].id, result: '0x8f' });
  assert.strictEqual(await chain, '0x8f');
  await assert.rejects(sign, (error) => error.code === 4001 && error.message === 'Rejected by user.');
});
