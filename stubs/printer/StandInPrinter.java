package printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the receipt printer, a device that is not rebuilt: a loopback TCP server that keeps
 * every byte it receives and, whenever bytes come in, sends back the replies that its user queued.
 */
public class StandInPrinter {
	private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final Queue<byte[]> replies = new ConcurrentLinkedQueue<>();

	public StandInPrinter() throws IOException {
		Thread thread = new Thread(() -> {
			try {
				while (true)
					serve(server.accept());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}, "StandInPrinter");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Socket client) throws IOException {
		InputStream in = client.getInputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) != -1;) {
			synchronized (received) {
				received.write(chunk, 0, n);
			}
			for (byte[] reply; (reply = replies.poll()) != null;)
				client.getOutputStream().write(reply);
		}
		client.close();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void queueReply(byte[] reply) {
		replies.add(reply);
	}

	/** Every byte received so far. */
	public byte[] received() {
		synchronized (received) {
			return received.toByteArray();
		}
	}
}
