/*
 * Stand-in for the personalization server (PVSS server), which can't be had here. It serves only
 * what PersonalizationClient sends and reads, over one shared in-memory store: what it returns is
 * what clients stored.
 *
 * Usage: java -cp stubs/target/classes stub.pvss.PersonalizationServer [port] [login:password:TYPE:id ...]
 * with port 1200 by default and TYPE one of OP, SP, SR.
 */
package stub.pvss;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens on a ServerSocket and gives each accepted connection its own daemon thread, which sends
 * "OK" and then reads frames whose leading int length counts its own four bytes, answering in the
 * same framing; a length under four ends the session. Commands are decoded while holding the lock
 * on the store, so sessions run one at a time against it, and a frame that is malformed or cut
 * short gets a single BAD_REQUEST byte while the connection stays open. Properties are keyed by
 * scope, script and name, and an expired one is dropped when it is next looked up.
 */
public class PersonalizationServer {
	private static final int DEL = 1, SET = 2, GET = 3, INC = 4, INC_MOD = 5, PING = 6, BATCH = 7, AUTH = 10;
	private static final int OK = 1, ERROR = 2, NOT_FOUND = 3, BAD_REQUEST = 4;
	private static final byte INFINIT = 1, INT = 1, STRING = 2, BOOL = 3, DATE = 4;

	/** A property as the client serializes it; value holds the raw bytes of its value. */
	private static class StoredProperty {
		byte type, policy;
		int finalDate, lifeTime;
		String name;
		byte[] value;

		boolean isExpired() {
			return policy != INFINIT && finalDate <= System.currentTimeMillis() / 1000;
		}
	}

	private static class BadRequest extends Exception {
	}

	private final ServerSocket serverSocket;
	private final Map<String, String[]> accounts = new HashMap<String, String[]>();
	private final Map<String, StoredProperty> store = new HashMap<String, StoredProperty>();
	private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
	private Thread acceptor;

	/**
	 * @param accounts each "login:password:TYPE:id"
	 */
	public PersonalizationServer(int port, String... accounts) throws IOException {
		for (String account : accounts) {
			String[] parts = account.split(":");
			if (parts.length != 4 || !Arrays.asList("OP", "SP", "SR").contains(parts[2]))
				throw new IllegalArgumentException("Account must be login:password:OP|SP|SR:id: " + account);
			Integer.parseInt(parts[3]);
			this.accounts.put(parts[0], parts);
		}
		serverSocket = new ServerSocket(port);
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Accepts clients on a background thread, each served on its own thread. */
	public void start() {
		acceptor = new Thread(this::acceptClients, "pvss-stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * Closes the listening socket and every open connection. The JDK frees the port only once the
	 * accepting thread has left accept(), so this waits for that thread.
	 */
	public void close() throws IOException {
		serverSocket.close();
		try {
			if (acceptor != null)
				acceptor.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (Socket socket : connections)
			socket.close();
	}

	private void acceptClients() {
		try {
			while (true) {
				Socket socket = serverSocket.accept();
				connections.add(socket);
				Thread session = new Thread(() -> serve(socket), "pvss-session");
				session.setDaemon(true);
				session.start();
			}
		} catch (IOException e) {
			// listening socket closed
		}
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeBytes("OK");
			out.flush();
			while (true) {
				int length = in.readInt();
				if (length < 4)
					return;
				byte[] body = new byte[length - 4];
				in.readFully(body);
				byte[] reply = answer(body);
				out.writeInt(reply.length + 4);
				out.write(reply);
				out.flush();
			}
		} catch (IOException e) {
			// client gone
		} finally {
			connections.remove(socket);
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private byte[] answer(byte[] body) {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
			synchronized (store) {
				process(in, new DataOutputStream(reply));
			}
		} catch (IOException | BadRequest e) {
			return new byte[] {BAD_REQUEST};
		}
		return reply.toByteArray();
	}

	/** Reads one whole command from in and writes its reply to out. */
	private void process(DataInputStream in, DataOutputStream out) throws IOException, BadRequest {
		int command = in.readUnsignedByte();
		switch (command) {
		case PING:
			out.writeByte(OK);
			return;
		case BATCH:
			for (int count = in.readUnsignedShort(); count > 0; count--)
				process(in, out);
			return;
		case AUTH:
			String[] account = accounts.get(readString(in, "UTF-8"));
			if (account == null || !account[1].equals(readString(in, "UTF-8"))) {
				out.writeByte(ERROR);
			} else {
				out.writeByte(OK);
				out.writeByte(account[2].equals("OP") ? 2 : account[2].equals("SP") ? 3 : 4);
				out.writeInt(Integer.parseInt(account[3]));
			}
			return;
		case DEL:
		case SET:
		case GET:
		case INC:
		case INC_MOD:
			break;
		default:
			throw new BadRequest();
		}
		int scope = in.readUnsignedByte();
		String script = scope + ":" + (scope == 1 ? readString(in) : Integer.toString(in.readInt()));
		int mod = command == INC_MOD ? in.readInt() : 0;
		StoredProperty property = null;
		String name;
		if (command == DEL || command == GET) {
			name = readString(in);
		} else {
			property = readProperty(in);
			name = property.name;
		}
		String key = script + ":" + name;
		StoredProperty stored = store.get(key);
		if (stored != null && stored.isExpired()) {
			store.remove(key);
			stored = null;
		}
		if (command == SET) {
			store.put(key, property);
			out.writeByte(OK);
		} else if (stored == null) {
			out.writeByte(NOT_FOUND);
			if (command == INC_MOD)
				out.writeInt(0);
		} else if (command == DEL) {
			store.remove(key);
			out.writeByte(OK);
		} else if (command == GET) {
			out.writeByte(OK);
			writeProperty(out, stored);
		} else if (stored.type != INT || property.type != INT || (command == INC_MOD && mod == 0)) {
			out.writeByte(ERROR);
			if (command == INC_MOD)
				out.writeInt(0);
		} else {
			int value = intOf(stored) + intOf(property);
			if (command == INC_MOD)
				value = Math.floorMod(value, mod);
			stored.value = new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
			out.writeByte(OK);
			if (command == INC_MOD)
				out.writeInt(value);
		}
	}

	private static int intOf(StoredProperty property) throws IOException {
		return new DataInputStream(new ByteArrayInputStream(property.value)).readInt();
	}

	private static StoredProperty readProperty(DataInputStream in) throws IOException {
		StoredProperty property = new StoredProperty();
		property.type = in.readByte();
		property.policy = in.readByte();
		property.finalDate = in.readInt();
		property.lifeTime = in.readInt();
		property.name = readString(in);
		if (property.type == STRING) {
			int length = in.readUnsignedShort();
			property.value = new byte[2 + length];
			property.value[0] = (byte) (length >> 8);
			property.value[1] = (byte) length;
			in.readFully(property.value, 2, length);
		} else {
			property.value = new byte[property.type == INT || property.type == DATE ? 4 : property.type == BOOL ? 1 : 0];
			in.readFully(property.value);
		}
		return property;
	}

	private static void writeProperty(DataOutputStream out, StoredProperty property) throws IOException {
		out.writeByte(property.type);
		out.writeByte(property.policy);
		out.writeInt(property.finalDate);
		out.writeInt(property.lifeTime);
		out.writeShort(property.name.length());
		out.writeBytes(property.name);
		out.write(property.value);
	}

	/** A short length, then that many bytes, one per char. */
	private static String readString(DataInputStream in) throws IOException {
		return readString(in, "ISO-8859-1");
	}

	private static String readString(DataInputStream in, String charset) throws IOException {
		byte[] bytes = new byte[in.readUnsignedShort()];
		in.readFully(bytes);
		return new String(bytes, charset);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1200;
		String[] accounts = new String[Math.max(0, args.length - 1)];
		System.arraycopy(args, Math.min(1, args.length), accounts, 0, accounts.length);
		PersonalizationServer server = new PersonalizationServer(port, accounts);
		System.out.println("Personalization server stand-in listening on port " + server.getPort());
		server.acceptClients();
	}
}
