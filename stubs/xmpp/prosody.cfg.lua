-- Stand-in chat service (xmpp.chatservice.example:5222) for the sharing app's XMPP client.
-- Start: prosody -D --config <absolute path of this file>   (standin.XmppAccounts.start() does it)
-- Plain sockets, PLAIN auth (Smack 3.2.1 talks to it without TLS); accounts made by the sharing
-- API stand-in through prosodyctl (standin.XmppAccounts.create).
run_as_root = true
data_path = "/tmp/prosody-standin"
certificates = "/tmp/prosody-standin"
pidfile = "/tmp/prosody-standin/prosody.pid"
log = { info = "/tmp/prosody-standin/prosody.log" }
plugin_paths = { prosody.paths.config }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
component_ports = { }
modules_enabled = { "roster", "saslauth", "disco", "ping", "posix" }
modules_disabled = { "s2s", "tls" }
authentication = "internal_plain"
allow_unencrypted_plain_auth = true
c2s_require_encryption = false
storage = "internal"

VirtualHost "xmpp.chatservice.example"
    modules_enabled = { "app_presence" }

Component "pubsub.xmpp.chatservice.example" "pubsub"
    modules_enabled = { "album_pubsub" }
    autocreate_on_publish = true
