// Bootstrap of the watchapp JavaScript host. The app's Java side puts its bridge object in the
// page as "Pebble"; this script keeps it as "native" and puts the watchapp-facing Pebble object
// and localStorage in its place, runs a script's XMLHttpRequest and timers through it, then tells
// the Java side it has loaded. The Java side answers with loadScript(url) (a watchapp script) or
// loadBody(url) (a page), and sends events with jskitSignalEvent(type, payload).
(function () {
    var native = window.Pebble;
    var PageRequest = window.XMLHttpRequest;
    var listeners = {};
    var pendingMessages = {};
    var pendingRequests = {};
    var nextRequestTag = 0;

    function dispatch(type, e) {
        var list = (listeners[type] || []).slice();
        for (var i = 0; i < list.length; i++) {
            try {
                list[i](e);
            } catch (err) {
                console.log('listener for ' + type + ' failed: ' + err);
            }
        }
    }

    window.Pebble = {
        addEventListener: function (type, callback) {
            (listeners[type] = listeners[type] || []).push(callback);
        },
        removeEventListener: function (type, callback) {
            var list = listeners[type] || [];
            var i = list.indexOf(callback);
            if (i >= 0) {
                list.splice(i, 1);
            }
        },
        sendAppMessage: function (dict, ack, nack) {
            var tid = native.sendAppMessageString(JSON.stringify(dict));
            if (tid === null || tid === undefined) {
                if (nack) {
                    nack({ data: { transactionId: -1 }, error: { message: 'not sent' } });
                }
                return null;
            }
            pendingMessages[tid] = { ack: ack, nack: nack };
            return Number(tid);
        },
        openURL: function (url) {
            return native.openURL(url);
        },
        getAccountToken: function () {
            return native.getAccountToken();
        },
        getWatchToken: function () {
            return native.getWatchToken();
        },
        showSimpleNotificationOnPebble: function (title, text) {
            native.showSimpleNotificationOnPebble(title, text);
        }
    };

    // the watchapp's own storage, kept by the app per watchapp
    var storage = {
        getItem: function (key) {
            var value = native.privateFnLocalStorageRead(String(key));
            return (value === undefined) ? null : value;
        },
        setItem: function (key, value) {
            native.privateFnLocalStorageWrite(String(key), String(value));
        },
        removeItem: function (key) {
            native.privateFnLocalStorageRemove(String(key));
        },
        clear: function () {
            native.privateFnLocalStorageClear();
        },
        key: function (index) {
            var keys = Object.keys(readAll());
            return (index < keys.length) ? keys[index] : null;
        }
    };
    function readAll() {
        try {
            return JSON.parse(native.privateFnLocalStorageReadAll()) || {};
        } catch (err) {
            return {};
        }
    }
    Object.defineProperty(storage, 'length', { get: function () { return Object.keys(readAll()).length; } });
    try {
        Object.defineProperty(window, 'localStorage', { value: storage, configurable: true });
    } catch (err) {
        console.log('the page keeps its own localStorage: ' + err);
    }

    // a script's XMLHttpRequest goes to the Java side, whose 'httpresponse' event (with the
    // request's tag) completes it: status is -1 when the request failed
    window.XMLHttpRequest = function () {
        this.readyState = 0;
        this.status = 0;
        this.responseText = '';
        this.headers = {};
    };
    window.XMLHttpRequest.prototype.open = function (method, url) {
        this.method = String(method).toUpperCase();
        this.url = String(url);
        this.readyState = 1;
    };
    window.XMLHttpRequest.prototype.setRequestHeader = function (name, value) {
        this.headers[name] = String(value);
    };
    window.XMLHttpRequest.prototype.send = function (body) {
        var tag = 'xhr' + (nextRequestTag++);
        var headers = JSON.stringify(this.headers);
        pendingRequests[tag] = this;
        if (this.method === 'GET') {
            native.httpGetInitiate(this.url, headers, tag);
        } else if (body !== null && typeof body === 'object') {
            native.httpPostInitiateKeyValueData(this.url, headers, JSON.stringify(body), tag);
        } else {
            native.httpPostInitiateBodyAsData(this.url, headers, String(body == null ? '' : body), tag);
        }
    };

    // a script's timers report their firing to the Java side
    function reportingTimer(set) {
        return function (callback) {
            var args = Array.prototype.slice.call(arguments);
            var id;
            args[0] = function () {
                native.jsTimerTriggered(String(id));
                return callback.apply(this, arguments);
            };
            id = set.apply(window, args);
            return id;
        };
    }
    window.setTimeout = reportingTimer(window.setTimeout);
    window.setInterval = reportingTimer(window.setInterval);

    window.jskitSignalEvent = function (type, payload) {
        var e = payload || {};
        e.type = type;
        if (type === 'appmessage_ack' || type === 'appmessage_nack') {
            var pending = pendingMessages[String(e.transactionId)];
            delete pendingMessages[String(e.transactionId)];
            var callback = pending && ((type === 'appmessage_ack') ? pending.ack : pending.nack);
            if (callback) {
                callback({ data: { transactionId: e.transactionId } });
            }
            return;
        }
        if (type === 'httpresponse') {
            var request = pendingRequests[e.tag];
            delete pendingRequests[e.tag];
            if (request) {
                request.status = e.status;
                request.responseText = e.responseText;
                request.readyState = 4;
                if (request.onreadystatechange) {
                    request.onreadystatechange();
                }
                if (request.onload) {
                    request.onload();
                }
            }
            return;
        }
        if (type === 'ping') {
            native.pong(e.data);
            return;
        }
        dispatch(type, e);
        if (type === 'ready') {
            native.privateFnConfirmReadySignal();
        }
    };

    window.loadScript = function (url) {
        // registers the watchapp before its script runs, so its storage is already its own
        native.privateFnLocalStorageReadAll_AtPreregistrationStage(url);
        var script = document.createElement('script');
        script.src = url;
        script.onload = function () {
            native.signalAppScriptLoadedByBootstrap(true);
        };
        document.head.appendChild(script);
    };

    window.loadBody = function (url) {
        var request = new PageRequest();
        request.open('GET', url, true);
        request.onload = function () {
            document.open();
            document.write('<base href="' + url + '">' + request.responseText);
            document.close();
            native.signalAppScriptLoadedByBootstrap(false);
        };
        request.send();
    };

    native.startupScriptHasLoaded(window.location.href);
})();
