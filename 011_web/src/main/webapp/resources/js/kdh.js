/* KDH pages: calls the JSON API and shows the answers as tables. */
var kdh = {
  ctx: document.querySelector('meta[name=ctx]').content,

  /* Sends a request; data is a form element, FormData or a plain object. */
  call: function (method, url, data) {
    var body = null;
    if (data instanceof HTMLFormElement) {
      data = new FormData(data);
      // empty fields are left out, as if not given
      Array.from(data.keys()).forEach(function (k) {
        if (data.getAll(k).every(function (v) { return v === ''; })) { data.delete(k); }
      });
    }
    if (data instanceof FormData && !method.match(/^POST$/i)) {
      data = new URLSearchParams(data);
    } else if (data && !(data instanceof FormData)) {
      data = new URLSearchParams(data);
    }
    if (method.match(/^GET$/i)) {
      url += (url.indexOf('?') < 0 ? '?' : '&') + (data ? data.toString() : '');
    } else {
      body = data;
    }
    return fetch(kdh.ctx + url, {method: method, body: body, credentials: 'same-origin'})
      .then(function (r) {
        return r.text().then(function (t) {
          var json;
          try { json = JSON.parse(t); } catch (e) { json = null; }
          return {status: r.status, text: t, json: json};
        });
      });
  },

  /* Shows an answer in the element with id "result"; polls long operations. */
  show: function (res) {
    document.getElementById('result').textContent = res.status + ' ' + res.text;
    if (res.json && res.json.operationId) {
      kdh.poll(res.json.operationId);
    }
    return res;
  },

  poll: function (id) {
    kdh.call('GET', '/api/polls/operations/' + id).then(function (res) {
      if (res.json && res.json.result == null && res.json.stackTraceMessage == null) {
        setTimeout(function () { kdh.poll(id); }, 1000);
      }
      kdh.show(res);
    });
  },

  /* Fills the table with id tableId from the first list found in the answer. */
  table: function (tableId, res) {
    var list = Array.isArray(res.json) ? res.json : null;
    for (var k in (list ? {} : res.json || {})) {
      if (Array.isArray(res.json[k])) { list = res.json[k]; break; }
    }
    var t = document.getElementById(tableId);
    t.innerHTML = '';
    if (!list || !list.length) { t.textContent = 'No entries.'; return; }
    var cols = Object.keys(list[0]);
    var tr = t.insertRow();
    cols.forEach(function (c) { tr.appendChild(document.createElement('th')).textContent = c; });
    list.forEach(function (row) {
      var r = t.insertRow();
      cols.forEach(function (c) {
        var v = row[c];
        r.insertCell().textContent = v !== null && typeof v === 'object' ? JSON.stringify(v) : v;
      });
    });
  },

  /* Forms with data-method and data-url are sent through the API; data-table shows a list, data-auto loads it at once. */
  init: function (root) {
    root = root instanceof Node ? root : document;
    root.querySelectorAll('[data-partial]').forEach(function (el) {
      fetch(kdh.ctx + '/partials/' + el.getAttribute('data-partial') + '.html', {credentials: 'same-origin'})
        .then(function (r) { return r.text(); })
        .then(function (t) { el.innerHTML = t; kdh.init(el); });
    });
    root.querySelectorAll('form[data-url]').forEach(function (f) {
      f.addEventListener('submit', function (ev) {
        ev.preventDefault();
        var method = f.getAttribute('data-method') || 'POST';
        kdh.call(method, f.getAttribute('data-url'), f).then(function (res) {
          if (f.hasAttribute('data-table')) {
            kdh.table(f.getAttribute('data-table'), res);
          } else {
            kdh.show(res);
          }
        });
      });
      if (f.hasAttribute('data-auto')) {
        f.dispatchEvent(new Event('submit'));
      }
    });
  }
};
document.addEventListener('DOMContentLoaded', function () { kdh.init(document); });
