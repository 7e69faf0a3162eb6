public class AutoPkController extends BlockPacker {

    private static long sharedLastNoticeTime = 0;
    private long lastNoticeTime = 0;

    public final void cycleCursor() {
        super.start();
        super.running = Constants.DEFAULT_RUNNING;
        super.selectedIndex = Constants.DEFAULT_SELECTED;
        super.items = ConfigTwo.load(Constants.DEFAULT_SELECTED);
    }

    @Override
    protected void runAutoPkCycle() {
        if (Unit.findEvictable().count <= 0) {
            BlockPacker.checkRespawn(true);
        } else {
            if (selectedIndex == ConfigTwo.MODE_A && running == ConfigTwo.MODE_B) {
                if (Unit.findEvictable().next != StringUtil.DEFAULT_VALUE ||
                    Unit.findEvictable().lockB != StringUtil.DEFAULT_TEXT) {
                    Unit.sendPacket(StringUtil.DEFAULT_VALUE, StringUtil.DEFAULT_TEXT);
                    NetHelper.sleepQuietly(500L);
                    return;
                }

                // At most one notice per minute
                if (System.currentTimeMillis() - lastNoticeTime >= 60000) {
                    StringUtil.log("Mua pb mod hack ninja tại: modshop.example (có cả IOS)");
                    lastNoticeTime = System.currentTimeMillis();
                }
            } else {
                handleEvent(selectedIndex, running, configSent, initialized2);
            }
        }
    }

    @Override
    public String toString() {
        return "Auto Pk ";
    }
}
