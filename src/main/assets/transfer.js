// The page's end of the app's channel: commands go out as JSON on the port the app hands over
// in the "ngroup-screen" message, and the app's events come back on it.
var port = null;
var token = 0;
var request = 0;
var pending = {};
var text = '';
var composing = '';
var statusLine = document.getElementById('status');
var landscape = document.getElementById('landscape');
var anchor = document.getElementById('anchor');
var area = document.getElementById('text');

function send(command) {
  if (port) port.postMessage(JSON.stringify(command));
}

function show() {
  area.textContent = text;
  if (composing) area.appendChild(document.createElement('u')).textContent = composing;
}

// typing-text and pen-text edit the page's text the same way.
function edit(event) {
  if (event.token !== token) return;
  if (event.phase === 'update') composing = event.value;
  else if (event.phase === 'commit') { text += event.value; composing = ''; }
  else if (event.phase === 'finish') { text += composing; composing = ''; }
  else if (event.phase === 'key' && event.value === 'Backspace') text = Array.from(text).slice(0, -1).join('');
  else if (event.phase === 'key' && event.value === 'Enter') text += '\n';
  else if (event.phase === 'key' && event.value === 'Tab') text += '\t';
  show();
}

var handlers = {
  'typing-text': edit,
  'pen-text': edit,
  'typing-native': function () { statusLine.textContent = 'Keyboard connected'; },
  'keyboard-visibility': function (event) { statusLine.textContent = event.value ? 'Keyboard shown' : 'Keyboard hidden'; },
  'file-store': function (event) {
    var resolve = pending[event.request];
    delete pending[event.request];
    if (resolve) resolve(event);
  },
  'app-exit': function () { send({action: 'exit-ready'}); }
};

window.addEventListener('message', function (message) {
  if (message.data !== 'ngroup-screen' || !message.ports || !message.ports[0]) return;
  port = message.ports[0];
  port.onmessage = function (incoming) {
    var event;
    try { event = JSON.parse(incoming.data); } catch (error) { return; }
    if (handlers[event.event]) handlers[event.event](event);
  };
  statusLine.textContent = 'Connected';
});

landscape.addEventListener('click', function () {
  var enabled = landscape.getAttribute('aria-pressed') !== 'true';
  landscape.setAttribute('aria-pressed', String(enabled));
  send({action: 'landscape', enabled: enabled});
});

function type() {
  anchor.focus();
  send({action: 'keyboard', enabled: true, token: ++token});
}
document.getElementById('type').addEventListener('click', type);
area.addEventListener('click', type);

document.getElementById('pen').addEventListener('click', function () {
  var place = area.getBoundingClientRect();
  send({action: 'keyboard', enabled: true, pen: true, token: ++token,
        x: (place.left + place.width / 2) / window.innerWidth,
        y: (place.top + place.height / 2) / window.innerHeight});
});

document.getElementById('hide').addEventListener('click', function () {
  anchor.blur();
  send({action: 'keyboard', enabled: false});
});

document.getElementById('exit').addEventListener('click', function () { send({action: 'exit'}); });

// Sends one file-store command with a new request number and waits for its reply.
function store(command) {
  command.action = 'file-store';
  command.request = ++request;
  return new Promise(function (resolve) {
    pending[command.request] = resolve;
    send(command);
  });
}

function base64(bytes) {
  var binary = '';
  for (var i = 0; i < bytes.length; i++) binary += String.fromCharCode(bytes[i]);
  return btoa(binary);
}

async function save() {
  var fileId = crypto.randomUUID();
  var bytes = new TextEncoder().encode(text);
  var reply = await store({operation: 'begin', fileId: fileId, size: bytes.length});
  for (var offset = 0; reply.ok && offset < bytes.length; offset += 12288) {
    reply = await store({operation: 'write', fileId: fileId, data: base64(bytes.subarray(offset, offset + 12288))});
  }
  if (reply.ok) reply = await store({operation: 'finish', fileId: fileId});
  if (reply.ok) {
    reply = await store({operation: 'save', fileId: fileId, name: document.getElementById('name').value});
    statusLine.textContent = !reply.ok ? 'Save failed' : reply.result ? 'Saved' : 'Save cancelled';
  } else {
    statusLine.textContent = 'Save failed';
  }
  await store({operation: 'discard', fileId: fileId});
}

document.getElementById('save').addEventListener('click', function () {
  if (!port) { statusLine.textContent = 'Save failed: no connection to the app'; return; }
  statusLine.textContent = 'Saving';
  save();
});
