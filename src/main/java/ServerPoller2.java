import java.io.InputStream;
import java.io.OutputStream;

public final class ServerPoller2
{
	public boolean selected;
	public int selectedIndex = -1;
	public boolean sent = false;
	public static boolean running;

	public static boolean loaded;
	
	public static EntryList entries = new EntryList();
	public static boolean configured;
	
	/**
	 * Retries until running is cleared, which happens only after the server list and tables load
	 * without an exception; every failure is swallowed and the loop tries again.
	 */
	public static void runLoop()
	{
	
		while (running)
		{
			try
			{
				if (!configured)
				{
					MainCanvas.showTimedLogo();
				
				}
				// Each attempt, including the first, waits 3120 ms before connecting.
				Thread.sleep(3120);
				String host="203.0.113.10";
				int port=8080;
				try
				{
					SocketSession session = NetUtil.openConnection(host, port);
					
					try
					{
						OutputStream out = session.openDataOutputStream();
						InputStream in = session.openDataInputStream();
						// The handshake is written only while loaded is false, and loaded is reset
						// from every status reply.
						if (!loaded)
						{
							NetUtil.writeLine(out, Protocol.handshake);
							configured = true;
						}
						
						String status = NetUtil.readLine(in);
						// Status "1" (surrounding whitespace ignored) means success; any other
						// status is followed by a single error line.
						loaded = status.trim().equals("1");
						if (!loaded)
						{
							MainCanvas.showError(NetUtil.readLine(in));
						}
						else
						{
							String serverName = NetUtil.readLine(in);
							// After the name, the reply holds a line count, that many login lines,
							// then version, type list and description list.
							int numLines = Integer.parseInt(NetUtil.readLine(in));
							StringBuffer loginText = new StringBuffer();
							for (int i = 0; i < numLines; i++)
							{
								loginText.append(NetUtil.readLine(in)).append("\n");
							}
							String version = NetUtil.readLine(in);
							TextStore.texts.addElement(serverName);
							TextStore.texts.addElement(loginText.toString());
							TextStore.texts.addElement(version);
							String serverType = NetUtil.readLine(in);
							String serverDesc = NetUtil.readLine(in);
							String[] lines = StringUtil.split(serverDesc, ",");
							for (int i = 0; i < lines.length; i++)
							{
								entries.addElement(lines[i].trim());
							}
							MainCanvas.pendingScreen = null;
							
							try
								{
									String[] tokens = StringUtil.split(serverType, ",");
									GameMidlet.names = new String[tokens.length];
									GameMidlet.values = new String[tokens.length];
									GameMidlet.shorts = new short[tokens.length];
									GameMidlet.bytes = new byte[tokens.length];
									GameMidlet.indices = new int[tokens.length];
									int i = 0;
									while (i < tokens.length)
									{
										// Each token must read name:value:short:byte; fewer parts
										// or unparsable numbers land in the catch below and leave
										// running set.
										String[] parts = StringUtil.split(tokens[i].trim(), ":");
										GameMidlet.names[i] = parts[0];
										GameMidlet.values[i] = parts[1];
										GameMidlet.shorts[i] = Short.parseShort(parts[2]);
										GameMidlet.bytes[i] = Byte.parseByte(parts[3]);
										// stores the current index, then advances the loop counter
										GameMidlet.indices[i] = i++;
									}
									GameMidlet.buildTables();
									ResourceLoader.load();
									MainCanvas.initialize();
									MainCanvas.gameState.start();
									running = false;
								}
								catch (Exception e)
								{
									MainCanvas.showError("Lỗi load danh sách server");
								}
						}
					}
					finally
					{
						try
						{
							if (session!= null)
							{
								session.close();
							}
						}
						catch (Exception e) {}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					MainCanvas.showError("Không thể kết nối tới server");
				}
			}
			catch (Exception e) {}
		}
	}
}
