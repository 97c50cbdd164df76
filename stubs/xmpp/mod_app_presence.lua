-- Stand-in for the chat service's handling of the app's presence: the app gives every Presence
-- the caps namespace (Presence.setDefaultXmlns), and the service takes it as a client presence.
module:hook("stanza/http://jabber.org/protocol/caps:presence", function (event)
	event.stanza.attr.xmlns = nil;
	prosody.core_process_stanza(event.origin, event.stanza);
	return true;
end);
