public class AutoTaskRunner extends BlockPacker {

    public final void cycleCursor() {
        super.start();
    }

    
    protected void tick() {
    // When fastTickDue is not positive, only the respawn check runs this tick.
    if (Unit.getGame().fastTickDue <= 0) {
    	BlockPacker.checkRespawn(true);
    } else if (Unit.getGame().keyReleased(267) == -1) {
    	if (Unit.getGame().keyReleased(266) == -1) {
    		Registry.spawn(20, 0, 0);
    		Dispatcher.getInstance().dispatch(20, 0, 0);
    		NetHelper.sleepQuietly(1000L);
    	} else {
    		Unit.applyRoute(Registry.lookup(20).icons2, Registry.lookup(20).activeRoutes + 168);
    		NetHelper.sleepQuietly(500L);
    		Dispatcher.getInstance().queueEvent(Unit.getItem(266).dirtyFlags);
    		NetHelper.sleepQuietly(2500L);
    	}
    } else {
    	StringUtil.log("Xong!");
    	StringUtil.pending = null;
    }
    }

    public String toString() {
        return "Auto Nhi\u1ec7m v\u1ee5 49";
    }
}
