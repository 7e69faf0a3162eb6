public class AutoPkController extends BlockPacker {

    private static long sharedLastNoticeTime = 0;
    private long lastNoticeTime = 0;

    public final void cycleCursor() {
        super.start();
        super.cursor = MapState.zone;
        super.lastCode = MapState.map;
        super.items = MapState.itemsOn(MapState.map);
        // The auto keeps to the point where it was started.
        StringUtil.DEFAULT_VALUE = Unit.getCurrent().x;
        StringUtil.DEFAULT_TEXT = Unit.getCurrent().y;
    }

    @Override
    protected void update() {
        if (Unit.getCurrent().hp <= 0) {
            BlockPacker.checkRespawn(true);
        } else {
            if (lastCode == MapState.map && cursor == MapState.zone) {
                if (Unit.getCurrent().x != StringUtil.DEFAULT_VALUE ||
                    Unit.getCurrent().y != StringUtil.DEFAULT_TEXT) {
                    Unit.walkTo(StringUtil.DEFAULT_VALUE, StringUtil.DEFAULT_TEXT);
                    NetHelper.sleepQuietly(500L);
                    return;
                }

                // At most one notice per minute
                if (System.currentTimeMillis() - lastNoticeTime >= 60000) {
                    StringUtil.log("Mua pb mod hack ninja tại: modshop.example (có cả IOS)");
                    lastNoticeTime = System.currentTimeMillis();
                }
            } else {
                handleEvent(lastCode, cursor, posX, posY);
            }
        }
    }

    @Override
    public String toString() {
        return "Auto Pk ";
    }
}
