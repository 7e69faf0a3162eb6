/*
 * Polls a server until a valid server list arrives, while the static running flag stays true. Each
 * pass waits, opens a connection, sends the handshake and reads a status line. On success it reads
 * a count-prefixed block of text lines and fills the shared stores and GameMidlet server arrays.
 * It then starts the login screen and clears running. Any failure shows an error and the next pass
 * retries.
 */
import java.io.InputStream;
import java.io.OutputStream;

public class ServerListLoader34 extends GameScreen2 {

	public static boolean running = false;
	public static boolean handshakeSent=false;
	public static boolean responseOk=false;
	public static StringList addresses = new StringList();
	
	public final void onResume() {
		GameScreen.initialize();
		GameScreen.loginScreen.start();
	}
	public static void runLoop(){
		while (running) {
			try {
				
				if(!handshakeSent){
					// The logo shows only until the first handshake is written, because
					// handshakeSent is never reset.
					GameScreen.showTimedLogo();
				}
				Thread.sleep(3120);
				String host = "192.168.1.59";
				int port = 6666;
				try {
					
					SocketClient client = NetHelper.openConnection(host, port);
					responseOk = false;
					OutputStream out = null;
					InputStream in = null;
					try {
						out = client.getOutputStream();
						in = client.getInputStream();
						// The handshake request is sent on each new connection.
						if (!responseOk) {
							NetHelper.writeLine(out, Protocol.handshake);
							handshakeSent = true;
						}
						String status = NetHelper.readLine(in).trim();
						// Only a trimmed status of exactly "1" counts as success. Any other value
						// means the next line holds an error message.
						responseOk = status.equals("1");

						if (!responseOk) {
							String message = NetHelper.readLine(in);
							GameScreen.showError(message);
						} else {
	
							String info = NetHelper.readLine(in); 
							// A non-numeric count throws. The outer catch then shows the
							// connection error and the loop retries.
							int lineCount = Integer.parseInt(NetHelper.readLine(in));
						
							StringBuffer lines = new StringBuffer();
							for (int i = 0; i < lineCount; i++) {
								String line = NetHelper.readLine(in);
								lines.append(line).append("\n");
							}
							
							String last = NetHelper.readLine(in);

							// Both stores are emptied first, so entries holds exactly three items:
							// info, the joined lines each ending in a newline, and last.
							ListStore.entries.removeAllElements();
							addresses.removeAllElements();
							ListStore.entries.addElement(info);
							ListStore.entries.addElement(lines.toString());
							ListStore.entries.addElement(last);
							
							String serverTable = NetHelper.readLine(in);
							 
							String addressLine = NetHelper.readLine(in);
							String[] addressParts = NetHelper.split(addressLine, ",");
							for (int i = 0; i < addressParts.length; i++) {
							    addresses.addElement(addressParts[i].trim());
							}
						
							GameScreen.pendingScreen=null;

							try {
						        // Each entry has the form name:address:weight:level
						        String[] entries = NetHelper.split(serverTable, ",");

						        GameMidlet.serverNames      = new String[entries.length];
						        GameMidlet.serverHosts  = new String[entries.length];
						        GameMidlet.serverPorts    = new short[entries.length];
						        GameMidlet.serverFlags     = new byte[entries.length];
						        GameMidlet.serverIds    = new int[entries.length];

						        for (int i = 0; i < entries.length; i++) {
						            String entry = entries[i].trim();
						            // For example "alpha:host:7000:2" gives name alpha, host host,
						            // port 7000, flag 2 and id equal to its index. A port above
						            // 32767 or fewer than four parts throws into the catch below.
						            String[] sub = NetHelper.split(entry, ":");
						            GameMidlet.serverNames[i]      = sub[0];
						            GameMidlet.serverHosts[i]  = sub[1];
						            GameMidlet.serverPorts[i]    = Short.parseShort(sub[2]);
						            GameMidlet.serverFlags[i]     = Byte.parseByte(sub[3]);
						            GameMidlet.serverIds[i]    = i;
						        }
						        GameMidlet.applyServerList();
								ResourceLoader.load();
								GameScreen.initialize();
								GameScreen.loginScreen.start();
								// The loop ends only after the whole list is applied. A parse
								// failure leaves running true, so the server is polled again.
								running=false;
						            
						    } catch (Exception e) {
						        GameScreen.showError("L\u1ed7i load danh s\u00e1ch server");
						    }
						}
					} finally {
						
						if (client != null) {
							try {
								// Close errors are ignored, so they cannot replace the outcome
								// already shown.
								client.close();
							} catch (Exception e) {
								
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Connection and read failures land here, and the loop tries again after its
					// next wait.
					GameScreen.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
				}

			}
			catch(Exception e){
				
			}
			
		}
	
	}

}
