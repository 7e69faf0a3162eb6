public class AutoPkController extends BlockPacker {

    private static long sharedLastNoticeTime = 0;
    private long lastNoticeTime = 0;

    public final void begin() {
        super.start();
        super.workZone = MapState.zone;
        super.workMap = MapState.map;
        super.items = MapState.itemsOn(MapState.map);
        // The auto keeps to the point where it was started.
        StringUtil.pkX = Unit.getCurrent().x;
        StringUtil.pkY = Unit.getCurrent().y;
    }

    @Override
    protected void update() {
        if (Unit.getCurrent().hp <= 0) {
            BlockPacker.revive(true);
        } else {
            if (workMap == MapState.map && workZone == MapState.zone) {
                if (Unit.getCurrent().x != StringUtil.pkX ||
                    Unit.getCurrent().y != StringUtil.pkY) {
                    Unit.walkTo(StringUtil.pkX, StringUtil.pkY);
                    NetHelper.sleepQuietly(500L);
                    return;
                }

                // At most one notice per minute
                if (System.currentTimeMillis() - lastNoticeTime >= 60000) {
                    StringUtil.log("Mua pb mod hack ninja tại: modshop.example (có cả IOS)");
                    lastNoticeTime = System.currentTimeMillis();
                }
            } else {
                goTo(workMap, workZone, posX, posY);
            }
        }
    }

    @Override
    public String toString() {
        return "Auto Pk ";
    }
}
