/**
 * Repeatedly runs one step: it revives the current unit when its hp is zero or below, otherwise it
 * talks to person 20 or walks near them and uses item 266 until item 267 is in the bag, then logs
 * and clears the active task.
 */
public class AutoTaskRunner extends BlockPacker {

    public final void begin() {
        super.start();
    }

    
    protected void update() {
    if (Unit.getCurrent().hp <= 0) {
    	BlockPacker.revive(true);
    } else if (Unit.getCurrent().bagSlot(267) == -1) {
    	if (Unit.getCurrent().bagSlot(266) == -1) {
    		Registry.talk(20, 0, 0);
    		Dispatcher.getInstance().chooseMenuEntry(20, 0, 0);
    		NetHelper.sleepQuietly(1000L);
    	} else {
    		Unit.walkTo(Registry.findPerson(20).x, Registry.findPerson(20).y + 168);
    		NetHelper.sleepQuietly(500L);
    		Dispatcher.getInstance().useItem(Unit.getItem(266).id);
    		NetHelper.sleepQuietly(2500L);
    	}
    } else {
    	StringUtil.log("Xong!");
    	// Clearing the shared active task is the only way this runner stops itself.
    	StringUtil.activeTask = null;
    }
    }

    public String toString() {
        return "Auto Nhi\u1ec7m v\u1ee5 49";
    }
}
