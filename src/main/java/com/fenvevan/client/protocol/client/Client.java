/*
 * Runs one client's connection lifecycle. register() or login() moves the state from Offline to
 * Connecting, opens a connection through the ClientManager's connector, binds the resulting
 * session to this client and sends the request. Replies come back through ClientIoHandler into
 * handleMessage, which dispatches on the packet's command number. Pending ClientFutures wait in
 * waitingFutures, keyed by the command number of the expected reply, and are completed with a
 * placeholder Object by that reply, by disconnect, or by the age check disconnect runs. Events
 * raised here go first to the optional ClientListener, then to the ClientManager.
 */
package com.fenvevan.client.protocol.client;

import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.client.protocol.common.DefaultClientFuture;
import com.fenvevan.client.protocol.nio.ConnectFuture;
import com.fenvevan.client.protocol.nio.IoSession;
import com.fenvevan.client.protocol.packet.ClientPacket;
import com.fenvevan.client.protocol.packet.MXitGetContactsResponse;
import com.fenvevan.client.protocol.packet.MXitGetMsgResponse;
import com.fenvevan.client.protocol.packet.MXitLoginRequest;
import com.fenvevan.client.protocol.packet.MXitLogoutRequest;
import com.fenvevan.client.protocol.packet.MXitRegisterRequest;
import com.fenvevan.client.protocol.packet.MXitResponse;
import com.fenvevan.client.protocol.packet.MXitSendMsgRequest;
import com.fenvevan.client.protocol.packet.MXitSendMsgResponse;
import com.fenvevan.client.protocol.packet.MXitSubscribeRequest;
import com.fenvevan.client.protocol.packet.RosterItem;
import com.fenvevan.client.protocol.packet.roster.MXitRemoveContactRequest;
import com.fenvevan.client.protocol.util.Encryption;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public final class Client {
	static final Logger log = Logger.getLogger(Client.class);

	/**
	 * Register and login paths run Offline, Connecting, then Register or Login, then Online on
	 * success; logout goes Online to Logout, and disconnect always ends at Offline.
	 */
	public enum SessionState {
		Offline, Connecting, Register, Login, Online, Logout;
	}

	/**
	 * Both channels normally hold the same session (see setRxTxChannel); disconnect closes each
	 * and sets it to null.
	 */
	protected IoSession rxChannel;
	protected IoSession txChannel;

	private ClientConfig config;
	/**
	 * Random per instance; disconnect hands it to clientManager.removeClient.
	 */
	private String sessionId = UUID.randomUUID().toString();
	protected SessionState sessionState = SessionState.Offline;
	/**
	 * Guards the check-then-set of sessionState in register, login, logout and disconnect; every
	 * stateChange call in this class is made while holding it.
	 */
	protected ReentrantLock statusLock = new ReentrantLock();
	private Object attachment;
	/**
	 * Keyed by the lowercased msisdn so that lookups from getContact, removeContact and incoming
	 * messages are case-insensitive.
	 */
	private final Map<String, RosterItem> roster = new ConcurrentHashMap<String, RosterItem>();
	/**
	 * Keys are command numbers: 1 login, 11 register, 2 logout, 10 send message. A second put
	 * under the same key replaces the earlier future, and the value set on completion carries no
	 * response data.
	 */
	private final Map<Integer, DefaultClientFuture> waitingFutures = new ConcurrentHashMap<Integer, DefaultClientFuture>();

	/**
	 * May stay null; then only the ClientManager is notified.
	 */
	ClientListener listener = null;
	ClientManager clientManager;

	protected Client(ClientManager clientManager, ClientConfig config) {
		this.clientManager = clientManager;
		this.config = config;
	}

	/**
	 * From protocol version 52 upward the password is passed with clientId through
	 * Encryption.encrypt; if that throws, the error is logged and the plain password is returned.
	 * For version 51 the plain config.password comes back unchanged.
	 */
	String preparePassword(final ClientConfig config) {
		String password = config.password;

		if (config.getProtocolVersion() >= 52) {
			try {
				password = Encryption.encrypt(config.clientId, config.password);
			} catch (Exception e) {
				log.error(e, e);
			}
		}

		return password;
	}

	/**
	 * Uses the manager's IoHandler, so every packet on the new session is routed through
	 * ClientIoHandler; anything thrown here reaches register or login, which log it and call
	 * disconnect.
	 */
	private ConnectFuture connect() throws Exception {
		InetSocketAddress sa = new InetSocketAddress(config.getServerAddress(), config.getServerPort());
		if (log.isDebugEnabled()) {
			log.debug("login: connecting to " + sa);
		}
		return clientManager.getConnector().connect(sa, clientManager.getIoHandler());
	}

	/**
	 * Throws IllegalStateException unless Offline. The state becomes Connecting under the lock
	 * before any I/O, so a second concurrent call fails. The returned future is stored under key
	 * 11.
	 */
	public ClientFuture register() {
		statusLock.lock();
		try {
			if (sessionState != SessionState.Offline) {
				throw new IllegalStateException("Not in offline state!");
			}
			stateChange(SessionState.Connecting);
		} finally {
			statusLock.unlock();
		}
		final DefaultClientFuture reFuture = new DefaultClientFuture();
		waitingFutures.put(11, reFuture);
		try {
			final Client client = this;
			// Runs when the connect attempt finishes. The future is completed with the same
			// placeholder on failure as on success, so callers learn the outcome from
			// getSessionState or the listener callbacks.
			connect().addListener(new ClientFutureListener() {
				@Override
				public void operationComplete(ClientFuture f) {
					ConnectFuture future = (ConnectFuture) f;
					if (!future.isConnected()) {
						// Notify the client listener connection has failed
						statusLock.lock();
						try {
							stateChange(SessionState.Offline);
						} finally {
							statusLock.unlock();
						}
						if (listener != null) {
							try {
								listener.connectFailed(client);
							} catch (Throwable e) {
								try {
									listener.exceptionCaught(client, e);
								} catch (Throwable er) {
									log.error(er, er);
								}
							}
						}
						clientManager.notifyConnectFailed(client);
						reFuture.setValue(new Object());
					} else {
						// The client is stored as a session attribute before the request is
						// written, so the reply can be routed back to it and a closed session can
						// trigger disconnect.
						clientManager.addClient(client); // Add the client into the lookup service
						IoSession ioSession = future.getSession();
						ioSession.setAttribute(ClientIoHandler.MXIT_CLIENT_SESSION, client);
						client.setRxTxChannel(ioSession); // shortcut this directly to the
															// session
						ClientConfig config = client.getConfig();
						statusLock.lock();
						try {
							// Set before writing so that doLoginRegisterResponse finds the state
							// it expects.
							stateChange(SessionState.Register);
						} finally {
							statusLock.unlock();
						}
						MXitRegisterRequest request;
						// Version 50 and above use the longer request carrying distribution code,
						// features, dial code and locale.
						if (config.getProtocolVersion() >= 50) {

							request = new MXitRegisterRequest(config.getProtocolVersion(), config.getMsisdn(), 1, 1,
									preparePassword(config), config.getVersionString(), 5000, config.fullname,
									config.dateOfBirth, config.male, config.locale, "", config.distributionCode,
									config.features, config.dialCode, config.locale);
						} else {
							request = new MXitRegisterRequest(config.getProtocolVersion(), config.getMsisdn(),
									preparePassword(config), config.getVersionString(), 5000, config.fullname,
									config.dateOfBirth, config.male, config.locale, "");
						}
						try {
							// A failed write is only logged; reFuture then stays pending until a
							// reply arrives or disconnect runs.
							txChannel.write(request);
						} catch (Throwable e) {
							log.error(e, e);
						}
					}
				}

				@Override
				public void exceptionCaught(ClientFuture future, Throwable error) {
				}
			});

		} catch (Exception e) {
			log.error(e, e);
			disconnect();
		}
		return reFuture;
	}

	/**
	 * Same flow as register, but the future is kept under key 1 and the state passes through
	 * Login.
	 */
	public ClientFuture login() {
		statusLock.lock();
		try {
			if (sessionState == SessionState.Offline) {
				stateChange(SessionState.Connecting);
			} else {
				throw new IllegalStateException("Not in offline state!");
			}
		} finally {
			statusLock.unlock();
		}
		final DefaultClientFuture refuture = new DefaultClientFuture();

		waitingFutures.put(1, refuture);

		try {
			final Client client = this;
			connect().addListener(new ClientFutureListener() {
				@Override
				public void operationComplete(ClientFuture f) {
					ConnectFuture future = (ConnectFuture) f;
					if (!future.isConnected()) {
						// Notify the client listener connection has failed
						statusLock.lock();
						try {
							stateChange(SessionState.Offline);
						} finally {
							statusLock.unlock();
						}
						if (listener != null) {
							try {
								listener.connectFailed(client);
							} catch (Throwable e) {
								try {
									listener.exceptionCaught(client, e);
								} catch (Throwable er) {
									log.error(er, er);
								}
							}
						}
						clientManager.notifyConnectFailed(client);
						refuture.setValue(new Object());
					} else {
						clientManager.addClient(client); // Add the client into the lookup service
						IoSession ioSession = future.getSession();
						ioSession.setAttribute(ClientIoHandler.MXIT_CLIENT_SESSION, client);
						client.setRxTxChannel(ioSession); // shortcut this directly to the
															// session
						ClientConfig config = client.getConfig();
						String[] cr = { "wipe:1", "wipe:1" };
						statusLock.lock();
						try {
							stateChange(SessionState.Login);
						} finally {
							statusLock.unlock();
						}
						MXitLoginRequest request;
						// Only the version 50 and above branch runs the password through
						// preparePassword; older versions send config.getPassword() as is.
						if (config.getProtocolVersion() >= 50) {
							request = new MXitLoginRequest(config.getProtocolVersion(), config.getMsisdn(),
									preparePassword(config), config.getVersionString(), true, "",
									config.getDistributionCode(), config.getFeatures(), config.getDialCode(),
									config.getLocale(), cr);
						} else {
							request = new MXitLoginRequest(config.getProtocolVersion(), config.getMsisdn(),
									config.getPassword(), config.getVersionString(), true, "", cr);
						}
						try {
							txChannel.write(request);
						} catch (Throwable e) {
							log.error(e, e);
						}
					}
				}

				@Override
				public void exceptionCaught(ClientFuture future, Throwable error) {
				}
			});

		} catch (Exception e) {
			log.error(e, e);
			disconnect();
		}
		return refuture;
	}

	/**
	 * Requires Online, otherwise throws IllegalStateException. Setting Logout before the write
	 * makes a later disconnect skip the unexpected-close notifications and the login and register
	 * future completion.
	 */
	public ClientFuture logout() throws Exception {
		DefaultClientFuture future = new DefaultClientFuture();
		waitingFutures.put(2, future);

		statusLock.lock();
		try {
			if (sessionState == SessionState.Online) {
				stateChange(SessionState.Logout);
			} else {
				throw new IllegalStateException("[" + config.getMsisdn() + "] Not online: " + sessionState);
			}
		} finally {
			statusLock.unlock();
		}

		DefaultClientFuture reFuture = new DefaultClientFuture();
		// Completed either by a command 2 reply in handleMessage or when disconnect removes key 2.
		waitingFutures.put(2, reFuture);
		MXitLogoutRequest request = new MXitLogoutRequest(config.getProtocolVersion(), config.getMsisdn(), true);
		// Unlike the other writes here this one is not caught, so anything it throws reaches the
		// caller after the state has already become Logout.
		txChannel.write(request);
		return reFuture;
	}

	/**
	 * Requires Online, otherwise throws IllegalStateException. A newer send replaces the key 10
	 * entry of an older one still waiting, and a reply completes whichever future is stored then.
	 */
	public ClientFuture sendMessage(String msMsisdn, String message, int type, int flags) {
		DefaultClientFuture future = new DefaultClientFuture();
		if (sessionState != SessionState.Online) {
			throw new IllegalStateException("[" + config.getMsisdn() + "] Not online: " + sessionState);
		}

		try {
			waitingFutures.put(10, future);
			txChannel.write(new MXitSendMsgRequest(config.getProtocolVersion(), config.getMsisdn(), msMsisdn, message, type, flags));
		} catch (Throwable e) {
			log.error(e, e);
		}
		return future;
	}

	/**
	 * Called by ClientIoHandler.messageReceived for every decoded packet; commands 1 and 11 share
	 * one handler and unknown commands are only logged.
	 */
	protected void handleMessage(ClientPacket packet) {
		if (log.isDebugEnabled()) {
			log.debug("handleMessage: " + packet);
		}
		switch (packet.getCmd()) {
		case 1:
		case 11:
			doLoginRegisterResponse(packet);
			break;
		case 2:
			// Read with get, not remove, so the entry stays until disconnect removes key 2.
			DefaultClientFuture future = waitingFutures.get(2);
			if (future != null) {
				try {
					future.setValue(new Object());
				} catch (Throwable e) {
				}
			}
			break;
		case 3:
			doGetContactsResponse(packet);
			break;
		case 9:
			doGetMessagesResponse(packet);
			break;
		case 10:
			doSendMessageResponse(packet);
			break;
		default:
			log.error("handleMessage: unhandled " + packet);
			break;
		}
	}

	/**
	 * The sender is looked up by lowercased RJid. A message from anyone not in the roster is
	 * dropped, which includes every message that arrives before the first contacts response fills
	 * the roster.
	 */
	private void doGetMessagesResponse(ClientPacket message) {
		MXitGetMsgResponse response = (MXitGetMsgResponse) message;
		RosterItem buddy = roster.get(response.getRJid().toLowerCase());
		if (buddy == null) {
			if (log.isDebugEnabled()) {
				log.debug("doGetMessagesResponse: dropping msg");
			}
			// TODO: For now drop the message if the user isn't found in the roster
		} else {
			if (listener != null) {
				try {
					listener.messageReceived(this, buddy, response.getRMsg(), response.getRType(), response.getRFlags(),
							response.getRMsgId(), response.getRDateTime());
				} catch (Throwable e) {
					try {
						listener.exceptionCaught(this, e);
					} catch (Throwable er) {
						log.error(er, er);
					}
				}
			}
			clientManager.notifyMessageReceived(this, buddy, response.getRMsg(), response.getRType(), response.getRFlags(),
					response.getRMsgId(), response.getRDateTime());
		}
	}

	/**
	 * An empty roster means this is the initial load, which stores every item and fires
	 * rosterReceived. Later responses update mood and presence of known contacts and fire
	 * presenceChanged, while unknown contacts are added without any notification. If the first
	 * response lists no contacts, the next one is again treated as the initial load.
	 */
	private void doGetContactsResponse(ClientPacket message) {
		MXitGetContactsResponse resp = (MXitGetContactsResponse) message;
		if (roster.size() == 0) {
			for (RosterItem ri : resp.getRosterItems()) {
				roster.put(ri.getMsisdn().toLowerCase(), ri);
			}
			if (listener != null) {
				try {
					listener.rosterReceived(this);
				} catch (Throwable e) {
					try {
						listener.exceptionCaught(this, e);
					} catch (Throwable er) {
						log.error(er, er);
					}
				}
			}
			clientManager.notifyRosterReceived(this);
		} else {
			for (RosterItem ri : resp.getRosterItems()) {
				RosterItem buddy = roster.get(ri.getMsisdn().toLowerCase());
				if (buddy == null) {
					// TODO: we have received a contact that isn't in the roster?!?!
					roster.put(ri.getMsisdn().toLowerCase(), ri);
				} else {
					// Update the client side of the roster
					buddy.setMood(ri.getMood());
					buddy.setPresence(ri.getPresence());

					// Notify the client listener of the status change
					if (listener != null) {
						try {
							listener.presenceChanged(this, buddy);
						} catch (Throwable e) {
							try {
								listener.exceptionCaught(this, e);
							} catch (Throwable er) {
								log.error(er, er);
							}
						}
					}
					clientManager.notifyPresenceChanged(this, buddy);
				}

			}
		}
	}

	private void doLoginRegisterResponse(ClientPacket message) {
		// An unexpected state is only logged; processing continues.
		if (sessionState != SessionState.Register && sessionState != SessionState.Login) {
			log.error("doLoginRegisterResponse: Unexpected response received! " + "SessionState=[" + sessionState + "] Packet=[" + message + "]");
		}
		if (log.isDebugEnabled()) {
			log.debug("doLoginRegisterResponse: " + message);
		}
		MXitResponse resp = (MXitResponse) message;
		int errorCode = resp.getErrorCode();
		// Zero means success and moves to Online. Any other code fires loginFailed, then
		// disconnect, which (state not Logout) also fires unexpectedConnectionClose and completes
		// the key 1 and key 11 futures.
		if (errorCode == 0) {// No error
			statusLock.lock();
			try {
				stateChange(SessionState.Online);
			} finally {
				statusLock.unlock();
			}
		} else {
			if (listener != null) {
				try {
					listener.loginFailed(this, errorCode, resp.getErrorMsg());
				} catch (Throwable e) {
					try {
						listener.exceptionCaught(this, e);
					} catch (Throwable er) {
						log.error(er, er);
					}
				}
			}
			clientManager.notifyLoginFailed(this, errorCode, resp.getErrorMsg());
			disconnect();
		}
		// Notify the waiting future of the login response
		DefaultClientFuture future = waitingFutures.remove(Integer.valueOf(message.getCmd()));
		if (future != null) {
			try {
				future.setValue(new Object());
			} catch (Throwable e) {
				log.error(e, e);
			}
		}
	}

	private void doSendMessageResponse(ClientPacket message) {
		if (log.isDebugEnabled()) {
			log.debug("doSendMessageResponse: Message Sent " + message);
		}

		// Read with get, so the entry stays until a later send replaces it or the age check in
		// cleanUpFutures drops it.
		DefaultClientFuture future = waitingFutures.get(10);
		if (future != null) {
			try {
				future.setValue(new Object());
			} catch (Throwable e) {
				log.error(e, e);
			}
		}

		MXitSendMsgResponse msg = ((MXitSendMsgResponse) message);
		if (msg.getErrorCode() != 0) {

		}
	}

	public SessionState getSessionState() {
		return sessionState;
	}

	/**
	 * Does nothing when the state is unchanged, so listeners never see a repeated state.
	 */
	protected void stateChange(SessionState state) {
		if (sessionState != state) {
			sessionState = state;
			if (listener != null) {
				try {
					listener.statusChanged(this, state);
				} catch (Throwable e) {
					try {
						listener.exceptionCaught(this, e);
					} catch (Throwable er) {
						log.error(er, er);
					}
				}
			}
			clientManager.notifyStatusChanged(this, state);
		}
	}

	public ClientConfig getConfig() {
		return config;
	}

	/**
	 * One session serves as both transmit and receive channel.
	 */
	protected void setRxTxChannel(IoSession session) {
		txChannel = session;
		rxChannel = session;
	}

	public IoSession getTxChannel() {
		return txChannel;
	}

	/**
	 * Assign the transmit channel to this {@link Client}.
	 * 
	 * @param txChannel
	 */
	protected void setTxChannel(IoSession txChannel) {
		this.txChannel = txChannel;
	}

	public IoSession getRxChannel() {
		return rxChannel;
	}

	public Collection<RosterItem> getRoster() {
		// A live view of the concurrent map: later roster changes show through it.
		return roster.values();
	}

	/**
	 * Case-insensitive because keys are stored lowercased; null input gives null.
	 */
	public RosterItem getContact(String loginName) {
		return loginName != null ? roster.get(loginName.toLowerCase()) : null;
	}

	/**
	 * Close errors are logged, not thrown, and each channel is set to null so that a repeated call
	 * skips closing it.
	 */
	public void disconnect() {
		if (txChannel != null) {
			try {
				txChannel.close();
			} catch (Throwable e) {
				log.error(e, e);
			}
			txChannel = null;
		}
		if (rxChannel != null) {
			try {
				rxChannel.close();
			} catch (Throwable e) {
				log.error(e, e);
			}
			rxChannel = null;
		}
		statusLock.lock();
		try {
			// If we have active login futures, notify the caller that
			// the connection closed unexpectedly
			if (sessionState != SessionState.Logout) {
				if (listener != null) {
					try {
						listener.unexpectedConnectionClose(this);
					} catch (Throwable e) {
						try {
							listener.exceptionCaught(this, e);
						} catch (Throwable er) {
							log.error(er, er);
						}
					}
				}
				clientManager.notifyUnexpectedConnectionClose(this);
				DefaultClientFuture future = waitingFutures.remove(Integer.valueOf(1));
				if (future != null) {
					try {
						future.setValue(new Object());
					} catch (Throwable e) {
						log.error(e, e);
					}
				}
				DefaultClientFuture future1 = waitingFutures.remove(Integer.valueOf(11));
				if (future1 != null) {
					try {
						future1.setValue(new Object());
					} catch (Throwable e) {
						log.error(e, e);
					}
				}
			}

			// Reset the session
			stateChange(SessionState.Offline);

			// Remove the client from the lookup service
			clientManager.removeClient(sessionId);
		} finally {
			statusLock.unlock();
		}
		// Notify of client logout
		DefaultClientFuture future = waitingFutures.remove(Integer.valueOf(2));
		if (future != null) {
			try {
				future.setValue(new Object());
			} catch (Throwable e) {
				log.error(e, e);
			}
		}

		// Also completes futures that have been waiting too long, such as an unanswered send.
		cleanUpFutures();
	}

	/**
	 * @return the sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Add a subscription for the specified contact
	 * 
	 * @param contact
	 * @param groupName
	 * @param nickName
	 * @param contactType
	 */
	public void addContact(String contact, String groupName, String nickName, int contactType) {
		addContact(contact, groupName, nickName, contactType, null);
	}

	/**
	 * Throws NullPointerException for a null contact. The roster isn't changed here; the contact
	 * appears once a contacts response lists it. Below protocol version 54 the request omits msg,
	 * which is null when the four-argument overload is used.
	 */
	public void addContact(String contact, String groupName, String nickName, int contactType, String msg) {
		if (log.isDebugEnabled()) {
			log.debug("addContact: " + contact);
		}
		if (contact == null) {
			throw new NullPointerException("Contact cannot be null!");
		}
		MXitSubscribeRequest request;
		if (config.getProtocolVersion() < 54) {
			request = new MXitSubscribeRequest(config.getProtocolVersion(), config.getMsisdn(), groupName, contact, nickName, contactType);
		} else {
			request = new MXitSubscribeRequest(config.getProtocolVersion(), config.msisdn, groupName, contact, nickName, contactType, msg);
		}
		try {
			txChannel.write(request);
		} catch (Throwable e) {
			log.error(e, e);
		}
	}

	/**
	 * Remove the contact from the client side roster and send an unsubscribe request to the server.
	 * 
	 * @param contact
	 */
	public void removeContact(RosterItem contact) {
		if (contact == null) {
			throw new NullPointerException("Contact cannot be null");
		}
		removeContact(contact.getMsisdn());
	}

	/**
	 * Throws NullPointerException for null. The lowercased entry is removed locally before the
	 * request is sent; a contact missing from the roster only triggers a warning, and the request
	 * still carries the contact in its original case.
	 */
	public void removeContact(String contact) {
		if (log.isDebugEnabled()) {
			log.debug("unsubscribe: " + contact);
		}
		if (contact == null) {
			throw new NullPointerException("Contact cannot be null");
		}
		if (!roster.containsKey(contact.toLowerCase())) {
			log.warn("unsubscribe: Contact not found in roster! " + contact);
		}
		roster.remove(contact.toLowerCase());
		// As the unsubscribe is received remove this contact from memory
		try {
			txChannel.write(new MXitRemoveContactRequest(config.getProtocolVersion(), config.getMsisdn(), contact));
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	/**
	 * Gets the attachment that is bound to this client.
	 */
	public Object getAttachment() {
		return attachment;
	}

	/**
	 * Sets the attachment that is bound to this client.
	 * 
	 * @param attachment
	 */
	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	/**
	 * Removes all expired Futures from the map
	 */
	protected void cleanUpFutures() {
		for (Map.Entry<Integer, DefaultClientFuture> e : waitingFutures.entrySet()) {
			if (e == null) {
				break;
			}
			DefaultClientFuture resultFuture = e.getValue();
			Integer keyID = e.getKey();
			if (resultFuture != null) {
				if (System.currentTimeMillis() - resultFuture.getStartTime() > clientManager.futureTimeout) {
					resultFuture.setValue(new Object());
					waitingFutures.remove(keyID);
				}
			}
		}
	}

	@Override
	public String toString() {
		return "Client {msisdn=[" + config.getMsisdn() + "] state=[" + sessionState + "]}";
	}

	public ClientListener getListener() {
		return listener;
	}

	public void setListener(ClientListener listener) {
		this.listener = listener;
	}
}
