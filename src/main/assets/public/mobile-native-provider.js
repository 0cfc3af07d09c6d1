// EIP-1193 provider for dapp pages, backed by the TordeZoNativeWallet message listener of DappBrowserPlugin.
// The plugin injects this at document start and again on page load, so a second run keeps the first
// provider and its pending calls.
(function () {
  if (typeof window.__tordeZoNativeWalletResolve === 'function') {
    return;
  }

  var pending = {};
  var nextId = 0;

  // The plugin's dispatchResult sends the JSON text of {id, result} or {id, error: {code, message}}.
  window.__tordeZoNativeWalletResolve = function (text) {
    var answer = JSON.parse(text);
    var call = pending[answer.id];
    if (!call) {
      return;
    }
    delete pending[answer.id];
    if (answer.error) {
      var error = new Error(answer.error.message);
      error.code = answer.error.code;
      call.reject(error);
    } else {
      call.resolve(answer.result);
    }
  };

  window.ethereum = {
    request: function (args) {
      return new Promise(function (resolve, reject) {
        nextId += 1;
        var id = 'tordezo-' + Date.now() + '-' + nextId;
        pending[id] = { resolve: resolve, reject: reject };
        window.TordeZoNativeWallet.postMessage(JSON.stringify({
          id: id,
          method: args && args.method,
          params: args && args.params
        }));
      });
    }
  };
})();
