import java.io.InputStream;
import java.io.OutputStream;

public class ServerListLoader34 extends GameScreen2 {

	public static boolean running = false;
	public static boolean handshakeSent=false;
	public static boolean serverReady=false;
	public static StringList serverList = new StringList();
	
	public final void onResume() {
		GameScreen.initialize();
		ListStore.getInstance().start();
	}
	public static void runLoop(){
		while (running) {
			try {
				
				if(!handshakeSent){
					GameScreen.showTimedLogo();
				}
				// The pause runs before every attempt, including the first one.
				Thread.sleep(3120);
				String selectedHost = "192.168.1.59";
				int serverPort = 6666;
				try {
					
					SocketClient client = ServerConnector13.openConnection(selectedHost, serverPort);
					OutputStream out = null;
					InputStream in = null;
					try {
						out = client.getOutputStream();
						in = client.getInputStream();
						// The handshake request is sent only until a status of "1" has been read,
						// so later rounds reuse the ready state.
						if (!serverReady) {
							ServerConnector13.writeLine(out, Protocol.handshakeRequest);
							handshakeSent = true;
						}
						String status = ServerConnector13.readLine(in).trim();
						// Only a trimmed status of exactly "1" counts as ready; any other status
						// is followed by one error-message line.
						serverReady = status.equals("1");

						if (!serverReady) {
							String message = ServerConnector13.readLine(in);
							GameScreen.showError(message);
						} else {
	
							String cmd = ServerConnector13.readLine(in); 
							// A count that is not a number throws, is reported as a connection
							// error, and the loop tries again.
							int headerLines = Integer.parseInt(ServerConnector13.readLine(in));
						
							StringBuffer headerData = new StringBuffer();
							for (int i = 0; i < headerLines; i++) {
								String line = ServerConnector13.readLine(in);
								headerData.append(line).append("\n");
							}
							
							String iconBase64 = ServerConnector13.readLine(in);

							ListStore.icons2.addElement(cmd);
							ListStore.icons2.addElement(headerData.toString());
							ListStore.icons2.addElement(iconBase64);
							
							// The read order is fixed by the stream: this line comes before the
							// server line even though it is parsed later.
							String lastLine = ServerConnector13.readLine(in);
							 
							String serverLine = ServerConnector13.readLine(in);
							String[] sipArray = StringUtil.split(serverLine, ",");
							for (int i = 0; i < sipArray.length; i++) {
							    serverList.addElement(sipArray[i].trim());
							}
						
							GameScreen.pendingScreen=null;

							// Each entry needs at least four parts, a weight that fits a short and
							// a level that fits a byte, or the load error is shown and the loop
							// retries.
							try {
						        // Each entry has the form name:address:weight:level
						        String[] entries = StringUtil.split(lastLine, ",");

						        GameMidlet.names      = new String[entries.length];
						        GameMidlet.addresses  = new String[entries.length];
						        GameMidlet.weights    = new short[entries.length];
						        GameMidlet.levels     = new byte[entries.length];
						        GameMidlet.indices    = new int[entries.length];

						        for (int i = 0; i < entries.length; i++) {
						            String entry = entries[i].trim();
						            String[] sub = StringUtil.split(entry, ":");
						            GameMidlet.names[i]      = sub[0];
						            GameMidlet.addresses[i]  = sub[1];
						            GameMidlet.weights[i]    = Short.parseShort(sub[2]);
						            GameMidlet.levels[i]     = Byte.parseByte(sub[3]);
						            // The indices start in list order, e.g. {0, 1, 2} for three
						            // entries.
						            GameMidlet.indices[i]    = i;
						        }
						        GameMidlet.applyTables();
								ResourceLoader.load();
								GameScreen.initialize();
								GameScreen.gameState.start();
								// The loop stops only after a complete load.
								running=false;
						            
						    } catch (Exception e) {
						        GameScreen.showError("L\u1ed7i load danh s\u00e1ch server");
						    }
						}
					} finally {
						
						// The connection is closed on every path, and errors from closing are
						// ignored.
						if (client != null) {
							try {
								client.close2();
							} catch (Exception e) {
								
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					GameScreen.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
				}

			}
			catch(Exception e){
				
			}
			
		}
	
	}

}
