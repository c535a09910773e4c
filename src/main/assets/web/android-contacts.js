// The page's side of MainActivity's contact bridge: posts {id, action} and matches replies by id.
(function () {
  var bridge = window.MinovikAndroidContacts, pending = {}, count = 0;
  if (bridge) {
    bridge.onmessage = function (event) {
      var reply;
      try { reply = JSON.parse(event.data); } catch (error) { return; }
      var callback = reply && pending[reply.id];
      if (!callback) return;
      delete pending[reply.id];
      callback(reply);
    };
  }
  function send(action, callback) {
    var id = 'c' + Date.now().toString(36) + '-' + (++count);
    pending[id] = callback;
    bridge.postMessage(JSON.stringify({ id: id, action: action }));
  }
  window.MinovikContacts = {
    available: !!bridge,
    select: function (callback) { send('selectContacts', callback); },
    cancel: function (callback) { send('cancel', callback); }
  };
})();
