// Shared by the pages of this issuer: reads the query parameters the app appends and draws a
// Code 39 barcode. Buttons call the app through its JavaScript interface "action".
function param(name) {
  var q = location.search.substring(1).split('&');
  for (var i = 0; i < q.length; i++) {
    var kv = q[i].split('=');
    if (kv[0] == name) {
      var t = document.createElement('textarea');
      t.innerHTML = decodeURIComponent((kv[1] || '').replace(/\+/g, ' '));
      return t.value;
    }
  }
  return null;
}
function show(id, on) { document.getElementById(id).style.display = on ? '' : 'none'; }
function text(id, value) { document.getElementById(id).textContent = value == null ? '' : value; }
function value(id) { return document.getElementById(id).value; }
var C39 = '0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. *';
var C39W = [0x34, 0x121, 0x61, 0x160, 0x31, 0x130, 0x70, 0x25, 0x124, 0x64, 0x109, 0x49, 0x148, 0x19,
  0x118, 0x58, 0xd, 0x10c, 0x4c, 0x1c, 0x103, 0x43, 0x142, 0x13, 0x112, 0x52, 0x7, 0x106, 0x46, 0x16,
  0x181, 0xc1, 0x1c0, 0x91, 0x190, 0xd0, 0x85, 0x184, 0xc4, 0x94];
function barcode(id, content) {
  var s = '*' + String(content).toUpperCase() + '*', h = '';
  for (var i = 0; i < s.length; i++) {
    var w = C39W[C39.indexOf(s.charAt(i))];
    if (w === undefined) continue;
    for (var b = 8; b >= 0; b--) {
      h += '<span style="display:inline-block;height:80px;width:' + ((w >> b) & 1 ? 6 : 2) + 'px;background:'
        + (b % 2 ? '#fff' : '#000') + '"></span>';
    }
    h += '<span style="display:inline-block;height:80px;width:2px"></span>';
  }
  document.getElementById(id).innerHTML = h;
}
