/*
 * Retries a connection every 3120 ms until the server accepts the handshake, then loads its reply
 * into shared static state and starts the login screen. runLoop repeats while the static running
 * flag is true, and a successful pass clears it. A first reply line other than "1" is followed by
 * an error line shown to the user, and any failure in connecting or reading shows a connection
 * error, so the loop tries again.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerPoller2
{
	public boolean selected;
	public int selectedIndex = -1;
	public boolean sent = false;
	public static boolean running;

	public static boolean responseOk;
	
	public static StringList addresses = new StringList();
	public static boolean handshakeSent;
	
	public static void runLoop()
	{
	
		while (running)
		{
			try
			{
				// The logo is shown only until the first handshake has been written.
				if (!handshakeSent)
				{
					GameScreen.showTimedLogo();
				
				}
				// The wait comes before every attempt, including the first, spacing out retries
				// after failures.
				Thread.sleep(3120);
				String host="203.0.113.10";
				int port=8080;
				try
				{
					SocketClient socket = NetHelper.openConnection(host, port);
					responseOk = false;
					
					try
					{
						OutputStream out = socket.getOutputStream();
						InputStream in = socket.getInputStream();
						// The handshake is written only while responseOk is false, as it is on each new
						// connection.
						if (!responseOk)
						{
							NetHelper.writeLine(out, Protocol.handshake);
							handshakeSent = true;
						}
						
						String status = NetHelper.readLine(in);
						responseOk = status.trim().equals("1");
						if (!responseOk)
						{
							GameScreen.showError(NetHelper.readLine(in));
						}
						else
						{
							String info = NetHelper.readLine(in);
							// After the name, the reply holds a line count, that many login lines,
							// then the last line, server table and address list.
							int lineCount = Integer.parseInt(NetHelper.readLine(in));
							StringBuffer loginText = new StringBuffer();
							for (int i = 0; i < lineCount; i++)
							{
								loginText.append(NetHelper.readLine(in)).append("\n");
							}
							String last = NetHelper.readLine(in);
							// Both lists are cleared first, so entries holds exactly the name,
							// login text and last line, in that order.
							ListStore.entries.removeAllElements();
							addresses.removeAllElements();
							ListStore.entries.addElement(info);
							ListStore.entries.addElement(loginText.toString());
							ListStore.entries.addElement(last);
							String serverTable = NetHelper.readLine(in);
							String addressLine = NetHelper.readLine(in);
							String[] addressParts = NetHelper.split(addressLine, ",");
							for (int i = 0; i < addressParts.length; i++)
							{
								addresses.addElement(addressParts[i].trim());
							}
							GameScreen.pendingScreen = null;
							
							try
								{
									// Each entry is name:host:port:flag; "A:h1:7000:2" gives name
									// A, host h1, port 7000, flag 2. Fewer than four parts or a
									// port above 32767 throws into the catch below.
									String[] servers = NetHelper.split(serverTable, ",");
									GameMidlet.serverNames = new String[servers.length];
									GameMidlet.serverHosts = new String[servers.length];
									GameMidlet.serverPorts = new short[servers.length];
									GameMidlet.serverFlags = new byte[servers.length];
									GameMidlet.serverIds = new int[servers.length];
									int i = 0;
									while (i < servers.length)
									{
										String[] parts = NetHelper.split(servers[i].trim(), ":");
										GameMidlet.serverNames[i] = parts[0];
										GameMidlet.serverHosts[i] = parts[1];
										GameMidlet.serverPorts[i] = Short.parseShort(parts[2]);
										GameMidlet.serverFlags[i] = Byte.parseByte(parts[3]);
										// stores the current index, then advances the loop counter
										GameMidlet.serverIds[i] = i++;
									}
									GameMidlet.applyServerList();
									ResourceLoader.load();
									GameScreen.initialize();
									GameScreen.loginScreen.start();
									// Clearing the flag ends the loop once the finally block has
									// closed the socket.
									running = false;
								}
								catch (Exception e)
								{
									// running stays true, so the handshake and download are
									// repeated on the next pass.
									GameScreen.showError("Lỗi load danh sách server");
								}
						}
					}
					finally
					{
						try
						{
							if (socket!= null)
							{
								socket.close();
							}
						}
						catch (Exception e) {}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					GameScreen.showError("Không thể kết nối tới server");
				}
			}
			catch (Exception e) {}
		}
	}
}
