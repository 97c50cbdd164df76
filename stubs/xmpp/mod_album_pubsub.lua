-- Stand-in for the chat service's album nodes: every user of the service may publish actions to
-- an album's node (nodes are made on first publish).
local service = module:depends("pubsub").get_service();
local get_affiliation = service.config.get_affiliation;
service.config.get_affiliation = function (jid)
	return get_affiliation(jid) or "publisher";
end
