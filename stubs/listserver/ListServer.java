/*
 * Stand-in for the list server: answers the client's server-list fetch with the lines of a text
 * file, read anew for each connection, so a user can write their own list.
 *
 * Run:  java stubs/listserver/ListServer.java <list file> [port, default 8080]
 *
 * The file holds the reply as the client reads it, one line each: the status ("1" = accepted,
 * anything else is followed by one error line); then the info line, a count N, N notice lines,
 * the last line, the server table "name:address:port:flags,..." and a comma-separated address list.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ListServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		try (ServerSocket server = new ServerSocket(port)) {
			System.out.println("list server on port " + port + ", answering from " + args[0]);
			while (true) {
				try (Socket client = server.accept()) {
					answer(client, new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
				} catch (Exception e) {
					System.out.println("connection failed: " + e);
				}
			}
		}
	}

	static void answer(Socket client, String reply) throws Exception {
		// The client sends its handshake line first on each connection.
		client.setSoTimeout(1000);
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
		try {
			System.out.println("handshake: " + in.readLine());
		} catch (SocketTimeoutException e) {
			System.out.println("no handshake");
		}
		OutputStream out = client.getOutputStream();
		out.write(reply.replace("\r\n", "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		client.shutdownOutput();
		System.out.println("sent: " + reply.split("\n")[0].trim());
		// Waits for the client to close, so no unread bytes reset the connection.
		client.setSoTimeout(5000);
		InputStream rest = client.getInputStream();
		try {
			while (rest.read() >= 0) {
			}
		} catch (SocketTimeoutException e) {
		}
	}
}
