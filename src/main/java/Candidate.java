/**
 * A monster on the map: its kind (template id), status (0 and 1: dead or dying) and state.
 */
public final class Candidate {

	public int id;

	public int kind;

	public int x;

	public int y;

	public byte status;

	public byte state;

	/**
	 * The constructor never sets this, so it stays 0 until assigned.
	 */
	public int bossStartTime;

	/**
	 * Only id, kind, position, status and state are kept. The other arguments are not stored.
	 */
	public Candidate(short id, boolean a, boolean b, boolean c, boolean d, boolean e, short kind, int level, int hp, int maxHp, int exp,
			short x, short y, byte status, byte state, boolean f, boolean g) {
		this.id = id;
		this.kind = kind;
		this.x = x;
		this.y = y;
		this.status = status;
		this.state = state;
	}
}
