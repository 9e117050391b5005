/*
 * Mirrors the controller model's host collection with handler objects so that server events can be
 * passed on to listeners added later. open() registers this object with the collection and wraps
 * each known host in a HostHandler. Each HostHandler registers itself on its host and wraps each
 * of that host's servers in a ServerHandler, which forwards each server event to every delegate
 * added to it. Both kinds of handler are kept in concurrent maps, which close() uses to detach
 * every handler before emptying them.
 */
package com.prilavia.tools;

import com.prilavia.controller.Controller;
import com.prilavia.deploy.App;
import com.prilavia.deploy.Host;
import com.prilavia.deploy.HostCollection;
import com.prilavia.deploy.Server;
import com.prilavia.server.mon.SrvMonHeartbeatMessage;
import com.prilavia.server.mon.cnc.SrvMonTraceRecord;
import com.prilavia.tools.interactive.InteractiveTool;

import java.util.concurrent.ConcurrentHashMap;

final class ControllerToolHostCollectionHandler implements HostCollection.EventHandler {
	final class HostHandler implements Host.EventHandler {
		private final Host host;		
		public HostHandler(Host host) {
			this.host = host;
			// Keyed by canonical host name, so a later host with the same name replaces this entry
			// in the map.
			hostHandlers.put(host.getAddress().getCanonicalHostName(), this);
			host.setEventHandler(this);	
			for (Server server: host.getServers()) {
				onServerUp(server);
			}
		}

		@Override
		public void onServerUp(final Server server) {
			// The new handler registers itself in the map and on the server, so the reference need
			// not be kept here.
			new ServerHandler(server);
		}

		@Override
		public void onServerDown(Server server) {
		}
		
		public void close() {			
		}
		
		public final Host getHost() {
			return host;
		}		
	}
	
	final class ServerHandler implements Server.EventHandler {
		private final Server server;
		private final String serverKey;
		/**
		 * Used as a concurrent set: adding the same handler twice keeps one entry, and events can
		 * be forwarded while delegates are added or removed.
		 */
		private final ConcurrentHashMap<Server.EventHandler,Server.EventHandler> delegates = new ConcurrentHashMap<Server.EventHandler,Server.EventHandler>();  	
		ServerHandler(Server server) {
			this.server = server;
			// The key is host name plus server name, such as "hostA/server1"; a later server with
			// the same key replaces the earlier entry.
			serverKey = server.getHost().getAddress().getHostName()+"/"+server.getName();
			serverHandlers.put(serverKey, this);			
			server.setEventHandler(this);
		}
		
		void addDelegate(Server.EventHandler handler) {
			delegates.put(handler, handler);
		}
		
		void removeDelegate(Server.EventHandler handler) {
			delegates.remove(handler);
		}
		
		@Override
		public final void onStateChange(Server.State state) {
			for (Server.EventHandler d : delegates.values()) {
				d.onStateChange(state);
			}
		}
		
		@Override
		public final void onAppUp(App app) {
			for (Server.EventHandler d : delegates.values()) {
				d.onAppUp(app);
			}			
		}
		
		@Override
		public final void onAppDown(App app) {
			for (Server.EventHandler d : delegates.values()) {
				d.onAppDown(app);
			}
		}
		
		@Override
		public final void onHeartbeat(SrvMonHeartbeatMessage heartbeat) {
			for (Server.EventHandler d : delegates.values()) {
				d.onHeartbeat(heartbeat);
			}
		}

		@Override
		public final void onTraceRecord(SrvMonTraceRecord traceRecord) {
			for (Server.EventHandler d : delegates.values()) {
				d.onTraceRecord(traceRecord);
			}
		}

		public final Server getServer() {
			return server;
		}
	}
	
	private final Controller controller;	
	private final ConcurrentHashMap<String, HostHandler> hostHandlers = new ConcurrentHashMap<String, HostHandler>();
	private final ConcurrentHashMap<String, ServerHandler> serverHandlers = new ConcurrentHashMap<String, ServerHandler>();
	
	public ControllerToolHostCollectionHandler(InteractiveTool tool, Controller controller) {
		this.controller = controller;
	}
	
    void open() throws Exception {
    	controller.getModel().getHostCollection().setEventHandler(this);    	
    	for (Host h : controller.getModel().getHostCollection().getHosts()) {
    		onHostUp(h);
    	}
    }
    
    /**
	 * Retrieves the handler of the server with
	 * the supplied name.
	 * 
	 * @param serverName The name of the server to retrieve the handler for.
	 * 
	 * @return The handler of the server with the supplied name, or null if
	 * none exists.
	 */
	final ServerHandler getServerHandler(String serverName){
		// Linear scan that matches on server name only and ignores the host. If servers on two
		// hosts share a name, whichever the map yields first is returned.
		for(ServerHandler handler : serverHandlers.values()){
			if(handler.server.getName().equals(serverName)){
				return handler;
			}
		}
		return null;
	}	
	
    void close() throws Exception {
    	// The collection's, hosts' and servers' handlers are all detached.
    	controller.getModel().getHostCollection().setEventHandler(null);
    	for (HostHandler handler : hostHandlers.values()) {
    		handler.host.setEventHandler(null);
    	}
    	for (ServerHandler handler : serverHandlers.values()) {
    		handler.server.setEventHandler(null);
    	}
    	hostHandlers.clear();
    	serverHandlers.clear();    	   	
    }

    /* (non-Javadoc)
     * @see com.prilavia.deploy.HostCollection.EventHandler#onHostUp(com.prilavia.deploy.Host)
     */
    @Override
    public void onHostUp(Host host) {
		HostHandler handler = hostHandlers.get(host.getAddress().getCanonicalHostName());
		if (handler != null) {
			// The same host object seen again keeps its handler. A different object under the same
			// name has its old handler closed and replaced.
			if (handler.host == host) return;
			handler.close();
		}
		new HostHandler(host);
    }	
}
