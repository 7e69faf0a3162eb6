/**
 * The map the player's character walks on, with the skill bar and the menu of the autos.
 */
public final class WorldScreen extends GameScreen2 implements ResponseCallback {

	private static final int OPEN_MENU = 1;

	private static final int PREVIOUS = 2;

	private static final int NEXT = 3;

	private static final int START_OR_STOP = 4;

	private static final int ITEM_ENTERED = 5;

	/** The autos the menu offers. */
	private final BlockPacker[] autos = { new MainScreen(), new AutoNightVision(), new AutoTaskRunner(), new AutoPkController(), new AutoBot(), new ServerAutoReceiver(), new AutoBot2(0, 1), new BaseScreen(), new AutoHunt() };

	private int chosen;

	/** Where Auto vpsk is told its item: "item" uses them up, "item:kind" fights that monster. */
	private MainCanvas input;

	private final ServerConnector3 autoButton = new ServerConnector3("Auto", this, OPEN_MENU, null, 4, 4);

	/** While the player is in the game, a dropped session is logged in again. */
	public final void onResume() {
		NetHelper.relogin = true;
		Unit player = Unit.getCurrent();
		// Centres the camera on the player: the player's x sits at centerX, and the player's y at
		// half the screen height.
		GameScreen.cameraX = player.x - GameScreen.centerX;
		GameScreen.cameraY = player.y - GameScreen.screenHeight / 2;
		if (GameScreen.pendingScreen == null)
			this.autoButton.update();
	}

	public final void paint(ScaledGraphics g) {
		g.setColor(0x2E5A1C);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		Unit player = Unit.getCurrent();
		// Items and the player are drawn in map coordinates. The translate back must come before
		// the map label, labels, skill bar and button, which use screen coordinates.
		g.translate(-GameScreen.cameraX, -GameScreen.cameraY);
		g.setColor(0xE0C040);
		for (int i = 0; i < Registry.mapItems.size(); i++) {
			ServerListLoader8 item = (ServerListLoader8) Registry.mapItems.elementAt(i);
			g.fillRect(item.x - 3, item.y - 3, 6, 6);
		}
		g.setColor(0xFFFFFF);
		g.fillRect(player.x - 4, player.y - 16, 8, 16);
		g.translate(GameScreen.cameraX, GameScreen.cameraY);
		TextRenderer.small.drawString(g, "Map " + MapState.map + " / " + MapState.zone, GameScreen.screenWidth - 4, 4, 1);
		// The timed labels down the right side; an expired one is dropped.
		for (int i = Registry.labels.size() - 1; i >= 0; i--) {
			// Walking from the end, removing at i never shifts a label not yet visited. Each
			// label's y follows its index, so the labels under a removed one move up a row.
			ServerSession label = (ServerSession) Registry.labels.elementAt(i);
			label.checkExpired();
			if (label.expired)
				Registry.labels.removeElementAt(i);
			else
				label.drawLabel(g, GameScreen.screenWidth - 4, 20 + i * 14);
		}
		// The skill bar: one cell per slot along the bottom, each with its cooldown.
		for (short slot = 0; slot < 5; slot++) {
			ServerLoader3 skill = ServerListLoader35.getSkill(slot);
			if (skill != null)
				skill.paint(20 + slot * 24, GameScreen.screenHeight - 40, g);
		}
		this.autoButton.paint(g);
	}

	/** The menu of the autos: choose one by its name, start it, or stop the running one. */
	private void showMenu() {
		BlockPacker running = StringUtil.activeTask;
		ServerListScreen2 dialog = new ServerListScreen2();
		// While an auto runs, the menu offers only Stop, with no arrows. chosen is kept for the
		// next time.
		if (running != null)
			dialog.show(running.toString(), null, new ServerConnector3(ButtonLabels.stop, this, START_OR_STOP, null), null);
		else
			dialog.show(this.autos[this.chosen].toString(), new ServerConnector3("<", this, PREVIOUS, null),
					new ServerConnector3(ButtonLabels.start, this, START_OR_STOP, null), new ServerConnector3(">", this, NEXT, null));
		// START_OR_STOP and ITEM_ENTERED clear this again.
		GameScreen.pendingScreen = dialog;
	}

	public final void handle(int command, Object data) {
		if (command == PREVIOUS || command == NEXT) {
			// Adding length - 1 steps back by one and keeps the sum non-negative. With 9 autos,
			// PREVIOUS from 0 gives (0 + 8) % 9 = 8.
			this.chosen = (this.chosen + (command == NEXT ? 1 : this.autos.length - 1)) % this.autos.length;
			showMenu();
		} else if (command == START_OR_STOP) {
			GameScreen.pendingScreen = null;
			// Stop only clears the running auto; the same press never starts another.
			if (StringUtil.activeTask != null)
				StringUtil.activeTask = null;
			else if (this.autos[this.chosen] instanceof AutoBot2) {
				// AutoBot2 is not launched from the list. It needs an item first, so a text dialog
				// asks for one, and its OK sends ITEM_ENTERED.
				this.input = new MainCanvas();
				this.input.show(ButtonLabels.item, new ServerConnector3(ButtonLabels.OK, this, ITEM_ENTERED, null), 0);
			} else
				try {
					// A new one each time: it starts from where the player is then.
					BlockPacker.launch((BlockPacker) this.autos[this.chosen].getClass().newInstance());
				} catch (Exception ex) {
					// If instantiation fails, it is only printed and no auto starts.
					ex.printStackTrace();
				}
		} else if (command == ITEM_ENTERED) {
			GameScreen.pendingScreen = null;
			// "400" gives targetKind -1 and AutoBot2(400, 1). "400:7" gives targetKind 7 and
			// AutoBot2(400, 0).
			String[] parts = NetHelper.split(this.input.field.value, ":");
			try {
				// targetKind is set before the item is parsed, so "x:7" leaves it at 7 and
				// launches nothing.
				AutoBot2.targetKind = parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
				BlockPacker.launch(new AutoBot2(Integer.parseInt(parts[0]), parts.length > 1 ? 0 : 1));
			} catch (NumberFormatException ex) {
			}
		} else {
			// OPEN_MENU and any other command open the menu.
			showMenu();
		}
	}
}
