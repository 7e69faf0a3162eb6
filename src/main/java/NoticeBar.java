import java.io.InputStream;
import java.io.OutputStream;

public final class NoticeBar
{
	// Danh sách thông báo đang chờ hiển thị (pending messages queue)
	private static StringList entries = new StringList();

	// Thông báo hiện tại đang hiển thị (current message)
	private static ServerListLoader5 current = null;

	// Trạng thái animation hiển thị (state machine for animation):
	// 0 = scroll vào (enter)
	// 2 = hold (giữ hiển thị)
	// 3 = scroll ra (exit)
	// 4 = wait (chờ rồi ẩn)
	// 5 = idle (trống)
	private static int state = 5;

	// Bộ đếm frame (frame counter)
	private static int ticks = 0;

	// Offset X để scroll message từ phải sang trái (horizontal scroll offset)
	private static int offset = 0;

	// Chiều rộng text tính bằng pixel (measured text width in pixels)
	private static int textWidth = 0;

	// Lề trái (base X) của thông báo; đặt thành 1 trên màn hình rộng 128px
	private static int left = 2;

	// Chiều cao hàng thông báo (row height for message display area)
	public static int rowHeight = 15;

	// Trạng thái loader (true = thread đang chạy, false = đã dừng)
	public static boolean running = false;

	// Cờ báo server đã trả lời "1" (server accepted the request)
	public static boolean responseOk = false;

	// Danh sách tên server nhận về từ remote server
	public static StringList addresses = new StringList();

	// Cờ báo header request đã được gửi
	public static boolean handshakeSent = false;

	// Vẽ thông báo lên màn hình: đặt vùng clip → vẽ khung viền hoặc nền → vẽ text (render notification bar at top of screen)
	public static void render(ScaledGraphics g)
	{
		int top = GameScreen.hasTopBar ? 16 : 0;
		int frameWidth = GameScreen.screenWidth + 10;

		if (current != null)
		{
			// Resets the clip first so the frame is not cut by the text clip from the previous
			// draw.
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

			if (!GameScreen.levelComplete)
			{
				// Starts at -6 and spans screenWidth + 10 so the side borders fall outside the
				// screen.
				ServerListPainter.drawFrame(-6, top - 4, frameWidth, rowHeight + 8, g);
			}
			else
			{
				g.setColor(0);
				g.fillRect(0, top, GameScreen.screenWidth, rowHeight);
			}

			// Limits the scrolling text to the bar so it cannot draw over the rest of the screen.
			g.setClip(0, top, GameScreen.screenWidth, rowHeight + 5);
			current.font.drawString(g, current.label, offset, top + 5, 0);
		}
	}

	// Cập nhật trạng thái animation mỗi tick (update animation state per tick)
	public static void advanceState()
	{
		// With levelComplete the bar height is forced to 20 every tick and drops to 0 only when
		// the queue is empty.
		if (GameScreen.levelComplete)
		{
			rowHeight = 20;
		}

		if (state == 0)
		{
			// Eases toward the margin by a third of the remaining gap, e.g. 176 → 118 → 80 with a
			// margin of 2; once within 3px it snaps to margin + 2 and holds.
			offset += (left - offset) / 3;
			if (offset - left < 3)
			{
				offset = left + 2;
				state = 2;
				ticks = 0;
			}
		}
		else if (state == 2)
		{
			ticks++;
			// Holds for holdTicks + 1 ticks; a merge resets this count.
			if (ticks > current.holdTicks)
			{
				state = 3;
				ticks = 0;
			}
		}
		else if (state == 3)
		{
			// Scrolls out 6px per tick until the text's right edge reaches screenWidth - 160 past
			// the margin, then 2px per tick; it is hidden once that edge passes the margin.
			if (offset + textWidth < left + GameScreen.screenWidth - 160)
			{
				offset -= 6;
			}
			else
			{
				offset -= 2;
			}

			if (offset + textWidth < left)
			{
				state = 4;
				ticks = 0;
			}
		}
		else if (state == 4)
		{
			ticks++;
			// Waits 11 ticks before going idle and taking the next entry.
			if (ticks > 10)
			{
				state = 5;
				ticks = 0;
			}
		}
		else if (state == 5)
		{
			if (entries.size() > 0)
			{
				ServerListLoader5 next = (ServerListLoader5) entries.firstElement();
				entries.removeElementAt(0);
				// A queued repeat of the shown text is dropped and the state stays idle, so the
				// next entry is tried on the next tick.
				if (current != null && next.label.equals(current.label))
				{
					return;
				}

				current = next;
				textWidth = next.font.stringWidth(current.label);
				ticks = 0;
				state = 0;
				offset = GameScreen.screenWidth;
			}
			else
			{
				current = null;
				if (GameScreen.levelComplete)
				{
					rowHeight = 0;
				}
			}
		}
	}

	// Thêm thông báo vào hàng đợi (queue a new notification, dropping the oldest when more than 10 are waiting)
	public static void enqueueMessage(String message, int holdTicks, TextRenderer font)
	{
		boolean skip = false;

		// Kiểm tra xem thông báo này đã trùng với thông báo đang hiện hoặc đang chờ (check duplicate with currently displayed or last queued)
		if (current != null && current.label != null && message.equals(current.label))
		{
			skip = true;
		}
		else if (entries.size() > 0 && message.equals(((ServerListLoader5) entries.lastElement()).label))
		{
			skip = true;
		}
		else if (message.length() >= 8)
		{
			// Kiểm tra prefix chung để merge thông báo (check common prefix for message merging)
			if (current != null && current.label != null && state < 3
					&& current.label.length() >= 8
					&& message.substring(0, 8).equals(current.label.substring(0, 8)))
			{
				int diffPos;
				// Starts at 7, inside the shared 8-char prefix, so the appended tail begins at the
				// first differing char, e.g. "Picked: apple" + "Picked: pear" gives "Picked:
				// apple, pear".
				for (diffPos = 7; diffPos < message.length() && diffPos < current.label.length()
						&& message.charAt(diffPos) == current.label.charAt(diffPos); diffPos++)
				{
				}

				String diffPart = message.substring(diffPos, message.length());
				current.label += ", " + diffPart;
				textWidth = current.font.stringWidth(current.label);
				// Merging into the shown message only happens before it starts leaving; it
				// restarts the hold so the longer text stays up.
				state = 2;
				ticks = 0;
				skip = true;
			}
			else if (entries.size() > 0)
			{
				String lastLabel = ((ServerListLoader5) entries.lastElement()).label;
				if (lastLabel.length() >= 8 && message.substring(0, 8).equals(lastLabel.substring(0, 8)))
				{
					int diffPos;
					for (diffPos = 7; diffPos < message.length() && diffPos < lastLabel.length()
							&& message.charAt(diffPos) == lastLabel.charAt(diffPos); diffPos++)
					{
					}

					String diffPart = message.substring(diffPos, message.length());
					String merged = lastLabel + ", " + diffPart;
					((ServerListLoader5) entries.lastElement()).label = merged;
					skip = true;
				}
			}
		}

		if (!skip)
		{
			// Màn hình 128px: dùng lề trái 1 (use narrow margin for 128px screens)
			if (GameScreen.screenWidth == 128)
			{
				left = 1;
			}

			// Bỏ thông báo cũ nhất khi hàng đợi có hơn 10 phần tử
			if (entries.size() > 10)
			{
				entries.removeElementAt(0);
			}

			entries.addElement(new ServerListLoader5(message, font, holdTicks));
		}
	}

	// Vòng lặp chính của thread: kết nối server, lấy cấu hình, khởi tạo game (main thread loop: connect, fetch config, start game)
	public static void runConnectionLoop()
	{
		// Retries every 3.12 s until a full start succeeds; running goes false only after the game
		// state has started.
		while (running)
		{
			try
			{
				if (!handshakeSent)
				{
					GameScreen.showTimedLogo();
				}

				// Sleep 3.12 giây giữa các lần thử
				Thread.sleep(3120L);

				String host = "203.0.113.10";
				int port = 8080;

				// --- Network setup ---
				try
				{
					SocketClient connection = NetHelper.openConnection(host, port);
					responseOk = false;
					OutputStream os = null;
					InputStream is = null;

					try
					{
						os = connection.getOutputStream();
						is = connection.getInputStream();

						// Gửi header request khi server chưa chấp nhận (send header while not yet accepted)
						if (!responseOk)
						{
							String request = Protocol.handshake;
							NetHelper.writeLine(os, request);
							handshakeSent = true;
						}

						// Đọc phản hồi lệnh đầu tiên từ server (read first command response)
						String status = NetHelper.readLine(is).trim();
						// Replies are read in a fixed order: status, first record, line count,
						// that many lines, last record, server spec, comma-separated addresses.
						responseOk = status.equals("1");

						// Nếu server trả về lỗi, hiển thị thông báo lỗi (if server returns error, show error)
						if (!responseOk)
						{
							GameScreen.showError(NetHelper.readLine(is));
						}
						else
						{
							// Đọc cấu hình server tiếp theo (read server configuration)
							String info = NetHelper.readLine(is);
							// A non-numeric count throws and ends up at the connection error
							// below.
							int lineCount = Integer.parseInt(NetHelper.readLine(is));
							StringBuffer lines = new StringBuffer();

							// Đọc danh sách header records từ server (read header records block)
							for (int line = 0; line < lineCount; line++)
							{
								lines.append(NetHelper.readLine(is)).append("\n");
							}

							String last = NetHelper.readLine(is);
							ListStore.entries.removeAllElements();
							addresses.removeAllElements();
							ListStore.entries.addElement(info);
							ListStore.entries.addElement(lines.toString());
							ListStore.entries.addElement(last);

							String serverSpec = NetHelper.readLine(is);

							// Đọc danh sách tên server và thêm vào addresses (read server names)
							String[] addressParts = NetHelper.split(NetHelper.readLine(is), ",");
							for (int n = 0; n < addressParts.length; n++)
							{
								addresses.addElement(addressParts[n].trim());
							}

							GameScreen.pendingScreen = null;

							try
							{
								String[] servers = NetHelper.split(serverSpec, ",");
								GameMidlet.serverNames = new String[servers.length];
								GameMidlet.serverHosts = new String[servers.length];
								GameMidlet.serverPorts = new short[servers.length];
								GameMidlet.serverFlags = new byte[servers.length];
								GameMidlet.serverIds = new int[servers.length];

								for (int index = 0; index < servers.length; index++)
								{
									// Each entry must have the form name:value:short:byte; a
									// missing field or bad number is caught below, shows the
									// error, and the loop retries.
									String[] parts = NetHelper.split(servers[index].trim(), ":");
									GameMidlet.serverNames[index] = parts[0];
									GameMidlet.serverHosts[index] = parts[1];
									GameMidlet.serverPorts[index] = Short.parseShort(parts[2]);
									GameMidlet.serverFlags[index] = Byte.parseByte(parts[3]);
									GameMidlet.serverIds[index] = index;
								}

								GameMidlet.applyServerList();

								ResourceLoader.load();

								GameScreen.initialize();

								GameScreen.loginScreen.start();

								running = false;
							}
							catch (Exception e)
							{
								GameScreen.showError("Lỗi load danh sách server");
							}
						}
					}
					finally
					{
						// Đóng kết nối (close connection)
						if (connection != null)
						{
							try
							{
								// Runs on every path, including failed parsing, so each attempt
								// opens a new connection.
								connection.close();
							}
							catch (Exception ignored)
							{
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					GameScreen.showError("Không thể kết nối tới server");
				}
			}
			catch (Exception e)
			{
			}
		}
	}
}
